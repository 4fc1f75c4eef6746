/*
 * Launches the game through GameHost and checks two records: the calls NativeEngine keeps and the
 * log under tag "Murl". The first test covers startup, which builds the configuration, creates the
 * add-ons, and starts the engine in a fixed order, and it maps lifecycle steps to engine calls.
 * The other tests cover the render thread in three cases: when it waits for its turn, when a new
 * surface and a start arrive in one pass, and when the engine ends its run. The field helper reads
 * private fields by reflection to reach the view's render thread and RenderThread's static permit.
 */
package at.ixrelix.murl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.SurfaceHolder;
import android.view.View;

import at.ixrelix.murl.host.GameHost;
import at.ixrelix.murl.host.NativeEngine;

import com.villagesgratefulsreplaces.upons.MainActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest
{
	/**
	 * Returns true when any message logged under "Murl" starts with the prefix. A message that
	 * only contains it further in does not count.
	 */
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
		// The device id must be exactly 32 lowercase hex characters. The install id is checked
		// only for its length of 36.
		assertTrue(cfg.mUniqueDeviceId.matches("[0-9a-f]{32}"));
		assertEquals(36, cfg.mUniqueInstallId.length());
		assertEquals("ENGLISH", cfg.mLanguage);
		assertEquals("US", cfg.mCountryCode);
		assertEquals("google", cfg.mAppStoreName);
		assertTrue(logged("MurlConfiguration::GetManifestConfigParam() Found "));
		// The display surface size is expected to match the startup view, not the GL view.
		assertEquals(game.get().getStartupView().getWidth(), cfg.mDisplaySurfaceWidth);
		assertEquals(game.get().getStartupView().getHeight(), cfg.mDisplaySurfaceHeight);
		// Each of the four add-ons needs its own creation log line. The assertFalse below adds
		// that no add-on failed to load.
		for (String addon : new String[] { "GenericControl", "NotificationControl", "FacebookControl", "FirebaseControl" })
		{
			assertTrue(addon, logged("MurlPlatform::onCreate(): Create custom addon class net.wellarix.app." + addon));
		}
		assertFalse(logged("MurlPlatform::onCreate(): Failed to create custom addon class"));

		List<String> calls = NativeEngine.calls();
		// The first recorded call lists MurlJniBridge ahead of the four add-on paths that
		// MainActivity returns from getJniClassNames.
		assertEquals("CreateNativePlatform([at/ixrelix/murl/MurlJniBridge, net/wellarix/app/GenericControl, "
			+ "net/wellarix/app/NotificationControl, net/wellarix/app/FacebookControl, net/wellarix/app/FirebaseControl])", calls.get(0));
		View view = game.get().getGLView();
		// The filter keeps only the startup calls, in recorded order, so other calls between them
		// can't break the comparison. Resize carries the GL view's size.
		assertEquals(Arrays.asList("InitNativePlatform(" + cfg + ")", "CreateEngine(20)", "InitEngine()", "StartEngine()",
			"Resize(" + view.getWidth() + ", " + view.getHeight() + ")"),
			calls.stream().filter(c -> c.matches("(InitNativePlatform|CreateEngine|InitEngine|StartEngine|Resize)\\(.*")).collect(Collectors.toList()));

		// Cleared so the list below holds only the calls made by the lifecycle steps that follow.
		NativeEngine.clear();
		game.pause().stop().restart().resume();
		game.get().onBackPressed();
		game.pause().stop().destroy();
		// Expected order: pause and stop give PauseEngine and SuspendEngine, and restart and
		// resume give ResumeEngine and ContinueEngine. The back press arrives as button 1 down and
		// up. The final pause, stop and destroy then tear down the engine and the native platform
		// in reverse order of startup.
		assertEquals(Arrays.asList("PauseEngine()", "SuspendEngine()", "ResumeEngine()", "ContinueEngine()",
			"RawButtonDown(1)", "RawButtonUp(1)", "PauseEngine()", "SuspendEngine()",
			"StopEngine()", "DeInitEngine()", "DestroyEngine()", "DeInitNativePlatform()", "DestroyNativePlatform()"),
			NativeEngine.calls());
	}

	/**
	 * Reads a declared, possibly private field of owner. Pass null as of for a static field.
	 */
	private static Object field(Class<?> owner, Object of, String name) throws Exception
	{
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(of);
	}

	@Test
	public void renderThreadInterruptedWhileWaitingForItsTurnLeavesTheRunningOneAlone() throws Exception
	{
		MainActivity activity = GameHost.launch().get();
		// A second render thread for the running game's view. It has to wait while the first one
		// runs.
		RenderThread waiting = new RenderThread((MurlGLView) activity.getGLView(), activity.getPlatform(),
			activity.getPlatform().getConfiguration());
		waiting.start();
		// Polls every 5 ms so that the interrupt below lands while the thread is blocked waiting,
		// not before it gets there.
		while (waiting.getState() != Thread.State.WAITING)
		{
			Thread.sleep(5);
		}
		waiting.interrupt();
		// join(5000) does not assert that the thread ended. The test checks only the permit count.
		waiting.join(5000);
		// The running game's thread still holds the only permit.
		assertEquals(0, ((Semaphore) field(RenderThread.class, null, "runPermit")).availablePermits());
	}

	@Test
	public void startInTheSamePassAsANewWindowSurfaceResumesTheEngine() throws Exception
	{
		ActivityController<MainActivity> game = GameHost.launch();
		MurlGLView view = (MurlGLView) game.get().getGLView();
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		// Copied once so the same callbacks can be replayed for both the destroy and the create
		// below.
		List<SurfaceHolder.Callback> callbacks = new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks());
		game.pause().stop();
		for (SurfaceHolder.Callback callback : callbacks)
		{
			// Destroying the surface after pause and stop leaves the view without a window surface
			// before the restart.
			callback.surfaceDestroyed(holder);
		}
		// Cleared so that only the calls from the new surface and the start are compared.
		NativeEngine.clear();
		// Holding the render thread's monitor makes the loop see the new surface and the start in one pass.
		synchronized (field(MurlGLView.class, view, "renderThread"))
		{
			for (SurfaceHolder.Callback callback : callbacks)
			{
				callback.surfaceCreated(holder);
			}
			game.restart().start();
		}
		// The expected list has the resize for the new surface before the engine resumes and
		// continues.
		game.resume();
		assertEquals(Arrays.asList("Resize(" + view.getWidth() + ", " + view.getHeight() + ")", "ResumeEngine()", "ContinueEngine()"),
			NativeEngine.calls());
	}

	@Test
	public void engineThatEndsItsRunLetsPauseAndExitReturn() throws Exception
	{
		MurlGLView view = (MurlGLView) GameHost.launch().get().getGLView();
		Thread renderThread = (Thread) field(MurlGLView.class, view, "renderThread");
		// Ends the engine's run. The render thread is then expected to exit by itself and deinit
		// the native platform.
		NativeEngine.endRun();
		renderThread.join(5000);
		assertFalse(renderThread.isAlive());
		assertTrue(NativeEngine.has("DeInitNativePlatform()"));

		// Runs on a daemon thread, so a call that blocked would fail the test at isAlive instead
		// of keeping the JVM alive.
		Thread closer = new Thread(() -> { view.onPauseView(); view.exitRenderer(); });
		closer.setDaemon(true);
		closer.start();
		closer.join(5000);
		assertFalse(closer.isAlive());
	}
}
