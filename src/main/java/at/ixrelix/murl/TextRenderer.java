package at.ixrelix.murl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Typeface;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Arrays;

// Helper service for text rendering
public class TextRenderer {
    // Text layout information
    private class TextLayout {
        /**
         * Taken from the static counter, so ids are unique across all TextRenderer instances in
         * the process.
         */
        public int      id;
        public int      width;             // Width of the render target destination texture
        public int      height;            // Height of the render target destination texture
        public int      originX;           // Horizontal origin (upper-left corner), measured from the left of the texture
        public int      originY;           // Vertical origin (upper-left corner), measured from the top of the texture
        public int      boundsWidth;       // Bounds for the text (for wrapping and aligning)
        public int      boundsHeight;      // Bounds for the text (for aligning)
        public int      color;             // Text color
        public int      backgroundColor;   // Background color
        public int      alignHorizontal;   // Horizontal alignment
        public int      alignVertical;     // Vertical alignment
        public float    textSize;          // Font size
        public float    padding;           // Internal padding (i.e. at the top, bottom, left and right of each line)
        public float    margin;            // External margin (i.e. at the top, bottom, left and right of the layout)
        public float    lineSpacing;       // Vertical line spacing
        public boolean  bold;              // Bold Font
        public Typeface typeface;          // Font name/family
        
        public TextLayout(int width, int height) {
            this.id              = nextLayoutId++;
            this.width           = width;
            this.height          = height;
            this.originX         = 0;
            this.originY         = 0;
            this.boundsWidth     = 0;
            this.boundsHeight    = 0;
            this.color           = Color.WHITE;
            this.backgroundColor = Color.BLACK;
            this.alignHorizontal = 0;
            this.alignVertical   = 0;
            this.textSize        = 10.0f;
            this.padding         = 0.0f;
            this.margin          = 0.0f;
            this.lineSpacing     = 0.0f;
            this.bold            = false;
        }
    }
    
    private static int              nextLayoutId = 1;
    private SparseArray<TextLayout> layouts;
    private Bitmap                  bitmap;
    private Canvas                  canvas;
    private Paint                   paint;
    private int                     width;
    private int                     height;
    
