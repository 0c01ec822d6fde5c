/*
 * Shows the kiosk's issues in a grid and runs each issue's open, buy, download, cancel and delete
 * actions. Grid taps go through the static mCallback to the listener methods. Opening an issue
 * looks for the single PDF in its folder and starts the reader. A download first posts a request
 * for a link, then hands that link to DownloadSingleton, which has this fragment registered as its
 * issue listener. Status changes are written through kioskSingleton and then mirrored into the
 * adapter and the visible cell on the UI thread. currentUrl, retryCount and filterMode are shared
 * between these steps and survive recreation through the saved state.
 */
package au.com.ralnovel.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import au.com.ralnovel.connection.DownloadIssueListener;
import au.com.ralnovel.database.GridIssueInfo;
import au.com.ralnovel.pdfpush.DownloadSingleton;
import au.com.ralnovel.pdfpush.KioskActivity;
import au.com.ralnovel.pdfpush.KioskSingleton;
import au.com.ralnovel.pdfpush.R;
import au.com.ralnovel.pdfpush.VolleySingleton;
import au.com.ralnovel.reader.ReaderActivity;
import au.com.ralnovel.utils.KioskConstants;
import au.com.ralnovel.utils.Utils;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both listener interfaces itself, so grid taps and download events all end up in this
 * one object.
 */
public class IssuesFragment extends Fragment implements IssuesFragmentListener, DownloadIssueListener {

    /**
     * Static. onAttach sets it to this fragment, so grid clicks always go to the most recently
     * attached instance; onDestroy clears it again.
     */
    public static IssuesFragmentListener mCallback;
    /**
     * The https link from the last successful link request. onDownloadFailed retries only while it
     * is non-null, and the final failure clears it.
     */
    private String currentUrl = null;
    /**
     * Automatic retries left for the current download. It is reset to the default when a download
     * starts and after the final failure.
     */
    private int retryCount;
    /**
     * Public and not final, so other code can change the budget. With 2, a download gets up to
     * three attempts: retryCount goes 2, 1, 0, and the third failure takes the reset branch.
     */
    public static int DEFAULT_DOWNLOAD_RETRY_COUNT = 2;

    /**
     * Holds one of the KioskConstants.ISSUES_FILTER_* values. reloadGrid stores it, and deletion
     * and unzip reuse it. Only ISSUES_FILTER_DOWNLOADED gets its own list; any other mode loads
     * all issues.
     */
    public int filterMode;
    /**
     * Created in onCreateView. reloadGrid and the download callbacks use it directly, so they need
     * the view to have been created first.
     */
    GridIssueAdapter mAdapter;

    KioskSingleton kioskSingleton;
    /**
     * Set to false each time the dialog opens and to true only by its Yes button. The dismiss
     * listener reads it because dismissal happens however the dialog closes.
     */
    public boolean deletionConfirmFlag;

    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fetched here because onClickIssue, the download requests and every status write use it,
        // and any of them can run once the fragment is attached.
        kioskSingleton = KioskSingleton.getInstance();

