package at.ixrelix.murl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import at.ixrelix.murl.host.GameHost;
import at.ixrelix.murl.host.NativeEngine;

import com.villagesgratefulsreplaces.upons.MainActivity;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest
{
	private static boolean logged(String start)
	{
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Murl"))
		{
			if (item.msg.startsWith(start))
			{
				return true;
			}
		}
		return false;
	}

	@Test
	public void launchBuildsTheConfigurationStartsTheEngineAndTheLifecycleReachesIt()
	{
		ActivityController<MainActivity> game = GameHost.launch();

		MurlConfiguration cfg = game.get().getPlatform().getConfiguration();
		assertTrue(cfg.mUniqueDeviceId.matches("[0-9a-f]{32}"));
		assertEquals(36, cfg.mUniqueInstallId.length());
		assertEquals("ENGLISH", cfg.mLanguage);
		assertEquals("US", cfg.mCountryCode);
		assertEquals("google", cfg.mAppStoreName);
		assertTrue(logged("MurlConfiguration::GetManifestConfigParam() Found "));
		assertEquals(game.get().getOverlayView().getWidth(), cfg.mDisplaySurfaceWidth);
		assertEquals(game.get().getOverlayView().getHeight(), cfg.mDisplaySurfaceHeight);
		for (String addon : new String[] { "GenericControl", "NotificationControl", "FacebookControl", "FirebaseControl" })
		{
			assertTrue(addon, logged("MurlPlatform::onCreate(): Create custom addon class net.wellarix.app." + addon));
		}
		assertFalse(logged("MurlPlatform::onCreate(): Failed to create custom addon class"));

		List<String> calls = NativeEngine.calls();
		assertEquals("CreateNativePlatform([at/ixrelix/murl/MurlJniBridge, net/wellarix/app/GenericControl, "
			+ "net/wellarix/app/NotificationControl, net/wellarix/app/FacebookControl, net/wellarix/app/FirebaseControl])", calls.get(0));
		View view = game.get().getProgressView();
		assertEquals(Arrays.asList("InitNativePlatform(" + cfg + ")", "CreateEngine(20)", "InitEngine()", "StartEngine()",
			"Resize(" + view.getWidth() + ", " + view.getHeight() + ")"),
			calls.stream().filter(c -> c.matches("(InitNativePlatform|CreateEngine|InitEngine|StartEngine|Resize)\\(.*")).collect(Collectors.toList()));

		NativeEngine.clear();
		game.pause().stop().restart().resume();
		game.get().onBackPressed();
		game.pause().stop().destroy();
		assertEquals(Arrays.asList("PauseEngine()", "SuspendEngine()", "ResumeEngine()", "ContinueEngine()",
			"RawButtonDown(1)", "RawButtonUp(1)", "PauseEngine()", "SuspendEngine()",
			"StopEngine()", "DeInitEngine()", "DestroyEngine()", "DeInitNativePlatform()", "DestroyNativePlatform()"),
			NativeEngine.calls());
	}
}
