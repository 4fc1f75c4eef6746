// Stand-in for the native engine behind at.ixrelix.murl.MurlJniBridge: Robolectric shadow of its
// native methods. A new handle per CreateNativePlatform, success (1) from the lifecycle calls, the
// display size read back from the configuration it was given, GL version 0 and 1 sample (so the
// context is kept), frames that succeed until NativeEngine.endRun(), sensor and location requests
// as NativeEngine holds them.
// Each call carrying data to the engine is recorded in NativeEngine without its handle.
package at.ixrelix.murl.host;

import at.ixrelix.murl.MurlConfiguration;
import at.ixrelix.murl.MurlJniBridge;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
@Implements(value = MurlJniBridge.class, isInAndroidSdk = false)
public class ShadowMurlJniBridge
{
	@Implementation
	protected static long CreateNativePlatform(String[] classNames)
	{
		NativeEngine.record("CreateNativePlatform", (Object) classNames);
		return NativeEngine.newPlatform();
	}

	@Implementation
	protected static int InitNativePlatform(long nativeHandle, MurlConfiguration cfg)
	{
		NativeEngine.setConfiguration(nativeHandle, cfg);
		NativeEngine.record("InitNativePlatform", cfg);
		return 1;
	}

	@Implementation
	protected static int SetNativePlatformConfig(long nativeHandle, MurlConfiguration cfg)
	{
		NativeEngine.setConfiguration(nativeHandle, cfg);
		NativeEngine.record("SetNativePlatformConfig", cfg);
		return 1;
	}

	@Implementation
	protected static int GetNativePlatformConfig(long nativeHandle, MurlConfiguration cfg)
	{
		return 1;
	}

	@Implementation
	protected static int SetNativeBackBufferConfig(long nativeHandle, MurlConfiguration cfg)
	{
		NativeEngine.setConfiguration(nativeHandle, cfg);
		NativeEngine.record("SetNativeBackBufferConfig", cfg);
		return 1;
	}

	@Implementation
	protected static int DeInitNativePlatform(long nativeHandle)
	{
		NativeEngine.record("DeInitNativePlatform");
		return 1;
	}

	@Implementation
	protected static void DestroyNativePlatform(long nativeHandle)
	{
		NativeEngine.destroyPlatform(nativeHandle);
		NativeEngine.record("DestroyNativePlatform");
	}

	@Implementation
	protected static int Resize(long nativeHandle, int width, int height)
	{
		NativeEngine.record("Resize", width, height);
		return 1;
	}

	@Implementation
	protected static void OrientationChanged(long nativeHandle, int orientation, int autoRotate)
	{
		NativeEngine.record("OrientationChanged", orientation, autoRotate);
	}

	@Implementation
	protected static int InitEngine(long nativeHandle)
	{
		return lifecycle("InitEngine");
	}

	@Implementation
	protected static int CreateEngine(long nativeHandle, int mode)
	{
		NativeEngine.record("CreateEngine", mode);
		return 1;
	}

	@Implementation
	protected static int DestroyEngine(long nativeHandle)
	{
		return lifecycle("DestroyEngine");
	}

	@Implementation
	protected static int DeInitEngine(long nativeHandle)
	{
		return lifecycle("DeInitEngine");
	}

	@Implementation
	protected static int StartEngine(long nativeHandle)
	{
		return lifecycle("StartEngine");
	}

	@Implementation
	protected static int StopEngine(long nativeHandle)
	{
		return lifecycle("StopEngine");
	}

	@Implementation
	protected static int SuspendEngine(long nativeHandle)
	{
		return lifecycle("SuspendEngine");
	}

	@Implementation
	protected static int ResumeEngine(long nativeHandle)
	{
		return lifecycle("ResumeEngine");
	}

	@Implementation
	protected static int PauseEngine(long nativeHandle)
	{
		return lifecycle("PauseEngine");
	}

	@Implementation
	protected static int ContinueEngine(long nativeHandle)
	{
		return lifecycle("ContinueEngine");
	}

	private static int lifecycle(String name)
	{
		NativeEngine.record(name);
		return 1;
	}

