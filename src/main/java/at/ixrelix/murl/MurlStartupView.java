/*
 * Shows the startup image and, once it has a configuration, reports its laid-out size and the last
 * recorded window focus into that configuration on every layout pass. Focus is only recorded in
 * onWindowFocusChanged, so the configuration learns of a focus change at the next layout.
 */
package at.ixrelix.murl;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

public class MurlStartupView extends ImageView
{
    /**
     * Null until setConfiguration is called; while it is null, layouts only log.
     */
    private MurlConfiguration configuration;
    private boolean hasFocus;

    public MurlStartupView(Context c, AttributeSet as)
    {
        super(c, as);
    }

    public MurlStartupView(Context c, AttributeSet as, int defStyle)
    {
        super(c, as, defStyle);
    }

    public void setConfiguration(MurlConfiguration config)
    {
        MurlLog.logDebug("Murl", "MurlStartupView::onLayout(): Config set");
        configuration = config;
    }

    protected void onDraw(Canvas canvas)
    {
        MurlLog.logDebug("Murl", "MurlStartupView::onDraw()");
        super.onDraw(canvas);
    }

    protected void onLayout(boolean isNew, int left, int top, int right, int bottom)
    {
        super.onLayout(isNew, left, top, right, bottom);

        MurlLog.logDebug("Murl", "MurlStartupView::onLayout(): v=" + this.isShown() + " c=" + isNew + " l=" + left + " r=" + right + " t=" + top + " b=" + bottom);

        if (configuration != null)
        {
            MurlLog.logDebug("Murl", "MurlStartupView::onLayout(): Have config");
            // Example: left 0, right 1080, top 0, bottom 1920 reports a view size of 1080 by 1920.
            configuration.SetViewSize(right - left, bottom - top);
            configuration.WindowFocusChanged(hasFocus);

            if (hasFocus)
            {
                MurlLog.logDebug("Murl", "MurlStartupView::onLayout(): Have focus");
            }
            else
            {
                MurlLog.logDebug("Murl", "MurlStartupView::onLayout(): No focus");
            }
        }
        else
        {
            MurlLog.logDebug("Murl", "MurlStartupView::onLayout(): No config");
        }
    }

    /**
     * getDefaultSize takes the spec's size for both AT_MOST and EXACTLY, and uses the suggested
     * minimum only when the spec is unspecified, so the view fills whatever space its parent
     * allows.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    public void onWindowFocusChanged(boolean focus)
    {
        MurlLog.logDebug("Murl", "MurlStartupView::onWindowFocusChanged(): focus=" + focus);

        super.onWindowFocusChanged(focus);

        // Stored after the superclass call so the next onLayout passes the new state.
        hasFocus = focus;
    }
}
