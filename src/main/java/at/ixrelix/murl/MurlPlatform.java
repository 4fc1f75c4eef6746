/*
 * Bridges calls from the engine to Android services: files and assets, settings, email, URLs,
 * dialogs, vibration, app store purchases and telephony. setMurlActivity and setActivity must both
 * run before onCreate, which builds the configuration, loads addons, starts the JNI bridge and GL
 * view, and then creates the purchase, dialog, font, settings and telephony helpers. Later methods
 * call those helpers and the GL view without null checks. Lifecycle methods pass each call to the
 * GL view and every addon: the view goes first on start, restart and resume, and last on pause,
 * stop and destroy. getResourceFileHandle and releaseResourceFileHandle share the resourceHandles
 * map, keyed by native descriptor number.
 */
package at.ixrelix.murl;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * Android platform layer. It owns the reflectively loaded addons, the open asset descriptors
 * handed out as numeric handles, and the handlers built in onCreate. It forwards activity
 * lifecycle calls to the GL view and each addon.
 */
@SuppressWarnings("deprecation")
public class MurlPlatform
{
    /**
     * Keyed by the dotted class name; loadAddonClasses fills it and every lifecycle dispatcher
     * iterates it in HashMap order, which is unspecified.
     */
    private HashMap<String, MurlAddon> addons;
    private SystemDialogHandler dialogHandler;
    private TextRenderer fontHandler;
    /**
     * Holds each asset descriptor opened by getResourceFileHandle so it stays open until
     * releaseResourceFileHandle closes it; the key is the descriptor's native number.
     */
    private HashMap<Long, AssetFileDescriptor> resourceHandles;
    private MurlActivity murlActivity;
    private Activity activity;
    private PreferenceStore settingsStore;
    /**
     * Supplied by murlActivity during onCreate; all app store methods and dispatchActivityResult
     * call it directly.
     */
    PlatformCallbacks purchaseController;
    private MurlConfiguration configuration;
    private MurlGLView glView;
    private MurlStartupView startupView;
    private MurlJniBridge jniBridge;
    private CarrierInfo telephonyInfo;

    /**
     * Both maps start empty; loadAddonClasses replaces the addon map again when onCreate runs.
     */
    public MurlPlatform()
    {
        addons = new HashMap<String, MurlAddon>();
        resourceHandles = new HashMap<Long, AssetFileDescriptor>();
    }

    /**
     * Builds one addon per name, taking the activity's addon class names first and then its
     * library names. Each class needs a public constructor that takes one Activity, and
     * murlActivity is passed to it. A name whose class is not found, lacks that constructor,
     * cannot be instantiated or throws while being constructed is logged and skipped. A repeated
     * name replaces the earlier instance under the same key.
     */
    private void loadAddonClasses()
    {
        String names[];

        String className;
        Class addonClass;
        Constructor addonConstructor;
        Object addonObject;

        // Starts from an empty map on each call, so only addons built in this pass remain.
        addons = new HashMap<String, MurlAddon>();

        ArrayList<String> availableClasses = new ArrayList<String>();

        names = murlActivity.getAddonClassNames();
        if (names != null)
        {
            Collections.addAll(availableClasses, names);
        }
        names = murlActivity.getLibraries();
        if (names != null)
        {
            Collections.addAll(availableClasses, names);
        }

        for (String classPath : availableClasses)
        {
            // Example: "com/example/MyAddon" becomes "com.example.MyAddon", the dotted form
            // Class.forName expects.
            className = classPath.replace('/', '.');

            try
            {
                MurlLog.logDebug("Murl", "MurlPlatform::onCreate(): Create custom addon class " + className);

                addonClass = Class.forName(className);
                // getConstructor finds only a public constructor with exactly one Activity
                // parameter; any other signature throws NoSuchMethodException, which is caught
                // below.
                addonConstructor = addonClass.getConstructor(Activity.class);
                addonObject = addonConstructor.newInstance(murlActivity);

                addons.put(className, (MurlAddon) addonObject);
            }
            catch (ClassNotFoundException ex)
            {
                MurlLog.logDebug("Murl", "MurlPlatform::onCreate(): Failed to create custom addon class " + className + ", class not found");
            }
            catch (NoSuchMethodException ex)
            {
                MurlLog.logDebug("Murl", "MurlPlatform::onCreate(): Failed to create custom addon class " + className + ", no such method");
            }
            catch (InstantiationException ex)
            {
                MurlLog.logDebug("Murl", "MurlPlatform::onCreate(): Failed to create custom addon class " + className + ", instantiation exception");
            }
            catch (IllegalAccessException ex)
            {
                MurlLog.logDebug("Murl", "MurlPlatform::onCreate(): Failed to create custom addon class " + className + ", illegal access");
            }
            catch (InvocationTargetException ex)
            {
                MurlLog.logDebug("Murl", "MurlPlatform::onCreate(): Failed to create custom addon class " + className + ", invocation target exception");
            }
        }
    }

