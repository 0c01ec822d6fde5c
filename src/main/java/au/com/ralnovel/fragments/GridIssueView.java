/*
 * Draws one grid cell: the issue's cover image and, unless the issue is purchased and fully
 * downloaded, a translucent box along the bottom with a buy or load/cancel button and the title,
 * plus a progress bar while downloading or processing. A new cell must get configureLayouts once,
 * which inflates the layout and finds the cover view, before configureValues, which is called on
 * every bind. Before a recycled cell is rebound, resetForRecycle drops the old box and bar so
 * configureValues can add fresh ones. Clicks are forwarded with the productId to
 * IssuesFragment.mCallback, and refreshOnDownloadStatusChange updates the box from
 * issueInfo.downloadStatus.
 */
package au.com.ralnovel.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import au.com.ralnovel.database.GridIssueInfo;
import au.com.ralnovel.pdfpush.KioskActivity;
import au.com.ralnovel.pdfpush.KioskSingleton;
import au.com.ralnovel.pdfpush.MyApplication;
import au.com.ralnovel.pdfpush.R;
import au.com.ralnovel.utils.KioskConstants;

import java.io.File;

class GridIssueView extends FrameLayout {

    private ImageView imgCover;
    private Context context;
    private Resources resources;
    /**
     * Swapped by the adapter when the cell is recycled; every method reads the current issue's
     * values from here.
     */
    public GridIssueInfo issueInfo;
    /**
     * Null until addOverlayBox runs; resetForRecycle detaches it and sets it back to null.
     */
    public LinearLayout box;

    public Button btnBuy;
    public Button btnDownload;
    public ProgressBar progressBar;
    private TextView txtTitle;

    public GridIssueView(Context context, GridIssueInfo issueInfo) {
        super(context);
        this.context = context;
        this.issueInfo = issueInfo;
        this.resources = getResources();
    }

    /**
     * Must run before configureValues, because showCover uses the imgCover found here.
     */
    public void configureLayouts() {
        inflate(getContext(), R.layout.frame_grid_issue, this);

        imgCover = (ImageView)findViewById(R.id.gridIssueCover);
        imgCover.setScaleType(ImageView.ScaleType.FIT_XY);

    }

    // This can be called during the lifecycle of the frame
    public void configureValues() {

        // The cover is set in every state, including the purchased-and-downloaded case that
        // returns right after.
        showCover();

        // A purchased and fully downloaded issue shows only its cover
        if (!(this.issueInfo.isPurchased == 1 && this.issueInfo.downloadStatus == KioskConstants.DOWNLOAD_STATUS_COMPLETED)) {
            addOverlayBox();
        } else {
            return;
        }

        // txtTitle was just created by addBoxBuy or addBoxDownload inside addOverlayBox.
        txtTitle.setText(this.issueInfo.displayName == null ? "" : this.issueInfo.displayName);

        if (this.issueInfo.isPurchased == 1) {
            boolean shouldCancel = this.issueInfo.downloadStatus == KioskConstants.DOWNLOAD_STATUS_DOWNLOADING;
            this.btnDownload.setText(shouldCancel ? "CANCEL" : "LOAD");
            // The bar already exists from addOverlayBox in this state, so this sets its progress
            // to 1.
            if (shouldCancel) updateProgress(1);
        } else {
            if (this.issueInfo.issuePriceLocalized != null) {
                this.btnBuy.setText(this.issueInfo.issuePriceLocalized);
            } else {
                // With no localized price yet the button shows a placeholder instead of the
                // initial "BUY".
                this.btnBuy.setText("...");
            }
            // Any nonzero isPurchasing disables the button and grays its text, e.g. isPurchasing 1
            // gives a disabled gray button.
            this.btnBuy.setEnabled(this.issueInfo.isPurchasing == 0);
            this.btnBuy.setTextColor(this.btnBuy.isEnabled() ?
                    resources.getColor(R.color.opaque_blue) : resources.getColor(R.color.opaque_gray));
        }

    }

    // This can be called during the lifecycle of the frame
    private void showCover() {

        String coverPath = KioskSingleton.getInstance().filePathForCover(this.issueInfo.productId);

        File coverFile = new File(coverPath);
        // If the cover file is missing, the image is cleared, so a recycled cell does not show
        // the cover of its previous issue.
        if (coverFile.exists()) {
            imgCover.setImageURI(Uri.fromFile(coverFile));
        } else {
            imgCover.setImageDrawable(null);
        }
        imgCover.invalidate();
    }

