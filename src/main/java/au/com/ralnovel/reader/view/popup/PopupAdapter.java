/*
 * Feeds a list of PopupItem objects to a list view, showing each item's text in a popup_item
 * TextView and passing the clicked item to the supplied listener.
 */
package au.com.ralnovel.reader.view.popup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import au.com.ralnovel.reader.R;

import java.util.List;

public class PopupAdapter extends BaseAdapter {
	private final Context mContext;
	private final List<PopupItem> mPopupItems;
	private final PopupItemClickListener mItemClickListener;
	
	public PopupAdapter(Context context, List<PopupItem> popupItems, PopupItemClickListener clickListener) {
		mContext = context;
		mPopupItems = popupItems;
		mItemClickListener = clickListener;
	}

	@Override
	public int getCount() {
		return mPopupItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mPopupItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every position reports id 0, so ids do not tell rows apart.
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		TextView view;
		
		if (convertView == null) {	
			 LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			 view = (TextView)inflater.inflate(R.layout.popup_item, null);
		} else {
			view = (TextView)convertView;
		}		
		
		view.setText(mPopupItems.get(position).text);
		// A fresh listener is set on every bind so that a recycled row reports its current
		// position, not the one it was first built for.
		view.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View view) {
				mItemClickListener.onClick(mPopupItems.get(position));
			}
		});
		
		return view;
	}	
	
	public interface PopupItemClickListener {
		public void onClick(PopupItem item);
	}
}
