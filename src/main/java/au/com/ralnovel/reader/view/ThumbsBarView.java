/*
 * Shows a horizontally paged strip of page items and draws a frame around the item or items for
 * the reader's current page. Local broadcasts drive it. A page-number change scrolls to that page
 * and recomputes the frame, a page-mode change recomputes the frame, and the two control actions
 * fade the strip out or toggle it. The receiver is registered only while the view is attached.
 * Page widths depend on the measured size, so the adapter is sized on the first global layout
 * after setAdapter or a configuration change.
 */
package au.com.ralnovel.reader.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;

import au.com.ralnovel.core.PageMode;
import au.com.ralnovel.core.ReaderCore;
import au.com.ralnovel.reader.R;
import au.com.ralnovel.reader.ThumbsBarAdapter;

public class ThumbsBarView extends ViewPager {

    private final ReaderCore mReaderCore;

    private Context mContext;

    /**
     * Current page index from the last PAGE_NUMBER extra. It is used both as the pager item to
     * scroll to and as the view tag to look up when framing.
     */
    private int mPageNumber;

    /**
     * Pixel size from resources. It is passed to the adapter as page padding and also sets the
     * frame's stroke widths.
     */
    private int mPagePadding;

    private Paint mSelectedPagePaint;

    /**
     * Frame bounds taken from child left/top/right/bottom. It starts as an empty RectF, so nothing
     * is drawn until a tagged child is found.
     */
    private RectF mSelectedViewRect;

