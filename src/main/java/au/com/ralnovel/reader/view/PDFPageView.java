/*
 * Shows one page of the document as a zoomable, pannable child PageView and routes touch gestures
 * to it. Pinch, double-tap and drag gestures only adjust the shared mScale and the pending offset
 * mScroll and then request a layout. onLayout measures the page from mScale, applies and clears
 * mScroll, and clamps or centres the page inside this view. When the page is already at its left
 * or right edge, horizontal drags are passed to the enclosing ReaderView as a fake drag, and on
 * its first or last item an edge glow is drawn. Taps on links either jump to a page or open an
 * overlay.
 */
package au.com.ralnovel.reader.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.EdgeEffectCompat;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import au.com.ralnovel.core.LinkInfo;
import au.com.ralnovel.core.LinkInfoExternal;
import au.com.ralnovel.core.LinkInfoInternal;
import au.com.ralnovel.core.PageMode;
import au.com.ralnovel.core.ReaderCore;
import au.com.ralnovel.reader.overlay.OverlayManager;
import au.com.ralnovel.reader.overlay.OverlayParams;
import au.com.ralnovel.reader.overlay.OverlayView;
import au.com.ralnovel.reader.overlay.slideshow.SlideshowActivity;
import au.com.ralnovel.reader.overlay.slideshow.SlideshowAdapter;
import au.com.ralnovel.reader.overlay.slideshow.SlideshowView;