    private void createConfig()
    {
        // With a startup view, the configuration is built with false and shared with the view, so
        // the view's onLayout can feed size and focus into it; without one it is built with true.
        if (startupView != null)
        {
            MurlLog.logDebug("Murl", "MurlPlatform::CreateConfig(): Have startup view");
            configuration = new MurlConfiguration(false);
            startupView.setConfiguration(configuration);
        }
        else
        {
            MurlLog.logDebug("Murl", "MurlPlatform::CreateConfig(): no startup view");
            configuration = new MurlConfiguration(true);
        }

        // Reads the activity field, so setActivity must run before onCreate.
        configuration.Init(activity, this);

        MurlLog.logDebug("Murl", "MurlPlatform::CreateConfig(): w=" + configuration.mDisplaySurfaceWidth + ", h=" + configuration.mDisplaySurfaceHeight);
    }

    /**
     * Returns 1 only when the path exists and is a regular file; a directory or a missing path
     * gives 0.
     */
    public static int fileExists(String path)
    {
        File target = new File(path);

        if (target.exists() && target.isFile())
        {
            return 1;
        }

        return 0;
    }

    public static int isDirectory(String path)
    {
        File target = new File(path);

        if (target.exists() && target.isDirectory())
        {
            return 1;
        }

        return 0;
    }

    /**
     * Returns 1 if the directory already exists or if mkdirs creates it along with any missing
     * parents. Returns 0 if creation fails, which includes a regular file already occupying the
     * path.
     */
    public static int createDirectory(String path)
    {
        if (isDirectory(path) == 0)
        {
            if (!new File(path).mkdirs())
            {
                return 0;
            }
        }

        return 1;
    }

    /**
     * Expects the descriptor number from slot 0 of getResourceFileHandle's result. Returns 1
     * whenever the handle was mapped, even if close threw; an unknown or already released handle
     * returns 0.
     */
    public int releaseResourceFileHandle(long handle)
    {
        int ret = 0;

        MurlLog.logDebug("Murl", "MurlPlatform::ReleaseResourceFileHandle(" + handle + ")");

        Long key = Long.valueOf(handle);
        AssetFileDescriptor fd = resourceHandles.get(key);
        if (fd == null)
        {
            MurlLog.logDebug("Murl", "MurlPlatform::ReleaseResourceFileHandle(), handle not mapped");
        }
        else
        {
            try
            {
                fd.close();
            }
            catch (Exception ex)
            {
                MurlLog.logDebug("Murl", "MurlPlatform::ReleaseResourceFileHandle(), failed to close asset file descriptor");
            }
            // The entry is removed even when close failed, so a second release of the same handle
            // finds nothing and returns 0.
            resourceHandles.remove(key);

            ret = 1;
        }

        return ret;
    }

