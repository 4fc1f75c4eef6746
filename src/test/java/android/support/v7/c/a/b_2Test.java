/*
 * Robolectric tests for b_2.a and b_2.b, using framework colour resources and the app's icon.
 * checkStates asserts that a colour state list is stateful and that its disabled colour differs
 * from its default. The old-API test lowers Build.VERSION.SDK_INT by reflection and restores the
 * saved value in finally, so later tests see the real value.
 */
package android.support.v7.c.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;

import com.villagesgratefulsreplaces.upons.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class b_2Test
{
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * A state set with the enabled attribute negated, used to look up the disabled colour.
     */
    private final int[] disabled = {-android.R.attr.state_enabled};

    private void checkStates(ColorStateList states)
    {
        assertTrue(states.isStateful());
        assertTrue(states.getColorForState(disabled, 0) != states.getDefaultColor());
    }

    @Test
    public void colourStateListForAColourResource()
    {
        checkStates(b_2.a(context, android.R.color.primary_text_dark));
    }

    @Test
    public void oldApiCachesPerConfigurationAndFallsBackForPlainColours()
    {
        // Only sdk 35 runs here: the pre-23 path is reached by lowering SDK_INT for this test.
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 21);
        try
        {
            ColorStateList first = b_2.a(context, android.R.color.primary_text_dark);
            checkStates(first);
            // A second call with the same configuration is expected to return the same object.
            // After the +land qualifier change, a different object is expected.
            assertSame(first, b_2.a(context, android.R.color.primary_text_dark));
            RuntimeEnvironment.setQualifiers("+land");
            assertNotSame(first, b_2.a(context, android.R.color.primary_text_dark));
            // A plain colour resource is expected to give a list whose default colour is that
            // colour.
            assertEquals(context.getColor(android.R.color.white),
                         b_2.a(context, android.R.color.white).getDefaultColor());
        }
        finally
        {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void drawableForADrawableResource()
    {
        // The app's icon resource is expected to come back as a BitmapDrawable.
        assertTrue(b_2.b(context, R.drawable.icon) instanceof BitmapDrawable);
    }
}
