/*
 * Base view for overlays shown over a page. Subclasses build their children in initView once
 * inflated, start their content in initOverlay on each attach to a window, and release it in
 * destroy on detach. Close and full-screen requests each go to at most one listener, and they do
 * nothing when none is set.
 */
package au.com.ralnovel.reader.overlay;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public abstract class OverlayView extends FrameLayout {

    protected boolean mFullScreen;
    protected OverlayParams mOverlayParams;
    protected OverlayCloseViewListener mListener;
    protected FullScreenListener mFullScreenListener;

    public OverlayView(Context context) {
        super(context, null);
    }

    public OverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Replaces any earlier listener rather than adding another.
     */
    public void addOverlayCloseListener(OverlayCloseViewListener listener) {
        mListener = listener;
    }

    public OverlayParams getOverlayParams() {
        return mOverlayParams;
    }

    public void setOverlayParams(OverlayParams mOverlayParams) {
        this.mOverlayParams = mOverlayParams;
    }

    abstract protected void initView();

    abstract protected void initOverlay();

    abstract protected void destroy();

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        initView();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        initOverlay();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        destroy();
    }

    public void addFullScreenListener(FullScreenListener fullScreenViewListener) {
        mFullScreenListener = fullScreenViewListener;
    }

    /**
     * Only records the flag, which subclasses can read through the protected field.
     */
    public void setFullScreen(boolean fullScreen) {
        mFullScreen = fullScreen;
    }

    public void closeView() {
        if (mListener != null) {
            mListener.onClose();
        }
    }

    public void showFullScreen() {
        if (mFullScreenListener != null) {
            // The listener receives this view's parameters, which are null if setOverlayParams was
            // never called.
            mFullScreenListener.onFullScreen(mOverlayParams);
        }
    }

    public static interface FullScreenListener {
        public void onFullScreen(OverlayParams overlayParams);
    }

    public static interface OverlayCloseViewListener {
        public void onClose();
    }
}