    // Simulates or actually draws the text (if doDraw is true) and returns the full size occupied
    // (or actually used) by the text.
    private float[] layoutText(int layoutId, String text, int wrapMode, int background, boolean doDraw) {
        // Returns null for an unknown layout id, and {0, 0} for null or empty text.
        TextLayout l = layouts.get(layoutId);
        float[]    result      = null;
        
        if(l != null) {
            result = new float[]{ 0.0f, 0.0f };
            if((text != null) && (text.length() != 0)) {
                // Initialize rendering state:
                paint.setAntiAlias(true);
                paint.setFakeBoldText(l.bold);
                paint.setTypeface(l.typeface);
                paint.setTextSize(l.textSize);
                
                // Compute X and Y increments and split input string into the single lines to draw:
                float    xInc   = l.padding + l.margin;
                float    yInc   = l.padding + l.margin + l.lineSpacing;
                // Limit -1 keeps trailing empty strings, so "a\n" gives two rows. Without wrapping
                // both become lines; in wrap mode empty rows produce no line.
                String[] rows   = text.split("\n", -1);
                if(rows.length != 0) {
                    // Compute/calculate the bounds (for wrapping and alignment):
                    int boundsX = (l.boundsWidth <= 0)  ? l.width  - l.originX : l.boundsWidth;
                    int boundsY = (l.boundsHeight <= 0) ? l.height - l.originY : l.boundsHeight;
                    Rect bounds = new Rect();

                    // Generate a list of the individual lines to draw, based on bounds
                    // and wrapping mode:
                    float                    width  = 0.0f;
                    float                    height = 0.0f;
                    ArrayList<String>        lines  = null;
                    ArrayList<Float>         lineWidths = null;

                    if(wrapMode == 0) {
                        // No wrapping:
                        lines = new ArrayList<>(Arrays.asList(rows));
                        lineWidths = new ArrayList<>();
                        for(int i = 0; i < lines.size(); i++) {
                            paint.getTextBounds(lines.get(i), 0, lines.get(i).length(), bounds);
                            // No-wrap widths come from the glyph bounds' right edge. Wrapped lines
                            // below use measureText advance widths instead.
                            float w = bounds.right;
                            lineWidths.add(w);
                            if(width < w)
                                width = w;
                        }
                    }
                    else {
                        lines = new ArrayList<>();
                        lineWidths = new ArrayList<>();
                        for(int i = 0; i < rows.length; i++) {
                            String currentRow = rows[i];
                            int    rowLength  = currentRow.length();
                            int    j          = 0;
                            while(j < rowLength) {
                                float[] advances = new float[1];
                                int     start    = j;
                                // breakText counts the characters fitting in boundsX from j, so
                                // end is an absolute index into the row.
                                int     end      = j + paint.breakText(currentRow, j, rowLength, true, boundsX, advances);
                                boolean nocut    = false;
                                // The cut would fall inside a word (non-space on both sides), so
                                // move back to the last space.
                                if((end != rowLength) && (currentRow.charAt(end) != ' ') && (end > start) && (currentRow.charAt(end - 1) != ' ')) {
                                    // Do cut at whitespace:
                                    int breakEnd = end;
                                    // end stops on the space itself, and nocut keeps any spaces
                                    // before it. E.g. "ab  cdef" cut at 'e' gives the line "ab "
                                    // with one trailing space.
                                    for(end--; end > start; end--) {
                                        if(currentRow.charAt(end) == ' ')
                                            break;
                                    }
                                    // A single word wider than the bounds is split where breakText
                                    // stopped.
                                    if(end <= start) {
                                        // No whitespace found, break inside the word
                                        end = breakEnd;
                                    }
                                    nocut = true;
                                }
                                // Remove trailing whitespace:
                                if(!nocut)
                                    while((end > start) && (currentRow.charAt(end - 1) == ' '))
                                        end--;
                                // This is reached when nothing fits, e.g. boundsX narrower than
                                // the next character; the rest of the row is then dropped. A row
                                // of only spaces also ends here and adds no line.
                                if(end <= start)
                                    break;
                                String line = currentRow.substring(start, end);
                                float w = paint.measureText(line);
                                lines.add(line);
                                lineWidths.add(w);
                                if(width < w)
                                    width = w;
                                
                                // Leading spaces of the next segment are skipped, so wrapped lines
                                // never start with a space.
                                for(j = end; j < rowLength; j++) {
                                    if(currentRow.charAt(j) != ' ')
                                        break;
                                }
                            }
                        }
                    }
                    // lines and lineWidths now contain the draw-ready lines
                    
                    // Generate the bounds for the printed text/layout:
                    height = xInc * lines.size() + l.lineSpacing * (lines.size() - 1);
                    result[0] = width;
                    result[1] = height;
                    
                    if(doDraw) {
                        paint.setColor(l.color);
                        // REPLACE discards any earlier clip and limits drawing to this layout's
                        // width x height. That area can be smaller than the shared bitmap.
                        canvas.clipRect(new Rect(0, 0, l.width, l.height), Region.Op.REPLACE);
                        if(background != 0)
                            canvas.drawColor(l.backgroundColor, PorterDuff.Mode.SRC);
                        
                        // Draw into the render target (needs to be finalized by caller):
                        float difY = height;
                        width  = boundsX;
                        height = boundsY;
                        switch(l.alignVertical) {
                        case 1: // Center
                            difY = (height - difY) / 2.0f;
                            break;
                        case 2: // End
                            difY = height - difY;
                            break;
                        default:
                            difY = 0.0f;
                            break;
                        }
                        // Canvas.drawText takes y as the baseline, so this is the first line's
                        // baseline.
                        float y = l.originY + l.padding + difY;
                        for(int i = 0; i < lines.size(); i++) {
                            float x = l.originX;
                            switch(l.alignHorizontal) {
                            case 1: // Center
                                // difY is reused here as the horizontal offset within boundsX.
                                difY = (width - lineWidths.get(i)) / 2.0f;
                                x += difY;
                                break;
                            case 2: // End
                                difY = width - lineWidths.get(i);
                                x += difY;
                                break;
                            default: {
                                break;
                            }
                            }

                            canvas.drawText(lines.get(i), x, y, paint);
                            y += yInc;
                        }
                    }
                }
            }
        }
        return result;
    }

