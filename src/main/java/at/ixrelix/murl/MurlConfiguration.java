/*
 * Collects device, locale, display, storage and app facts into public fields that the rest of the
 * engine reads, along with defaults for engine options. Init must run first. It captures the
 * context, configuration, display and metrics that the Init helpers read, then fills ids, locale,
 * target, OS and screen values, sets option defaults and fills file paths. After that, the
 * manifest meta-data entry may override fields by name, and everything is logged. A separate
 * handshake lets one thread block in WaitForViewSize until SetViewSize has recorded the surface
 * size and WindowFocusChanged reports focus.
 */
package at.ixrelix.murl;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.text.DecimalFormatSymbols;
import java.util.Currency;
import java.util.Locale;
import java.util.UUID;

/**
 * All settings are plain public fields, so GetManifestConfigParam can assign them by reflection
 * from their declared names; renaming a field here changes the key the manifest entry must use.
 */
public class MurlConfiguration {
    public String mVideoApi;
    public String mAudioApi;
    public String mUniqueDeviceId;
    public String mUniqueInstallId;
    public String mCountryCode;
    public String mLanguage;
    public String mCurrencySymbol;
    public String mCurrencyCode;
    public String mDecimalSeparator;
    public String mGroupingSeparator;
    public String mTargetManufacturerName;
    public String mTargetDeviceName;
    public String mTargetModelName;
    public String mTargetProductName;
    public String mSystemVersionName;
    public String mAppProductName;
    public String mAppVersionName;
    public String mAppStoreName;
	public String mOperatingSystem;
	public String mTargetDevice;
	public String mTargetClass;
	public String mGpu;
	public String mScreenSize;
	public String mDeactivatedAppRunState;
	public String mWindowTitle;
	public String mPhysicalPixelWidth;
	public String mPhysicalPixelHeight;
	public String mPhysicalScreenWidth;
	public String mPhysicalScreenHeight;
    /**
     * True when the device's unrotated orientation is wider than tall; InitScreen works it out
     * from the current rotation and pixel size.
     */
    public boolean mIsLandscapeNatural;
    public boolean mLowProfileNavigationBarEnabled = false;
    public boolean mHideNavigationBarImmersiveStickyEnabled = false;
	public int mNumberOfAntialiasSamples;
	public int mDisplaySurfaceRedBits;
	public int mDisplaySurfaceBlueBits;
	public int mDisplaySurfaceGreenBits;
	public int mDisplaySurfaceAlphaBits;
	public int mDisplaySurfaceDepthBits;
	public int mDisplaySurfaceStencilBits;
	/**
	 * Starts as the display metrics size from InitScreen and is replaced by the size later passed
	 * to SetViewSize.
	 */
	public int mDisplaySurfaceWidth;
	public int mDisplaySurfaceHeight;
	public boolean mSyncToVBlankEnabled;
	public boolean mMultiTouchActive;
	public boolean mAccelerometerActive;
	public int mAccelerometerFrequency;
	public boolean mGyroscopeActive;
	public int mGyroscopeFrequency;
	public boolean mAsyncLoadingEnabled;
	public boolean mFullscreenEnabled;
    public String mFileCategoryPathRoot;
    public String mFileCategoryPathApplication;
    public String mFileCategoryPathCurrent;
    public String mFileCategoryPathResource;
    public String mFileCategoryPathShared;
    public String mFileCategoryPathPrivate;
    public String mFileCategoryPathCache;
    public String mFileCategoryPathTemporary;
    public String mFileCategoryPathLibrary;
    /**
     * Guarded by this object's monitor in SetViewSize, WaitForViewSize and WindowFocusChanged;
     * nothing in this class sets it back to false once it is true.
     */
    private boolean mViewSizeSet;
    /**
     * These four are captured in Init, and the Init helpers and DumpOsInfo dereference them, so
     * those methods depend on Init having run.
     */
    private Context mContext;
    private Configuration mConfiguration;
    private DisplayMetrics mDisplayMetrics;
    private Display mDefaultDisplay;

