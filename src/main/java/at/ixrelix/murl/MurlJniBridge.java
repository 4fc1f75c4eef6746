/*
 * Links a Java MurlPlatform to a native platform object that is identified by a long handle. An
 * instance builds a list of JNI class names with its own class first. Init passes that list to
 * CreateNativePlatform and registers the returned handle with the platform in two static maps;
 * DeInit unregisters the handle and destroys it. The native methods push lifecycle, input, sensor,
 * network and store events into native code by handle. The static Java methods take a handle, find
 * the registered MurlPlatform and forward the call to it or to its font or dialog handler. The
 * maps are shared by all instances and guarded by the class lock.
 */
package at.ixrelix.murl;

import android.os.SystemClock;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;

import java.util.HashMap;

public class MurlJniBridge
{
	/**
	 * Platform given to Init; it is stored even when native creation fails, and cleared by DeInit.
	 */
	private MurlPlatform javaPlatform;
	/**
	 * Handle returned by CreateNativePlatform; 0 means none exists, either before Init or after a
	 * failed Init or a DeInit.
	 */
	private long nativeHandle;
	/**
	 * JNI-style class names, with slashes instead of dots, handed to CreateNativePlatform; set
	 * only by the array constructor.
	 */
	private String[] nativeClassNames;
	// Two-way lookup between native platform handles and their Java platforms
	private static HashMap<Long, MurlPlatform> platformsByHandle = new HashMap<Long, MurlPlatform>();
	/**
	 * AddPlatform and RemovePlatform keep both maps in step. If one platform is added under two
	 * handles, platformsByHandle keeps both handles, while this map keeps only the newest.
	 */
	private static HashMap<MurlPlatform, Long> handlesByPlatform = new HashMap<MurlPlatform, Long>();
	/**
	 * Entry points implemented in the loaded native library. Every one except CreateNativePlatform
	 * takes as its first argument the handle that CreateNativePlatform returned.
	 */
	public static native long CreateNativePlatform(String[] classNames);
	public static native int InitNativePlatform(long nativeHandle, MurlConfiguration cfg);
	public static native int SetNativePlatformConfig(long nativeHandle, MurlConfiguration cfg);
	public static native int GetNativePlatformConfig(long nativeHandle, MurlConfiguration cfg);
	public static native int SetNativeBackBufferConfig(long nativeHandle, MurlConfiguration cfg);
	public static native int DeInitNativePlatform(long nativeHandle);
	public static native void DestroyNativePlatform(long nativeHandle);
	public static native int Resize(long nativeHandle, int width, int height);
	public static native void OrientationChanged(long nativeHandle, int orientation, int autoRotate);
	public static native int InitEngine(long nativeHandle);
	public static native int CreateEngine(long nativeHandle, int mode);
	public static native int DestroyEngine(long nativeHandle);
	public static native int DeInitEngine(long nativeHandle);
	public static native int StartEngine(long nativeHandle);
	public static native int StopEngine(long nativeHandle);
	public static native int SuspendEngine(long nativeHandle);
	public static native int ResumeEngine(long nativeHandle);
	public static native int PauseEngine(long nativeHandle);
	public static native int ContinueEngine(long nativeHandle);
	public static native int BeginFrame(long nativeHandle);
	public static native int EndFrame(long nativeHandle);
	public static native int GetDisplaySurfaceWidth(long nativeHandle);
	public static native int GetDisplaySurfaceHeight(long nativeHandle);
	public static native int GetNumberOfAntialiasSamples(long nativeHandle);
	public static native int GetGlEsVersion(long nativeHandle);
	public static native float GetRequestedLocationAccuracy(long nativeHandle);
	public static native float GetRequestedLocationDistanceFilter(long nativeHandle);
	public static native boolean IsLocationRequested(long nativeHandle);
	public static native boolean IsAccelerometerRequested(long nativeHandle);
	public static native boolean IsGyroscopeRequested(long nativeHandle);
	public static native boolean IsHeadingRequested(long nativeHandle);
	public static native void KeyboardInputStr(long nativeHandle, String text);
	public static native void KeyboardInputCode(long nativeHandle, int keyCode);
	public static native void SetLocationAvailable(long nativeHandle, boolean on);
	public static native void SetAccelerometerAvailable(long nativeHandle, boolean on);
	public static native void SetHeadingAvailable(long nativeHandle, boolean on);
	public static native void SetMemoryWarning(long nativeHandle, boolean alarm);
	public static native void SetGyroscopeAvailable(long nativeHandle, boolean on);
	public static native void RawButtonUp(long nativeHandle, int rawKeyCode);
	public static native void RawButtonDown(long nativeHandle, int rawKeyCode);
	public static native void TouchDown(long nativeHandle, int id, float x, float y);
	public static native void TouchMove(long nativeHandle, int id, float x, float y);
	public static native void TouchUp(long nativeHandle, int id, float x, float y);
	public static native void TouchCancel(long nativeHandle, int id);
	public static native void LocationChanged(long nativeHandle, double latitude, double longitude, double altitude, float horizontalAccuracy, float verticalAccuracy, float course);
	public static native void LocationStatusChanged(long nativeHandle, int status);
	public static native void AccelerometerChanged(long nativeHandle, float accX, float accY, float accZ);
	public static native void GyroscopeChanged(long nativeHandle, float gyroX, float gyroY, float gyroZ);
	public static native void HeadingChanged(long nativeHandle, float magX, float magY, float magZ, float magneticHeading, float trueHeading);
	public static native void StartedShaking(long nativeHandle);
	public static native void StoppedShaking(long nativeHandle);
	public static native void UrlRequestFinished(long nativeHandle, long requestId);
	public static native void UrlRequestRejected(long nativeHandle, long requestId);
	public static native void UrlRequestNotifyResponseData(long nativeHandle, long requestId, byte[] data, long size);
	public static native void AppStoreConnected(long nativeHandle);
	public static native void AppStoreProductUpdate(long nativeHandle, String productID, String localizedTitle, String localizedDescription, String formattedPrice, String formattedPricePerUnit, String currencySymbol, int productType, byte[] isoCurrencyCode, byte[] sknReceipt);
	public static native void AppStoreProductPurchaseError(long nativeHandle, String productIdentifer, String errorDescription);
	public static native void AppStoreProductUpdateStatusReceipt(long nativeHandle, String productIdentifier, int updateStatus, byte[] receipt, byte[] customPayload);
	public static native void AppStoreProductInvalid(long nativeHandle, String productIdentifier);
	public static native void AppStoreProductUpdateStatus(long nativeHandle, String productIdentifier, int updateStatus);
	public static native void AppStoreError(long nativeHandle, String errorDescription);
	public static native void SystemDialogClosed(long nativeHandle, int dialogId, int buttonIndex);
	/**
	 * Init calls this only after it gets a nonzero handle. Being synchronized, it updates both
	 * maps together under the class lock that the lookups also take.
	 */
	private static synchronized void AddPlatform(MurlPlatform platform, long nativeHandle)
	{
		platformsByHandle.put(nativeHandle, platform);
		handlesByPlatform.put(platform, nativeHandle);
	}
	/**
	 * Each map is cleared by its own key. A missing entry is ignored, so a repeated call has no
	 * further effect.
	 */
	private static synchronized void RemovePlatform(MurlPlatform platform, long nativeHandle)
	{
		platformsByHandle.remove(nativeHandle);
		handlesByPlatform.remove(platform);
	}
	/**
	 * Returns null for a handle that was never registered or has already been removed. The
	 * forwarding methods below that dereference the result then throw NullPointerException.
	 */
	public static synchronized MurlPlatform GetJavaPlatform(long nativeHandle)
	{
		return platformsByHandle.get(nativeHandle);
	}
	/**
	 * The stored Long is unboxed on return, so a platform that is not registered throws
	 * NullPointerException rather than yielding 0.
	 */
	public static synchronized long GetNativePlatform(MurlPlatform javaPlatform)
	{
		return handlesByPlatform.get(javaPlatform);
	}
	/**
	 * The requestId passed through here is the same kind of id that the native UrlRequestFinished,
	 * UrlRequestRejected and UrlRequestNotifyResponseData take, which lets results be matched to
	 * requests.
	 */
	public static void SendGetUrlRequest(long nativeHandle, long requestId, String url, float waitTimeSec)
	{
		MurlPlatform platform = GetJavaPlatform(nativeHandle);
		platform.sendGetUrlRequest(requestId, url, waitTimeSec);
	}
	/**
	 * Same as the GET path, with the body bytes and their content type added; the wait time is
	 * passed through in seconds.
	 */
	public static void SendPostUrlRequest(long nativeHandle, long requestId, String url, byte[] buffer, String contentType, float waitTimeSec)
	{
		MurlPlatform platform = GetJavaPlatform(nativeHandle);
		platform.sendPostUrlRequest(requestId, url, buffer, contentType, waitTimeSec);
	}
	/**
	 * The orientation value is passed unchanged to setDisplaySurfaceOrientation.
	 */
	public static void SetDisplaySurfaceOrientation(long nativeHandle, int orientation)
	{
		MurlPlatform platform = GetJavaPlatform(nativeHandle);
		platform.setDisplaySurfaceOrientation(orientation);
	}
	/**
	 * The active flag turns the GL view's orientation listener on or off.
	 */
	public static void SetOrientationActive(long nativeHandle, boolean active)
	{
		MurlPlatform platform = GetJavaPlatform(nativeHandle);
		platform.setOrientationActive(active);
	}
	/**
	 * Any nonzero value of active shows the soft keyboard; only 0 hides it.
	 */
	public static void PostKeyboardRequest(long nativeHandle, int active)
	{
		MurlPlatform platform = GetJavaPlatform(nativeHandle);
		if(active != 0)
		{
			platform.showKeyboard();
		}
		else
		{
			platform.hideKeyboard();
		}
	}
	/**
	 * option 0 sets the keyboard input type and option 1 sets the IME action; any other option
	 * changes nothing. Even then the platform lookup and the cast to MurlGLView still run, because
	 * they happen before option is checked.
	 */
	public static void SetKeyboardConfig(long nativeHandle, int option, int data)
	{
		// Starting value for the cases that only break: option 0 with data 4, and option 1 with
		// data 1. The value 2 is the Android value of both InputType.TYPE_CLASS_NUMBER and
		// EditorInfo.IME_ACTION_GO.
		int flags = 2;
		MurlGLView view = (MurlGLView) (GetJavaPlatform(nativeHandle).getMurlActivity().getGLView());
		// Example: data 2 gives TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_EMAIL_ADDRESS. Data 0, 3 or
		// any other unlisted value falls to the default, plain text without suggestions.
		if(option == 0)
		{
			// Android InputType values
			switch(data)
			{
				case 1:
					flags = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
					break;
				case 2:
					flags = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
					break;
				case 4:
					break; // TYPE_CLASS_NUMBER
				case 5:
					flags = InputType.TYPE_CLASS_PHONE;
					break;
				default:
					flags = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
					break;
			}
			view.setKeyboardInputType(flags);
		}
		else if(option == 1)
		{
			// Android EditorInfo IME action values
			switch(data)
			{
				case 1:
					break; // IME_ACTION_GO
				case 3:
					flags = EditorInfo.IME_ACTION_NEXT;
					break;
				case 5:
					flags = EditorInfo.IME_ACTION_SEARCH;
					break;
				case 6:
					flags = EditorInfo.IME_ACTION_SEND;
					break;
				case 7:
					flags = EditorInfo.IME_ACTION_DONE;
					break;
				default:
					flags = EditorInfo.IME_ACTION_UNSPECIFIED;
					break;
			}
			view.setKeyboardImeAction(flags);
		}
	}
	public static void OpenUrlInSystemBrowser(long nativeHandle, String url)
	{
		MurlPlatform platform = GetJavaPlatform(nativeHandle);
		platform.openUrlInSystemBrowser(url);
	}
	/**
	 * The period is passed through unchanged as a long.
	 */
	public static void Rumble(long nativeHandle, long period)
	{
		MurlPlatform platform = GetJavaPlatform(nativeHandle);
		platform.rumble(period);
	}
	/**
	 * The three file checks call static MurlPlatform helpers and ignore nativeHandle, so they give
	 * results even when no platform is registered for that handle.
	 */
	public static int CreateFolder(long nativeHandle, String path)
	{
		return MurlPlatform.createDirectory(path);
	}
	public static int FileExists(long nativeHandle, String path)
	{
		return MurlPlatform.fileExists(path);
	}
	public static int FolderExists(long nativeHandle, String path)
	{
		return MurlPlatform.isDirectory(path);
	}
	/**
	 * Returns the long array built by the platform for the resource at path.
	 * ReleaseResourceFileHandle later takes a dataHandle, which is passed back to the same
	 * platform.
	 */
	public static long[] GetResourceFileHandle(long nativeHandle, String path)
	{
		MurlPlatform platform = MurlJniBridge.GetJavaPlatform(nativeHandle);
		return platform.getResourceFileHandle(path);
	}
	public static int ReleaseResourceFileHandle(long nativeHandle, long dataHandle)
	{
		MurlPlatform platform = MurlJniBridge.GetJavaPlatform(nativeHandle);
		return platform.releaseResourceFileHandle(dataHandle);
	}
	/**
	 * Hands both path and scope to platform.mapFile and returns its bytes.
	 */
	public static byte[] MapFileOldVersion(long nativeHandle, String path, String scope)
	{
		MurlPlatform platform = MurlJniBridge.GetJavaPlatform(nativeHandle);
		return platform.mapFile(path,  scope);
	}
	/**
	 * Translates a category name into a path through the platform.
	 */
	public static String GetCategoryPath(long nativeHandle, String category)
	{
		MurlPlatform platform = MurlJniBridge.GetJavaPlatform(nativeHandle);
		return platform.resolveFileCategoryPath(category);
	}
	/**
	 * The four preference methods share the platform's settings, keyed by the same string key, and
	 * return whatever int or String the platform gives.
	 */
	public static int PreferenceExists(long nativeHandle, String key)
	{
		MurlPlatform platform = MurlJniBridge.GetJavaPlatform(nativeHandle);
		return platform.getSettingState(key);
	}
	public static String GetPreferenceValue(long nativeHandle, String key)
	{
		MurlPlatform platform = MurlJniBridge.GetJavaPlatform(nativeHandle);
		return platform.getSettingValue(key);
	}
	public static int SetPreferenceValue(long nativeHandle, String key, String value)
	{
		MurlPlatform platform = MurlJniBridge.GetJavaPlatform(nativeHandle);
		return platform.setSetting(key, value);
	}
	public static int PreferenceRemove(long nativeHandle, String key)
	{
		MurlPlatform platform = MurlJniBridge.GetJavaPlatform(nativeHandle);
		return platform.removeSetting(key);
	}
	/**
	 * Subtracting the time elapsed since boot from the current wall clock gives the boot moment in
	 * epoch milliseconds. Integer division then truncates it to whole seconds. Example:
	 * 1,700,000,123,456 − 3,600,000 = 1,699,996,523,456, which becomes "1699996523". It needs no
	 * handle and returns the value as a decimal string.
	 */
	public static String GetBootTimeSeconds()
	{
		long retVal = (System.currentTimeMillis() - SystemClock.elapsedRealtime()) / 1000;
		return Long.toString(retVal);
	}
	/**
	 * recipients, cc and bcc are passed through as arrays, together with the subject and body.
	 */
	public static int SendEmail(long nativeHandle, String subject, String body, String recipients[], String cc[], String bcc[])
	{
		MurlPlatform platform = MurlJniBridge.GetJavaPlatform(nativeHandle);
		return platform.sendEmail(subject, body, recipients, cc, bcc);
	}
	public static void SetNavigationBarFlags(long nativeHandle, int flags)
	{
		MurlPlatform platform = MurlJniBridge.GetJavaPlatform(nativeHandle);
		platform.applySystemUiFlags(flags);
	}
	/**
	 * The int returned here is the handle that the other SystemFontCanvas methods, and
	 * DestroySystemFontCanvas, pass back to the same font handler.
	 */
	public static int CreateSystemFontCanvas(long nativeHandle, int width, int  height)
	{
		MurlPlatform platform = MurlJniBridge.GetJavaPlatform(nativeHandle);
		return platform.getFontHandler().createLayout(width, height);
	}
	/**
	 * Returns the float array produced by the font handler's measureText for this layout, text and
	 * wrap mode.
	 */
	public static float[] QuerySystemFontCanvasTextSize(long nativeHandle, int handle, String text, int wrapMode)
	{
		MurlPlatform platform = MurlJniBridge.GetJavaPlatform(nativeHandle);
		return platform.getFontHandler().measureText(handle, text, wrapMode);
	}
	public static void SetSystemFontCanvasColors(long nativeHandle, int handle, int textColor, int backgroundColor)
	{
		MurlPlatform platform = MurlJniBridge.GetJavaPlatform(nativeHandle);
		platform.getFontHandler().setColors(handle, textColor, backgroundColor);
	}
	public static void SetSystemFontCanvasStyle(long nativeHandle, int handle, String fontName, float fontWeight, float fontSize)
	{
		MurlPlatform platform = MurlJniBridge.GetJavaPlatform(nativeHandle);
		platform.getFontHandler().setFont(handle, fontName, fontWeight, fontSize);
	}
	public static void SetSystemFontCanvasMetrics(long nativeHandle, int handle, float ascender, float descender, float advanceX)
	{
		MurlPlatform platform = MurlJniBridge.GetJavaPlatform(nativeHandle);
		platform.getFontHandler().setSpacing(handle, ascender, descender, advanceX);
	}
	public static void SetSystemFontCanvasPosition(long nativeHandle, int handle, float posX, float posY)
	{
		MurlPlatform platform = MurlJniBridge.GetJavaPlatform(nativeHandle);
		platform.getFontHandler().setOrigin(handle, posX, posY);
	}
	public static void SetSystemFontCanvasSize(long nativeHandle, int handle, float width, float height)
	{
		MurlPlatform platform = MurlJniBridge.GetJavaPlatform(nativeHandle);
		platform.getFontHandler().setBounds(handle, width, height);
	}
	public static void SetSystemFontCanvasAlignment(long nativeHandle, int handle, int horzMode, int vertMode)
	{
		MurlPlatform platform = MurlJniBridge.GetJavaPlatform(nativeHandle);
		platform.getFontHandler().setAlignment(handle, horzMode, vertMode);
	}
	/**
	 * Draws with the colors, font, metrics, position, size and alignment last set through the
	 * setters above for this handle.
	 */
	public static void RenderSystemFontCanvasText(long nativeHandle, int handle, String text, int wrapMode, int background)
	{
		MurlPlatform platform = MurlJniBridge.GetJavaPlatform(nativeHandle);
		platform.getFontHandler().drawText(handle, text, wrapMode, background);
	}
	/**
	 * Takes no canvas handle; it returns whatever bitmap the font handler currently exposes, typed
	 * as Object.
	 */
	public static Object GetSystemFontBitmap(long nativeHandle)
	{
		MurlPlatform platform = MurlJniBridge.GetJavaPlatform(nativeHandle);
		return platform.getFontHandler().getBitmap();
	}
	public static void PostTerminateRequest(long nativeHandle)
	{
		MurlPlatform platform = MurlJniBridge.GetJavaPlatform(nativeHandle);
		platform.terminate();
	}
	public static int ConnectToAppStore(long nativeHandle)
	{
		MurlPlatform platform = MurlJniBridge.GetJavaPlatform(nativeHandle);
		return platform.connectToAppStore();
	}
	public static int DisconnectFromAppStore(long nativeHandle)
	{
		MurlPlatform platform = MurlJniBridge.GetJavaPlatform(nativeHandle);
		return platform.disconnectFromAppStore();
	}
	public static int CanPurchaseAppStoreProducts(long nativeHandle)
	{
		MurlPlatform platform = MurlJniBridge.GetJavaPlatform(nativeHandle);
		return platform.canPurchaseAppStoreProducts();
	}
	public static void PurchaseAppStoreProduct(long nativeHandle, String productIdentifier)
	{
		MurlPlatform platform = MurlJniBridge.GetJavaPlatform(nativeHandle);
		platform.purchaseAppStoreProduct(productIdentifier);
	}
	public static int ConfirmConsumedAppStoreProduct(long nativeHandle, String productIdentifier)
	{
		MurlPlatform platform = MurlJniBridge.GetJavaPlatform(nativeHandle);
		return platform.confirmConsumedAppStoreProduct(productIdentifier);
	}
	public static int ConsumeAppStoreProduct(long nativeHandle, String productIdentifier)
	{
		MurlPlatform platform = MurlJniBridge.GetJavaPlatform(nativeHandle);
		return platform.consumeAppStoreProduct(productIdentifier);
	}
	/**
	 * Returns 1 whatever happens, because restoreAppStoreTransactions gives no result to pass on.
	 */
	public static int RestoreAppStoreTransactions(long nativeHandle)
	{
		MurlPlatform platform = MurlJniBridge.GetJavaPlatform(nativeHandle);
		platform.restoreAppStoreTransactions();
		return 1;
	}
	/**
	 * Forwards to registerAppStoreProduct.
	 */
	public static void RegisterAppStoreProduct(long nativeHandle, String productIdentifier)
	{
		MurlPlatform platform = MurlJniBridge.GetJavaPlatform(nativeHandle);
		platform.registerAppStoreProduct(productIdentifier);
	}
	public static String GetTelephonyCountryCode(long nativeHandle)
	{
		MurlPlatform platform = MurlJniBridge.GetJavaPlatform(nativeHandle);
		return platform.getTelephonyCountryCode();
	}
	public static String GetTelephonyNetworkCode(long nativeHandle)
	{
		MurlPlatform platform = MurlJniBridge.GetJavaPlatform(nativeHandle);
		return platform.getTelephonyNetworkCode();
	}
	public static String GetTelephonyCarrierName(long nativeHandle)
	{
		MurlPlatform platform = MurlJniBridge.GetJavaPlatform(nativeHandle);
		return platform.getTelephonyCarrierName();
	}
	/**
	 * The returned int is the dialog handle used by the add-button, open, close and destroy
	 * methods below.
	 */
	public static int CreateSystemDialog(long nativeHandle, String title, String message)
	{
		MurlPlatform platform = MurlJniBridge.GetJavaPlatform(nativeHandle);
		return platform.getDialogHandler().createDialog(title, message);
	}
	public static void AddSystemDialogButton(long nativeHandle, int dialogHandle, String buttonText)
	{
		MurlPlatform platform = MurlJniBridge.GetJavaPlatform(nativeHandle);
		platform.getDialogHandler().addDialogButton(dialogHandle, buttonText);
	}
	public static int OpenSystemDialog(long nativeHandle, int dialogHandle)
	{
		MurlPlatform platform = MurlJniBridge.GetJavaPlatform(nativeHandle);
		return platform.getDialogHandler().openDialog(dialogHandle);
	}
	public static void DestroySystemDialog(long nativeHandle, int dialogHandle)
	{
		MurlPlatform platform = MurlJniBridge.GetJavaPlatform(nativeHandle);
		platform.getDialogHandler().destroyDialog(dialogHandle);
	}
	public static void DestroySystemFontCanvas(long nativeHandle, int handle)
	{
		MurlPlatform platform = MurlJniBridge.GetJavaPlatform(nativeHandle);
		platform.getFontHandler().removeLayout(handle);
	}
	public static int CloseSystemDialog(long nativeHandle, int dialogHandle)
	{
		MurlPlatform platform = MurlJniBridge.GetJavaPlatform(nativeHandle);
		return platform.getDialogHandler().closeDialog(dialogHandle);
	}

