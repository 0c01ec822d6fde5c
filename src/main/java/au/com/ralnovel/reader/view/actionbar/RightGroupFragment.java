/*
 * Runs the right-hand group of action-bar buttons in the reader: one toggles link highlighting,
 * one opens help, one picks a page mode from a pointer popup, and one shares the current page
 * image. Views are found in onCreateView, but listeners, the popup and the local broadcast
 * receiver are set up in onActivityCreated, which needs those views to exist. The fragment keeps
 * its own copy of the page number and page mode, fed by READER_PAGE_NUMBER_CHANGED and
 * READER_PAGE_MODE_CHANGED broadcasts. It asks for a mode change by broadcasting
 * CHANGE_PAGE_MODE_ACTION rather than setting the mode itself.
 */
package au.com.ralnovel.reader.view.actionbar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import au.com.ralnovel.core.PageMode;
import au.com.ralnovel.core.ReaderCore;
import au.com.ralnovel.reader.HelpActivity;
import au.com.ralnovel.reader.R;
import au.com.ralnovel.reader.view.ReaderView;
import au.com.ralnovel.reader.view.popup.PopupMenu;

public class RightGroupFragment extends Fragment {
	private final ReaderCore mReaderCore = ReaderCore.getInstance();

	/**
	 * Seeded from the reader core when the fragment is built, then replaced only by
	 * READER_PAGE_MODE_CHANGED broadcasts; it chooses the button icon and the highlighted menu
	 * entry.
	 */
	private PageMode mPageMode = mReaderCore.getPageMode();
	/**
	 * Page used by the share button; read from the reader view in onActivityCreated and then kept
	 * current by READER_PAGE_NUMBER_CHANGED.
	 */
	private int mPageNumber;
	
	private LayoutInflater mInflater;
	private PopupMenu mPageModeMenu;
	
	private static final String TAG = "RightGroupFragment";

	private ImageButton mLinksButton;
	private ImageButton mHelpButton;	
	private ImageButton mPageModeButton;
	private ImageButton mShareButton;
	