    /**
     * Opens a chooser for apps that handle an RFC 2822 message, prefilled with recipients, subject
     * and body. Returns 1 once the chooser starts and 0 if startActivity throws; the result does
     * not show whether mail was actually sent.
     */
    public int sendEmail(String subject, String body, String[] to, String[] cc, String[] bcc)
    {
        final Intent emailIntent;
        int ret;

        emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("message/rfc2822");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, to);
        emailIntent.putExtra(android.content.Intent.EXTRA_CC, cc);
        emailIntent.putExtra(android.content.Intent.EXTRA_BCC, bcc);
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
        emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try
        {
            activity.startActivity(Intent.createChooser(emailIntent, "eMail"));
            ret = 1;
        }
        catch (Exception ex)
        {
            MurlLog.logDebug("Murl", "MurlPlatform::SendEmail(), Exception: " + ex.toString());
            ret = 0;
        }

        return ret;
    }

    /**
     * Delegates to the dialog handler created in onCreate to build the dialog for the given id.
     */
    public Dialog createDialog(int id)
    {
        MurlLog.logDebug("Murl", "MurlPlatform::onCreateDialog(): id=" + id);
        return dialogHandler.buildDialog(id);
    }

    public MurlActivity getMurlActivity()
    {
        return murlActivity;
    }

    /**
     * The purchase controller sees each result first, then every addon, so each receiver is handed
     * every request code, including codes it did not issue.
     */
    public void dispatchActivityResult(int requestCode, int resultCode, Intent data)
    {
        MurlLog.logDebug("Murl", "MurlPlatform::onActivityResult(): req=" + requestCode + " res=" + resultCode);
        purchaseController.onActivityResult(requestCode, resultCode, data);
        for (MurlAddon myAddon : addons.values())
        {
            myAddon.onActivityResult(requestCode, resultCode, data);
        }
        MurlLog.logDebug("Murl", "MurlPlatform::onActivityResult() done");
    }

    /**
     * Returns at once; a UrlRequestThread built with the GL view and the request id carries out
     * the GET.
     */
    public void sendGetUrlRequest(long requestId, String target, float timeoutInSeconds)
    {
        MurlLog.logDebug("Murl", "MurlPlatform::SendGetUrlRequest(), id=" + Long.toString(requestId) + ", url=" + target);

        UrlRequestThread urlThread;

        urlThread = new UrlRequestThread(glView, requestId, target, timeoutInSeconds);
        urlThread.startGet();
    }

    /**
     * Works like the GET variant, but also passes the body bytes and content type to startPost.
     */
    public void sendPostUrlRequest(long requestId, String target, byte[] content, String contentType, float timeoutInSeconds)
    {
        MurlLog.logDebug("Murl", "MurlPlatform::SendPostUrlRequest(), id=" + Long.toString(requestId) + ", url=" + target);

        UrlRequestThread urlThread;

        urlThread = new UrlRequestThread(glView, requestId, target, timeoutInSeconds);
        urlThread.startPost(content, contentType);
    }

    /**
     * Must run before onCreate: createConfig, the dialog handler, the settings store and the
     * telephony info all read this field there.
     */
    public void setActivity(Activity a)
    {
        activity = a;
    }

    /**
     * Only logs the change; neither the GL view nor the addons are told about it.
     */
    public void onConfigurationChanged(Configuration newConfig)
    {
        MurlLog.logDebug("Murl", "MurlPlatform::onConfigurationChanged(): newConfig=" + newConfig.toString());
    }

    public void onCreate(Bundle savedInstanceState)
    {
        MurlLog.logDebug("Murl", "MurlPlatform::onCreate() ...");

        MurlLog.logDebug("Murl", "MurlPlatform::onCreate(): Set content view");
        // Runs first, and the startup and GL views are fetched from the activity only after it.
        murlActivity.onPlatformSetup();

        MurlLog.logDebug("Murl", "MurlPlatform::onCreate(): Get startup view");
        // May be null, in which case createConfig builds a configuration without a startup view.
        startupView = (MurlStartupView) murlActivity.getStartupView();

        MurlLog.logDebug("Murl", "MurlPlatform::onCreate(): Create config");
        // Must come before glView.start, which receives the configuration built here.
        createConfig();

        MurlLog.logDebug("Murl", "MurlPlatform::onCreate(): Get custom addon class names");
        // Addons are constructed here, but their onCreate runs only at the end, once every helper
        // below exists.
        loadAddonClasses();

        MurlLog.logDebug("Murl", "MurlPlatform::onCreate(): Get custom JNI class names");
        String[] jniClassNames = murlActivity.getJniClassNames();

        MurlLog.logDebug("Murl", "MurlPlatform::onCreate(): Init JNI bridge");
        jniBridge = new MurlJniBridge(jniClassNames);
        jniBridge.Init(this);

        MurlLog.logDebug("Murl", "MurlPlatform::onCreate(): Get GL View");
        glView = (MurlGLView) murlActivity.getGLView();
        // Without a GL view the start step is skipped, and the purchase controller and dialog
        // handler are then given null in its place.
        if (glView != null)
        {
            glView.setFocusable(true);
            glView.setFocusableInTouchMode(true);
            glView.start(this, configuration);
        }

        MurlLog.logDebug("Murl", "MurlPlatform::onCreate(): Create purchase controller");
        purchaseController = murlActivity.createPurchaseController(glView);
        purchaseController.init();

        MurlLog.logDebug("Murl", "MurlPlatform::onCreate(): Create dialog handler");
        dialogHandler = new SystemDialogHandler(activity, this, glView);
        dialogHandler.init();

        MurlLog.logDebug("Murl", "MurlPlatform::onCreate(): Create font handler");
        fontHandler = new TextRenderer();
        fontHandler.initPaint();

        settingsStore = new PreferenceStore(activity);

        telephonyInfo = new CarrierInfo(activity);

        MurlLog.logDebug("Murl", "MurlPlatform::onCreate(): Initializing custom controls");
        // Addons are initialised last, so their onCreate can rely on every helper created above.
        for (MurlAddon myAddon : addons.values())
        {
            myAddon.onCreate(savedInstanceState);
        }

        MurlLog.logDebug("Murl", "MurlPlatform::onCreate() done");
    }

    public void setMurlActivity(MurlActivity a)
    {
        murlActivity = a;
    }

    public void setOrientationActive(boolean active)
    {
        glView.setOrientationActive(active);
    }

    /**
     * Reads a whole file into memory. The RESOURCE category reads from the app's assets; any other
     * category reads the file called name under the directory that resolveFileCategoryPath
     * returns. Example: ("a.dat", "CACHE") reads new File(configuration.mFileCategoryPathCache,
     * "a.dat"). Any IOException, including a missing file, makes the result null.
     */
    public byte[] mapFile(String name, String category)
    {
        InputStream stream = null;
        byte[] ret = null;

        try
        {
            String path;

            MurlLog.logDebug("Murl", "MurlPlatform::MapFile(" + name + ", " + category + ")");

            if (category.compareTo("RESOURCE") == 0)
            {
                MurlLog.logDebug("Murl", "MurlPlatform::MapFile(), open asset stream");
                stream = activity.getAssets().open(name);
            }
            else
            {
                path = resolveFileCategoryPath(category);

                File target = new File(path, name);
                MurlLog.logDebug("Murl", "MurlPlatform::MapFile(), open file stream from '" + target.getAbsolutePath() + "'");
                stream = new FileInputStream(target);
            }

            if (stream == null)
            {
                MurlLog.logDebug("Murl", "MurlPlatform::MapFile(), no stream");
            }
            else
            {
                MurlLog.logDebug("Murl", "MurlPlatform::MapFile(), get bytes");
                // The buffer is sized from available() and filled by a single read call before the
                // stream is closed.
                byte[] tmp = new byte[stream.available()];
                stream.read(tmp);
                stream.close();
                MurlLog.logDebug("Murl", "MurlPlatform::MapFile(), get bytes done");
                ret = tmp;
            }
        }
        catch (IOException ex)
        {
            MurlLog.logDebug("Murl", "MurlPlatform::MapFile(), I/O exception");
        }

        return ret;
    }

    /**
     * Lets the asset be read in place through a descriptor instead of being copied. Returns
     * {descriptor number, start offset, length}, giving the asset's position inside the file that
     * the descriptor refers to, or null if the asset cannot be opened this way or its number
     * cannot be read. openFd throws for assets it cannot expose as a descriptor, such as
     * compressed ones. Example: an asset at offset 4096 with length 1000 gives {fd, 4096, 1000},
     * so a reader seeks to 4096 and reads 1000 bytes.
     */
    public long[] getResourceFileHandle(String resourcePath)
    {
        long[] ret;
        AssetManager assetManager;
        AssetFileDescriptor assetFileDescriptor;
        long startOffset, length;
        FileDescriptor fileDescriptor;
        Long systemFd;
        Integer normalFd;
        Field fdField;

        MurlLog.logDebug("Murl", "MurlPlatform::GetResourceFileHandle(" + resourcePath + ")");

        assetManager = activity.getAssets();
        assetFileDescriptor = null;
        ret = null;
        try
        {
            assetFileDescriptor = assetManager.openFd(resourcePath);
        }
        catch (FileNotFoundException ex)
        {
            MurlLog.logDebug("Murl", "MurlPlatform::GetResourceFileHandle(), FileNotFoundException");
        }
        catch (IOException ex)
        {
            MurlLog.logDebug("Murl", "MurlPlatform::GetResourceFileHandle(), I/O exception");
        }

        if (assetFileDescriptor != null)
        {
            startOffset = assetFileDescriptor.getStartOffset();
            length = assetFileDescriptor.getLength();
            fileDescriptor = assetFileDescriptor.getFileDescriptor();
            normalFd = null;
            systemFd = null;
            try
            {
                // Read the native file descriptor number through reflection
                fdField = fileDescriptor.getClass().getDeclaredField("descriptor");
                // The descriptor field is private, so access must be forced before its value can
                // be read.
                fdField.setAccessible(true);
                normalFd = (Integer) fdField.get(fileDescriptor);
                systemFd = Long.valueOf(normalFd.longValue());
            }
            catch (NoSuchFieldException ex)
            {
                MurlLog.logDebug("Murl", "MurlPlatform::GetResourceFileHandle(), NoSuchFieldException exception");
            }
            catch (IllegalArgumentException ex)
            {
                MurlLog.logDebug("Murl", "MurlPlatform::GetResourceFileHandle(), IllegalArgumentException exception");
            }
            catch (IllegalAccessException ex)
            {
                MurlLog.logDebug("Murl", "MurlPlatform::GetResourceFileHandle(), IllegalAccessException exception");
            }
            // Only a readable descriptor number is mapped and returned; the same number is the map
            // key and the value in slot 0.
            if (normalFd != null)
            {
                resourceHandles.put(systemFd, assetFileDescriptor);
                ret = new long[3];
                ret[0] = normalFd;
                ret[1] = startOffset;
                ret[2] = length;
            }
        }

        return ret;
    }

    /**
     * The settings calls all go to the PreferenceStore created in onCreate, and their int results
     * come straight from it.
     */
    public int setSetting(String key, String value)
    {
        return settingsStore.setPreference(key, value);
    }

    public Context getContext()
    {
        return activity;
    }

    public void setRequestedOrientation(int o)
    {
        activity.setRequestedOrientation(o);
    }

    /**
     * The pattern {0, d} means no delay and then vibration for d milliseconds, and repeat index -1
     * plays it once. Example: rumble(200) vibrates for 200 ms at once. Without a vibrator service
     * the call has no effect.
     */
    public void rumble(long durationInMilliseconds)
    {
        Vibrator vibrator;
        long[] pattern;

        MurlLog.logDebug("Murl", "MurlPlatform::Rumble(), d=" + durationInMilliseconds);

        vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null)
        {
            pattern = new long[2];
            pattern[0] = 0;
            pattern[1] = durationInMilliseconds;

            vibrator.vibrate(pattern, -1);
        }
    }

    public void onSaveInstanceState(Bundle bundle)
    {
        MurlLog.logDebug("Murl", "MurlPlatform::onSaveInstanceState() ...");
        for (MurlAddon myAddon : addons.values())
        {
            myAddon.onSaveInstanceState(bundle);
        }
        MurlLog.logDebug("Murl", "MurlPlatform::onSaveInstanceState() done");
    }

    public Activity getActivity()
    {
        return activity;
    }

    /**
     * Posting to the GL view's queue makes showDialog run on the UI thread whichever thread calls
     * this. The first time an id is shown, Activity.showDialog calls the activity's onCreateDialog
     * for it.
     */
    public void showDialogAsync(final int id)
    {
        glView.post(new Runnable()
        {
            public void run()
            {
                activity.showDialog(id);
            }
        });
    }

    /**
     * Addons are destroyed before the renderer exits; each torn-down helper is set to null after
     * its own teardown call, while the settings store and telephony info are left in place.
     */
    public void onDestroy()
    {
        MurlLog.logDebug("Murl", "MurlPlatform::onDestroy() ...");

        for (MurlAddon myAddon : addons.values())
        {
            myAddon.onDestroy();
        }

        glView.exitRenderer();
        fontHandler.reset();
        fontHandler = null;
        dialogHandler.deInit();
        dialogHandler = null;
        purchaseController.deInit();
        purchaseController = null;
        jniBridge.DeInit();
        jniBridge = null;

        MurlLog.logDebug("Murl", "MurlPlatform::onDestroy() done");
    }

    /**
     * Posted to the UI thread in the same way as showDialogAsync.
     */
    public void dismissDialogAsync(final int id)
    {
        glView.post(new Runnable()
        {
            public void run()
            {
                activity.dismissDialog(id);
            }
        });
    }

    /**
     * The renderer restarts before any addon is notified, as in onStart.
     */
    public void onRestart()
    {
        MurlLog.logDebug("Murl", "MurlPlatform::onRestart() ...");
        glView.restartRenderer();
        for (MurlAddon myAddon : addons.values())
        {
            myAddon.onRestart();
        }
        MurlLog.logDebug("Murl", "MurlPlatform::onRestart() done");
    }

    public void setDisplaySurfaceOrientation(int orientation)
    {
        glView.setDisplaySurfaceOrientation(orientation);
    }

    /**
     * Any failure, such as no app being able to handle the URL, is only logged.
     */
    public void openUrlInSystemBrowser(String url)
    {
        try
        {
            Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(viewIntent);
        }
        catch (Exception e)
        {
            MurlLog.logDebug("Murl", "MurlPlatform::OpenUrlInSystemBrowser(), Exception: " + e.toString());
        }
    }

    /**
     * Maps a category name to its directory in the configuration by exact, case-sensitive match;
     * any other name returns an empty string. Example: "cache" returns "" while "CACHE" returns
     * mFileCategoryPathCache. A null category throws NullPointerException at the first compareTo.
     */
    public String resolveFileCategoryPath(String category)
    {
        if (category.compareTo("ROOT") == 0)
        {
            return configuration.mFileCategoryPathRoot;
        }
        else if (category.compareTo("APPLICATION") == 0)
        {
            return configuration.mFileCategoryPathApplication;
        }
        else if (category.compareTo("CURRENT") == 0)
        {
            return configuration.mFileCategoryPathCurrent;
        }
        else if (category.compareTo("RESOURCE") == 0)
        {
            return configuration.mFileCategoryPathResource;
        }
        else if (category.compareTo("SHARED") == 0)
        {
            return configuration.mFileCategoryPathShared;
        }
        else if (category.compareTo("PRIVATE") == 0)
        {
            return configuration.mFileCategoryPathPrivate;
        }
        else if (category.compareTo("CACHE") == 0)
        {
            return configuration.mFileCategoryPathCache;
        }
        else if (category.compareTo("TEMPORARY") == 0)
        {
            return configuration.mFileCategoryPathTemporary;
        }
        else if (category.compareTo("LIBRARY") == 0)
        {
            return configuration.mFileCategoryPathLibrary;
        }

        return "";
    }

    public void onStart()
    {
        MurlLog.logDebug("Murl", "MurlPlatform::onStart() ...");
        glView.startRenderer();
        for (MurlAddon myAddon : addons.values())
        {
            myAddon.onStart();
        }
        MurlLog.logDebug("Murl", "MurlPlatform::onStart() done");
    }

    /**
     * Bit 0 requests the low-profile navigation bar and bit 1 the sticky immersive mode; other
     * bits are ignored. A changed setting is stored only when the device's API level supports it
     * (14 for low profile, 18 for sticky), and applyImmersiveMode runs only if at least one stored
     * value changed. Example: flags 3 on API 16 with both settings off stores only low profile and
     * then applies it.
     */
    public void applySystemUiFlags(int flags)
    {
        boolean doUpdate = false;
        boolean sticky = false;
        boolean lowProfile = false;

        if ((flags & 1) != 0)
        {
            lowProfile = true;
        }
        if ((flags & 2) != 0)
        {
            sticky = true;
        }

        if (lowProfile != configuration.mLowProfileNavigationBarEnabled)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            {
                doUpdate = true;
                configuration.mLowProfileNavigationBarEnabled = lowProfile;
            }
        }
        if (sticky != configuration.mHideNavigationBarImmersiveStickyEnabled)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            {
                doUpdate = true;
                configuration.mHideNavigationBarImmersiveStickyEnabled = sticky;
            }
        }

        if (doUpdate)
        {
            if (murlActivity != null)
            {
                murlActivity.applyImmersiveMode();
            }
        }
    }

    /**
     * Addons stop before the renderer, the reverse of the order in onStart.
     */
    public void onStop()
    {
        MurlLog.logDebug("Murl", "MurlPlatform::onStop() ...");
        for (MurlAddon myAddon : addons.values())
        {
            myAddon.onStop();
        }
        glView.stopRenderer();
        MurlLog.logDebug("Murl", "MurlPlatform::onStop() done");
    }

    public void registerAppStoreProduct(String id)
    {
        purchaseController.registerProduct(id);
    }

    /**
     * Addons pause before the view, the reverse of the order in onResume.
     */
    public void onPause()
    {
        MurlLog.logDebug("Murl", "MurlPlatform::onPause() ...");
        for (MurlAddon myAddon : addons.values())
        {
            myAddon.onPause();
        }
        glView.onPauseView();
        MurlLog.logDebug("Murl", "MurlPlatform::onPause() done");
    }

    /**
     * Returns nothing; the outcome is left entirely to the purchase controller.
     */
    public void purchaseAppStoreProduct(String id)
    {
        MurlLog.logDebug("Murl", "MurlPlatform::PurchaseAppStoreProduct(): id=" + id);
        purchaseController.purchaseProduct(id);
    }

    /**
     * The int result comes straight from the purchase controller, as it does for
     * confirmConsumedAppStoreProduct.
     */
    public int consumeAppStoreProduct(String id)
    {
        MurlLog.logDebug("Murl", "MurlPlatform::ConsumeAppStoreProduct(): id=" + id);
        return purchaseController.consumeProduct(id);
    }

    public void onResume()
    {
        MurlLog.logDebug("Murl", "MurlPlatform::onResume() ...");
        glView.onResumeView();
        for (MurlAddon myAddon : addons.values())
        {
            myAddon.onResume();
        }
        MurlLog.logDebug("Murl", "MurlPlatform::onResume() done");
    }

    public int confirmConsumedAppStoreProduct(String id)
    {
        MurlLog.logDebug("Murl", "MurlPlatform::ConfirmConsumedAppStoreProduct(): id=" + id);
        return purchaseController.confirmConsumedProduct(id);
    }

    /**
     * Only the GL view is told; addons do not receive back presses.
     */
    public void onBackPressed()
    {
        MurlLog.logDebug("Murl", "MurlPlatform::onBackPressed()");

        glView.onBackPressed();
    }

    public int getSettingState(String key)
    {
        return settingsStore.hasPreference(key);
    }

    public MurlJniBridge getJniBridge()
    {
        return jniBridge;
    }

    public String getSettingValue(String key)
    {
        return settingsStore.getPreference(key);
    }

    /**
     * Ends the activity through finish rather than by exiting the process.
     */
    public void terminate()
    {
        MurlLog.logDebug("Murl", "MurlPlatform::Terminate()");
        activity.finish();
    }

    public int removeSetting(String key)
    {
        return settingsStore.removePreference(key);
    }

    public void showKeyboard()
    {
        MurlLog.logDebug("Murl", "MurlPlatform::ShowKeyboard()");
        glView.showKeyboard();
    }

    public void hideKeyboard()
    {
        MurlLog.logDebug("Murl", "MurlPlatform::HideKeyboard()");
        glView.hideKeyboard();
    }

    public SystemDialogHandler getDialogHandler()
    {
        return dialogHandler;
    }

    public TextRenderer getFontHandler()
    {
        return fontHandler;
    }

    /**
     * The controller's boolean answers become 1 or 0 here, as in connect and disconnect.
     */
    public int canPurchaseAppStoreProducts()
    {
        return purchaseController.canPurchaseProducts() ? 1 : 0;
    }

    public int connectToAppStore()
    {
        MurlLog.logDebug("Murl", "MurlPlatform::ConnectToAppStore()");

        return purchaseController.connect() ? 1 : 0;
    }

    public int disconnectFromAppStore()
    {
        MurlLog.logDebug("Murl", "MurlPlatform::DisconnectFromAppStore()");

        return purchaseController.disconnect() ? 1 : 0;
    }

    /**
     * The controller already returns an int here, and it is passed through unchanged.
     */
    public int restoreAppStoreTransactions()
    {
        MurlLog.logDebug("Murl", "MurlPlatform::RestoreAppStoreTransactions()");

        return purchaseController.restoreTransactions();
    }

    /**
     * The telephony getters read from the CarrierInfo built in onCreate and log each value before
     * returning it.
     */
    public String getTelephonyCarrierName()
    {
        String ret = telephonyInfo.getNetworkOperatorName();

        MurlLog.logDebug("Murl", "MurlPlatform::GetTelephonyCarrierName(): " + ret);

        return ret;
    }

    public String getTelephonyCountryCode()
    {
        String ret = telephonyInfo.getSimMcc();

        MurlLog.logDebug("Murl", "MurlPlatform::GetTelephonyCountryCode(): " + ret);

        return ret;
    }

    public String getTelephonyNetworkCode()
    {
        String ret = telephonyInfo.getSimMnc();

        MurlLog.logDebug("Murl", "MurlPlatform::GetTelephonyNetworkCode(): " + ret);

        return ret;
    }

    /**
     * Null until onCreate has run createConfig.
     */
    public MurlConfiguration getConfiguration()
    {
        return configuration;
    }
}
