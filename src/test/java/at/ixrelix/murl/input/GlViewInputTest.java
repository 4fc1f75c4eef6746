/*
 * Launches the game before each test with an accelerometer, a gyroscope and a magnetic field
 * sensor on the shadow sensor manager. The tests drive the GL view with touches, keys, sensor
 * readings, location fixes and MurlJniBridge calls, then compare the engine calls NativeEngine
 * records. Many steps take effect only after render frames or the main looper run, so tests call
 * GameHost.idle before asserting. Device requests made through NativeEngine are withdrawn after
 * every test. Helpers build multi-pointer touch events, send readings to every registered sensor
 * listener, parse the last heading call, and filter recorded calls by name prefix.
 */
package at.ixrelix.murl.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.ResultReceiver;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import at.ixrelix.murl.MurlConfiguration;
import at.ixrelix.murl.MurlGLView;
import at.ixrelix.murl.MurlJniBridge;
import at.ixrelix.murl.host.GameHost;
import at.ixrelix.murl.host.NativeEngine;

import com.villagesgratefulsreplaces.upons.MainActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowInputMethodManager;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** Input, keyboard, sensors, location, orientation and screen flags through the game's GL view. */
@RunWith(RobolectricTestRunner.class)
public class GlViewInputTest
{
	/**
	 * Device names for NativeEngine.setRequested. The sensor test requests the first three by
	 * index, and Location is requested by name.
	 */
	private static final String[] DEVICES = {"Accelerometer", "Gyroscope", "Heading", "Location"};
	private MainActivity activity;
	private MurlGLView view;
	private long handle;
	/**
	 * Shadow of the sensor manager, used to add sensors, check listeners and send readings.
	 */
	private ShadowSensorManager sensors;

	@Before
	public void launch()
	{
		// The view looks its sensors up when it is created, so the device has them before the start.
		SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		sensors = shadowOf(manager);
		for (int type : new int[] {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_MAGNETIC_FIELD})
		{
			// The sensor test expects availability true for the accelerometer, the gyroscope and
			// the heading, which these three sensors back.
			sensors.addSensor(ShadowSensor.newInstance(type));
		}
		activity = GameHost.launch().get();
		view = (MurlGLView) activity.getGLView();
		handle = GameHost.handle();
	}

	@After
	public void withdrawRequests()
	{
		for (String device : DEVICES)
		{
			// Withdraws every device request so none carries into the next test. The sensor test
			// also calls this to check that its listeners go away.
			NativeEngine.setRequested(device, false);
		}
	}