	/**
	 * Leaves nativeClassNames null. Init reads that array's length, so Init works only after the
	 * array constructor.
	 */
	public MurlJniBridge()
	{
		this.javaPlatform = null;
		this.nativeHandle = 0;
	}
	/**
	 * Prepends this bridge's own JNI class name to the caller's list. Example: {"a/B"} becomes
	 * {"at/ixrelix/murl/MurlJniBridge", "a/B"}; null becomes a one-element array holding only the
	 * bridge name.
	 */
	public MurlJniBridge(String[] platformClassNames)
	{
		this.javaPlatform = null;
		this.nativeHandle = 0;

		if(platformClassNames == null)
		{
			this.nativeClassNames = new String[1];
			this.nativeClassNames[0] = "at/ixrelix/murl/MurlJniBridge";
		}
		else
		{
			this.nativeClassNames = new String[platformClassNames.length + 1];
			this.nativeClassNames[0] = "at/ixrelix/murl/MurlJniBridge";
			for(int i = 0; i < platformClassNames.length; i++)
			{
				this.nativeClassNames[i + 1] = platformClassNames[i];
			}
		}
	}
	/**
	 * Returns true only when native creation gives a nonzero handle, and only then is the pair
	 * registered for the static lookups.
	 */
	public boolean Init(MurlPlatform javaPlatform)
	{
		boolean retVal = false;
		this.javaPlatform = javaPlatform;
		for(int i = 0; i < nativeClassNames.length; i++)
		{
			MurlLog.logDebug("Murl", "MurlJniBridge::Init(): Using class '" + nativeClassNames[i] + "'");
		}
		// A zero handle counts as failure; the platform set above still stays stored.
		this.nativeHandle = MurlJniBridge.CreateNativePlatform(this.nativeClassNames);
		if(this.nativeHandle != 0)
		{
			MurlJniBridge.AddPlatform(this.javaPlatform, this.nativeHandle);
			retVal = true;
		}
		return retVal;
	}
	/**
	 * Unregisters before destroying so that lookups stop finding the handle before the native
	 * object goes away. It always returns true, and it clears both fields so a later Init can
	 * start over.
	 */
	public boolean DeInit()
	{
		MurlJniBridge.RemovePlatform(this.javaPlatform, this.nativeHandle);
		MurlJniBridge.DestroyNativePlatform(this.nativeHandle);
		this.nativeHandle = 0;
		this.javaPlatform = null;
		return true;
	}
	/**
	 * Instance accessor for this bridge's own handle; unlike the static lookup it needs no
	 * registration and returns 0 when none exists.
	 */
	public long GetNativePlatform()
	{
		return this.nativeHandle;
	}
	/**
	 * Returns the platform stored by Init, or null before Init or after DeInit.
	 */
	public MurlPlatform GetJavaPlatform()
	{
		return this.javaPlatform;
	}
	
}