    // Ensures the Bitmap used during text layout is large enough for the desired layout dimensions
    private void ensureBitmap(int width, int height) {
        // The bitmap only grows, and each dimension grows separately. E.g. 256x64 and then 128x128
        // give 256x128. Recreating it discards earlier pixels.
        if((this.width < width) || (this.height < height)) {
            this.width  = (width <= this.width)   ? this.width  : width;
            this.height = (height <= this.height) ? this.height : height;
            bitmap = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
        }
    }

    public TextRenderer() {
        super();
        layouts = new SparseArray<TextLayout>();
    }
    
    // Creates a layout (target dimensions) and returns the-just created layout id:
    public int createLayout(int w, int h) {
        TextLayout l = new TextLayout(w, h);
        
        layouts.put(l.id, l);
        
        // All layouts draw into this one bitmap, so a layout's pixels last only until the next
        // drawText.
        ensureBitmap(w, h);
        
        return l.id;
    }
    
    // Removes the given layout (remove from internal list)
    public void removeLayout(int layoutId) {
        layouts.remove(layoutId);
    }
    
    // Sets the origin (top-left corner) for the given render target:
    public void setOrigin(int layoutId, float x, float y) {
        TextLayout l = layouts.get(layoutId);
        if(l != null) {
            // The cast truncates toward zero.
            l.originX = (int)x;
            l.originY = (int)y;
        }
    }
    
    // Sets the padding, margin and line spacing for the given render target:
    public void setSpacing(int layoutId, float padding, float margin, float lineSpacing) {
        TextLayout l = layouts.get(layoutId);
        if(l != null) {
            l.padding     = padding;
            l.margin      = margin;
            l.lineSpacing = lineSpacing;
        }
    }

    // Sets the text color for the given render target:
    public void setColors(int layoutId, int textColorArgb, int backgroundColorArgb) {
        TextLayout l = layouts.get(layoutId);
        if(l != null) {
            l.color           = textColorArgb;
            l.backgroundColor = backgroundColorArgb;
        }
    }

    // Defines the font (by family, weight and size) for the given render target:
    public void setFont(int layoutId, String family, float weight, float size) {
        TextLayout l = layouts.get(layoutId);
        if(l != null) {
            l.textSize = size;
            // Only weights above 600 (e.g. 700) choose bold; 600 itself is normal. layoutText also
            // applies fake bold when bold is set.
            if(weight > 600.0f) {
                l.bold = true;
                l.typeface = Typeface.create(family, Typeface.BOLD);
            }
            else {
                l.bold = false;
                l.typeface = Typeface.create(family, Typeface.NORMAL);
            }
        }
    }

    // Sets the bounds for this layout (for alignment and wrapping of the drawn text):
    public void setBounds(int layoutId, float width, float height) {
        TextLayout l = layouts.get(layoutId);
        if(l != null) {
            l.boundsWidth = (int)width;
            l.boundsHeight = (int)height;
        }
    }

    // Sets the horizontal and vertical text alignment for this layout:
    public void setAlignment(int layoutId, int horizontal, int vertical) {
        TextLayout l = layouts.get(layoutId);
        if(l != null) {
            l.alignHorizontal = horizontal;
            l.alignVertical = vertical;
        }
    }

    // Sets up the Paint used to render into the internal Canvas
    public boolean initPaint() {
        // Call this before measureText or drawText, and again after reset, which sets paint to
        // null.
        paint = new Paint(Paint.SUBPIXEL_TEXT_FLAG | Paint.DEV_KERN_TEXT_FLAG);
        paint.setStyle(Paint.Style.FILL);

        return true;
    }

    public float[] measureText(int layoutId, String text, int wrapMode) {
        return layoutText(layoutId, text, wrapMode, 0, false);
    }
    
    public void drawText(int layoutId, String text, int wrapMode, int background) {
        layoutText(layoutId, text, wrapMode, background, true);
    }

    /**
     * Layouts are kept. The bitmap comes back at the next createLayout, since both sizes are now
     * 0.
     */
    public boolean reset() {
        width  = 0;
        height = 0;
        bitmap = null;
        canvas = null;
        paint  = null;

        return true;
    }

    /**
     * This is null before the first createLayout and after reset.
     */
    public Object getBitmap() {
        return bitmap;
    }
}