	/**
	 * Only the two actions registered at the end of onActivityCreated reach this switch.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {			
			switch (intent.getAction()) {
			case "READER_PAGE_NUMBER_CHANGED":
				mPageNumber = intent.getExtras().getInt("PAGE_NUMBER");
				break;

			case "READER_PAGE_MODE_CHANGED":
				// The extra must be the exact name of a PageMode constant or valueOf throws; setUp
				// then swaps the button icon to match.
				mPageMode = PageMode.valueOf(intent.getExtras().getString("PAGE_MODE"));
				setUp();
				break;
			}
		}		
	};
	
	/**
	 * mPageMode is not changed here, so the icon and highlighted entry update only when a
	 * READER_PAGE_MODE_CHANGED broadcast comes back; the popup closes right after sending.
	 */
	private void setPageMode(PageMode pageMode) {
		Intent intent = new Intent("CHANGE_PAGE_MODE_ACTION");
		intent.putExtra("PAGE_MODE", pageMode.toString());
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
		mPageModeMenu.dismiss();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Kept so onActivityCreated can inflate the popup list with the same inflater.
		mInflater = inflater;
		
		View view =  inflater.inflate(R.layout.action_bar_right_group, container, false);
		
		mLinksButton 	 = (ImageButton)view.findViewById(R.id.links);
		mHelpButton 	 = (ImageButton)view.findViewById(R.id.help);
		mPageModeButton  = (ImageButton)view.findViewById(R.id.page_mode);
		mShareButton 	 = (ImageButton)view.findViewById(R.id.share);
		 	
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// No page changes arrive while the fragment is removed, so the page is read afresh.
		mPageNumber = ((ReaderView) getActivity().findViewById(R.id.reader_view)).getPage();

		mLinksButton.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {				
				LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("SHOW_HIDE_HIGH_LIGHT_LINKS_ACTION"));
			}
		});
		
		mHelpButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {				
				Intent showHelpIntent = new Intent(getActivity(), HelpActivity.class);
		    	startActivity(showHelpIntent);
			}
		});
				
		int width  = getResources().getDimensionPixelOffset(R.dimen.action_bar_page_modes_menu_width);
		
		mPageModeMenu = new PopupMenu(getActivity(), width, ViewGroup.LayoutParams.WRAP_CONTENT);		
		
		// Inflated without a parent because PopupMenu.setContentView wraps it in its own frame.
		final LinearLayout pageModeList = (LinearLayout)mInflater.inflate(R.layout.page_mode_list, null);

		pageModeList.findViewById(R.id.whole_page).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setPageMode(PageMode.WHOLE_PAGE);
			}
		});
		
		pageModeList.findViewById(R.id.fit_width).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setPageMode(PageMode.FIT_WIDTH);
			}
		});
		
		pageModeList.findViewById(R.id.double_pages).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setPageMode(PageMode.DOUBLE_PAGES);
			}
		});
		
		mPageModeMenu.setContentView(pageModeList);
		
		mPageModeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				View viewToFetch = null;
				
				// The entry tagged "active" is the one the separators surround; the tag and
				// separators move only when the mode has changed since the popup was last built.
				View oldActiveView = pageModeList.findViewWithTag("active");
				
				switch (mPageMode) {
				case WHOLE_PAGE:
					viewToFetch = pageModeList.findViewById(R.id.whole_page);
					break;
					
				case DOUBLE_PAGES:
					viewToFetch = pageModeList.findViewById(R.id.double_pages);
					break;

				case FIT_WIDTH:
					viewToFetch = pageModeList.findViewById(R.id.fit_width);
					break;
				}
				
				// Move the separators around the newly active entry
				if (oldActiveView.getId() != viewToFetch.getId()) {
					viewToFetch.setTag("active");
					
					View separator1 = pageModeList.findViewById(R.id.separator_before);
					View separator2 = pageModeList.findViewById(R.id.separator_after);

					pageModeList.removeView(separator1);
					pageModeList.removeView(separator2);
					
					// The index is taken after both separators are removed. For example, if the
					// entry now sits at 2, separator1 goes in at 2 and pushes the entry to 3, so
					// index + 2 = 4 puts separator2 directly after it.
					int index = pageModeList.indexOfChild(viewToFetch);
					
					pageModeList.addView(separator1, index);
					pageModeList.addView(separator2, index + 2);
					
					oldActiveView.setTag(null);					
				}
				
				mPageModeMenu.showAsPointer(mPageModeButton);
			}
		});

		mShareButton.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				 // With no image for the current page, the click does nothing.
				 String imageUri = mReaderCore.getPageImageUri(mPageNumber);
				 if (imageUri == null) {
	                 return;
				 }

				 try {
					 // Copies the image into the media store, titled with the issue title, a dash
					 // and the page number, and returns the content URL string that is shared.
					 String url = MediaStore.Images.Media.insertImage(getActivity().getContentResolver(),
							 imageUri,
							 mReaderCore.getIssueTitle() + "-" + mPageNumber,
							 null);

					 String title = getResources().getString(R.string.share_chooser_title);

					 Intent sendIntent = new Intent();
					 sendIntent.setAction(Intent.ACTION_SEND);
					 sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(url));
					 String[] imageNameForStickee = imageUri.split("/");
					 // A link is added only when the URI splits on '/' into more than four parts,
					 // so index 4 exists; for a/b/c/d/e the fifth segment, e, is appended.
					 if (imageNameForStickee != null && imageNameForStickee.length > 4) {
						 for (int i=0; i<imageNameForStickee.length; i++) {
							 if (imageNameForStickee[i].indexOf("examplepub") > -1) {
								 imageNameForStickee[i] = imageNameForStickee[i];
								 break;
							 }
						 }
						 sendIntent.putExtra(Intent.EXTRA_TEXT, "https://share.example/androidapp/" + imageNameForStickee[4]);
					 }
					 sendIntent.setType("image/*");
					 
					 startActivity(Intent.createChooser(sendIntent, title));
				 } catch(Exception e) {
					Toast.makeText(getActivity(), "Error: This app needs permission to access external storage to run share feature. Please grant the app external storage permission.", Toast.LENGTH_SHORT).show();
					Log.i(TAG, "Failed to share page: " + mPageNumber, e);
				}
			}
		});			

		
		setUp();

		IntentFilter filter = new IntentFilter();
		filter.addAction("READER_PAGE_NUMBER_CHANGED");
		filter.addAction("READER_PAGE_MODE_CHANGED");
		// Registered last, after every view and listener exists, because a mode-change broadcast
		// calls setUp on the button.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiver, filter);
		
	}

	private void setUp() {
		switch (mPageMode) {
		case WHOLE_PAGE:
			mPageModeButton.setImageResource(R.drawable.ic_action_onepage);
			break;
			
		case DOUBLE_PAGES:
			mPageModeButton.setImageResource(R.drawable.ic_action_twopage);
			break;

		case FIT_WIDTH:
			mPageModeButton.setImageResource(R.drawable.ic_action_widthfit);
			break;
		}

		mPageModeButton.invalidate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
	}
}
