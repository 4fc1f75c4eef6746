// Stand-in for the device starting the game, on the Robolectric host: it registers the Play Store
// stand-in for bindService, builds the game's activity with Robolectric and makes it visible with
// focus, gives the GL view its surface through the fake SurfaceHolder (Robolectric never calls its
// callbacks), and idles the main looper while the render thread runs the engine stand-in's frames.
package at.ixrelix.murl.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.SurfaceHolder;

import at.ixrelix.murl.MurlGLView;

import com.android.vending.billing.PlayStoreStandIn;
import com.villagesgratefulsreplaces.upons.MainActivity;

import java.time.Duration;
import java.util.ArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.shadows.ShadowSurfaceView;

@DoNotInstrument
public class GameHost
{
    private static final long STEP_MILLIS = 10;
    private static final long START_TIMEOUT_MILLIS = 30000;
    private static ActivityController<MainActivity> game;

    /** Starts the game and returns once the engine renders frames; the recorded calls start empty. */
    public static ActivityController<MainActivity> launch()
    {
        return launch(null);
    }

    /** Starts the game as launch() does, with the given launch intent (null: the launcher's). */
    public static ActivityController<MainActivity> launch(Intent intent)
    {
        stopLeftOver();
        NativeEngine.clear();
        PlayStoreStandIn.register(RuntimeEnvironment.getApplication());
        game = Robolectric.buildActivity(MainActivity.class, intent)
            .create().start().postCreate(null).resume().visible().windowFocusChanged(true);
        MurlGLView view = (MurlGLView) game.get().getGLView();
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks()))
        {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
        }
        long deadline = System.currentTimeMillis() + START_TIMEOUT_MILLIS;
        while (NativeEngine.frames() == 0)
        {
            if (System.currentTimeMillis() > deadline)
            {
                throw new IllegalStateException("The engine did not come up: " + NativeEngine.calls());
            }
            idle(STEP_MILLIS);
        }
        return game;
    }

    /** Lets the render thread run for about ms milliseconds while the main looper (and its clock) runs. */
    public static void idle(long ms)
    {
        long end = System.currentTimeMillis() + ms;
        do
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MILLIS));
            try
            {
                Thread.sleep(STEP_MILLIS);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
                return;
            }
        }
        while (System.currentTimeMillis() < end);
    }

    /** The native handle of the running game's platform, 0 when none runs. */
    public static long handle()
    {
        if (game == null || game.get().getPlatform().getJniBridge() == null)
        {
            return 0;
        }
        return game.get().getPlatform().getJniBridge().GetNativePlatform();
    }

    /**
     * Only one render thread runs at a time, so the render thread of a game that an earlier test
     * left running is stopped first; a bounded wait keeps a dead one from blocking.
     */
    private static void stopLeftOver()
    {
        if (game != null && !game.get().isDestroyed())
        {
            MurlGLView view = (MurlGLView) game.get().getGLView();
            Thread stopper = new Thread(view::exitRenderer);
            stopper.setDaemon(true);
            stopper.start();
            try
            {
                stopper.join(5000);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        }
        game = null;
    }
}
