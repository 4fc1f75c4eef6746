// Launcher of the game on the Robolectric host (not a test: its name does not end in Test, so the
// default test run skips it). Run with: mvn -o test -Dtest=GameLauncher
// It starts the game's activity, lets the engine stand-in run frames, takes the activity through
// pause, stop, restart, resume, a back press and finish, and prints the log to stdout.
package at.ixrelix.murl.host;

import com.villagesgratefulsreplaces.upons.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GameLauncher
{
    private static final long RUN_MILLIS = 1000;

    @Test
    public void run()
    {
        ShadowLog.stream = System.out;
        ActivityController<MainActivity> game = GameHost.launch();
        GameHost.idle(RUN_MILLIS);
        game.pause().stop();
        GameHost.idle(RUN_MILLIS);
        game.restart().resume();
        GameHost.idle(RUN_MILLIS);
        game.get().onBackPressed();
        GameHost.idle(RUN_MILLIS);
        game.get().finish();
        game.pause().stop().destroy();
        System.out.println("Frames: " + NativeEngine.frames());
    }
}