    /**
     * Passing true makes WaitForViewSize skip waiting entirely, because its loop checks the flag
     * before calling wait.
     */
    public MurlConfiguration(boolean isViewSizeSet) {
        mViewSizeSet = isViewSizeSet;
    }

    private void DumpLine(String name, int value) {
        DumpLine(name, Integer.toString(value));
    }

    /**
     * Pads the label to 28 characters, left-aligned, so values line up in the log; the int and
     * boolean overloads convert and forward here.
     */
    private void DumpLine(String name, String string) {
        MurlLog.logDebug("Murl", "MurlConfiguration: " + String.format("%-28s", name) + ": " + string);
    }

    private void DumpLine(String name, boolean bool) {
        DumpLine(name, Boolean.toString(bool));
    }

    /**
     * Builds an identifier from up to three sources joined by colons and returns its MD5 digest as
     * lowercase hex, or an empty string if hashing fails.
     */
    private String GetDeviceId() {
        String deviceId = "";
        try {
            // String concatenation turns a null result into the text "null"; if the call throws,
            // nothing is appended and the next part starts with a colon.
            deviceId += ((TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        } catch(Exception e) {
            MurlLog.logDebug("Murl", "MurlConfiguration::GetDeviceId() " + "exception from TelephonyManager (android.permission.READ_PHONE_STATE probably missing): " + e.getMessage());
        }
        try {
            // SystemProperties is reached by reflection; its static get is invoked with the class
            // object as receiver, with "unknown" as the default for a missing property.
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method getMethod = systemProperties.getMethod("get", new Class<?>[] {String.class, String.class});
            deviceId += ":" + (String)getMethod.invoke(systemProperties, new Object[] {"ro.serialno", "unknown"});
        } catch(Exception e) {
            MurlLog.logDebug("Murl", "MurlConfiguration::GetDeviceId() " + "exception reading SystemProperties ro.serialno: " + e.getMessage());
        }
        // ANDROID_ID is appended outside any try block, so the source string always contains at
        // least this colon and value when hashing starts.
        deviceId += ":" + Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        MurlLog.logDebug("Murl", "MurlConfiguration::GetDeviceId() " + "identifier hash source string: " + deviceId);
        String hashString = null;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(deviceId.getBytes());
            byte[] hashBytes = messageDigest.digest();
            StringBuffer hashBuffer = new StringBuffer();
            for(int i=0; i<hashBytes.length; ++i) {
                // Masking with 0xff maps the signed byte to 0..255, and padding keeps two digits
                // per byte: byte 0x0a gives "a", then "0a". So 16 digest bytes always yield 32
                // characters.
                String hex = Integer.toHexString(0xff & hashBytes[i]);
                while(hex.length() < 2)
                    hex = "0" + hex;
                hashBuffer.append(hex);
            }
            hashString = hashBuffer.toString();
        } catch(Exception e) {
            MurlLog.logDebug("Murl", "MurlConfiguration::GetDeviceId() " + "exception creating device identifier: " + e.getMessage());
            // An empty result makes InitUniqueIds fall back to a stored id or the install id.
            hashString = "";
        }
        return hashString;
    }

    /**
     * Reads the application meta-data string "murl.configdata" and applies it as
     * semicolon-separated name=value pairs to fields of this class, matched by declared name.
     */
    private void GetManifestConfigParam(MurlPlatform platform) {
        String configString = null;
        // A failed package lookup, a missing bundle or a missing key leaves configString null, and
        // no field is changed.
        try {
            Bundle bundle = platform.getActivity().getPackageManager().
                getApplicationInfo(platform.getActivity().getPackageName(),
                                   PackageManager.GET_META_DATA).metaData;
            if(bundle.containsKey("murl.configdata")) {
                configString = bundle.get("murl.configdata").toString();
            }
        }
        catch(Exception e) {
        }
        if(configString != null) {
            String[] lineArray = configString.split(";");
            int l;
            for(l=0; l<lineArray.length; ++l) {
                String[] pairArray = lineArray[l].split("=");
                // Entries with no "=" or with more than one are skipped silently, so values cannot
                // contain "=" or ";". For example, "mAudioApi=SL;mFullscreenEnabled=false" sets
                // mAudioApi to "SL" and mFullscreenEnabled to false.
                if(pairArray.length == 2) {
                    try {
                        Field field = getClass().getDeclaredField(pairArray[0]);
                        // The type is compared by its toString form; a field of any other type is
                        // left unchanged but is still logged as found.
                        String type = field.getType().toString();
                        if("class java.lang.String".equals(type)) {
                            field.set(this, pairArray[1]);
                        }
                        else if("boolean".equals(type)) {
                            // parseBoolean yields true only for "true" in any letter case, so any
                            // other text sets the field to false.
                            field.setBoolean(this, Boolean.parseBoolean(pairArray[1]));
                        }
                        else if("int".equals(type)) {
                            field.setInt(this, Integer.parseInt(pairArray[1]));
                        }
                        else if("float".equals(type)) {
                            field.setFloat(this, Float.parseFloat(pairArray[1]));
                        }
                        MurlLog.logDebug("Murl", "MurlConfiguration::GetManifestConfigParam() " + "Found " + pairArray[0] + " = " + pairArray[1]);
                    }
                    catch(Throwable t) {
                        MurlLog.logError("Murl", "MurlConfiguration::GetManifestConfigParam() " + "Error" + t.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Fills the per-category storage paths from the context. Current and resource stay empty
     * strings, while cache and temporary both point at the same cache directory.
     */
    private void InitFileCategories() {
        mFileCategoryPathRoot = "/";
        // The parent of the files directory is only a fallback; it is replaced below by the
        // package's dataDir when that lookup succeeds.
        mFileCategoryPathApplication = mContext.getFilesDir().getParent();
        mFileCategoryPathCurrent = "";
        mFileCategoryPathResource = "";
        mFileCategoryPathShared = Environment.getExternalStorageDirectory().getPath();
        mFileCategoryPathPrivate = mContext.getFilesDir().getPath();
        mFileCategoryPathCache = mContext.getCacheDir().getPath();
        mFileCategoryPathTemporary = mContext.getCacheDir().getPath();
        mFileCategoryPathLibrary = mContext.getApplicationInfo().nativeLibraryDir;
        try {
            mFileCategoryPathApplication = mContext.getPackageManager().
                getPackageInfo(mContext.getPackageName(), 0).applicationInfo.dataDir;
        }
        catch(Exception e) {
            // ignore
        }
    }

    /**
     * Derives country, currency, separators and a language name, falling back step by step so each
     * of these fields ends up set.
     */
    private void InitLanguageAndCountryCode() {
        TelephonyManager telephonyManager;
        Locale locale;
        Currency currency;
        String language;
        DecimalFormatSymbols decimalFormatSymbols;
        mLanguage = "ENGLISH";
        locale = Locale.getDefault();
        try {
            telephonyManager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
            // The SIM country is tried first; an empty or failed result falls through to the
            // locale's country.
            mCountryCode = telephonyManager.getSimCountryIso();
        }
        catch(Throwable t) {
            // ignore
        }
        try {
            if(mCountryCode == null || mCountryCode.length() != 2) {
                mCountryCode = locale.getCountry();
            }
        }
        catch(Throwable t) {
            // ignore
        }
        // Only a two-letter code is kept, and anything else ends as "US". Upper-casing with
        // Locale.US keeps the result independent of the device's own case rules.
        if(mCountryCode == null || mCountryCode.length() != 2) {
            mCountryCode = "US";
        }
        mCountryCode = mCountryCode.toUpperCase(Locale.US);
        try {
            // Currency.getInstance rejects a locale whose country is not a supported ISO 3166
            // code, such as one with no country. In that case the whole locale switches to US,
            // which also makes the symbol, separators and language below US English.
            currency = Currency.getInstance(locale);
        }
        catch(Exception e) {
            locale = Locale.US;
            currency = Currency.getInstance(locale);
        }
        mCurrencySymbol = currency.getSymbol(locale);
        mCurrencyCode = currency.getCurrencyCode();
        decimalFormatSymbols = DecimalFormatSymbols.getInstance(locale);
        language = locale.getLanguage();
        // Only these nine language codes are mapped; any other code keeps the "ENGLISH" default
        // set at the start.
        if(language.compareTo("de") == 0) {
            mLanguage = "GERMAN";
        }
        else if(language.compareTo("fr") == 0) {
            mLanguage = "FRENCH";
        }
        else if(language.compareTo("es") == 0) {
            mLanguage = "SPANISH";
        }
        else if(language.compareTo("it") == 0) {
            mLanguage = "ITALIAN";
        }
        else if(language.compareTo("zh") == 0) {
            mLanguage = "CHINESE";
        }
        else if(language.compareTo("ko") == 0) {
            mLanguage = "KOREAN";
        }
        else if(language.compareTo("ja") == 0) {
            mLanguage = "JAPANESE";
        }
        else if(language.compareTo("pt") == 0) {
            mLanguage = "PORTUGUESE";
        }
        else if(language.compareTo("ru") == 0) {
            mLanguage = "RUSSIAN";
        }
        // Each separator is one character wrapped in a string; a German locale, for instance,
        // gives "," for decimals and "." for grouping.
        mDecimalSeparator = new String(new char[] {decimalFormatSymbols.getDecimalSeparator()});
        mGroupingSeparator = new String(new char[] {decimalFormatSymbols.getGroupingSeparator()});
    }

	private void InitOperatingSystem() {
        // For example, API level 30 gives "ANDROID_API_30".
        mOperatingSystem = "ANDROID_API_" + Integer.toString(Build.VERSION.SDK_INT);
    }

	/**
	 * Works out the natural orientation, and the physical size of a pixel and of the screen in
	 * millimetres, from the metrics captured in Init.
	 */
	private void InitScreen() {
        // At rotation 0 or 180 the current shape is the natural one, and at 90 or 270 it is
        // swapped. For example, 1920x1080 at ROTATION_90 means the device is naturally portrait,
        // so the flag becomes false.
        if(mDefaultDisplay.getRotation() == Surface.ROTATION_0 ||
           mDefaultDisplay.getRotation() == Surface.ROTATION_180) {
            if(mDisplayMetrics.widthPixels > mDisplayMetrics.heightPixels)
                mIsLandscapeNatural = true;
            else
                mIsLandscapeNatural = false;
        }
        else {
            if(mDisplayMetrics.widthPixels > mDisplayMetrics.heightPixels)
                mIsLandscapeNatural = false;
            else
                mIsLandscapeNatural = true;
        }
        MurlLog.logDebug("Murl", "MurlConfiguration::InitScreen() " + "mIsLandscapeNatural: " + mIsLandscapeNatural);
        mDisplaySurfaceWidth = mDisplayMetrics.widthPixels;
        mDisplaySurfaceHeight = mDisplayMetrics.heightPixels;
        // Dividing dots per inch by 25.4 mm per inch and inverting gives millimetres per pixel. At
        // 400 dpi a pixel is 0.0635 mm, so 1080 pixels span about 68.6 mm; all four results are
        // stored as strings.
        float physicalPixelWidth = 1.0f / (mDisplayMetrics.xdpi / 25.4f);
        float physicalPixelHeight = 1.0f / (mDisplayMetrics.ydpi / 25.4f);
        float physicalScreenWidth = (float)mDisplayMetrics.widthPixels * physicalPixelWidth;
        float physicalScreenHeight = (float)mDisplayMetrics.heightPixels * physicalPixelHeight;
        mPhysicalPixelWidth = Float.toString(physicalPixelWidth);
        mPhysicalPixelHeight = Float.toString(physicalPixelHeight);
        mPhysicalScreenWidth = Float.toString(physicalScreenWidth);
        mPhysicalScreenHeight = Float.toString(physicalScreenHeight);
    }

    private void InitTarget() {
        // Small and normal (or undefined) layouts count as smartphones, and large and extra large
        // as tablets; any unrecognised size value falls into XLARGE.
        int screenSize = mConfiguration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        switch(screenSize) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                mScreenSize = "SMALL";
                mTargetClass = "HANDHELD_SMARTPHONE";
                break;
            case Configuration.SCREENLAYOUT_SIZE_UNDEFINED:
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                mScreenSize = "MEDIUM";
                mTargetClass = "HANDHELD_SMARTPHONE";
                break;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                mScreenSize = "LARGE";
                mTargetClass = "HANDHELD_TABLET";
                break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
            default:
                mScreenSize = "XLARGE";
                mTargetClass = "HANDHELD_TABLET";
                break;
        }
        // Every branch of this switch runs the same body, so the long-layout bits do not change
        // any result.
        switch(mConfiguration.screenLayout & Configuration.SCREENLAYOUT_LONG_MASK) {
        case Configuration.SCREENLAYOUT_LONG_NO:
        case Configuration.SCREENLAYOUT_LONG_YES:
        default:
            mTargetManufacturerName = Build.MANUFACTURER;
            mTargetDeviceName = Build.DEVICE;
            mTargetModelName = Build.MODEL;
            mTargetProductName = Build.PRODUCT;
            mSystemVersionName = Build.VERSION.RELEASE;
            try {
                // If a package lookup fails, the corresponding name field stays null.
                mAppProductName = mContext.getPackageManager().
                    getPackageInfo(mContext.getPackageName(), 0).applicationInfo.
                    loadLabel(mContext.getPackageManager()).toString();
            }
            catch(Exception e) {
                // ignore
            }
            try {
                mAppVersionName = mContext.getPackageManager().
                    getPackageInfo(mContext.getPackageName(), 0).versionName;
            }
            catch(Exception e) {
                // ignore
            }
            mTargetDevice = "DEFAULT";
            mGpu = "GENERIC";
            break;
        }
    }

    /**
     * Produces two ids and keeps them in the private "murlUUID" preferences so they persist across
     * launches.
     */
    private void InitUniqueIds() {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("murlUUID", Context.MODE_PRIVATE);
        mUniqueInstallId = sharedPreferences.getString("install", null);
        // A random UUID is created only when none is stored under "install"; commit writes it
        // synchronously before the method continues.
        if(mUniqueInstallId == null) {
            mUniqueInstallId = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("install", mUniqueInstallId);
            editor.commit();
        }
        mUniqueDeviceId = GetDeviceId();
        // When no hash could be made, the last stored device id is reused, and failing that the
        // install id, so a device id is still produced.
        if(mUniqueDeviceId.isEmpty()) {
            mUniqueDeviceId = sharedPreferences.getString("device", null);
            if(mUniqueDeviceId == null) {
                mUniqueDeviceId = mUniqueInstallId;
            }
        } else {
            // Each successful hash is stored so a later run whose hash fails can reuse it.
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("device", mUniqueDeviceId);
            editor.commit();
        }
    }

    /**
     * Logs every public setting on one aligned line each; it only reads fields, so calling it
     * after Init shows the values after any manifest overrides.
     */
    public void DumpConfig(){
        MurlLog.logDebug("Murl", "MurlConfiguration::DumpConfig()");
        DumpLine("Unique DeviceID", mUniqueDeviceId);
        DumpLine("Unique InstallID", mUniqueInstallId);
        DumpLine("Country Code", mCountryCode);
        DumpLine("Language", mLanguage);
        DumpLine("Currency Symbol", mCurrencySymbol);
        DumpLine("Currency Code", mCurrencyCode);
        DumpLine("Decimal Separator", mDecimalSeparator);
        DumpLine("Grouping Separator", mGroupingSeparator);
        DumpLine("Target Manufacturer Name", mTargetManufacturerName);
        DumpLine("Target Device Name", mTargetDeviceName);
        DumpLine("Target Model Name", mTargetModelName);
        DumpLine("Target Product Name", mTargetProductName);
        DumpLine("System Version Name", mSystemVersionName);
        DumpLine("App Product Name", mAppProductName);
        DumpLine("App Version Name", mAppVersionName);
        DumpLine("LP Navigation Bar Enabled", mLowProfileNavigationBarEnabled);
        DumpLine("Hide Navigation Bar Enabled", mHideNavigationBarImmersiveStickyEnabled);
		DumpLine("App Store Identifier", mAppStoreName);
        DumpLine("Target Class", mTargetClass);
        DumpLine("Target Device", mTargetDevice);
        DumpLine("Operating System", mOperatingSystem);
        DumpLine("GPU", mGpu);
        DumpLine("Screen Size", mScreenSize);
		DumpLine("Audio API", mAudioApi);
		DumpLine("Video API", mVideoApi);
		DumpLine("Deactivated run state", mDeactivatedAppRunState);
        DumpLine("Multi Touch Active", mMultiTouchActive);
        DumpLine("Accelerometer Active", mAccelerometerActive);
        DumpLine("Accelerometer Frequency", mAccelerometerFrequency);
        DumpLine("Gyroscope Active", mGyroscopeActive);
        DumpLine("Gyroscope Frequency", mGyroscopeFrequency);
		DumpLine("Window Title", mWindowTitle);
        DumpLine("Display Surface Width", mDisplaySurfaceWidth);
        DumpLine("Display Surface Height", mDisplaySurfaceHeight);
        DumpLine("Physical Screen Width", mPhysicalScreenWidth);
        DumpLine("Physical Screen Height", mPhysicalScreenHeight);
        DumpLine("Physical Pixel Width", mPhysicalPixelWidth);
        DumpLine("Physical Pixel Height", mPhysicalPixelHeight);
        DumpLine("Async Loading Enabled", mAsyncLoadingEnabled);
        DumpLine("Fullscreen Enabled", mFullscreenEnabled);
        DumpLine("Sync To VBlank Enabled", mSyncToVBlankEnabled);
        DumpLine("Root Path", mFileCategoryPathRoot);
        DumpLine("Application Path", mFileCategoryPathApplication);
        DumpLine("Current Path", mFileCategoryPathCurrent);
        DumpLine("Resource Path", mFileCategoryPathResource);
        DumpLine("Shared Path", mFileCategoryPathShared);
        DumpLine("Private Path", mFileCategoryPathPrivate);
        DumpLine("Cache Path", mFileCategoryPathCache);
        DumpLine("Temp Path", mFileCategoryPathTemporary);
        DumpLine("Library Path", mFileCategoryPathLibrary);
    }

    public void DumpOsInfo() {
        MurlLog.logDebug("Murl", "MurlConfiguration::DumpOsInfo()");
        DumpLine("BRAND", Build.BRAND);
        DumpLine("CPU_ABI", Build.CPU_ABI);
        DumpLine("CPU_ABI2", Build.CPU_ABI2);
        DumpLine("DEVICE", Build.DEVICE);
        DumpLine("DISPLAY", Build.DISPLAY);
        DumpLine("FINGERPRINT", Build.FINGERPRINT);
		DumpLine("HARDWARE", Build.HARDWARE);
        DumpLine("HOST", Build.HOST);
        DumpLine("ID", Build.ID);
        DumpLine("MANUFACTURER", Build.MANUFACTURER);
        DumpLine("MODEL", Build.MODEL);
        DumpLine("PRODUCT", Build.PRODUCT);
        // The raw screenLayout bits as eight hex digits, with the long flag decoded just below.
        DumpLine("SCREEN LAYOUT", String.format("%08x", mConfiguration.screenLayout));
        if((mConfiguration.screenLayout & Configuration.SCREENLAYOUT_LONG_MASK) ==
           Configuration.SCREENLAYOUT_LONG_NO) {
            DumpLine("ORIENTATION LONG", "No");
        }
        else {
            DumpLine("ORIENTATION LONG", "Yes");
        }
        DumpLine("DISPLAY ROTATION", Integer.toString(mDefaultDisplay.getRotation()));
        DumpLine("DISPLAY WIDTH", Integer.toString(mDisplayMetrics.widthPixels));
        DumpLine("DISPLAY HEIGHT", Integer.toString(mDisplayMetrics.heightPixels));
        DumpLine("DISPLAY XDPI", Float.toString(mDisplayMetrics.xdpi));
        DumpLine("DISPLAY YDPI", Float.toString(mDisplayMetrics.ydpi));
    }

    /**
     * Captures the context, configuration, display and metrics before any helper reads them. The
     * application context is kept rather than the activity itself.
     */
    public boolean Init(Activity activity, MurlPlatform platform) {
        mContext = activity.getApplicationContext();
        mConfiguration = mContext.getResources().getConfiguration();
        mDefaultDisplay = activity.getWindowManager().getDefaultDisplay();
        mDisplayMetrics = new DisplayMetrics();
        mDefaultDisplay.getMetrics(mDisplayMetrics);
		mAppStoreName = platform.getMurlActivity().getAppStoreName();
        // The helpers run before the option defaults, and InitScreen sets the surface size from
        // metrics, which SetViewSize later replaces.
        InitUniqueIds();
        InitLanguageAndCountryCode();
        InitTarget();
		InitOperatingSystem();
        InitScreen();
        // Default values, may be overridden by the manifest config data.
        mDeactivatedAppRunState = "DEFAULT";
        mAudioApi = "AL11";
        mVideoApi = "DEFAULT";
        mMultiTouchActive = true;
        mAccelerometerActive = false;
        mAccelerometerFrequency = 1;
        mGyroscopeActive = false;
        mGyroscopeFrequency = 1;
        mWindowTitle = "Murl";
        mAsyncLoadingEnabled = false;
        mFullscreenEnabled = true;
        mSyncToVBlankEnabled = true;
        mNumberOfAntialiasSamples = 0;
        InitFileCategories();
        // Here we read out the configParms from the manifest.
        // They may override the above defaults.
        GetManifestConfigParam(platform);
        // Logged last, so the output shows the values left after manifest overrides.
        DumpOsInfo();
        DumpConfig();
        // The result is always true; a failure inside a helper is either caught there or thrown
        // out of Init.
        return true;
    }

    /**
     * Records the rendered view size, replacing the metrics-based size from InitScreen. It sets
     * the flag but does not notify; a thread blocked in WaitForViewSize wakes when
     * WindowFocusChanged later reports focus.
     */
    public synchronized void SetViewSize(int width, int height) {
        mDisplaySurfaceWidth = width;
        mDisplaySurfaceHeight = height;
        if(mViewSizeSet == false) {
            mViewSizeSet = true;
        }
    }

    /**
     * Blocks until the view-size flag is set and a wake-up has arrived, then pauses 2000 ms before
     * returning.
     */
    public void WaitForViewSize() {
        synchronized (this) {
            try {
                // The loop rechecks the flag after every wake-up, so a notification while the flag
                // is still false puts the thread back to waiting.
                while(mViewSizeSet == false)
                    this.wait();
            }
            catch(InterruptedException e) {
            }
        }
        // An interrupt during the earlier wait ends it even if the flag is still false, and the
        // caller gets no signal. The sleep runs without holding the monitor, so SetViewSize and
        // WindowFocusChanged are not blocked during it.
        try {
             Thread.sleep(2000);
        }
        catch(InterruptedException e) {
        }
    }

    /**
     * Wakes all waiters only when focus is gained after the size is known. Losing focus, or
     * gaining it before SetViewSize, wakes nobody, so a waiter keeps waiting for the next focus
     * gain.
     */
    public synchronized void WindowFocusChanged(boolean hasFocus) {
        if(hasFocus) {
            if(mViewSizeSet == true) {
                this.notifyAll();
            }
        }
    }
}
