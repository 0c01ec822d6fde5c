/*
 * Pages a document by hosting page views in a ViewPager and talking to the rest of the app through
 * local broadcasts. While attached it listens for page-mode changes, page jumps and the
 * link-highlight toggle; on page selection it announces the page number, hides the controls and
 * resets the pages that are off screen. The page mode lives in the ReaderCore singleton, and in
 * double-page mode pager positions are mapped to page numbers. Every touch is taken from the
 * children and forwarded to the current page, which is found by a tag equal to its pager position.
 */
package au.com.ralnovel.reader.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import au.com.ralnovel.core.Helper;
import au.com.ralnovel.core.PageMode;
import au.com.ralnovel.core.ReaderCore;
import au.com.ralnovel.reader.PDFPageAdapter;

public class ReaderView extends ViewPager
{
	/**
	 * Actions this view receives while attached.
	 */
	public static final String SHOW_HIDE_HIGH_LIGHT_LINKS_ACTION = "SHOW_HIDE_HIGH_LIGHT_LINKS_ACTION";
	public static final String CHANGE_PAGE_MODE_ACTION = "CHANGE_PAGE_MODE_ACTION";
	public static final String CHANGE_PAGE_NUMBER_ACTION = "CHANGE_PAGE_NUMBER_ACTION";

	/**
	 * Actions it sends so the controls can be shown or hidden.
	 */
	public static final String CONTROL_SHOW_HIDE = "CONTROL_SHOW_HIDE";
	public static final String CONTROL_HIDE = "CONTROL_HIDE";

	/**
	 * Actions it sends after the page or the mode changes; the extras keys follow.
	 */
	public static final String PAGE_NUMBER_CHANGED = "READER_PAGE_NUMBER_CHANGED";
	public static final String PAGE_MODE_CHANGED = "READER_PAGE_MODE_CHANGED";

	public static final String EXTRAS_PAGE_MODE = "PAGE_MODE";
	public static final String EXTRAS_PAGE_NUMBER = "PAGE_NUMBER";

	private final ReaderCore mReaderCore = ReaderCore.getInstance();

	private Context mContext;

	public ReaderView(Context context)
	{
		this(context, null);
	}

	public ReaderView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mContext = context;

		addOnPageChangeListener(new OnPageChangeListener()
		{
			@Override
			public void onPageScrolled(int currentPage, float v, int i2) {
			}

			@Override
			public void onPageSelected(int position) {
				/* in double page mode report the actual page number */
				int page = position;
				// Position 0 holds one page and each later position a pair, e.g. position 3
				// reports page 5.
				if(PageMode.DOUBLE_PAGES.equals(ReaderView.this.getPageMode()))
					page = (position == 0) ? 0 : position * 2 - 1;

				Intent intent = new Intent(ReaderView.PAGE_NUMBER_CHANGED);
				intent.putExtra(ReaderView.EXTRAS_PAGE_NUMBER, page);
				LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
				intent = new Intent(ReaderView.CONTROL_HIDE);
				LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

				/* reset the pages which have been moved off the screen */
				for( int i = 0; i < ReaderView.this.getChildCount(); i++)
				{
					// Every child other than the one tagged with the selected position is reset,
					// so zoomed pages come back to the normal size when shown again.
					View child = ReaderView.this.getChildAt(i);
					if(child != ReaderView.this.findViewWithTag(position))
						((PDFPageView) child).resetLayout();
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}

	public void showHideControls()
	{
		Intent intent = new Intent(CONTROL_SHOW_HIDE);
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(CHANGE_PAGE_MODE_ACTION);
		intentFilter.addAction(CHANGE_PAGE_NUMBER_ACTION);
		intentFilter.addAction(SHOW_HIDE_HIGH_LIGHT_LINKS_ACTION);
		LocalBroadcastManager.getInstance(mContext).registerReceiver(mReceiver, intentFilter);
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mReceiver);
	}

	/**
	 * Taking every event here routes all touches to onTouchEvent instead of to the children.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) { return true; }

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		// super.onTouchEvent is not called, so the pager's built-in drag handling does not run
		// here; only the current page sees the event.
		View view = this.findViewWithTag(this.getCurrentItem());
		if( view != null )
			view.dispatchTouchEvent(ev);

		return true;
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			switch (action)
			{
				case CHANGE_PAGE_MODE_ACTION:
					// The extra holds the enum name, as sent in PAGE_MODE_CHANGED; any other
					// string makes valueOf throw.
					PageMode mode = PageMode.valueOf(intent.getExtras().getString(EXTRAS_PAGE_MODE));
                    ReaderView.this.setPageMode(mode);
					break;
				case SHOW_HIDE_HIGH_LIGHT_LINKS_ACTION:
					PDFPageView view = (PDFPageView)findViewWithTag(getCurrentItem());
					if(view != null)
						view.showHideHighLightLinks();

					break;
                case CHANGE_PAGE_NUMBER_ACTION:
					int position = intent.getExtras().getInt(EXTRAS_PAGE_NUMBER);
					// The page number from the extra is mapped to a pager position for the current
					// mode before jumping.
					position = Helper.getActualPage(mReaderCore.getPageMode(), position);
					ReaderView.this.setCurrentItem(position, true);
					break;
			}
		}
	};

	@Override
	public void setAdapter(PagerAdapter adapter) {
		// Page lookups cast children to page views, so only this adapter type is accepted.
		if (!(adapter instanceof PDFPageAdapter)) {
			throw new IllegalArgumentException("Invalid adapter");
		}
		super.setAdapter(adapter);
	}

	public PageMode getPageMode()
	{ return mReaderCore.getPageMode(); }

	public void setPageMode(PageMode mode)
	{
		// Same mode is a no-op, and then no PAGE_MODE_CHANGED is sent.
		if (mReaderCore.getPageMode().equals(mode))
            return;
		/* save the current page mode */
		PageMode oldMode = mReaderCore.getPageMode();
		/* change page mode of the reader core */
		mReaderCore.setPageMode(mode);
		// Read before the dataset refresh, while it is still a position in the old mode.
		int pageNumber = getCurrentItem();
		/* force dataset to change page mode. This will refresh all the views */
		getAdapter().notifyDataSetChanged();
		/* search the active page in the list */
		if(PageMode.DOUBLE_PAGES.equals(mode))
		{
			/* based on odd or even page number change current position of the view */
			if(pageNumber%2 > 0)
				setCurrentItem((pageNumber/2)+1, false);
			else
                setCurrentItem(pageNumber/2, false);
		}
		else if(PageMode.DOUBLE_PAGES.equals(oldMode))
		{
            // Leaving double mode picks the second page of the pair, e.g. position 3 goes to page
            // 5.
            setCurrentItem((pageNumber*2)-1, false);
		}

		Intent intent = new Intent(PAGE_MODE_CHANGED);
		intent.putExtra(EXTRAS_PAGE_MODE, mode.toString());
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
	}

	/**
	 * Uses the same position-to-page mapping as onPageSelected.
	 */
	public int getPage()
	{
		/* return actual page number, for double page mode */
		if (PageMode.DOUBLE_PAGES.equals(getPageMode()))
			return (getCurrentItem() == 0)? 0 : getCurrentItem()*2 - 1;

		return getCurrentItem();
	}
}
