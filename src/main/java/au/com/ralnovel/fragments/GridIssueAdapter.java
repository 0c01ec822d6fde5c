/*
 * Feeds a grid with one GridIssueView per GridIssueInfo. The list is fetched once from
 * KioskSingleton when the adapter is constructed, and getView either builds and lays out a new
 * cell or resets a recycled one and points it at the issue for that position. Every bind ends with
 * configureValues, so a cell always reflects its current issue.
 */
package au.com.ralnovel.fragments;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import au.com.ralnovel.database.GridIssueInfo;
import au.com.ralnovel.pdfpush.KioskSingleton;

import java.util.List;

class GridIssueAdapter  extends BaseAdapter {

    /**
     * Public and read directly by getCount, getItem and getView; edits to it appear only when the
     * grid asks for views again.
     */
    public List<GridIssueInfo> gridIssueInfos;
    private Activity mActivity;
    private KioskSingleton kiosk;

    public GridIssueAdapter(Activity activity) {

        mActivity = activity;

        kiosk = KioskSingleton.getInstance();

        gridIssueInfos = kiosk.getAllGridIssueInfos();

    }

    @Override
    public int getCount() {
        return gridIssueInfos.size();
    }

    @Override
    public GridIssueInfo getItem(int i) {
        return gridIssueInfos.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is just the position, so it does not follow an issue if the list is reordered.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        GridIssueView item;

        if(view == null) {
            item = new GridIssueView(mActivity, gridIssueInfos.get(i));
            // Need to configure the layout on first creation
            item.configureLayouts();

        } else {
            // The grid only hands back views this adapter returned, so the cast to GridIssueView
            // holds.
            item = (GridIssueView) view;
            // Recycled object, don't want old settings to be maintained
            item.resetForRecycle();
            item.issueInfo = gridIssueInfos.get(i);
        }
        // Called always as needs updates to dynamic UI elements when shown
        item.configureValues();


        return item;
    }

    /**
     * Linear scan returning the first issue whose productId equals issueId, or null when none
     * does; a null issueId finds nothing since equals(null) is false.
     */
    public GridIssueInfo gridIssueInfoHavingIssueId(String issueId) {
        for (GridIssueInfo issueInfo : this.gridIssueInfos) {
            if (issueInfo.productId.equals(issueId)) {
                return issueInfo;
            }
        }
        return null;
    }

}
