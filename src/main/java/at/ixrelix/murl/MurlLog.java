/*
 * Static wrappers over android.util.Log at debug, info, warning and error levels; each returns the
 * Log call's result, and only the info level also accepts a Throwable.
 */
package at.ixrelix.murl;

import android.util.Log;

public final class MurlLog
{
    public static final int logDebug(String tag, String msg)
    {
        return Log.d(tag, msg);
    }

    public static int logInfoWithThrowable(String tag, String msg, Throwable tr)
    {
        return Log.i(tag, msg, tr);
    }

    public static final int logInfo(String tag, String msg)
    {
        return Log.i(tag, msg);
    }

    public static final int logWarning(String tag, String msg)
    {
        return Log.w(tag, msg);
    }

    public static int logError(String tag, String msg)
    {
        return Log.e(tag, msg);
    }

}
