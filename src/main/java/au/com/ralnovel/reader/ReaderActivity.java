/*
 * Opens the document named by the intent extras and wires the page pager and the thumbnail bar to
 * adapters over the ReaderCore singleton. Reading state is kept through an IssueManager keyed by
 * the issue name. That state is restored after the first layout and saved on every stop, and the
 * singleton is torn down on destroy. Any exception during setup shows a toast naming the URL and
 * closes the activity.
 */
package au.com.ralnovel.reader;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import au.com.ralnovel.core.IssueManager;
import au.com.ralnovel.core.ReaderCore;
import au.com.ralnovel.reader.view.ReaderView;
import au.com.ralnovel.reader.view.ThumbsBarView;

public class ReaderActivity extends FragmentActivity {

    public static final String EXTRAS_URL = "PDF_URL";
    public static final String EXTRAS_TITLE = "PDF_TITLE";

    private IssueManager mIssueManager;
    private ReaderView mReaderView;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();

        final String pdfUrl = extras.getString(EXTRAS_URL);
        String pdfTitle = extras.getString(EXTRAS_TITLE);

        try {
            // The instance must exist before the adapters are built, since both read
            // ReaderCore.getInstance() when they are constructed.
            final ReaderCore readerCore = ReaderCore.createInstance(pdfUrl, pdfTitle);

            setContentView(R.layout.reader_layout);
            mReaderView = (ReaderView) findViewById(R.id.reader_view);
            final ThumbsBarView thumbsBar = (ThumbsBarView) findViewById(R.id.thumbs_bar);

            mReaderView.setAdapter(new PDFPageAdapter(getSupportFragmentManager()));
            thumbsBar.setAdapter(new ThumbsBarAdapter(getSupportFragmentManager()));

            mIssueManager = new IssueManager(readerCore.getIssueName(), this);

            View decorView = getWindow().getDecorView();
            decorView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // Restoring is deferred to the decor view's first layout so the reader
                            // view has been measured; the listener removes itself so loadState
                            // runs only once.
                            getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            mIssueManager.loadState();
                        }
                    }
            );
        } catch (Exception e) {
            Toast.makeText(this, "Failed to open document: " + pdfUrl, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    protected void onDestroy() {
        super.onDestroy();
        ReaderCore.destroyInstance();
    }

    protected void onStop() {
        super.onStop();
        // Saves the page currently shown and the current page mode, for loadState to restore on
        // the next launch.
        mIssueManager.saveState(mReaderView.getPage(), mReaderView.getPageMode());
    }
}