    // This can be called during the lifecycle of the frame
    public void addOverlayBox() {

        // Builds a new box on every call, so the previous one must be removed first, as
        // resetForRecycle does; otherwise boxes would stack.
        this.box = new LinearLayout(this.context);
        this.box.setBackgroundColor(this.resources.getColor(R.color.translucent_white));

        LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.height = resources.getDimensionPixelSize(R.dimen.grid_box_height);

        // Place the box at the bottom of the grid item
        lp.setMargins(0,
                this.resources.getDimensionPixelSize(R.dimen.grid_item_height) - lp.height
                ,0,0);

        this.addView(this.box, lp);

        this.box.setOrientation(LinearLayout.HORIZONTAL); // horizontal

        // isPurchased 0 gets a buy box; any other value gets a download box.
        if (this.issueInfo.isPurchased == 0) {
            addBoxBuy(this.box);
        } else {
            addBoxDownload(this.box);
            if (this.issueInfo.downloadStatus == KioskConstants.DOWNLOAD_STATUS_DOWNLOADING
                    || this.issueInfo.downloadStatus == KioskConstants.DOWNLOAD_STATUS_PROCESSING_FILE) {
                addProgress(this.issueInfo.downloadStatus);
            }
        }
    }

    public void addProgress(int downloadStatus) {

        // Returns early when a bar exists, so repeated calls keep a single bar, even if the status
        // differs.
        if (this.progressBar != null) return;

        this.progressBar = new ProgressBar(this.context, null, android.R.attr.progressBarStyleHorizontal);

        // Downloading starts a determinate bar at 1 out of the default maximum of 100; any other
        // status gets an indeterminate bar.
        if (downloadStatus == KioskConstants.DOWNLOAD_STATUS_DOWNLOADING) {
            this.progressBar.setProgress(1);
        } else {
            this.progressBar.setIndeterminate(true);
        }

        LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.height = KioskActivity.gridProgressHeight;
        lp.width = KioskActivity.gridItemWidth;

        // Sized and placed from KioskActivity's static grid sizes, with top margin gridItemHeight
        // minus gridProgressHeight so the bar sits at the bottom edge.
        lp.setMargins(0, KioskActivity.gridItemHeight - KioskActivity.gridProgressHeight, 0, 0);

        this.addView(this.progressBar, lp);
    }

    public void removeProgress() {
        if (this.progressBar != null) {
            this.removeView(this.progressBar);
            // Clearing the field lets the next addProgress create a new bar.
            this.progressBar = null;
        }
    }

    public void updateProgress(int downloadProgress) {
        // Ignored when no bar is shown.
        if (this.progressBar != null) {
            this.progressBar.setProgress(downloadProgress);
        }
    }

    /**
     * The first three branches use btnDownload, so this expects a download box to have been built.
     */
    public void refreshOnDownloadStatusChange() {
        int status = this.issueInfo.downloadStatus;
        if (status == KioskConstants.DOWNLOAD_STATUS_NOT_STARTED) {
            removeProgress();
            btnDownload.setText("LOAD");
            btnDownload.setEnabled(true);
        } else if (status == KioskConstants.DOWNLOAD_STATUS_DOWNLOADING) {
            addProgress(status);
            btnDownload.setText("CANCEL");
            btnDownload.setEnabled(true);
        } else if (status == KioskConstants.DOWNLOAD_STATUS_PROCESSING_FILE) {
            addProgress(status);
            // addProgress may have kept an existing determinate bar, so indeterminate mode is
            // forced here.
            progressBar.setIndeterminate(true);
            btnDownload.setText("CANCEL");
            btnDownload.setEnabled(false);
        } else {
            // Any other status, such as completed, removes the bar and detaches the box; the box
            // field is kept, which is why resetForRecycle checks for a parent.
            removeProgress();
            // remove the box completely
            if (box != null){
                this.removeView(box);
            }
        }
    }