	@Implementation
	protected static int BeginFrame(long nativeHandle)
	{
		NativeEngine.frame();
		return 1;
	}

	@Implementation
	protected static int EndFrame(long nativeHandle)
	{
		return NativeEngine.runEnded() ? 0 : 1;
	}

	@Implementation
	protected static int GetDisplaySurfaceWidth(long nativeHandle)
	{
		MurlConfiguration cfg = NativeEngine.configuration(nativeHandle);
		return cfg == null ? 0 : cfg.mDisplaySurfaceWidth;
	}

	@Implementation
	protected static int GetDisplaySurfaceHeight(long nativeHandle)
	{
		MurlConfiguration cfg = NativeEngine.configuration(nativeHandle);
		return cfg == null ? 0 : cfg.mDisplaySurfaceHeight;
	}

	@Implementation
	protected static int GetNumberOfAntialiasSamples(long nativeHandle)
	{
		return 1;
	}

	@Implementation
	protected static int GetGlEsVersion(long nativeHandle)
	{
		return 0;
	}

	@Implementation
	protected static float GetRequestedLocationAccuracy(long nativeHandle)
	{
		return NativeEngine.accuracy();
	}

	@Implementation
	protected static float GetRequestedLocationDistanceFilter(long nativeHandle)
	{
		return NativeEngine.distanceFilter();
	}

	@Implementation
	protected static boolean IsLocationRequested(long nativeHandle)
	{
		return NativeEngine.isRequested("Location");
	}

	@Implementation
	protected static boolean IsAccelerometerRequested(long nativeHandle)
	{
		return NativeEngine.isRequested("Accelerometer");
	}

	@Implementation
	protected static boolean IsGyroscopeRequested(long nativeHandle)
	{
		return NativeEngine.isRequested("Gyroscope");
	}

	@Implementation
	protected static boolean IsHeadingRequested(long nativeHandle)
	{
		return NativeEngine.isRequested("Heading");
	}

	@Implementation
	protected static void KeyboardInputStr(long nativeHandle, String text)
	{
		NativeEngine.record("KeyboardInputStr", text);
	}

	@Implementation
	protected static void KeyboardInputCode(long nativeHandle, int keyCode)
	{
		NativeEngine.record("KeyboardInputCode", keyCode);
	}

	@Implementation
	protected static void SetLocationAvailable(long nativeHandle, boolean on)
	{
		NativeEngine.record("SetLocationAvailable", on);
	}

	@Implementation
	protected static void SetAccelerometerAvailable(long nativeHandle, boolean on)
	{
		NativeEngine.record("SetAccelerometerAvailable", on);
	}

	@Implementation
	protected static void SetHeadingAvailable(long nativeHandle, boolean on)
	{
		NativeEngine.record("SetHeadingAvailable", on);
	}

	@Implementation
	protected static void SetMemoryWarning(long nativeHandle, boolean alarm)
	{
		NativeEngine.record("SetMemoryWarning", alarm);
	}

	@Implementation
	protected static void SetGyroscopeAvailable(long nativeHandle, boolean on)
	{
		NativeEngine.record("SetGyroscopeAvailable", on);
	}

	@Implementation
	protected static void RawButtonUp(long nativeHandle, int rawKeyCode)
	{
		NativeEngine.record("RawButtonUp", rawKeyCode);
	}

	@Implementation
	protected static void RawButtonDown(long nativeHandle, int rawKeyCode)
	{
		NativeEngine.record("RawButtonDown", rawKeyCode);
	}

	@Implementation
	protected static void TouchDown(long nativeHandle, int id, float x, float y)
	{
		NativeEngine.record("TouchDown", id, x, y);
	}

	@Implementation
	protected static void TouchMove(long nativeHandle, int id, float x, float y)
	{
		NativeEngine.record("TouchMove", id, x, y);
	}

	@Implementation
	protected static void TouchUp(long nativeHandle, int id, float x, float y)
	{
		NativeEngine.record("TouchUp", id, x, y);
	}

	@Implementation
	protected static void TouchCancel(long nativeHandle, int id)
	{
		NativeEngine.record("TouchCancel", id);
	}

