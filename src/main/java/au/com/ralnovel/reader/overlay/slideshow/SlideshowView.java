/*
 * Shows a ViewPager of slides with a close button and a row of dot indicators drawn over it, one
 * dot per page, the current one in the active colour. initView finds the pager and close button
 * and wires them up: single taps go to showFullScreen, the close button to closeView, and page
 * changes redraw the dots. initOverlay applies the overlay parameters once; it may hide the close
 * button, go full screen and start auto play. Auto play uses a Timer whose task posts each page
 * step to a Handler, and a touch on the view while it runs stops it.
 */
package au.com.ralnovel.reader.overlay.slideshow;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import au.com.ralnovel.reader.R;
import au.com.ralnovel.reader.overlay.OverlayView;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class SlideshowView extends OverlayView {
    /**
     * Used both as the first delay and as the period between steps.
     */
    private static final long SLIDE_DELAY = 2000L; // 2 seconds

    // UI attributes
    private float mIndicatorRadius;
    private float mIndicatorMargin;
    private float mIndicatorBottomOffset;
    private int mActiveIndicatorColor;
    private int mInActiveIndicatorColor;

    // UI components
    private GestureDetector mGestureDetector;
    private Paint mIndicatorPaint = new Paint();
    private ViewPager mViewPager;
    private ImageView mCloseButton;
    private Context mContext;

    // single tap shows full screen
    private GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            showFullScreen();
            return true;
        }
    };

    // init flag
    private boolean mIsInit;

    // auto play
    private Timer mTimer = new Timer();
    private Handler mHandler = new Handler();
    /**
     * Set when auto play is scheduled and cleared when autoClose stops it; onInterceptTouchEvent
     * checks it before cancelling the timer.
     */
    private AtomicBoolean mIsRunning = new AtomicBoolean();

    // slide update task
    private TimerTask mSlidePlayUpdate = new TimerTask() {
        @Override
        public void run() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    int current = mViewPager.getCurrentItem(), next;
                    // On the last page the next step wraps to page 0. With autoClose the timer is
                    // cancelled here, but this final step back still runs; with 3 pages the order
                    // is 0, 1, 2, then 0 and stop.
                    if (current == mViewPager.getAdapter().getCount() - 1) {
                        next = 0;
                        if (mOverlayParams.autoClose) {
                            mTimer.cancel();
                            mIsRunning.set(false);
                        }
                    } else {
                        next = current + 1;
                    }
                    mViewPager.setCurrentItem(next, true);
                }
            });
        }
    };

    public SlideshowView(Context context) {
        super(context, null);
    }

    public SlideshowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        // needs to be able to draw indicators
        setWillNotDraw(false);

        // init indicator attributes
        mIndicatorPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        Resources resources = context.getResources();
        mActiveIndicatorColor = resources.getColor(R.color.slideshow_indicator_active);
        mInActiveIndicatorColor = resources.getColor(R.color.slideshow_indicator_inactive);
        mIndicatorRadius = resources.getDimension(R.dimen.slideshow_indicator_radius);
        mIndicatorMargin = resources.getDimension(R.dimen.slideshow_indicator_margin);
        mIndicatorBottomOffset = resources.getDimension(R.dimen.slideshow_indicator_bottom_offset);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // resize viewPager and let super lay out the children of this view
        mViewPager.measure(MeasureSpec.EXACTLY | r - l, MeasureSpec.EXACTLY | b - t);
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    protected void initView() {
        // initialise UI components
        mViewPager = findViewById(R.id.view_pager);
        mGestureDetector = new GestureDetector(mContext, mGestureListener);
        mViewPager.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Events the detector does not consume go on to the pager, so swiping still turns
                // pages.
                return mGestureDetector.onTouchEvent(event);
            }
        });
        mCloseButton = findViewById(R.id.close);
        mCloseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SlideshowView.this.closeView();
            }
        });
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Redraws so that dispatchDraw moves the active dot to the new page.
                invalidate();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    protected void initOverlay() {
        // Later calls return at once, so the parameters take effect only on the first call.
        if (mIsInit) {
            return;
        }

        // close button? auto fullScreen?
        if (!mOverlayParams.shouldHaveCloseButton || mFullScreen) {
            // The close button is hidden when the parameters ask for none, or when the view
            // already fills the screen.
            mCloseButton.setVisibility(GONE);
        }
        // A view that is already full screen does not expand again.
        if (mOverlayParams.autoFullScreen && !mFullScreen) {
            showFullScreen();
        }

        // auto play
        if (mOverlayParams.autoPlay) {
            // Auto play starts only when the full-screen state matches autoFullScreen. An inline
            // view with autoFullScreen set does not play. A full-screen view, such as the one
            // SlideshowActivity builds, plays when it is set.
            if (!mFullScreen && !mOverlayParams.autoFullScreen || mFullScreen && mOverlayParams.autoFullScreen) {
                mTimer.schedule(mSlidePlayUpdate, SLIDE_DELAY, SLIDE_DELAY);
                mIsRunning.set(true);
            }
        }

        mIsInit = true;
    }

    @Override
    protected void destroy() {
        // Cancelling lets a task already running finish, then the Timer's thread ends.
        mTimer.cancel();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // cancel slide play if running
        if (mIsRunning.get()) {
            // Any touch reaching this view or its children while auto play runs cancels the timer.
            // A cancelled java.util.Timer cannot schedule again, so auto play stays off for this
            // view.
            mTimer.cancel();
        }

        return super.onInterceptTouchEvent(ev);
    }

    public void setAdapter(PagerAdapter adapter) {
        // Does nothing until initView has found the pager.
        if (mViewPager == null)
            return;

        mViewPager.setAdapter(adapter);
    }

    public ViewPager getViewPager() {
        return mViewPager;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // check view pager is initialised
        if (mViewPager == null)
            return;

        // draw custom indicators
        int size = mViewPager.getAdapter().getCount();
        int currentPage = mViewPager.getCurrentItem();

        // no indicators to draw
        if (size == 0) {
            return;
        }

        // center horizontally and calculate origin, the centre of the first of the equal slots
        float x1 = getWidth() / 2 - size * (2 * mIndicatorRadius + 2 * mIndicatorMargin) / 2
                + mIndicatorRadius + mIndicatorMargin;
        float y1 = getHeight() - mIndicatorBottomOffset - mIndicatorRadius / 2;

        // draw indicators
        for (int i = 0; i < size; i++) {
            // The paint is shared, so its colour is set again for each dot.
            if (i == currentPage)
                mIndicatorPaint.setColor(mActiveIndicatorColor);
            else
                mIndicatorPaint.setColor(mInActiveIndicatorColor);

            // Dot i is centred i slots right of x1, where one slot is 2 x (radius + margin). For
            // example, width 200, 3 pages, radius 5 and margin 3 give 16-pixel slots and x1 = 100
            // - 24 + 8 = 84, so the centres are 84, 100 and 116, symmetric about 100.
            canvas.drawCircle(x1 + i * (2 * mIndicatorRadius + 2 * mIndicatorMargin), y1,
                    mIndicatorRadius,mIndicatorPaint);
        }
    }
}
