/*
 * Resolves color state lists and drawables from resource ids, with its own color state list path
 * for API levels below 23. On API 23 and up, a hands the lookup straight to
 * Context.getColorStateList. Below that, it first checks a static per-Context cache, then inflates
 * the resource's XML when the value is not a plain color int, and caches that result together with
 * a snapshot of the current Configuration. If inflation yields nothing, it falls back to
 * ContextCompat. The cache map is shared across threads and is only touched while holding
 * colorStateCacheLock.
 */
package android.support.v7.c.a;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.g;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;

import java.util.WeakHashMap;

public final class b_2 {
    private static final ThreadLocal<TypedValue> threadTypedValue;
    private static final WeakHashMap<Context, SparseArray<ColorStateListCacheEntry>>
            colorStateCaches;
    private static final Object colorStateCacheLock;

    static {
        threadTypedValue = new ThreadLocal<TypedValue>();
        // Weak keys let a cached Context be collected with its entries. All access to this map
        // holds colorStateCacheLock.
        colorStateCaches = new WeakHashMap<Context, SparseArray<ColorStateListCacheEntry>>(0);
        colorStateCacheLock = new Object();
    }

    /**
     * Lookup order below API 23 is cache, then XML inflation, then ContextCompat. Only a
     * successful inflation is cached, so a color-int resource repeats the value lookup on every
     * call.
     */
    public static ColorStateList a(final Context context, final int resId) {
        ColorStateList colorStateList;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            colorStateList = context.getColorStateList(resId);
        }
        else {
            // Besides returning a hit, this call evicts an entry whose stored Configuration no
            // longer matches.
            colorStateList = getCachedColorStateList(context, resId);
            if (colorStateList == null) {
                final ColorStateList inflateColorStateList = inflateColorStateList(context, resId);
                if (inflateColorStateList != null) {
                    addColorStateListToCache(context, resId, inflateColorStateList);
                    return inflateColorStateList;
                }
                // Reached when resId resolves to a color int or when inflation threw; this result
                // is not cached.
                colorStateList = android.support.v4.content.ContextCompat.getColorStateList(context, resId);
            }
        }
        return colorStateList;
    }

    /**
     * One TypedValue per thread is reused across calls, so getTypedValue allocates nothing after
     * the first call on each thread.
     */
    private static TypedValue getTypedValue() {
        TypedValue typedValue;
        if ((typedValue = threadTypedValue.get()) == null) {
            typedValue = new TypedValue();
            threadTypedValue.set(typedValue);
        }
        return typedValue;
    }

    private static void addColorStateListToCache(final Context context, final int resId,
                                                 final ColorStateList list) {
        synchronized (colorStateCacheLock) {
            SparseArray<ColorStateListCacheEntry> sparseArray;
            if ((sparseArray = colorStateCaches.get(context)) == null) {
                sparseArray = new SparseArray<ColorStateListCacheEntry>();
                colorStateCaches.put(context, sparseArray);
            }
            // The configuration is captured at inflation so getCachedColorStateList can later
            // reject the entry once the configuration differs.
            sparseArray.append(resId, new ColorStateListCacheEntry(list,
                    new Configuration(context.getResources().getConfiguration())));
        }
    }

    public static Drawable b(final Context context, final int resId) {
        return g.a().a(context, resId);
    }

    /**
     * Returns null for color-int values and for any exception thrown while parsing.
     * resources.getXml sits outside the try, so a missing resource still propagates to the caller.
     */
    private static ColorStateList inflateColorStateList(final Context context, final int resId) {
        ColorStateList colorStateList;
        if (isColorInt(context, resId)) {
            colorStateList = null;
        }
        else {
            final Resources resources = context.getResources();
            final XmlResourceParser xml = resources.getXml(resId);
            try {
                colorStateList = a_2.a(resources, xml, context.getTheme());
            }
            catch (Exception ex) {
                Log.e("AppCompatResources", "Failed to inflate ColorStateList, leaving it to the framework", ex);
                return null;
            }
        }
        return colorStateList;
    }

    /**
     * A hit requires the entry's saved Configuration to equal the current one. For example, after
     * a locale or orientation change the entry is removed, returns null, and the caller
     * re-inflates and re-caches under the new configuration.
     */
    private static ColorStateList getCachedColorStateList(final Context context, final int resId) {
        synchronized (colorStateCacheLock) {
            final SparseArray<ColorStateListCacheEntry> sparseArray = colorStateCaches.get(context);
            if (sparseArray != null && sparseArray.size() > 0) {
                final ColorStateListCacheEntry cacheEntry = sparseArray.get(resId);
                if (cacheEntry != null) {
                    if (cacheEntry.configuration.equals(context.getResources().getConfiguration())) {
                        return cacheEntry.value;
                    }
                    sparseArray.remove(resId);
                }
            }
            return null;
        }
    }

    // The color int value types have no XML to inflate.
    private static boolean isColorInt(final Context context, final int resId) {
        final Resources resources = context.getResources();
        final TypedValue typedValue = getTypedValue();
        // Passing true follows references, so an id that points to another color resource is
        // judged by the final value's type.
        resources.getValue(resId, typedValue, true);
        return typedValue.type >= TypedValue.TYPE_FIRST_COLOR_INT
                && typedValue.type <= TypedValue.TYPE_LAST_COLOR_INT;
    }

    /**
     * Pairs an inflated list with a copy of the Configuration taken at inflation, so later changes
     * to the live Configuration object do not alter the stored snapshot.
     */
    private static class ColorStateListCacheEntry
    {
        final ColorStateList value;
        final Configuration configuration;

        ColorStateListCacheEntry(final ColorStateList colorStateList,
                                 final Configuration configuration) {
            this.value = colorStateList;
            this.configuration = configuration;
        }
    }
}