	@Test
	public void touchesReachTheEngineNormalisedWithYUp()
	{
		// The expected calls map x to 2x/w-1 and y to 1-2y/h. For example, (w/4, h/4) gives (-0.5,
		// 0.5), and (w, h) gives (1.0, -1.0).
		float w = view.getWidth(), h = view.getHeight();
		touch(MotionEvent.ACTION_DOWN, w / 4, h / 4);
		// Pointer index 1 is packed into the action bits so that the second pointer goes down.
		touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), w / 4, h / 4, w * 3 / 4, h * 3 / 4);
		touch(MotionEvent.ACTION_MOVE, w / 4, h * 3 / 4, w, h);
		touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), w / 4, h * 3 / 4, w, h);
		touch(MotionEvent.ACTION_UP, w / 4, h * 3 / 4);
		touch(MotionEvent.ACTION_DOWN, 0, 0);
		touch(MotionEvent.ACTION_CANCEL, 0, 0);
		// The touch at (w, h) while inactive must not reach the engine, so the expected list ends
		// with TouchCancel(0).
		view.setActive(false);
		touch(MotionEvent.ACTION_DOWN, w, h);
		view.setActive(true);

		assertEquals(Arrays.asList("TouchDown(0, -0.5, 0.5)", "TouchDown(1, 0.5, -0.5)", "TouchMove(0, -0.5, -0.5)",
			"TouchMove(1, 1.0, -1.0)", "TouchUp(1, 1.0, -1.0)", "TouchUp(0, -0.5, -0.5)", "TouchDown(0, -1.0, 1.0)",
			"TouchCancel(0)"), only("Touch"));
	}

	@Test
	public void backPressReachesTheEngineAsRawButtonOne()
	{
		// onBackPressed and the pre-IME key down/up pair each produce one RawButtonDown(1) and
		// RawButtonUp(1) pair.
		activity.onBackPressed();
		view.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		view.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));

		assertEquals(Arrays.asList("RawButtonDown(1)", "RawButtonUp(1)", "RawButtonDown(1)", "RawButtonUp(1)"), only("RawButton"));
	}

	@Test
	@Config(shadows = AnsweringInputMethodManager.class)
	public void softKeyboardShowsTypesAndHidesThroughTheRenderLoop()
	{
		EditorInfo info = new EditorInfo();
		InputConnection connection = view.onCreateInputConnection(info);
		// The input type before any keyboard config.
		assertEquals(524289, info.inputType);
		// After these two config calls, the next connection is expected to have input type 33 and
		// the Done action.
		MurlJniBridge.SetKeyboardConfig(handle, 0, 2);
		MurlJniBridge.SetKeyboardConfig(handle, 1, 7);
		view.onCreateInputConnection(info = new EditorInfo());
		assertEquals(33, info.inputType);
		assertEquals(EditorInfo.IME_ACTION_DONE, info.imeOptions & EditorInfo.IME_MASK_ACTION);

		ShadowInputMethodManager ime = shadowOf((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE));
		// The show request goes through the render loop, so the test idles before checking
		// visibility.
		MurlJniBridge.PostKeyboardRequest(handle, 1);
		GameHost.idle(200);
		assertTrue(ime.isSoftInputVisible());

		// Text arrives as a string. The deletion arrives as KeyEvent.KEYCODE_DEL (67) and the Done
		// action as KEYCODE_ENTER (66).
		connection.commitText("hi", 1);
		connection.deleteSurroundingText(1, 0);
		connection.performEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals(Arrays.asList("KeyboardInputStr(hi)", "KeyboardInputCode(67)", "KeyboardInputCode(66)"), only("KeyboardInput"));

		// The shown keyboard dropped the screen mode; hiding it brings the activity's mode back.
		activity.getPlatform().getConfiguration().mLowProfileNavigationBarEnabled = true;
		View decor = activity.getWindow().getDecorView();
		// Cleared so the assertion below passes only if hiding the keyboard sets the low-profile
		// flag again.
		decor.setSystemUiVisibility(0);
		MurlJniBridge.PostKeyboardRequest(handle, 0);
		GameHost.idle(200);
		assertFalse(ime.isSoftInputVisible());
		assertEquals(View.SYSTEM_UI_FLAG_LOW_PROFILE, decor.getSystemUiVisibility());
	}

	@Test
	public void requestedSensorsReportReadingsAndShakes()
	{
		// Availability was reported at launch from the sensors added in the setup.
		assertEquals(Arrays.asList("SetAccelerometerAvailable(true)", "SetGyroscopeAvailable(true)", "SetHeadingAvailable(true)"),
			Arrays.asList(NativeEngine.last("SetAccelerometerAvailable"), NativeEngine.last("SetGyroscopeAvailable"), NativeEngine.last("SetHeadingAvailable")));
		Sensor accelerometer = sensor(Sensor.TYPE_ACCELEROMETER), gyroscope = sensor(Sensor.TYPE_GYROSCOPE);
		// The view has no listener until the engine requests the devices.
		assertFalse(sensors.hasListener(view));
		for (int i = 0; i < 3; i++)
		{
			NativeEngine.setRequested(DEVICES[i], true);
		}
		GameHost.idle(200);
		assertTrue(sensors.hasListener(view, accelerometer) && sensors.hasListener(view, gyroscope));

		send(accelerometer, 1, 2, 3);
		send(gyroscope, 1, 2, 3);
		MurlConfiguration configuration = activity.getPlatform().getConfiguration();
		// With landscape natural, (1, 2, 3) gives the accelerometer (-y, x, -z) = (-2, 1, -3) and
		// the gyroscope (y, -x, z) = (2, -1, 3). Otherwise, the accelerometer is negated and the
		// gyroscope passes unchanged.
		configuration.mIsLandscapeNatural = true;
		send(accelerometer, 1, 2, 3);
		send(gyroscope, 1, 2, 3);
		// Set back so the heading and shake readings below use the default mapping.
		configuration.mIsLandscapeNatural = false;
		assertEquals(Arrays.asList("AccelerometerChanged(-1.0, -2.0, -3.0)", "GyroscopeChanged(1.0, 2.0, 3.0)",
			"AccelerometerChanged(-2.0, 1.0, -3.0)", "GyroscopeChanged(2.0, -1.0, 3.0)"), only("AccelerometerChanged", "GyroscopeChanged"));

		// Lying flat with magnetic north along the device's x axis, the device's top points west.
		assertArrayEquals(new float[] {20, 0, -40, 270, 270}, heading());

		// The view's clock is the host's main looper clock, moved on here by exact steps.
		ShadowLooper clock = shadowOf(Looper.getMainLooper());
		// 150 ms pass on the clock before the strong reading starts a shake. After 500 ms more and
		// an idle, the shake is reported stopped.
		clock.idleFor(Duration.ofMillis(150));
		send(accelerometer, 200, 200, 200);
		assertTrue(NativeEngine.has("StartedShaking"));
		assertFalse(NativeEngine.has("StoppedShaking"));
		clock.idleFor(Duration.ofMillis(500));
		GameHost.idle(200);
		assertTrue(NativeEngine.has("StoppedShaking"));

		withdrawRequests();
		GameHost.idle(200);
		assertFalse(sensors.hasListener(view));
	}

	@Test
	public void requestedLocationReportsFixesStatusAndDeclination()
	{
		ShadowLocationManager locations = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// The request's minimum distance is 25. The assertion below checks that the GPS request
		// carries it.
		NativeEngine.setLocationRequest(25, 10);
		NativeEngine.setRequested("Location", true);
		NativeEngine.setRequested("Heading", true);
		GameHost.idle(200);
		assertEquals(25f, locations.getLegacyLocationRequests(LocationManager.GPS_PROVIDER).get(0).getMinUpdateDistanceMeters(), 0);

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(47.5);
		fix.setLongitude(15.5);
		fix.setAltitude(350);
		fix.setAccuracy(5);
		fix.setBearing(90);
		fix.setTime(1700000000000L);
		locations.simulateLocation(fix);
		GameHost.idle(100);
		// The fix's latitude, longitude, altitude and accuracy reach the engine, followed by 0.0
		// and the bearing 90.
		assertEquals("LocationChanged(47.5, 15.5, 350.0, 5.0, 0.0, 90.0)", NativeEngine.last("LocationChanged"));
		// Once a fix is known, the last heading value is expected to shift by the declination at
		// that place and time. The test computes it here from the fix's values.
		float declination = new GeomagneticField(47.5f, 15.5f, 350f, 1700000000000L).getDeclination();
		assertArrayEquals(new float[] {20, 0, -40, 270, 270 + declination}, heading());

		// Disabling the provider is expected to report status 0.
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		GameHost.idle(100);
		assertEquals("LocationStatusChanged(0)", NativeEngine.last("LocationStatusChanged"));
	}

	@Test
	public void lowMemoryChangeIsReportedOnce()
	{
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
		// lowMemory is set true, then false, with idling after each. Exactly one SetMemoryWarning
		// per change is expected.
		info.lowMemory = true;
		shadowOf(manager).setMemoryInfo(info);
		GameHost.idle(200);
		info.lowMemory = false;
		shadowOf(manager).setMemoryInfo(info);
		GameHost.idle(200);

		assertEquals(Arrays.asList("SetMemoryWarning(true)", "SetMemoryWarning(false)"), only("SetMemoryWarning"));
	}

	@Test
	public void engineSetsOrientationAndListensToItsChanges()
	{
		// Each pair holds an engine orientation value and the orientation the activity must then
		// request. Here 5 is expected to give portrait.
		int[][] orientations = {{2, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE}, {1, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT},
			{4, ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT}, {8, ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE},
			{5, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT}};
		for (int[] orientation : orientations)
		{
			MurlJniBridge.SetDisplaySurfaceOrientation(handle, orientation[0]);
			GameHost.idle(200);
			assertEquals(orientation[1], activity.getRequestedOrientation());
		}

		// Auto-rotation is switched off in system settings before the orientation listener is
		// enabled.
		Settings.System.putInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
		view.dispatchWindowFocusChanged(true);
		Sensor accelerometer = sensor(Sensor.TYPE_ACCELEROMETER);
		MurlJniBridge.SetOrientationActive(handle, true);
		GameHost.idle(200);
		// Gravity along x is expected to report OrientationChanged(270, 0).
		send(accelerometer, 9.81f, 0, 0);
		assertEquals("OrientationChanged(270, 0)", NativeEngine.last("OrientationChanged"));

		MurlJniBridge.SetOrientationActive(handle, false);
		GameHost.idle(200);
		// With orientation inactive, a reading along y must leave the last OrientationChanged
		// unchanged.
		send(accelerometer, 0, 9.81f, 0);
		assertEquals("OrientationChanged(270, 0)", NativeEngine.last("OrientationChanged"));
	}

	@Test
	public void navigationBarFlagsAreStoredAndApplied()
	{
		MurlConfiguration configuration = activity.getPlatform().getConfiguration();
		View decor = activity.getWindow().getDecorView();
		int sticky = 0x1706;
		// Each row lists the flags passed, the expected low-profile setting, the expected
		// immersive-sticky setting and the expected system UI visibility. Here 3 sets both
		// settings with the sticky visibility, and 0 clears everything.
		int[][] cases = {{1, 1, 0, View.SYSTEM_UI_FLAG_LOW_PROFILE}, {3, 1, 1, sticky}, {2, 0, 1, sticky}, {0, 0, 0, 0}, {2, 0, 1, sticky}};
		for (int[] c : cases)
		{
			MurlJniBridge.SetNavigationBarFlags(handle, c[0]);
			assertEquals(c[1] == 1, configuration.mLowProfileNavigationBarEnabled);
			assertEquals(c[2] == 1, configuration.mHideNavigationBarImmersiveStickyEnabled);
			assertEquals(c[3], decor.getSystemUiVisibility());
		}

		decor.setSystemUiVisibility(0);
		// Regaining window focus is expected to reapply the sticky visibility stored by the last
		// row.
		activity.onWindowFocusChanged(true);
		assertEquals(sticky, decor.getSystemUiVisibility());
	}

	/** Robolectric's IME never answers a show request; a real one reports the keyboard shown. */
	@Implements(InputMethodManager.class)
	public static class AnsweringInputMethodManager extends ShadowInputMethodManager
	{
		@Implementation
		@Override
		protected boolean showSoftInput(View view, int flags, ResultReceiver receiver)
		{
			// Runs Robolectric's own handling first so isSoftInputVisible still tracks the
			// request, then answers the receiver as shown.
			super.showSoftInput(view, flags, receiver);
			if (receiver != null)
			{
				receiver.send(InputMethodManager.RESULT_SHOWN, null);
			}
			return true;
		}
	}

	private void touch(int action, float... xy)
	{
		// Coordinates come as x,y pairs, one pair per pointer, with pointer ids 0, 1, ... in
		// order.
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++)
		{
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// Event time and down time are 0, precision is 1 on both axes, and there is no meta state,
		// button state, device, edge or flag.
		MotionEvent event = MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		view.dispatchTouchEvent(event);
		// Recycled after dispatch to return the event to MotionEvent's pool.
		event.recycle();
	}

	private Sensor sensor(int type)
	{
		return ((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE)).getDefaultSensor(type);
	}

	private void send(Sensor sensor, float... values)
	{
		// Delivered to every listener registered for this sensor, including the view.
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build());
	}

	/** Sends gravity and a magnetic field and returns what HeadingChanged got. */
	private float[] heading()
	{
		send(sensor(Sensor.TYPE_ACCELEROMETER), 0, 0, 9.81f);
		send(sensor(Sensor.TYPE_MAGNETIC_FIELD), 20, 0, -40);
		String call = NativeEngine.last("HeadingChanged");
		// Takes the text between the parentheses of the last HeadingChanged call and splits it on
		// ", " into floats.
		String[] args = call.substring(call.indexOf('(') + 1, call.length() - 1).split(", ");
		float[] values = new float[args.length];
		for (int i = 0; i < args.length; i++)
		{
			values[i] = Float.parseFloat(args[i]);
		}
		return values;
	}

	private static void assertArrayEquals(float[] expected, float[] actual)
	{
		// A 0.01 tolerance absorbs float rounding in the heading values.
		org.junit.Assert.assertArrayEquals(expected, actual, 0.01f);
	}

	private static List<String> only(String... names)
	{
		// Keeps recorded order, so the assertions also check call order. A call matching several
		// prefixes is added once per match.
		List<String> found = new ArrayList<String>();
		for (String call : NativeEngine.calls())
		{
			for (String name : names)
			{
				if (call.startsWith(name))
				{
					found.add(call);
				}
			}
		}
		return found;
	}
}