    public void addBoxDownload(LinearLayout box) {

        btnDownload = new Button(this.context);
        btnDownload.setTextSize(10);
        btnDownload.setTypeface(null, Typeface.BOLD);
        btnDownload.setTextColor(resources.getColor(R.color.opaque_blue));
        // The button must exist before this call, which sets its text and enabled state and may
        // add the progress bar; addOverlayBox's own addProgress then returns early.
        refreshOnDownloadStatusChange();

        btnDownload.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {

                // Disabled to block repeat taps; it is re-enabled here only when offline,
                // otherwise by refreshOnDownloadStatusChange when the status becomes not started
                // or downloading.
                btnDownload.setEnabled(false);

                if (issueInfo.downloadStatus == KioskConstants.DOWNLOAD_STATUS_NOT_STARTED) {
                    // Offline taps show a toast and re-enable the button instead of starting a
                    // download.
                    if (MyApplication.isOnline()) {
                        IssuesFragment.mCallback.onDownloadIssue(issueInfo.productId);
                    } else {
                        Toast.makeText(context, "Can not start download! Internet seems not available.", Toast.LENGTH_LONG).show();
                        btnDownload.setEnabled(true);
                    }
                } else if (issueInfo.downloadStatus == KioskConstants.DOWNLOAD_STATUS_DOWNLOADING) {
                    // handled in IssuesFragment
                    IssuesFragment.mCallback.onCancelDownloadIssue(issueInfo.productId);
                } else if (issueInfo.downloadStatus == KioskConstants.DOWNLOAD_STATUS_PROCESSING_FILE) {
                    IssuesFragment.mCallback.onCancelDownloadIssue(issueInfo.productId);
                }

            }
        });

        View v = new View(context);

        txtTitle = new TextView(context);
        txtTitle.setTextColor(this.resources.getColor(R.color.opaque_black));
        txtTitle.setTypeface(null, Typeface.BOLD);
        txtTitle.setTextSize(11);


        // 1
        LinearLayout.LayoutParams btnDownloadParam = new LinearLayout.LayoutParams(200, 82);
        btnDownloadParam.gravity = Gravity.CENTER_VERTICAL;
        btnDownloadParam.leftMargin = 20;
        box.addView(btnDownload, btnDownloadParam);

        // 2
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0,0);
        // A zero-size view with weight 1 takes all spare width, pushing the title to the end of
        // the box.
        param.weight = 1;
        box.addView(v, param);
        // 3
        LinearLayout.LayoutParams titleParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        titleParam.gravity = Gravity.CENTER_VERTICAL;
        titleParam.setMarginEnd(30);
        box.addView(txtTitle, titleParam);

    }

    /**
     * Same three-part layout as the download box, with a 180 by 82 pixel button and smaller
     * margins.
     */
    private void addBoxBuy(LinearLayout box) {

        btnBuy = new Button(this.context);
        // configureValues replaces this with the localized price or a placeholder.
        btnBuy.setText("BUY");
        btnBuy.setTextSize(11);
        btnBuy.setTypeface(null, Typeface.BOLD);
        btnBuy.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // Not disabled here; its enabled state comes from isPurchasing in configureValues.
                IssuesFragment.mCallback.onBuyIssue(issueInfo.productId);
            }
        });

        View v = new View(context);

        txtTitle = new TextView(context);
        txtTitle.setTextColor(resources.getColor(R.color.opaque_black));
        txtTitle.setTypeface(null, Typeface.BOLD);
        txtTitle.setTextSize(12);

        // 1
        LinearLayout.LayoutParams btnBuyParam = new LinearLayout.LayoutParams(180, 82);
        btnBuyParam.gravity = Gravity.CENTER_VERTICAL;
        btnBuyParam.leftMargin = 12;
        box.addView(btnBuy, btnBuyParam);

        // 2
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0,0);
        param.weight = 1;
        box.addView(v, param);
        // 3
        LinearLayout.LayoutParams titleParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        titleParam.gravity = Gravity.CENTER_VERTICAL;
        titleParam.setMarginEnd(12);
        box.addView(txtTitle, titleParam);

    }

    /**
     * Drops the overlay and the progress bar so configureValues can build fresh ones for the new
     * issue.
     */
    public void resetForRecycle() {
        if (this.box != null){
            // The box may already have been detached by refreshOnDownloadStatusChange
            ViewGroup parent = (ViewGroup) box.getParent();
            if (parent != null) {
                parent.removeView(box);
            }
            this.box = null;
        }
        // The bar belongs to the previous issue's download.
        removeProgress();
    }
}