    /**
     * Set as soon as show() or hide() is called, not when the fade ends, so a CONTROL_SHOW_HIDE
     * that arrives mid-fade reverses the fade in progress.
     */
    private boolean mShow;

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "READER_PAGE_NUMBER_CHANGED":
                    // Bundle.getInt returns 0 when the extra is absent, so a missing PAGE_NUMBER
                    // selects page 0.
                    mPageNumber = intent.getExtras().getInt("PAGE_NUMBER");
                    scrollToSelectedPage();
                    // Child bounds are in content coordinates, so a rect computed here stays
                    // attached to the page while the smooth scroll moves the content.
                    calculateSelectedRect();
                    invalidate();
                    break;
                case "READER_PAGE_MODE_CHANGED":
                    // The frame now spans one page or two, so it is recomputed and redrawn.
                    calculateSelectedRect();
                    invalidate();
                    break;
                case "CONTROL_HIDE":
                    hide();
                    break;
                case "CONTROL_SHOW_HIDE":
                    if (mShow) {
                        hide();
                    } else {
                        show();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    public ThumbsBarView(Context context) {
        this(context, null);
    }

    public ThumbsBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mReaderCore = ReaderCore.getInstance();
        mSelectedPagePaint = new Paint();
        mSelectedViewRect = new RectF();
        mContext = context;
        mPagePadding = context.getResources().getDimensionPixelSize(R.dimen.thumbs_bar_page_padding);
        mSelectedPagePaint.setColor(context.getResources().getColor(R.color.thumbs_bar_selected_page_color));
        // ViewGroups are flagged not to draw themselves by default; this clears the flag so
        // invalidate() repaints the frame overlay.
        setWillNotDraw(false);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        IntentFilter filter = new IntentFilter();
        filter.addAction("READER_PAGE_NUMBER_CHANGED");
        filter.addAction("READER_PAGE_MODE_CHANGED");
        filter.addAction("CONTROL_SHOW_HIDE");
        filter.addAction("CONTROL_HIDE");
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mReceiver, filter);
        // Each attach starts the strip shown, with mShow set to true.
        show();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mReceiver);
    }

    @Override
    public void setAdapter(final PagerAdapter adapter) {
        // instanceof is false for null, so setAdapter(null) also throws. setUpBar depends on this
        // check because it casts to ThumbsBarAdapter.
        if (!(adapter instanceof ThumbsBarAdapter)) {
            throw new IllegalArgumentException("Invalid adapter");
        }
        super.setAdapter(adapter);
        getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The listener removes itself, so setUpBar runs once per setAdapter call,
                        // at a point where getWidth() and getHeight() are no longer 0.
                        getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        setUpBar();
                    }
                }
        );
    }

    private void setUpBar() {
        ThumbsBarAdapter adapter = (ThumbsBarAdapter) getAdapter();
        adapter.setPageWidth(new Point(getWidth(), getHeight()), mPagePadding);
        // PagerAdapter.getPageWidth is a fraction of the pager width, and the cast truncates. For
        // example, 1 / 0.25 keeps 4 pages on each side, and 1 / 0.3 = 3.33 keeps 3.
        setOffscreenPageLimit((int) (1 / adapter.getPageWidth(0)));
        // Makes the pager re-query page widths and rebuild its items with the new sizing.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The new size is known only after the next layout, so setUpBar is deferred until then in
        // the same way as in setAdapter.
        getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        setUpBar();
                    }
                }
        );
    }

    public void show() {
        animate().alpha(1f).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                setVisibility(VISIBLE);
            }
        });
        mShow = true;
    }

    public void hide() {
        animate().alpha(0f).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                setVisibility(INVISIBLE);
            }
        });
        mShow = false;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Children move during layout, so the frame is recomputed here. This also fills in a frame
        // that was skipped earlier because its views did not exist yet.
        calculateSelectedRect();
    }

    private void scrollToSelectedPage() {
        setCurrentItem(mPageNumber, true);
    }

    /**
     * In double-page mode, page 0 frames only the item tagged 1. Page 4 spans from the left of
     * item 4 to the right of item 5, or covers item 4 alone if item 5 is not found. Each early
     * return keeps the previous rect, so the old frame stays until a later call succeeds.
     */
    private void calculateSelectedRect() {
        if (PageMode.DOUBLE_PAGES.equals(mReaderCore.getPageMode())) {
            // findViewWithTag compares tags with equals, so the autoboxed Integer matches a child
            // tagged with the same page number.
            View currentView = findViewWithTag(mPageNumber);
            View nextView = findViewWithTag(mPageNumber + 1);
            if (mPageNumber == 0) {
                if (nextView == null) {
                    // Not ready yet
                    return;
                }
                mSelectedViewRect.set(nextView.getLeft(), nextView.getTop(), nextView.getRight(), nextView.getBottom());
            } else if (currentView == null) {
                // Not ready yet
                return;
            } else if (nextView == null) {
                mSelectedViewRect.set(currentView.getLeft(), currentView.getTop(), currentView.getRight(), currentView.getBottom());
            } else {
                mSelectedViewRect.set(currentView.getLeft(), currentView.getTop(), nextView.getRight(), nextView.getBottom());
            }
        } else {
            View currentView = findViewWithTag(mPageNumber);
            if (currentView == null) {
                // Not ready yet
                return;
            }
            mSelectedViewRect.set(currentView.getLeft(), currentView.getTop(), currentView.getRight(), currentView.getBottom());
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mSelectedViewRect.isEmpty()) {
            return;
        }
        // With a padding of 8, the top and bottom edges are 8 wide and centred 4 inside the rect.
        // The side edges are 4 wide and centred 2 inside the rect. The whole frame therefore lies
        // within mSelectedViewRect.
        mSelectedPagePaint.setStrokeWidth(mPagePadding);
        canvas.drawLine(mSelectedViewRect.left, mSelectedViewRect.top + mPagePadding / 2f, mSelectedViewRect.right, mSelectedViewRect.top + mPagePadding / 2f, mSelectedPagePaint);
        canvas.drawLine(mSelectedViewRect.left, mSelectedViewRect.bottom - mPagePadding / 2f, mSelectedViewRect.right, mSelectedViewRect.bottom - mPagePadding / 2f, mSelectedPagePaint);
        mSelectedPagePaint.setStrokeWidth(mPagePadding / 2f);
        canvas.drawLine(mSelectedViewRect.left + mPagePadding / 4f, mSelectedViewRect.top, mSelectedViewRect.left + mPagePadding / 4f, mSelectedViewRect.bottom, mSelectedPagePaint);
        canvas.drawLine(mSelectedViewRect.right - mPagePadding / 4f, mSelectedViewRect.top, mSelectedViewRect.right - mPagePadding / 4f, mSelectedViewRect.bottom, mSelectedPagePaint);
    }
}
