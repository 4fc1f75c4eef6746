// Stand-in for the support library's drawable manager as b_2 calls it (g.a().a(context, id)): one
// shared instance that loads a drawable resource through the support library's ContextCompat.
package android.support.v7.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

public final class g {
    private static final g INSTANCE = new g();

    public static g a() {
        return INSTANCE;
    }

    public Drawable a(Context context, int resId) {
        return ContextCompat.getDrawable(context, resId);
    }
}
