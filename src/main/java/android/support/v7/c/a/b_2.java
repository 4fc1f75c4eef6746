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

/**
 * Resolves color state lists. On API 23 and up it defers to the framework. Below that it inflates
 * the XML itself and caches the result per Context and resource id, keeping each entry only while
 * the configuration is unchanged.
 */
public final class b_2 {
    private static final ThreadLocal<TypedValue> a;
    private static final WeakHashMap<Context, SparseArray<a_2>> b;
    private static final Object c;

    static {
        a = new ThreadLocal<TypedValue>();
        // Weak keys let a cached Context be collected with its entries. All access to this map
        // holds c.
        b = new WeakHashMap<Context, SparseArray<a_2>>(0);
        c = new Object();
    }

    public static ColorStateList a(final Context context, final int n) {
        ColorStateList colorStateList;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            colorStateList = context.getColorStateList(n);
        }
        else {
            colorStateList = d(context, n);
            // Lookup order is cache, then own inflation, then the compat loader. Only a successful
            // inflation is cached, so a fallback result is looked up again on every call.
            if (colorStateList == null) {
                final ColorStateList inflateColorStateList = c(context, n);
                if (inflateColorStateList != null) {
                    a(context, n, inflateColorStateList);
                    return inflateColorStateList;
                }
                colorStateList = android.support.v4.content.ContextCompat.getColorStateList(context, n);
            }
        }
        return colorStateList;
    }

    /**
     * One TypedValue per thread is reused across calls, so e allocates nothing after the first
     * call on each thread.
     */
    private static TypedValue a() {
        TypedValue typedValue;
        if ((typedValue = b_2.a.get()) == null) {
            typedValue = new TypedValue();
            b_2.a.set(typedValue);
        }
        return typedValue;
    }

    private static void a(final Context context, final int n, final ColorStateList list) {
        synchronized (b_2.c) {
            SparseArray<a_2> sparseArray;
            if ((sparseArray = b_2.b.get(context)) == null) {
                sparseArray = new SparseArray<a_2>();
                b_2.b.put(context, sparseArray);
            }
            // The configuration is captured at inflation so d can later reject the entry once the
            // configuration differs.
            sparseArray.append(n, new a_2(list, new Configuration(context.getResources().getConfiguration())));
        }
    }

    public static Drawable b(final Context context, final int n) {
        return g.a().a(context, n);
    }

    private static ColorStateList c(final Context context, final int n) {
        ColorStateList colorStateList;
        if (e(context, n)) {
            colorStateList = null;
        }
        else {
            final Resources resources = context.getResources();
            final XmlResourceParser xml = resources.getXml(n);
            try {
                colorStateList = android.support.v7.c.a.a_2.a(resources, xml, context.getTheme());
            }
            catch (Exception ex) {
                Log.e("AppCompatResources", "Failed to inflate ColorStateList, leaving it to the framework", ex);
                // Returning null sends the caller to the compat loader instead of propagating the
                // parse error.
                return null;
            }
        }
        return colorStateList;
    }

    private static ColorStateList d(final Context context, final int n) {
        synchronized (b_2.c) {
            final SparseArray<a_2> sparseArray = b_2.b.get(context);
            if (sparseArray != null && sparseArray.size() > 0) {
                final a_2 cacheEntry = sparseArray.get(n);
                if (cacheEntry != null) {
                    // A stale entry is removed, so the caller re-inflates it and stores a fresh
                    // one.
                    if (cacheEntry.b.equals(context.getResources().getConfiguration())) {
                        return cacheEntry.a;
                    }
                    sparseArray.remove(n);
                }
            }
            return null;
        }
    }

    // The color int value types have no XML to inflate.
    private static boolean e(final Context context, final int n) {
        final Resources resources = context.getResources();
        final TypedValue typedValue = a();
        // With resolveRefs true, references are followed to the final value before its type is
        // checked.
        resources.getValue(n, typedValue, true);
        return typedValue.type >= TypedValue.TYPE_FIRST_COLOR_INT
                && typedValue.type <= TypedValue.TYPE_LAST_COLOR_INT;
    }

    private static class a_2
    {
        final ColorStateList a;
        final Configuration b;

        a_2(final ColorStateList colorStateList, final Configuration configuration) {
            this.a = colorStateList;
            this.b = configuration;
        }
    }
}
