/*
 * Wires the left-hand action-bar buttons: close the activity, toggle an outline popup, add or
 * remove a bookmark on the current page, open a bookmark grid, and show or hide a second button
 * group. Popup choices do not change pages directly. They send CHANGE_PAGE_NUMBER_ACTION
 * broadcasts, and the fragment learns the resulting page from READER_PAGE_NUMBER_CHANGED, then
 * refreshes the bookmark icon through setUp. Views are found in onCreateView and wired in
 * onActivityCreated, which also creates the IssueManager that setUp and the bookmark buttons need.
 */
package au.com.ralnovel.reader.view.actionbar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;

import au.com.ralnovel.core.IssueManager;
import au.com.ralnovel.core.OutlineItem;
import au.com.ralnovel.core.ReaderCore;
import au.com.ralnovel.reader.R;
import au.com.ralnovel.reader.view.popup.PopupAdapter;
import au.com.ralnovel.reader.view.popup.PopupItem;
import au.com.ralnovel.reader.view.popup.PopupMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class LeftGroupFragment extends Fragment {

    private LayoutInflater mInflater;

    private ImageButton mHomeButton;

    private ImageButton mOutlinesButton;

    private ImageButton mAddRemoveBookmarkButton;

    private ImageButton mBookmarksButton;

    private ImageButton mMoreActionButton;

    private View mMoreActionsContainer;

    private boolean mMoreActionsShow;

    /**
     * A single instance is reused, so each toggle adds and removes the same fragment.
     */
    private RightGroupFragment mRightGroupFragment = new RightGroupFragment();

    private final ReaderCore mReaderCore;

    private PopupMenu mOutlinesMenu;

    /**
     * Stays 0 until the first READER_PAGE_NUMBER_CHANGED broadcast arrives, so bookmark actions
     * before then apply to page 0.
     */
    private int mPageNumber;

    private IssueManager mIssueManager;

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "READER_PAGE_NUMBER_CHANGED":
                    mPageNumber = intent.getExtras().getInt("PAGE_NUMBER");
                    setUp();
                    break;
                default:
                    break;
            }
        }
    };

    public LeftGroupFragment() {
        super();
        mReaderCore = ReaderCore.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept so the popup builders can inflate their list and grid layouts later.
        mInflater = inflater;
        // Not attached here: the fragment manager adds the returned view to the container.
        View v = inflater.inflate(R.layout.action_bar_left_group, container, false);
        mHomeButton = (ImageButton) v.findViewById(R.id.home);
        mOutlinesButton = (ImageButton) v.findViewById(R.id.outlines);
        mAddRemoveBookmarkButton = (ImageButton) v.findViewById(R.id.add_remove_bookmark);
        mBookmarksButton = (ImageButton) v.findViewById(R.id.bookmarks);
        mMoreActionButton = (ImageButton) v.findViewById(R.id.more);
        mMoreActionsContainer = v.findViewById(R.id.right_group_container);
        return v;
    }

    private PopupMenu getOutlinesMenu(OutlineItem[] outlineItems) {
        // A null outline falls back to a single "Home" entry, so the outline button always has a
        // popup to show.
        if (outlineItems == null) {
            outlineItems = new OutlineItem[]{
                    new OutlineItem(1, "Home", 0)
            };
        }
        List<PopupItem> popupItems = new ArrayList<>();
        for (OutlineItem item : outlineItems) {
            popupItems.add(new PopupItem(item.page, item.level, item.title));
        }
        ListView listView = (ListView) mInflater.inflate(R.layout.popup_list_layout, null);
        PopupAdapter.PopupItemClickListener listener = new PopupAdapter.PopupItemClickListener() {

            @Override
            public void onClick(PopupItem item) {
                // The item key is cast to Integer, so each PopupItem's key must be that item's
                // page value.
                Integer pageNum = (Integer) item.key;
                Intent intent = new Intent("CHANGE_PAGE_NUMBER_ACTION");
                intent.putExtra("PAGE_NUMBER", pageNum);
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                // This reads the field rather than a local. The field is assigned after this
                // method returns, but a click can only happen once the menu is showing, which
                // means the assignment has happened by then.
                mOutlinesMenu.dismiss();
            }
        };
        listView.setAdapter(new PopupAdapter(getActivity(), popupItems, listener));
        int width = getResources().getDimensionPixelOffset(R.dimen.action_bar_outline_menu_width);
        int height = getResources().getDimensionPixelOffset(R.dimen.action_bar_outline_menu_height);
        PopupMenu popupMenu = new PopupMenu(getActivity(), width, height);
        popupMenu.setContentView(listView);
        return popupMenu;
    }

    /**
     * A new menu is built on every button press, so it reflects bookmarks added or removed since
     * the last time it opened.
     */
    private PopupMenu getBookmarksMenu(Set<Integer> bookmarks) {
        int width = getResources().getDimensionPixelOffset(R.dimen.action_bar_bookmarks_menu_width);
        int height = getResources().getDimensionPixelOffset(R.dimen.action_bar_bookmarks_menu_height);
        final PopupMenu popupMenu = new PopupMenu(getActivity(), width, height);
        GridView gridView = (GridView) mInflater.inflate(R.layout.bookmarks_list_layout, null);
        BookmarksAdapter.OnBookmarkClickListener listener = new BookmarksAdapter.OnBookmarkClickListener() {
            @Override
            public void onClick(int pageNumber) {
                Intent intent = new Intent("CHANGE_PAGE_NUMBER_ACTION");
                intent.putExtra("PAGE_NUMBER", pageNumber);
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                popupMenu.dismiss();
            }
        };
        // ReaderCore turns the set of bookmarked pages into a page-to-image-path map, which is the
        // form BookmarksAdapter reads.
        gridView.setAdapter(new BookmarksAdapter(getActivity(), mReaderCore.getBookmarksWithImages(bookmarks), listener));
        popupMenu.setContentView(gridView);
        return popupMenu;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mIssueManager = new IssueManager(mReaderCore.getIssueName(), getActivity());

        mHomeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    activity.finish();
                }
            }
        });

        // Built once from the outline as it stands at this point; later presses reuse the same
        // menu.
        mOutlinesMenu = getOutlinesMenu(mReaderCore.getOutline());
        mOutlinesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mOutlinesMenu.isShowing()) {
                    mOutlinesMenu.showAsPointer(mOutlinesButton);
                } else {
                    mOutlinesMenu.dismiss();
                }
            }
        });

        mAddRemoveBookmarkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the bookmark for mPageNumber, then setUp swaps the icon to match the new
                // state.
                if (mIssueManager.getBookmarks().contains(mPageNumber)) {
                    mIssueManager.removeBookmark(mPageNumber);
                } else {
                    mIssueManager.addBookmark(mPageNumber);
                }
                setUp();
            }
        });

        mBookmarksButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu bookmarksMenu = getBookmarksMenu(mIssueManager.getBookmarks());
                bookmarksMenu.showAsPointer(mBookmarksButton);
            }
        });

        // Some layouts have no more button, so the check skips wiring it there.
        if (mMoreActionButton != null) {
            mMoreActionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    // The container is made visible before the fragment is added, and hidden only
                    // after the remove is queued. mMoreActionsShow flips after commit so the next
                    // press does the opposite.
                    if (!mMoreActionsShow) {
                        mMoreActionsContainer.setVisibility(View.VISIBLE);
                        transaction.add(R.id.right_group_container, mRightGroupFragment);
                    } else {
                        transaction.remove(mRightGroupFragment);
                        mMoreActionsContainer.setVisibility(View.GONE);
                    }
                    transaction.commit();
                    mMoreActionsShow = !mMoreActionsShow;
                }
            });
        }
        setUp();
        // setUp has already set the icon for the starting page. From here on, page changes keep
        // the icon in sync.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiver, new IntentFilter("READER_PAGE_NUMBER_CHANGED"));
    }

    /**
     * Picks the remove or add icon depending on whether the current page is bookmarked.
     */
    public void setUp() {
        if (mIssueManager.getBookmarks().contains(mPageNumber)) {
            mAddRemoveBookmarkButton.setImageResource(R.drawable.ic_action_thumbmark_remove);
        } else {
            mAddRemoveBookmarkButton.setImageResource(R.drawable.ic_action_thumbmark_add);
        }
        mAddRemoveBookmarkButton.invalidate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver that onActivityCreated registered.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
    }
}