public class PDFPageView extends ViewGroup implements GestureDetector.OnGestureListener,
		GestureDetector.OnDoubleTapListener, ScaleGestureDetector.OnScaleGestureListener {
	private static final String TAG = "PDFPageView";

	/**
	 * Drag direction from GestureDetector scroll distances; a positive distance means the finger
	 * moved left or up.
	 */
	private enum MoveDirection {
		LEFT, RIGHT, UP, DOWN, DIAGONAL
	}

	/**
	 * Shared reader state, read here for the page mode when mapping an internal link to an item.
	 */
	private final ReaderCore mReaderCore = ReaderCore.getInstance();

	private GestureDetector mGestureDetector;
	private ScaleGestureDetector mScaleGestureDetector;
	private ReaderView mReaderView;
	/**
	 * True between onScaleBegin and onScaleEnd or the next ACTION_UP; while set, onLayout does not
	 * request a high-quality render.
	 */
	private boolean mIsScaling;
	
	private EdgeEffectCompat mEdgeEffectLeft;
	private EdgeEffectCompat mEdgeEffectRight;

	private PageView mPageView;
	/**
	 * Page index handed to the PageView, which is created lazily on the first layout pass.
	 */
	private int mPageNumber;

	private final Handler mHandler = new Handler();
	private float mScale = 1;
	/**
	 * Scale that resetLayout and a second double tap return to: 1, or the fit-width scale when the
	 * reader is in FIT_WIDTH mode.
	 */
	private float mDefaultScale = 1;
	/**
	 * Pending pixel offset collected from gestures since the last layout; onLayout adds it to the
	 * page position and then clears it.
	 */
	private Point mScroll = new Point(0, 0);

	private OverlayManager mOverlayManager;

	/**
	 * Posted rather than called directly, so it runs after the current layout or gesture; the null
	 * check covers a run after releaseResources.
	 */
	private final Runnable mRemoveHqMessage = new Runnable() {
		public void run() {
			if (mPageView == null) {
				return;
			}
			mPageView.removeHq();
		}
	};

	private final Runnable mRenderHqMessage = new Runnable() {
		public void run() {
			if (mPageView == null) {
				return;
			}
			mPageView.renderHq();
		}
	};

	public PDFPageView(Context context, FragmentManager fragmentManager,
			ReaderView readerView, int aPageNumber) {
		super(context, null);
		this.mGestureDetector = new GestureDetector(context, this);
		this.mScaleGestureDetector = new ScaleGestureDetector(context, this);
		this.mOverlayManager = new OverlayManager(context, fragmentManager);
		this.mEdgeEffectLeft = new EdgeEffectCompat(context);
		this.mEdgeEffectRight = new EdgeEffectCompat(context);
		
		this.mPageNumber = aPageNumber;
		this.mReaderView = readerView;

		this.setWillNotDraw(false);
	}

	public void releaseResources() {
		if (mPageView != null) {
			mPageView.release();
		}
		mPageView = null;
	}

	/**
	 * Expects the PageView to exist already, so it may only be called after the first layout. It
	 * resizes the container, re-renders and recomputes both scales the same way onLayout does on
	 * first creation.
	 */
	public void onOrientationChange() {
		mPageView.setContainerSize(new Point(getWidth(), getHeight()));
		mPageView.render();
		float scale = 1;

		if (PageMode.FIT_WIDTH.equals(mReaderView.getPageMode())) {
			scale = getWidth() / mPageView.getRenderWidth();
		}
		mScale = scale;
		mDefaultScale = scale;
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		super.onMeasure(widthSpec, heightSpec);

		for (int i = 0; i < getChildCount(); i++) {
			View v = getChildAt(i);
			measureView(v);
		}
	}

	/**
	 * The first measure(0, 0) is UNSPECIFIED and gives the page's natural size. The page is then
	 * fitted whole inside this view and multiplied by mScale. Example: natural 600x800 in a
	 * 1080x1920 view gives scaleX 1.8 and scaleY 2.4, so the fit is 1.8 and at mScale 1 the size
	 * is 1080x1440.
	 */
	private void measureView(View v) {
		v.measure(0, 0);

		float scaleX = ((float) getWidth() / (float) v.getMeasuredWidth());
		float scaleY = ((float) getHeight() / (float) v.getMeasuredHeight());

		float fitToWindowScale = Math.min(scaleX, scaleY);

		int newWidthSpec = (int) (v.getMeasuredWidth() * mScale
				* fitToWindowScale);
		int newHeightSpec = (int) (v.getMeasuredHeight() * mScale
				* fitToWindowScale);

		// OR-ing EXACTLY with the size gives the same spec as makeMeasureSpec, because the size
		// fits in the low bits.
		v.measure(MeasureSpec.EXACTLY | newWidthSpec,
				MeasureSpec.EXACTLY | newHeightSpec);
	}

	@Override
	protected void onLayout(boolean aChanged, int aLeft, int aTop, int aRight,
			int aBottom) {
		// The first layout builds the page, sized to the ReaderView, and sets both scales, so
		// later layouts only reposition it.
		if (mPageView == null) {
			mPageView = new PageView(getContext(), mPageNumber,
					new Point(mReaderView.getWidth(), mReaderView.getHeight()));
			ViewGroup.LayoutParams lp = mPageView.getLayoutParams();
			if (lp == null) {
				lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
			}
			addViewInLayout(mPageView, 0, lp, true);
			measureView(mPageView);

			mPageView.render();
			float scale = 1;

			if (PageMode.FIT_WIDTH.equals(mReaderView.getPageMode())) {
				scale = getWidth() / mPageView.getRenderWidth();
			}
			mScale = scale;
			mDefaultScale = scale;
		}

		// Apply the pending scroll offset accumulated from gestures
		int pageViewLeft = mPageView.getLeft() + mScroll.x;
		int pageViewTop  = mPageView.getTop() + mScroll.y;

		mScroll.set(0, 0);

		int pageViewRight  = pageViewLeft + mPageView.getMeasuredWidth();
		int pageViewBottom = pageViewTop + mPageView.getMeasuredHeight();

		// Make sure the mPageView does not wander off the edges of the screen
		Rect bounds = getScrollBounds(pageViewLeft, pageViewTop,
				pageViewRight, pageViewBottom);

		Point fitOffset = getFitOffset(bounds);

		pageViewLeft += fitOffset.x;
		pageViewRight += fitOffset.x;
		pageViewTop += fitOffset.y;
		pageViewBottom += fitOffset.y;

		// Compares the zoomed page with the reader's size. Past 1.5 times in either axis, and not
		// during a pinch, a high-quality render is requested; otherwise it is dropped.
		float widthScale = ((float) mPageView.getMeasuredWidth() / mReaderView
				.getWidth());

		float heightScale = ((float) mPageView.getMeasuredHeight() / mReaderView
				.getHeight());

		float maxScale = Math.max(widthScale, heightScale);

		if (maxScale > 1.5f && !mIsScaling) {
			mHandler.post(mRenderHqMessage);
		} else {
			mHandler.post(mRemoveHqMessage);
		}

		mPageView.layout(pageViewLeft, pageViewTop, pageViewRight,
				pageViewBottom);
	}

	/**
	 * Restores the default zoom and clears overlays and highlights; requestLayout re-measures the
	 * page at mDefaultScale and re-centres it.
	 */
	public void resetLayout() {
		if(mPageView == null){
			return;
		}
		mHandler.post(mRemoveHqMessage);
		mScale = mDefaultScale;
		mPageView.removeAllOverlays();
		mPageView.setTop(0);
		mPageView.hideHighLightLinks();
		this.requestLayout();
	}
	
	public void showHideHighLightLinks() {
		if(mPageView == null){
			return;
		}
		mPageView.showHideHighLightLinks();
	}
	
	@Override
	public boolean onScale(ScaleGestureDetector aScaleDetector) {
		float lastScale = mScale;

		mScale *= aScaleDetector.getScaleFactor();
		mScale = Math.max(ReaderCore.MIN_SCALE, Math.min(mScale, ReaderCore.MAX_SCALE));
		float scaleFactor = mScale / lastScale;

		int scaleFocusX = (int) aScaleDetector.getFocusX()
				- (mPageView.getLeft() + mScroll.x);
		int scaleFocusY = (int) aScaleDetector.getFocusY()
				- (mPageView.getTop() + mScroll.y);

		mScroll.set(
				(int) (mScroll.x + scaleFocusX - (scaleFocusX * scaleFactor)),
				(int) (mScroll.y + scaleFocusY - (scaleFocusY * scaleFactor)));

		requestLayout();

		return true;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector aScaleDetector) {
		mHandler.post(mRemoveHqMessage);
		mIsScaling = true;
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector aScaleDetector) {
		mIsScaling = false;
		mHandler.post(mRemoveHqMessage);
	}

	@Override
	public boolean onScroll(MotionEvent aEventStart, MotionEvent aEventEnd,
			float aDx, float aDy) {
		Rect bounds = getScrollBounds(mPageView);

		int currentItem = mReaderView.getCurrentItem();
		
		boolean showEdgeEffect = false;
		
		switch (getDirection(aDx, aDy)) {
		case LEFT:
			if (bounds.right == 0) {
				if(!mReaderView.isFakeDragging()){
					mReaderView.beginFakeDrag();
				} else {
					mReaderView.fakeDragBy(-aDx);
				}
				if(currentItem == 0){
					showEdgeEffect = true;
					mEdgeEffectLeft.onPull(Math.abs(aDx)/getWidth(), 0.5f);
				}
			} else {
				if(mReaderView.isFakeDragging()){
					mReaderView.endFakeDrag();
				}
			}
			break;

		case RIGHT:
			if (bounds.left == 0) {
				if(!mReaderView.isFakeDragging()){
					mReaderView.beginFakeDrag();
				} else {
					mReaderView.fakeDragBy(-aDx);
				}
				if(currentItem == (mReaderView.getAdapter().getCount() - 1)){
					showEdgeEffect = true;
					mEdgeEffectRight.onPull(Math.abs(aDx)/getWidth(), 0.5f);
				}
			} else {
				if(mReaderView.isFakeDragging()){
					mReaderView.endFakeDrag();
				}
			}
			break;
		case UP:
		case DOWN:
		case DIAGONAL:
			if(mReaderView.isFakeDragging()){
				mReaderView.endFakeDrag();
			}
			mEdgeEffectLeft.onRelease();
			mEdgeEffectRight.onRelease();
			break;
		}
		// The page offset is applied even during a fake drag; onLayout then clamps it back inside
		// the edges.
		mScroll.set((int) (mScroll.x - aDx), (int) (mScroll.y - aDy));
		requestLayout();
		
		if(showEdgeEffect){
			invalidate();
		}

		return true;
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);

	    boolean needsInvalidate = false;
	    final int overScrollMode = ViewCompat.getOverScrollMode(this);
	    if (overScrollMode == ViewCompat.OVER_SCROLL_ALWAYS ||
	            (overScrollMode == ViewCompat.OVER_SCROLL_IF_CONTENT_SCROLLS &&
	            mReaderView.getAdapter() != null && mReaderView.getAdapter().getCount() > 1)) {
	        if (!mEdgeEffectLeft.isFinished()) {
	            final int restoreCount = canvas.save();
	            final int height = getHeight();
	            final int width = getWidth();

	            canvas.rotate(270);
	            canvas.translate(-height, 0);
	            mEdgeEffectLeft.setSize(height, width);
	            if (mEdgeEffectLeft.draw(canvas)) {
	                needsInvalidate = true;
	            }
	            canvas.restoreToCount(restoreCount);
	        }

	        if (!mEdgeEffectRight.isFinished()) {
	            final int restoreCount = canvas.save();
	            final int width = getWidth();
	            final int height = getHeight();

	            canvas.rotate(90);
	            canvas.translate(0, -width);
	            mEdgeEffectRight.setSize(height, width);
	            needsInvalidate |= mEdgeEffectRight.draw(canvas);
	            canvas.restoreToCount(restoreCount);
	        }
	    } else {
	        mEdgeEffectLeft.finish();
            mEdgeEffectRight.finish();
	    }

	    if (needsInvalidate) {
	        ViewCompat.postInvalidateOnAnimation(this);
	    }
	}
	
	/**
	 * Returns the allowed range of shifts for a page with these edges. xmin is how far it may move
	 * left and xmax how far right. Example: view 1000 wide with the page at 0..1500 gives -500..0.
	 * A narrower page at 100..700 gives 300..-100, which collapses to 100 and centres it at
	 * 200..800.
	 */
	private Rect getScrollBounds(int aLeft, int aTop, int aRight, int aBottom) {
		int xmin = getWidth() - aRight;
		int xmax = -aLeft;
		int ymin = getHeight() - aBottom;
		int ymax = -aTop;

		// In either axis, if page is smaller than the area, center it
		if (xmin > xmax) {
			xmin = xmax = (xmin + xmax) / 2;
		}

		if (ymin > ymax) {
			ymin = ymax = (ymin + ymax) / 2;
		}

		return new Rect(xmin, ymin, xmax, ymax);
	}

	/**
	 * Picks the shift closest to 0 that lies inside the bounds. Example: bounds -550..-50, from a
	 * page dragged 50px right, give -50, which snaps its left edge back to 0.
	 */
	private Point getFitOffset(Rect aBounds) {
		// Constrain scroll to fit no further right than left or left than right
		int validX = Math.min(Math.max(0, aBounds.left), aBounds.right);

		// Constrain scroll to fit no further up than top or down than bottom
		int validY = Math.min(Math.max(0, aBounds.top), aBounds.bottom);

		return new Point(validX, validY);
	}

	private Rect getScrollBounds(View aView) {
		return getScrollBounds(aView.getLeft() + mScroll.x, aView.getTop()
				+ mScroll.y, aView.getLeft() + aView.getMeasuredWidth()
				+ mScroll.x, aView.getTop() + aView.getMeasuredHeight()
				+ mScroll.y);
	}

	/**
	 * In DOUBLE_PAGES mode an even page n goes to item n/2 and an odd page to n/2+1. So page 0 is
	 * item 0 on its own, pages 1 and 2 are item 1, and pages 3 and 4 are item 2.
	 */
	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		LinkInfo link = mPageView.hitLink(e.getX(), e.getY());
		if (link != null) {
			if (link instanceof LinkInfoInternal) {
				final LinkInfoInternal internalLink = (LinkInfoInternal) link;
				int childPageNumber = internalLink.pageNumber;

				if (PageMode.DOUBLE_PAGES.equals(mReaderCore.getPageMode())) {
					if (childPageNumber % 2 == 0) {
						mReaderView.setCurrentItem(childPageNumber / 2);
					} else {
						mReaderView.setCurrentItem((childPageNumber / 2) + 1);
					}
				} else {
					mReaderView.setCurrentItem(childPageNumber);
				}
			} else if (link instanceof LinkInfoExternal) {
				try {
					final OverlayView overlayView = mOverlayManager
							.processLink((LinkInfoExternal) link);

					// A null overlay from processLink consumes the tap and does nothing.
					if (overlayView == null) {
						return true;
					}

					overlayView
							.addOverlayCloseListener(new OverlayView.OverlayCloseViewListener() {

								@Override
								public void onClose() {
									mPageView.removeOverlay(overlayView);
								}
							});

					// Slideshows can go full screen: the images, overlay parameters and current
					// slide index are passed to SlideshowActivity.
					if (overlayView instanceof SlideshowView) {
						overlayView.addFullScreenListener(new OverlayView.FullScreenListener() {

							@Override
							public void onFullScreen(OverlayParams overlayParams) {
								ViewPager slides = ((SlideshowView) overlayView).getViewPager();
								Intent intent = new Intent(getContext(), SlideshowActivity.class);
								intent.putExtra(SlideshowActivity.IMAGES_KEY, ((SlideshowAdapter) slides.getAdapter()).getImages());
								intent.putExtra(SlideshowActivity.OVERLAY_PARAMS_KEY, overlayParams);
								intent.putExtra(SlideshowActivity.CURRENT_SLIDE_KEY, slides.getCurrentItem());
								getContext().startActivity(intent);
							}
						});
					}

					mPageView.addOverlay(overlayView);
					requestLayout();

				} catch (Exception ex) {
					Log.e(TAG, "Failed to process link: " + link.toString(), ex);
				}
			}
		} else {
			// A tap that hits no link toggles the reader controls.
			mReaderView.showHideControls();
		}

		return true;
	}

	@Override
	public boolean onFling(MotionEvent aEvent1, MotionEvent aEvent2,
			float aX, float aY) {
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return true;
	}

	/**
	 * Toggles between DOUBLE_TAP_SCALE and mDefaultScale over 300ms. Each animation frame repeats
	 * the onScale focal-point maths around the tap position, so the tapped point stays fixed on
	 * screen.
	 */
	@Override
	public boolean onDoubleTap(final MotionEvent aEvent) {

		if (mPageView == null) {
			return true;
		}

		mHandler.post(mRemoveHqMessage);
		final float targetScale = mScale < ReaderCore.DOUBLE_TAP_SCALE ? ReaderCore.DOUBLE_TAP_SCALE : mDefaultScale;

		ValueAnimator valueAnimator = ValueAnimator.ofFloat(mScale,
				targetScale);
		valueAnimator.setDuration(300);

		valueAnimator
				.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						Float value = (Float) animation.getAnimatedValue();

						float lastScale = mScale;
						mScale = value;
						float scaleFactor = mScale / lastScale;

						int scaleFocusX = (int) aEvent.getX()
								- (mPageView.getLeft() + mScroll.x);
						int scaleFocusY = (int) aEvent.getY()
								- (mPageView.getTop() + mScroll.y);

						mScroll.set((int) (mScroll.x + scaleFocusX - (scaleFocusX * scaleFactor)),
								(int) (mScroll.y + scaleFocusY - (scaleFocusY * scaleFactor)));

						requestLayout();
					}
				});
		valueAnimator.start();
		return true;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent aEvent) {
		return true;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaleGestureDetector.onTouchEvent(event);
		mGestureDetector.onTouchEvent(event);

		if(event.getActionMasked() == MotionEvent.ACTION_UP){
			if(mReaderView.isFakeDragging()){
				mReaderView.endFakeDrag();
			}
			mEdgeEffectLeft.onRelease();
			mEdgeEffectRight.onRelease();
			
			mIsScaling = false;
			
			mHandler.post(mRenderHqMessage);
		}
		if(event.getActionMasked() == MotionEvent.ACTION_CANCEL){
			mEdgeEffectLeft.onRelease();
			mEdgeEffectRight.onRelease();
		}
		
		return true;
	}

	/**
	 * One axis must be more than twice the other to count as a direction. Example: dx 30 and dy 10
	 * give RIGHT, while dx 30 and dy 20 give DIAGONAL.
	 */
	private MoveDirection getDirection(float aDx, float aDy) {
		if (Math.abs(aDx) > Math.abs(aDy) * 2) {
			return aDx > 0 ? MoveDirection.RIGHT : MoveDirection.LEFT;
		}
		if (Math.abs(aDy) > Math.abs(aDx) * 2) {
			return aDy > 0 ? MoveDirection.DOWN : MoveDirection.UP;
		}
		return MoveDirection.DIAGONAL;
	}
}
