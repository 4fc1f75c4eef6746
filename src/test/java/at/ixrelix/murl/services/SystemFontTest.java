package at.ixrelix.murl.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;

import at.ixrelix.murl.MurlJniBridge;
import at.ixrelix.murl.TextRenderer;
import at.ixrelix.murl.host.GameHost;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;

/**
 * System font text through MurlJniBridge. The host runs Robolectric's default (legacy) graphics,
 * the only mode that works on both Arm and x86 here: text is measured one unit a character, no
 * glyph bounds, and drawing is recorded by the canvas rather than rasterised, so the test reads
 * what was drawn into the font bitmap from its canvas.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemFontTest
{
    private TextRenderer fonts;
    private long h;

    @Before
    public void setUp()
    {
        fonts = GameHost.launch().get().getPlatform().getFontHandler();
        h = GameHost.handle();
    }

    @Test
    public void textIsDrawnIntoTheFontBitmap() throws Exception
    {
        int c = MurlJniBridge.CreateSystemFontCanvas(h, 64, 32);
        MurlJniBridge.SetSystemFontCanvasColors(h, c, 0xffff0000, 0xff000000);
        MurlJniBridge.SetSystemFontCanvasStyle(h, c, "sans-serif", 700f, 12f);
        // Lines of 8 + 2 with 1 between; text at (3, 4) in a 40 x 27 box, end-aligned, centred.
        MurlJniBridge.SetSystemFontCanvasMetrics(h, c, 8f, 2f, 1f);
        MurlJniBridge.SetSystemFontCanvasPosition(h, c, 3f, 4f);
        MurlJniBridge.SetSystemFontCanvasSize(h, c, 40f, 27f);
        MurlJniBridge.SetSystemFontCanvasAlignment(h, c, 2, 1);
        MurlJniBridge.RenderSystemFontCanvasText(h, c, "abc\nde", 1, 1);

        Bitmap bitmap = (Bitmap) MurlJniBridge.GetSystemFontBitmap(h);
        assertEquals(64, bitmap.getWidth());
        assertEquals(32, bitmap.getHeight());
        ShadowCanvas drawn = shadowOf(canvas());
        assertEquals(2, drawn.getTextHistoryCount());
        ShadowCanvas.TextHistoryEvent first = drawn.getDrawnTextEvent(0);
        ShadowCanvas.TextHistoryEvent second = drawn.getDrawnTextEvent(1);
        // 21 high in 27: 3 down; end-aligned in 40 wide from x = 3.
        assertEquals("abc", first.text);
        assertEquals(40f, first.x, 0f);
        assertEquals(15f, first.y, 0f);
        assertEquals("de", second.text);
        assertEquals(41f, second.x, 0f);
        assertEquals(26f, second.y, 0f);
        assertEquals(0xffff0000, first.paint.getColor());
        assertEquals(12f, first.paint.getTextSize(), 0f);
        assertEquals(Typeface.BOLD, shadowOf(first.paint.getTypeface()).getFontDescription().getStyle());

        // The one bitmap only grows, each side on its own.
        MurlJniBridge.CreateSystemFontCanvas(h, 128, 16);
        Bitmap grown = (Bitmap) MurlJniBridge.GetSystemFontBitmap(h);
        assertEquals(128, grown.getWidth());
        assertEquals(32, grown.getHeight());
    }

    @Test
    public void textSizeCountsLinesWithAndWithoutWrapping()
    {
        int c = MurlJniBridge.CreateSystemFontCanvas(h, 64, 32);
        MurlJniBridge.SetSystemFontCanvasMetrics(h, c, 8f, 2f, 1f);
        // Unwrapped, every row is a line (3 lines: 32 high); wrapped, blank rows give none.
        assertEquals(32f, MurlJniBridge.QuerySystemFontCanvasTextSize(h, c, "abc\n\nde", 0)[1], 0f);
        assertArrayEquals(new float[] { 3f, 21f }, MurlJniBridge.QuerySystemFontCanvasTextSize(h, c, "abc\n\nde", 1), 0f);
        assertArrayEquals(new float[] { 0f, 0f }, MurlJniBridge.QuerySystemFontCanvasTextSize(h, c, "", 0), 0f);

        MurlJniBridge.DestroySystemFontCanvas(h, c);
        assertNull(MurlJniBridge.QuerySystemFontCanvasTextSize(h, c, "abc", 0));
    }

    /** The canvas the font handler draws into its bitmap with. */
    private Canvas canvas() throws Exception
    {
        Field field = TextRenderer.class.getDeclaredField("canvas");
        field.setAccessible(true);
        return (Canvas) field.get(fonts);
    }
}
