/*
 * Turns a sparse map of page number to image file path into item views. Each item shows the
 * decoded image and a 1-based page label, and a click passes the page key to the supplied
 * listener. Positions index the map in SparseArray key order.
 */
package au.com.ralnovel.reader.view.actionbar;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.ralnovel.reader.R;

public class BookmarksAdapter extends BaseAdapter {

    private final Context mContext;

    /**
     * Keys are page numbers and values are image file paths. SparseArray keeps its keys sorted, so
     * items appear in ascending page order.
     */
    private final SparseArray<String> mBookmarks;

    private final OnBookmarkClickListener mBookmarkClickListener;

    public BookmarksAdapter(Context context, SparseArray<String> bookmarks, OnBookmarkClickListener bookmarkClickListener) {
        mContext = context;
        mBookmarks = bookmarks;
        mBookmarkClickListener = bookmarkClickListener;
    }

    @Override
    public int getCount() {
        return mBookmarks.size();
    }

    @Override
    public Object getItem(int position) {
        return mBookmarks.valueAt(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.bookmark_list_item, null);
        }
        ImageView pageThumb = (ImageView) convertView.findViewById(R.id.page);
        // Use image path here
        pageThumb.setImageBitmap(BitmapFactory.decodeFile(mBookmarks.valueAt(position)));
        TextView pageNumber = (TextView) convertView.findViewById(R.id.page_number);
        // The label adds 1 to the key, so key 0 shows as "1".
        pageNumber.setText(String.valueOf(mBookmarks.keyAt(position) + 1));

        // A new listener is set on every bind, so a recycled view sends the page it currently
        // shows rather than the page it showed before.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pageNumber = mBookmarks.keyAt(position);
                mBookmarkClickListener.onClick(pageNumber);
            }
        });
        return convertView;
    }

    public interface OnBookmarkClickListener {
        void onClick(int pageNumber);
    }
}