	@Implementation
	protected static void LocationChanged(long nativeHandle, double latitude, double longitude, double altitude, float horizontalAccuracy, float verticalAccuracy, float course)
	{
		NativeEngine.record("LocationChanged", latitude, longitude, altitude, horizontalAccuracy, verticalAccuracy, course);
	}

	@Implementation
	protected static void LocationStatusChanged(long nativeHandle, int status)
	{
		NativeEngine.record("LocationStatusChanged", status);
	}

	@Implementation
	protected static void AccelerometerChanged(long nativeHandle, float accX, float accY, float accZ)
	{
		NativeEngine.record("AccelerometerChanged", accX, accY, accZ);
	}

	@Implementation
	protected static void GyroscopeChanged(long nativeHandle, float gyroX, float gyroY, float gyroZ)
	{
		NativeEngine.record("GyroscopeChanged", gyroX, gyroY, gyroZ);
	}

	@Implementation
	protected static void HeadingChanged(long nativeHandle, float magX, float magY, float magZ, float magneticHeading, float trueHeading)
	{
		NativeEngine.record("HeadingChanged", magX, magY, magZ, magneticHeading, trueHeading);
	}

	@Implementation
	protected static void StartedShaking(long nativeHandle)
	{
		NativeEngine.record("StartedShaking");
	}

	@Implementation
	protected static void StoppedShaking(long nativeHandle)
	{
		NativeEngine.record("StoppedShaking");
	}

	@Implementation
	protected static void UrlRequestFinished(long nativeHandle, long requestId)
	{
		NativeEngine.record("UrlRequestFinished", requestId);
	}

	@Implementation
	protected static void UrlRequestRejected(long nativeHandle, long requestId)
	{
		NativeEngine.record("UrlRequestRejected", requestId);
	}

	@Implementation
	protected static void UrlRequestNotifyResponseData(long nativeHandle, long requestId, byte[] data, long size)
	{
		NativeEngine.record("UrlRequestNotifyResponseData", requestId, java.util.Arrays.copyOf(data, (int) size), size);
	}

	@Implementation
	protected static void AppStoreConnected(long nativeHandle)
	{
		NativeEngine.record("AppStoreConnected");
	}

	@Implementation
	protected static void AppStoreProductUpdate(long nativeHandle, String productID, String localizedTitle, String localizedDescription, String formattedPrice, String formattedPricePerUnit, String currencySymbol, int productType, byte[] isoCurrencyCode, byte[] sknReceipt)
	{
		NativeEngine.record("AppStoreProductUpdate", productID, localizedTitle, localizedDescription, formattedPrice, formattedPricePerUnit, currencySymbol, productType, isoCurrencyCode, sknReceipt);
	}

	@Implementation
	protected static void AppStoreProductPurchaseError(long nativeHandle, String productIdentifer, String errorDescription)
	{
		NativeEngine.record("AppStoreProductPurchaseError", productIdentifer, errorDescription);
	}

	@Implementation
	protected static void AppStoreProductUpdateStatusReceipt(long nativeHandle, String productIdentifier, int updateStatus, byte[] receipt, byte[] customPayload)
	{
		NativeEngine.record("AppStoreProductUpdateStatusReceipt", productIdentifier, updateStatus, receipt, customPayload);
	}

	@Implementation
	protected static void AppStoreProductInvalid(long nativeHandle, String productIdentifier)
	{
		NativeEngine.record("AppStoreProductInvalid", productIdentifier);
	}

	@Implementation
	protected static void AppStoreProductUpdateStatus(long nativeHandle, String productIdentifier, int updateStatus)
	{
		NativeEngine.record("AppStoreProductUpdateStatus", productIdentifier, updateStatus);
	}

	@Implementation
	protected static void AppStoreError(long nativeHandle, String errorDescription)
	{
		NativeEngine.record("AppStoreError", errorDescription);
	}

	@Implementation
	protected static void SystemDialogClosed(long nativeHandle, int dialogId, int buttonIndex)
	{
		NativeEngine.record("SystemDialogClosed", dialogId, buttonIndex);
	}
}
