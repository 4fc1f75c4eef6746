// Stand-in for the game's native engine (the C++ side of MurlJniBridge and the add-ons): it holds
// what the engine would know (platform handles, the configuration it was given, the sensor and
// location requests) and records and logs each call that carries data to it. The shadows in this
// package feed it.
package at.ixrelix.murl.host;

import android.util.Log;

import at.ixrelix.murl.MurlConfiguration;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
public class NativeEngine
{
    private static final String TAG = "NativeEngine";
    private static final List<String> calls = new ArrayList<String>();
    private static final Map<Long, MurlConfiguration> configurations = new HashMap<Long, MurlConfiguration>();
    private static final Map<String, Boolean> requested = new HashMap<String, Boolean>();
    private static long nextHandle = 1;
    private static int frames;
    private static boolean runEnded;
    private static float distanceFilter;
    private static float accuracy;

    /** Every call the engine got that carries data, in order, as "Name(arg1, arg2, ...)". */
    public static synchronized List<String> calls()
    {
        return new ArrayList<String>(calls);
    }

    public static synchronized void clear()
    {
        calls.clear();
        frames = 0;
        runEnded = false;
    }

    /** The engine ends its run, as when the game is done: its next EndFrame returns 0. */
    public static synchronized void endRun()
    {
        runEnded = true;
    }

    public static synchronized boolean has(String prefix)
    {
        for (String call : calls)
        {
            if (call.startsWith(prefix))
            {
                return true;
            }
        }
        return false;
    }

    public static synchronized String last(String name)
    {
        for (int i = calls.size() - 1; i >= 0; i--)
        {
            if (calls.get(i).startsWith(name + "("))
            {
                return calls.get(i);
            }
        }
        return null;
    }

    /** what: "Accelerometer", "Gyroscope", "Heading" or "Location". */
    public static synchronized void setRequested(String what, boolean on)
    {
        requested.put(what, on);
    }

    public static synchronized void setLocationRequest(float distanceFilter, float accuracy)
    {
        NativeEngine.distanceFilter = distanceFilter;
        NativeEngine.accuracy = accuracy;
    }

    /** Frames begun since the last clear(). */
    public static synchronized int frames()
    {
        return frames;
    }

    static synchronized boolean isRequested(String what)
    {
        return Boolean.TRUE.equals(requested.get(what));
    }

    static synchronized float distanceFilter()
    {
        return distanceFilter;
    }

    static synchronized float accuracy()
    {
        return accuracy;
    }

    static synchronized long newPlatform()
    {
        return nextHandle++;
    }

    static synchronized void setConfiguration(long handle, MurlConfiguration cfg)
    {
        configurations.put(handle, cfg);
    }

    static synchronized MurlConfiguration configuration(long handle)
    {
        return configurations.get(handle);
    }

    static synchronized void destroyPlatform(long handle)
    {
        configurations.remove(handle);
    }

    static synchronized boolean runEnded()
    {
        return runEnded;
    }

    static synchronized void frame()
    {
        frames++;
    }

    /** Records and logs one call; byte[] arguments as UTF-8 text, other arrays element-wise. */
    static void record(String name, Object... args)
    {
        StringBuilder call = new StringBuilder(name).append('(');
        for (int i = 0; i < args.length; i++)
        {
            Object arg = args[i];
            if (i > 0)
            {
                call.append(", ");
            }
            if (arg instanceof byte[])
            {
                call.append(new String((byte[]) arg, StandardCharsets.UTF_8));
            }
            else if (arg instanceof Object[])
            {
                call.append(Arrays.toString((Object[]) arg));
            }
            else
            {
                call.append(String.valueOf(arg));
            }
        }
        String entry = call.append(')').toString();
        synchronized (NativeEngine.class)
        {
            calls.add(entry);
        }
        Log.i(TAG, entry);
    }
}
