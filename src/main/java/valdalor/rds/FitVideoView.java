/*
 * A VideoView that, in letterbox mode with a background set, takes up all the space its parent
 * offers instead of the video's aspect size. Its measurement depends on both the flag and whether
 * a background is set, so changing either one requests a new layout.
 */
package valdalor.rds;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.VideoView;

public class FitVideoView extends VideoView {

    private boolean letterbox = false;

    public FitVideoView(Context context) {
        super(context);
    }

    public FitVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FitVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setLetterbox(boolean letterbox) {
        // An unchanged value returns early and skips a needless layout pass.
        if (this.letterbox == letterbox) return;
        this.letterbox = letterbox;

        requestLayout();
    }

    @Override
    public void setBackground(Drawable background) {

        // Only a change between having and not having a background affects onMeasure, so swapping
        // one drawable for another does not trigger a layout.
        boolean changed = (getBackground() == null) != (background == null);
        super.setBackground(background);
        if (letterbox && changed) {
            requestLayout();
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // With a letterbox background the view fills its parent instead of the video's aspect
        if (letterbox && getBackground() != null) {
            // getDefaultSize gives the parent's offered size for EXACTLY and AT_MOST, and 0 for
            // UNSPECIFIED.
            int w = getDefaultSize(0, widthMeasureSpec);
            int h = getDefaultSize(0, heightMeasureSpec);
            setMeasuredDimension(w, h);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
