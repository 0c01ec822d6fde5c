/*
 * Shows one document page as a stack of child views. render fits the page to the container, draws
 * a low-quality bitmap in the background, and loads the page's links for a transparent view that
 * paints link rectangles and overlay masks on top. renderHq then draws a sharper patch covering
 * just the part of the page visible in the container, and removeHq discards it. After each bitmap
 * lands, the link layer and any added overlay views are brought back to the front, so the z-order
 * is always page, then links, then overlays. Page coordinates become pixels through mScale times
 * the ratio of laid-out width to render width.
 */
package au.com.ralnovel.reader.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import au.com.ralnovel.core.CancellableAsyncTask;
import au.com.ralnovel.core.LinkInfo;
import au.com.ralnovel.core.LinkInfoExternal;
import au.com.ralnovel.core.OverlayType;
import au.com.ralnovel.core.PatchInfo;
import au.com.ralnovel.core.ReaderCore;
import au.com.ralnovel.reader.R;
import au.com.ralnovel.reader.overlay.OverlayParams;
import au.com.ralnovel.reader.overlay.OverlayView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PageView extends ViewGroup
{
	private static final String TAG = "PDFPageView";

	/**
	 * Shared core that supplies the page size, both renderers, the link list and overlay mask
	 * bitmaps.
	 */
	private final ReaderCore mReaderCore = ReaderCore.getInstance();

	private final Context mContext;
	private final int mPageNumber;
	/**
	 * Only stored here; a new size takes effect on the next render or renderHq.
	 */
	private Point mContainerSize;

	private final ProgressBar mRenderProgressBar;

	private final PointF mPageSize;
	/**
	 * Pixel size of the low-quality bitmap; it also serves as the measured size when the parent
	 * leaves a dimension unspecified.
	 */
	private Point mRenderSize;
	/**
	 * Page units to render pixels at fit-to-container size; zero until render runs.
	 */
	private float mScale;

	private ImageView mLqView;
	/**
	 * Bitmaps from the background tasks, recycled by release and, for the high-quality one, by
	 * removeHq.
	 */
	private Bitmap mLqHolder;
	private ImageView mHqView;
	private Bitmap mHqHolder;
	/**
	 * Patch of the page, in this view's coordinates, that the high-quality bitmap covers; null
	 * when there is none. renderHq compares against it to skip repeat work, and onLayout places
	 * mHqView with it.
	 */
	private Rect mHqPatchArea;

	private CancellableAsyncTask<PatchInfo, Void, Bitmap> mRenderLqTask;
	private CancellableAsyncTask<PatchInfo, Void, PatchInfo> mRenderHqTask;

	/**
	 * Overlay types drawn as plain highlight rectangles rather than as mask bitmaps.
	 */
	private Set<OverlayType> mHighLightOverlays;
	private final List<LinkInfo> mLinks;
	private CancellableAsyncTask<Void, Void, List<LinkInfo>> mGetLinksTask;
	private View mLinkHighLightView;
	private boolean mHighLightLinks;
	private final Paint mHighLightPaint = new Paint();

	/**
	 * Added overlay views keyed by their url, so the same url is held at most once.
	 */
	private final Map<String, OverlayView> mOverlayHolder;

	public PageView(Context context, int pageNumber, Point containerSize)
	{
		super(context);
		mContext = context;
		mPageNumber = pageNumber;
		mContainerSize = containerSize;
		mRenderSize = mContainerSize;

		mRenderProgressBar = new ProgressBar(mContext);

		// Read once, so the page must already be open in the core when the view is built.
		mPageSize = mReaderCore.getPageSize(mPageNumber);

		mHighLightPaint.setColor(context.getResources().getColor(R.color.page_high_light_color));
		mLinks = new ArrayList<>();
		mHighLightOverlays = new HashSet<>();
		mOverlayHolder = new HashMap<>();

		Collections.addAll(mHighLightOverlays, ReaderCore.DEFAULT_HIGHLIGHT_OVERLAYS);
	}

	/**
	 * Frees both bitmaps and stops pending renders; the image views are dropped, so the next
	 * render or renderHq builds fresh ones.
	 */
	public void release()
	{
		if(mLqHolder != null && !mLqHolder.isRecycled())
			mLqHolder.recycle();

		if(mHqHolder != null && !mHqHolder.isRecycled())
			mHqHolder.recycle();

		if(mRenderLqTask!= null)
			mRenderLqTask.cancelAndWait();

		if(mRenderHqTask != null)
			mRenderHqTask.cancelAndWait();

		mLqView = null;
		mHqView = null;
	}

	public void setContainerSize(Point size) {
		mContainerSize = size;
	}

	public void render()
	{
		// Pending low-quality and link loads are cancelled first, so an older result cannot land
		// after this one. A cancelled render never reaches onPostExecute, so its bar comes off here.
		if(mRenderLqTask!= null)
			mRenderLqTask.cancelAndWait();
		hideRenderProgressBar();

		if(mGetLinksTask != null)
			mGetLinksTask.cancelAndWait();

		if(mLqView == null)
		{
			mLqView = new ImageView(mContext);
			mLqView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			addView(mLqView);
		}

		// Fits the whole page inside the container, e.g. a 600x800 page in a 1080x1920 container
		// gives min(1.8, 2.4) = 1.8 and a render size of 1080x1440.
		mScale = Math.min(mContainerSize.x / mPageSize.x, mContainerSize.y / mPageSize.y);
		mRenderSize = new Point((int)(mScale * mPageSize.x), (int)(mScale * mPageSize.y));

		// One patch covering the whole scaled page.
		Rect rect = new Rect(0, 0, mRenderSize.x, mRenderSize.y);
		PatchInfo info = new PatchInfo(mRenderSize, rect);

		mRenderLqTask = new CancellableAsyncTask<PatchInfo, Void, Bitmap>()
		{
			@Override
			protected void onPreExecute() {
				showRenderProgressBar();
				requestLayout();
			}

			@Override
			protected Bitmap doInBackground(PatchInfo... patches) {
				return mReaderCore.drawLqPage(mPageNumber, patches[0]);
			}

			@Override
			protected void onPostExecute(Bitmap bitmap)
			{
				hideRenderProgressBar();
				// The low-quality view fills the whole page, so the links and overlays added after
				// it have to be raised again or the bitmap would hide them.
				mLqHolder = bitmap;
				mLqView.setImageBitmap(mLqHolder);

				/* make sure that link highlight, if any, is on top of the page */
				if(mLinkHighLightView != null)
					mLinkHighLightView.bringToFront();

				for (Map.Entry<String, OverlayView> entry : mOverlayHolder.entrySet()) {
					OverlayView view = entry.getValue();
					view.bringToFront();
				}

				requestLayout();
			}
		};
		mRenderLqTask.execute(info);

		if(mLinkHighLightView == null) {
			mLinkHighLightView = new View(mContext) {

				// Reused across draws so each frame does not allocate new rectangles.
				Rect src = new Rect();
				RectF dst = new RectF();

				// Only the horizontal position takes offsetX; link rectangles are in page units,
				// top-down.
				private void drawLink(Canvas canvas, LinkInfo linkInfo, float scale) {
					canvas.drawRect(
							(linkInfo.rect.left + linkInfo.offsetX) * scale,
							linkInfo.rect.top * scale,
							(linkInfo.rect.right + linkInfo.offsetX) * scale,
							linkInfo.rect.bottom * scale,
							mHighLightPaint
					);
				}

				@Override
				protected void onDraw(Canvas canvas) {
					super.onDraw(canvas);
					// Extra factor for when the view is laid out wider than its render size, e.g.
					// mScale 1.8 with a 1080 render width laid out at 2160 gives 3.6 pixels per
					// page unit.
					float scale = mScale * getWidth() / mRenderSize.x;

					for (LinkInfo linkInfo : mLinks) {
						// External links of a highlight type, and plain links, are painted only
						// while highlighting is on; other external links always paint their mask.
						if (linkInfo instanceof LinkInfoExternal)
						{
							LinkInfoExternal external = (LinkInfoExternal) linkInfo;
							/* draw all highlight overlays as selected */
							if (mHighLightOverlays.contains(external.overlayType))
							{
								if(mHighLightLinks)
									drawLink(canvas, linkInfo, scale);
							}
							else
							{
								try
								{
									OverlayParams params = OverlayParams.parse(external);
									// Overlays without a mask have nothing to paint here.
									if (params.mask == null || params.mask.isEmpty())
										continue;

									// The mask is fetched at the overlay's on-screen pixel size;
									// the height uses abs because the position may run bottom-up.
									Bitmap bitmap = mReaderCore.getOverlayMask(params.resource, params.mask,
											(int) (params.position.width() * scale),
											(int) (Math.abs(params.position.height()) * scale)
									);

									src.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
									// When the position is not taken from the link, it is measured
									// from the bottom of the page and flipped with getHeight.
									boolean isTop = params.isPositionFromLink;
									dst.set(
											(params.position.left + params.offsetX) * scale,
											isTop ? params.position.top * scale : getHeight() - params.position.bottom * scale,
											(params.position.right + params.offsetX) * scale,
											isTop ? params.position.bottom * scale : getHeight() - params.position.top * scale
									);

									canvas.drawBitmap(bitmap, src, dst, null);
									// Each draw fetches a fresh mask, so it is freed right after
									// use; any failure only skips that link with a warning.
									bitmap.recycle();
								} catch (Exception e) {
									Log.w(TAG, "Failed to display link: " + external.url);
								}
							}
						}
						else if(mHighLightLinks)
						{
							drawLink(canvas, linkInfo, scale);
						}
					}
				}

			};
			addView(mLinkHighLightView);
		}

		mGetLinksTask = new CancellableAsyncTask<Void, Void, List<LinkInfo>>()
		{
			@Override
			protected List<LinkInfo> doInBackground(Void... params) {
				return mReaderCore.getPageLinks(mPageNumber);
			}

			@Override
			protected void onPostExecute(List<LinkInfo> result) {
				// The new list replaces the old one completely, so links from an earlier load
				// never linger.
				mLinks.clear();
				mLinks.addAll(result);
				mLinkHighLightView.invalidate();
				mLinkHighLightView.bringToFront();
			}
		};
		mGetLinksTask.execute();
	}

	/**
	 * Renders the visible part of the page at the view's current laid-out size, so call it after
	 * layout, for example when zooming settles.
	 */
	public void renderHq()
	{
		Rect target = new Rect(getLeft(), getTop(), getRight(), getBottom());
		// Container rectangle moved into this view's coordinates, e.g. a view laid out at left
		// -500 in a 1080x1920 container gives the patch (500, 0, 1580, 1920).
		Rect rect = new Rect(0, 0, mContainerSize.x, mContainerSize.y);

		/* current page view rectangle on the screen */
		rect.offset(-target.left, -target.top);

		/* already rendered in this position? */
		if(rect.equals(mHqPatchArea))
			return;

		if(mRenderHqTask != null)
			mRenderHqTask.cancelAndWait();

		if(mHqView == null)
		{
			mHqView = new ImageView(mContext);
			mHqView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			addView(mHqView);
		}

		// The full laid-out size is the render scale, and only the patch rectangle is actually
		// drawn.
		Point renderSize = new Point(target.width(), target.height());
		PatchInfo info = new PatchInfo(renderSize, rect);

		mRenderHqTask = new CancellableAsyncTask<PatchInfo, Void, PatchInfo>()
		{
			@Override
			protected PatchInfo doInBackground(PatchInfo... patches)
			{
				PatchInfo info = patches[0];
				info.bitmap = mReaderCore.drawPage(mPageNumber, info);
				return info;
			}

			@Override
			protected void onPostExecute(PatchInfo result)
			{
				// Recorded only when a result arrives, so a cancelled task leaves the old area in
				// place.
				mHqPatchArea = result.patch;
				mHqHolder = result.bitmap;
				mHqView.setImageBitmap(mHqHolder);

				/* make sure that link highlight, if any, is on top of the page */
				if(mLinkHighLightView != null)
					mLinkHighLightView.bringToFront();

				for (Map.Entry<String, OverlayView> entry : mOverlayHolder.entrySet()) {
					OverlayView view = entry.getValue();
					view.bringToFront();
				}

                requestLayout();
			}
		};
		mRenderHqTask.execute(info);
	}

	/**
	 * Clearing mHqPatchArea also keeps onLayout from placing the empty view and lets the next
	 * renderHq draw the same area again.
	 */
	public void removeHq()
	{
		if(mRenderHqTask != null)
		{
			mRenderHqTask.cancelAndWait();
			mRenderHqTask = null;
		}

		if(mHqView != null)
		{
			mHqView.setImageBitmap(null);
			if(mHqHolder != null && !mHqHolder.isRecycled())
				mHqHolder.recycle();
		}

		/* nothing is rendered in high quality any more */
		mHqPatchArea = null;
	}

	/**
	 * Added as a child for each render and removed when it ends, so it never takes part in layout
	 * while idle.
	 */
	private void showRenderProgressBar()
	{
		mRenderProgressBar.setIndeterminate(true);
		addView(mRenderProgressBar);
		mRenderProgressBar.setVisibility(View.VISIBLE);
	}

	private void hideRenderProgressBar()
	{
		mRenderProgressBar.setVisibility(GONE);
		removeView(mRenderProgressBar);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Under an unspecified mode the view asks for its render size; otherwise it takes what the
		// parent gives.
		int width = (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) ? mRenderSize.x : MeasureSpec.getSize(widthMeasureSpec);
		int height = (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) ? mRenderSize.y : MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);

		if (mRenderProgressBar.getVisibility() == View.VISIBLE)
		{
			// The bar may be at most a square as large as the short side of the container.
			width = Math.min(mContainerSize.x, mContainerSize.y);
			height = width;
			// OR-ing the mode into the size builds the measure spec directly.
			mRenderProgressBar.measure(width | MeasureSpec.AT_MOST, height | MeasureSpec.AT_MOST);
		}

		for (Map.Entry<String, OverlayView> entry : mOverlayHolder.entrySet()) {
			OverlayView view = entry.getValue();
			measureOverlayView(view);
		}
	}

	private void measureOverlayView(OverlayView view) {
		OverlayParams params = view.getOverlayParams();

		// top minus bottom gives a positive height for bottom-up page coordinates; both sides use
		// the fit scale, not the zoomed one.
		view.measure((int) ((params.position.right - params.position.left) * mScale) | MeasureSpec.EXACTLY,
					 (int) ((params.position.top - params.position.bottom) * mScale) | MeasureSpec.EXACTLY);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		int w = right - left;
		int h = bottom - top;

		if (mLqView != null)
			mLqView.layout(0, 0, w, h);

		if (mHqView != null && mHqPatchArea != null)
			mHqView.layout(mHqPatchArea.left, mHqPatchArea.top, mHqPatchArea.right, mHqPatchArea.bottom);

		if (mLinkHighLightView != null)
			mLinkHighLightView.layout(0, 0, w, h);

		// Centres the progress bar in the view from its measured size.
		w = mRenderProgressBar.getMeasuredWidth();
		h = mRenderProgressBar.getMeasuredHeight();
		mRenderProgressBar.layout((right - left - w) / 2, (bottom - top - h) / 2,
				(right - left + w) / 2, (bottom - top + h) / 2);

		// Same page-to-pixel scale as the link layer, so overlay views line up with their drawn
		// links.
		float scale = mScale * getWidth() / mRenderSize.x;

		for (Map.Entry<String, OverlayView> entry : mOverlayHolder.entrySet()) {
			OverlayView view = entry.getValue();
			OverlayParams params = view.getOverlayParams();

			RectF bounds = params.position;
			boolean isTop = params.isPositionFromLink;

			// Edges are rounded up with ceil, and a position not taken from the link is flipped
			// from the bottom, just as in the link drawing.
			view.layout(
					(int)Math.ceil((bounds.left + params.offsetX) * scale),
					(int)Math.ceil(isTop ? bounds.top * scale : getHeight() - bounds.bottom * scale),
					(int)Math.ceil((bounds.right + params.offsetX) * scale),
					(int)Math.ceil(isTop ? bounds.bottom * scale : getHeight() - bounds.top * scale)
			);
		}
	}

	public float getRenderWidth() {
		return mRenderSize.x;
	}

	@Override
	public boolean isOpaque() {
		return true;
	}

	/**
	 * Keeps the caller's set by reference and takes effect on the next redraw of the link layer.
	 */
	public void setHighLightOverlays(Set<OverlayType> linkTypes)
	{
		mHighLightOverlays = linkTypes;
	}

	/**
	 * Takes a point in the parent's coordinates and returns the first link, in list order, that
	 * contains it, or null.
	 */
	public LinkInfo hitLink(float x, float y)
	{
		float scale = mScale * getWidth() / mRenderSize.x;
		// E.g. with scale 3.6 and left 40, a touch at x 760 maps to (760 - 40) / 3.6 = 200 page
		// units.
		x = (x - getLeft()) / scale;
		y = (y - getTop()) / scale;

		for (LinkInfo linkInfo : mLinks)
		{
			RectF bounds = new RectF(
					linkInfo.rect.left + linkInfo.offsetX,
					linkInfo.rect.top,
					linkInfo.rect.right + linkInfo.offsetX,
					linkInfo.rect.bottom
			);
			if (bounds.contains(x, y))
				return linkInfo;
		}

		return null;
	}

	/**
	 * Overlays are measured before being added so the next layout can place them at once.
	 */
	public void addOverlay(OverlayView view)
	{
		/* overlay already added to this view? */
		if(mOverlayHolder.containsKey(view.getOverlayParams().url))
			return;

		mOverlayHolder.put(view.getOverlayParams().url, view);

        measureOverlayView(view);
		addView(view);
	}

	/**
	 * Matching is by url, so any view with the same url removes the stored one.
	 */
	public void removeOverlay(OverlayView view)
	{
		/* overlay not exists in this view? */
		if(!mOverlayHolder.containsKey(view.getOverlayParams().url))
			return;

		mOverlayHolder.remove(view.getOverlayParams().url);
		removeView(view);
	}

	/**
	 * Views are removed while iterating, and the map is cleared only afterwards, so the loop never
	 * changes the map it walks.
	 */
	public void removeAllOverlays()
	{
		for (Map.Entry<String, OverlayView> entry : mOverlayHolder.entrySet())
			removeView(entry.getValue());
			
		mOverlayHolder.clear();
	}

	/**
	 * The link layer is made in render, so this and hideHighLightLinks need a prior render call.
	 */
	public void showHideHighLightLinks()
    {
		mHighLightLinks = !mHighLightLinks;
        mLinkHighLightView.invalidate(); /* redraw the links */
    }

    public void hideHighLightLinks()
	{
		mHighLightLinks = false;
		mLinkHighLightView.invalidate(); /* redraw the links */
	}
}