        mCallback = this;

    }

    public IssuesFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A null bundle means a fresh start. Otherwise the three values written by
        // onSaveInstanceState are read back under the same keys.
        if (savedInstanceState == null) {

            retryCount = DEFAULT_DOWNLOAD_RETRY_COUNT;
            currentUrl = null;

            filterMode = KioskConstants.ISSUES_FILTER_ALL;
        } else {

            retryCount = savedInstanceState.getInt("retryCount");

            currentUrl = savedInstanceState.getString("currentUrl");

            filterMode = savedInstanceState.getInt("filterMode");
        }

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_issues, container, false);
        GridView gridView = (GridView) view.findViewById(R.id.gridview);
        // Needs KioskActivity's static screen and grid metrics to be set already; otherwise the
        // column count divides by a zero width.
        configureMetricsForIssuesGridView(gridView);
        mAdapter = new GridIssueAdapter(getActivity());

        gridView.setAdapter(mAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v,
                                    int position, long id) {
                GridIssueInfo issueInfo = mAdapter.getItem(position);
                mCallback.onClickIssue(issueInfo.productId, issueInfo.displayName);
            }
        });

        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View v,
                                    int position, long id) {
                GridIssueInfo issueInfo = mAdapter.getItem(position);
                // The grid treats the long click as consumed when this returns true, which
                // onLongClickIssue always does.
                return mCallback.onLongClickIssue(issueInfo.productId);
            }
        });

        // From here on, download events arrive in this fragment's callbacks until onDestroy
        // unregisters it.
        DownloadSingleton.getInstance().setIssueListener(this);

        return view;
    }

    @Override
    public void onDestroy() {
        // Cleared so the singleton and the grid cells stop calling into a destroyed fragment.
        DownloadSingleton.getInstance().setIssueListener(null);
        if (mCallback == this) {
            mCallback = null;
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("retryCount", retryCount);

        outState.putString("currentUrl", currentUrl);

        outState.putInt("filterMode", filterMode);

        super.onSaveInstanceState(outState);
    }

    private void configureMetricsForIssuesGridView(GridView gridView) {
        // Uses integer division, so leftover width is dropped. For example, with screenWidth 1080,
        // defaultMargin 20, gridItemWidth 300 and gridSpacing 20, the count is (1080-40)/320 = 3.
        int nrColums = (KioskActivity.screenWidth - KioskActivity.defaultMargin * 2) / (KioskActivity.gridItemWidth + KioskActivity.gridSpacing);
        gridView.setVerticalSpacing(KioskActivity.gridSpacing);
        gridView.setHorizontalSpacing(KioskActivity.gridSpacing);

        // The leftover width is split equally between the left and right sides. Continuing the
        // example: (1080 - 3*320)/2 = 60 pixels each side, which replaces defaultMargin
        // horizontally.
        int padding = (KioskActivity.screenWidth - (nrColums * (KioskActivity.gridItemWidth + KioskActivity.gridSpacing))) / 2;
        gridView.setPadding(padding, KioskActivity.defaultMargin, padding, KioskActivity.defaultMargin);
    }


    /**
     * Returns at once, before the user answers, because the dialog is asynchronous. Deletion
     * happens later, in the dismiss listener.
     */
    public boolean onLongClickIssue(final String issueId) {
        deletionConfirmFlag = false;

        new AlertDialog.Builder(getActivity())
                .setTitle("Delete downloaded content")
                .setMessage("Are you sure you want to delete content of the selected issue?")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                       deletionConfirmFlag = true;
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogActions) {
                        // Dismissal also follows No, the back key or a tap outside the dialog.
                        // Only the Yes path has set the flag, so only that path deletes.
                        if (deletionConfirmFlag) {
                            IssuesFragment.this.onDeleteDownloadedIssue(issueId);
                        }
                    }
                }).show();
        return true;
    }

    public void onClickIssue(String productId, String name) {
        // The same folder that processFile unzips into, so an issue can only be opened after a
        // successful unzip.
        String pathToIssue = kioskSingleton.pathToIssueFolder(productId);

        String filename = getPdfFileName(pathToIssue);

        // Null covers three cases: the folder is missing, it holds no PDF, or it holds more than
        // one.
        if (filename == null) {
            Toast.makeText(getActivity(), "Not found issue contents", Toast.LENGTH_LONG).show();
            return;
        }

        try {
            Intent intent = new Intent(getActivity(), ReaderActivity.class);
            intent.putExtra("PDF_URL", pathToIssue + "/" + filename);
            intent.putExtra("PDF_TITLE", name);
            startActivity(intent);
        } catch (Exception e) {
            Log.d("onClickIssue", "Problem with starting PDF-activity, path: " + pathToIssue + "/" + filename, e);
        }

    }

    /**
     * Returns only the bare name of the folder's single file ending in ".pdf". The match is
     * case-sensitive, so a file ending ".PDF" is not counted.
     */
    private String getPdfFileName(String pathToIssue) {
        File issueFolder = new File(pathToIssue);

        if (!issueFolder.exists() || !issueFolder.isDirectory()) {
            return null;
        }

        String[] files = issueFolder.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.endsWith(".pdf");
            }
        });

        // list gives null if the directory cannot be read. Two or more PDFs are rejected just like
        // none, because the reader can be given only one.
        if (files == null || files.length != 1) {
            return null;
        }

        return files[0];
    }

    public void onBuyIssue(String productId) {
        kioskSingleton.buyAnItem(getActivity(), productId);
    }

    /**
     * The first of two stages: this request only obtains a link, and DownloadSingleton fetches the
     * file afterwards. Because Volley's JsonObjectRequest sends a non-null body as a POST, the map
     * below becomes the POST body. A network error or a response without "uri" ends in
     * onCanNotStart.
     */
    public void onDownloadIssue(final String productId) {
        Log.d("kiosk-download", "onDownloadIssue:" + productId);

        Map<String, Object> uriParams = new HashMap<String, Object>() {{
            put("instanceId", kioskSingleton.getInstanceUUID());
            put("bundleId", kioskSingleton.settings.bundleId);
            put("issueId", productId);
            put("startByte",0);
        }};

        JSONObject params = new JSONObject(uriParams);

        JsonObjectRequest jsonREQ = new JsonObjectRequest(kioskSingleton.getUrlUriForIssueDownload(), params
                , new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                String link = "";
                try {
                    final String prefix = "https://";
                    String linkTMP = response.getString("uri").replace(":80","");
                    link = prefix + linkTMP;
                    // Kept so onDownloadFailed can retry the same link, with a full retry budget.
                    currentUrl = link;
                    retryCount = DEFAULT_DOWNLOAD_RETRY_COUNT;

                    // The transfer is started before the status is set to DOWNLOADING.
                    // onDownloadStart writes that status on a worker thread and redraws the cell
                    // afterwards.
                    DownloadSingleton.getInstance().downloadIssue(productId, link);
                    onDownloadStart(productId);

                } catch (JSONException e) {
                    String error = e.getLocalizedMessage();
                    Log.d("PostLatestIssues", error);
                    onCanNotStart(productId);
                }

            }
        }, new Response.ErrorListener(){
            @Override
            public void onErrorResponse(final VolleyError error) {
                // Any Volley failure, such as a timeout or an HTTP error status, puts the issue
                // back to not started.
                onCanNotStart(productId);
            }
        });


        VolleySingleton.getInstance().addToRequestQueue(jsonREQ);
    }

    public void onCancelDownloadIssue(String productId) {
        // Resets the status first, with its toast, and then asks the singleton to cancel. The
        // status write itself runs later on a worker thread.
        onDownloadCanceled(productId);
        DownloadSingleton.getInstance().cancelIssue(productId);

    }

    public void onDeleteDownloadedIssue(String productId) {
        // The grid is rebuilt only when removeDownloadedContent reports success, and it keeps the
        // current filterMode.
        if (kioskSingleton.removeDownloadedContent(productId)) {
            reloadGrid(filterMode);
        }
    }

    /**
     * notifyDataSetChanged alone would keep the existing cells. Setting the adapter on the root
     * view again makes the grid rebuild them. getView is null before onCreateView and after the
     * view is destroyed, and then only the notify happens.
     */
    private void updateGridData() {
        Log.d("kiosk", "updateGridData:" + mAdapter.gridIssueInfos.size());
        mAdapter.notifyDataSetChanged();

        GridView gridView = (GridView)getView();
        if (gridView != null) {
            gridView.setAdapter(mAdapter);
        }

    }

    /**
     * Last stage of reloadGrid for non-downloaded modes. Each item whose productId equals a
     * purchased SKU is marked purchased. Any purchased SKU containing "month" marks every item
     * purchased, so purchases of "issue_3" and "sub_month_1" flag the whole list. The list then
     * becomes the adapter's data.
     */
    private void updatePaymentOnTheGrid(final List<GridIssueInfo> _gridData) {

        Log.d("kiosk", "updatePaymentOnTheGrid: " + _gridData.size());

        KioskSingleton.getInstance().queryPurchase(getActivity(),  new KioskSingleton.IBillingListener() {
            @Override
            public void onSkuData(List<SkuDetails> list) {

            }

            @Override
            public void onPurchaseData(List<Purchase> purchaseList) {
                for(Purchase prch:purchaseList){
                    Log.d("kiosk-pch", "update " + prch.getSku());
                    for (int j = 0; j < _gridData.size(); j++) {
                        GridIssueInfo _info  = _gridData.get(j);
                        Log.d("kiosk-bill", _info.productId + " vs " + prch.getSku());
                        if(_info.productId.equals(prch.getSku())) {
                            _info.isPurchased = 1;
                        }
                        _gridData.set(j, _info);
                    }
                    if(prch.getSku().indexOf("month") >-1) {
                        for (int k = 0; k < _gridData.size(); k++) {
                            GridIssueInfo _info = _gridData.get(k);
                            _info.isPurchased = 1;
                            _gridData.set(k, _info);
                        }
                    }

                }

                Log.d("kiosk", "updatePaymentOnTheGrid1: " + _gridData.size());
                mAdapter.gridIssueInfos = _gridData;
                updateGridData();
            }
            });
    }

    /**
     * Downloaded mode installs its list at once. Other modes wait for two chained billing
     * callbacks: prices for unpurchased ids, then the purchase query. Only after both does the
     * adapter get the new list, so until then the grid keeps showing the old data.
     */
    public void reloadGrid(int mode) {
        Log.d("kiosk-download", "reloadGrid: " + mode);
        filterMode = mode;
        KioskSingleton kioskSingleton = KioskSingleton.getInstance();
        if (mode == KioskConstants.ISSUES_FILTER_DOWNLOADED) {
            mAdapter.gridIssueInfos = kioskSingleton.getDownloadedGridIssueInfos();
            updateGridData();
        }else{
            final List<GridIssueInfo> _gridData = kioskSingleton.getAllGridIssueInfos();

            List<String> productIds = new ArrayList<String>();
            for (int i = 0; i < _gridData.size(); i++) {
                GridIssueInfo _info  = _gridData.get(i);
                // isPurchased is an int where 1 means purchased. Only items without it need a
                // localized price.
                if(_info.isPurchased != 1) {
                    productIds.add(_info.productId);
                }
            }

            // When every item is already purchased, no price lookup is needed, and the list is
            // fetched again and shown right away.
            if (productIds.size() < 1) {
                mAdapter.gridIssueInfos = kioskSingleton.getAllGridIssueInfos();
                updateGridData();
            }else {


                kioskSingleton.getInappPrices(productIds, getActivity(), new KioskSingleton.IBillingListener() {
                    @Override
                    public void onSkuData(List<SkuDetails> skuDetailsList) {
                        for (SkuDetails str : skuDetailsList) {
                            for (int j = 0; j < _gridData.size(); j++) {
                                GridIssueInfo _info  = _gridData.get(j);
                                // Items missing from skuDetailsList keep whatever
                                // issuePriceLocalized they already had.
                                if(_info.productId.equals(str.getSku())) {
                                    _info.issuePriceLocalized = str.getPrice();
                                }
                                _gridData.set(j, _info);
                            }
                        }
                        // Runs only after all prices are copied in, so the purchase pass and the
                        // grid see the priced list.
                        updatePaymentOnTheGrid(_gridData);

                    }

                    @Override
                    public void onPurchaseData(List<Purchase> list) {

                    }
                });

            }
        }
    }

    /**
     * The status write runs on a worker thread, and the grid refresh is posted back to the UI
     * thread, unless the fragment is no longer attached by then.
     */
    public void onCanNotStart(final String productId) {
        // getActivity() must still be non-null here, because the toast is shown directly on the
        // calling thread.
        Toast.makeText(getActivity(), "App can not start download. Please try again later.", Toast.LENGTH_LONG).show();

        Thread updateThread = new Thread(new Runnable() {
            public void run() {
                //Update download status
                kioskSingleton.updateDownloadStatus(productId, KioskConstants.DOWNLOAD_STATUS_NOT_STARTED);

                //Then call on UI thread (refresh grid data)
                runOnUiThreadIfAttached(new Runnable() {
                    public void run() {
                        refreshGridDataOnDownloadStatusChange(productId, KioskConstants.DOWNLOAD_STATUS_NOT_STARTED);
                    }
                });
            }
        });

        updateThread.start();
    }

    /**
     * Same worker-then-UI pattern as onCanNotStart, this time marking the issue as downloading.
     */
    public void onDownloadStart(final String productId) {
        Thread updateThread = new Thread(new Runnable() {
            public void run() {
                //Update download status
                kioskSingleton.updateDownloadStatus(productId, KioskConstants.DOWNLOAD_STATUS_DOWNLOADING);

                //Then call on UI thread (refresh grid data)
                runOnUiThreadIfAttached(new Runnable() {
                    public void run() {
                        refreshGridDataOnDownloadStatusChange(productId, KioskConstants.DOWNLOAD_STATUS_DOWNLOADING);
                    }
                });
            }
        });

        updateThread.start();
    }

    public void onDownloadFailed(final String productId) {
        Thread updateThread;

        // A retry needs budget left and a link from onDownloadIssue. processFile sets retryCount
        // to -1 so that an unzip failure always skips this branch.
        if (retryCount > 0 && currentUrl != null) {
            Log.d("onDownloadFailed", "Retry");
            Log.d("sleep 1 second", "SLEEP");
            // Waits one second on the thread that delivered the failure before the same link is
            // requested again.
            Utils.sleepForInSecs(1);
            Log.d("sleep 1 second", "WAKED UP");
            DownloadSingleton.getInstance().downloadIssue(productId, currentUrl);
            retryCount--;
        } else {
            // Resets the budget and the link so the next onDownloadIssue starts fresh. The toast
            // uses getActivity(), which must not be null here.
            retryCount = DEFAULT_DOWNLOAD_RETRY_COUNT;
            currentUrl = null;
            Toast.makeText(getActivity().getApplicationContext(), "Download failed. Please try again later.", Toast.LENGTH_LONG).show();

            updateThread = new Thread(new Runnable() {
                public void run() {
                    //Update download status
                    kioskSingleton.updateDownloadStatus(productId, KioskConstants.DOWNLOAD_STATUS_NOT_STARTED);

                    //Then call on UI thread (refresh grid data)
                    runOnUiThreadIfAttached(new Runnable() {
                        public void run() {
                            refreshGridDataOnDownloadStatusChange(productId, KioskConstants.DOWNLOAD_STATUS_NOT_STARTED);
                        }
                    });
                }
            });

            updateThread.start();
        }
    }

    public void onDownloadCanceled(final String productId) {
        Thread updateThread;
        // Like the final failure, a cancel shows a toast and sets the status back to not started
        // on a worker thread.
        Toast.makeText(getActivity().getApplicationContext(), "Download canceled.", Toast.LENGTH_LONG).show();

        updateThread = new Thread(new Runnable() {
            public void run() {
                //Update download status
                kioskSingleton.updateDownloadStatus(productId, KioskConstants.DOWNLOAD_STATUS_NOT_STARTED);

                //Then call on UI thread (refresh grid data)
                runOnUiThreadIfAttached(new Runnable() {
                    public void run() {
                        refreshGridDataOnDownloadStatusChange(productId, KioskConstants.DOWNLOAD_STATUS_NOT_STARTED);
                    }
                });
            }
        });

        updateThread.start();
    }

	/**
	 * Only an issue whose cell is currently on screen shows progress. A percentage for an issue
	 * scrolled out of view is dropped, not stored.
	 */
	public void onDownloadProgress(String productId, int percentage) {
        GridIssueView issueView = visibleViewForIssueId(productId);
        if (issueView != null) {
            issueView.updateProgress(percentage);
        }

    }

    /**
     * Unlike the other transitions, this writes PROCESSING_FILE and updates views on the calling
     * thread, so it expects the UI thread. The unzip then starts on its own thread.
     */
    public void onDownloadDone(final String productId) {
        Toast.makeText(getActivity().getApplicationContext(), "Download done. Processing...", Toast.LENGTH_LONG).show();

        kioskSingleton.updateDownloadStatus(productId, KioskConstants.DOWNLOAD_STATUS_PROCESSING_FILE);

        refreshGridDataOnDownloadStatusChange(productId, KioskConstants.DOWNLOAD_STATUS_PROCESSING_FILE);

        processFile(productId);
    }

    /**
     * Unzips the downloaded archive into the issue folder on a worker thread. On success the
     * status becomes COMPLETED, and the cell and then the whole grid are refreshed on the UI
     * thread. On an IOException the download is reported as failed with no retry.
     */
    public void processFile(final String productId) {
        Thread unzipThread = new Thread(new Runnable() {
            public void run() {
                File zipFile = new File(kioskSingleton.pathForIssueZipFile(productId));
                String outputPathAsString = kioskSingleton.pathToIssueFolder(productId);
                try {
                    Utils.unzip(zipFile, new File(outputPathAsString));

                    //Update file process status
                    kioskSingleton.updateDownloadStatus(productId, KioskConstants.DOWNLOAD_STATUS_COMPLETED);

                    //Then call on UI thread (refresh grid data)
                    runOnUiThreadIfAttached(new Runnable() {
                        public void run() {
                            refreshGridDataOnDownloadStatusChange(productId, KioskConstants.DOWNLOAD_STATUS_COMPLETED);

                            reloadGrid(filterMode);
                        }
                    });
                } catch (IOException e) {
                    // -1 fails the retryCount > 0 test, so onDownloadFailed goes straight to its
                    // reset branch. It shows a toast, so it runs on the UI thread.
                    retryCount = -1; //-1 for reset Default download retry count
                    runOnUiThreadIfAttached(new Runnable() {
                        public void run() {
                            onDownloadFailed(productId);
                        }
                    });
                } finally {
                    // Runs after success and after failure alike. After a failed unzip the archive
                    // is gone and the issue is marked not started, so it has to be downloaded
                    // again.
                    zipFile.delete();
                }
            }
        });
        unzipThread.start();
    }


    /**
     * Posts to the UI thread from a worker; nothing is posted once the fragment has left its
     * activity.
     */
    private void runOnUiThreadIfAttached(Runnable action) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(action);
        }
    }

    private GridIssueView visibleViewForIssueId(String productId) {
        // Downloads report until onDestroy, which can come after the view is gone.
        if (getView() == null) {
            return null;
        }
        GridView gridView = (GridView)getView().findViewById(R.id.gridview);
        // For an empty grid the last visible position is one less than the first, so the loop does
        // not run.
        int firstPosition = gridView.getFirstVisiblePosition();
        int lastPosition = gridView.getLastVisiblePosition();

        // Checks the adapter data at the visible positions first, so the child views are searched
        // only when the issue is actually on screen.
        for (int i = firstPosition; i <= lastPosition; i++) {
            GridIssueInfo issueInfo = mAdapter.gridIssueInfos.get(i);
            if (issueInfo.productId.equals(productId)) {
                return searchIssueViewAsChildView(gridView, productId);
            }
        }

        return null;
    }

    /**
     * A GridView's children are only the cells currently drawn, so this finds nothing for
     * off-screen issues. Every child is cast to GridIssueView, and the first one whose issueInfo
     * matches is returned.
     */
    private GridIssueView searchIssueViewAsChildView(GridView gridView, String productId) {
        int numberOfChildViews = gridView.getChildCount();
        GridIssueView issueView = null;
        for (int i = 0; i < numberOfChildViews; i++) {
            issueView = (GridIssueView)gridView.getChildAt(i);
            if (issueView.issueInfo.productId.equals(productId)) {
                return issueView;
            }
        }

        return null;
    }

    /**
     * Changes the adapter's in-memory item so later redraws show the new status, then refreshes
     * its cell if visible. An id not in the adapter's current list is ignored, for example one
     * hidden by the downloaded filter.
     */
    private void refreshGridDataOnDownloadStatusChange(String productId, int newDownloadStatus) {
        GridIssueInfo issueInfo = mAdapter.gridIssueInfoHavingIssueId(productId);
        if (issueInfo != null) {
            issueInfo.downloadStatus = newDownloadStatus;
        } else {
            return;
        }

        GridIssueView issueView = visibleViewForIssueId(productId);
        if (issueView != null) {
            issueView.refreshOnDownloadStatusChange();
        }
    }

}
