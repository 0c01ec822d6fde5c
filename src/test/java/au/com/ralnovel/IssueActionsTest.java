/*
 * Checks two grid actions on a kiosk seeded with two issues, where only "mar" is marked as
 * completely downloaded and the app runs offline. A long press on a cell asks for confirmation
 * before it deletes that issue's folder and resets its download status. A tap opens the issue's
 * PDF in the reader, or shows a toast when the folder has no contents. setUp keeps the launched
 * activity and its grid for use by longPress and the tests.
 */
package au.com.ralnovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.GridView;

import au.com.ralnovel.pdfpush.KioskActivity;
import au.com.ralnovel.pdfpush.KioskSingleton;
import au.com.ralnovel.pdfpush.R;
import au.com.ralnovel.reader.ReaderActivity;
import au.com.ralnovel.utils.KioskConstants;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Deleting downloaded content and opening an issue from the grid. */
@RunWith(RobolectricTestRunner.class)
public class IssueActionsTest {

    private KioskActivity activity;
    private GridView grid;

    @Before
    public void setUp() throws Exception {
        App.reset();
        App.seed("mar|March|2026-03-01T00:00:00.000Z|true|0", "feb|February|2026-02-01T00:00:00.000Z|true|0");
        // "mar" is the newer issue, so it sits in cell 0 and is the only one marked downloaded;
        // "feb" in cell 1 stays without content.
        KioskSingleton.getInstance().updateDownloadStatus("mar", KioskConstants.DOWNLOAD_STATUS_COMPLETED);
        App.offline();
        activity = App.launch().get();
        grid = activity.findViewById(R.id.gridview);
    }

    private void longPress(int position) {
        // Calls the listener directly instead of sending a touch, passing the position as the item
        // id as well; settle then lets the dialog and any reload finish.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(position), position, position);
        App.settle();
    }

    @Test
    public void longPressDeletesDownloadedContentOnlyWhenConfirmed() throws Exception {
        File folder = new File(KioskSingleton.getInstance().pathToIssueFolder("mar"));
        // A file inside a subfolder leaves the issue folder non-empty, so the later
        // folder.exists() check proves the whole tree was removed.
        new File(folder, "pages").mkdirs();
        new File(folder, "pages/1.jpg").createNewFile();
        longPress(0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to delete content of the selected issue?", shadowOf(dialog).getMessage());
        // Cancelling must leave the downloaded cell unchanged: image only, with no load button.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        App.settle();
        assertEquals("[image]", App.cells(activity).get(0));

        longPress(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.settle();
        // A confirmed delete resets the stored status to not started and rebuilds the cell with a
        // LOAD button and the title, the same as an issue that was never downloaded.
        assertEquals(KioskConstants.DOWNLOAD_STATUS_NOT_STARTED,
                KioskSingleton.getInstance().getAllGridIssueInfos().get(0).downloadStatus);
        assertFalse(folder.exists());
        assertEquals("[image] [LOAD] [March]", App.cells(activity).get(0));
    }

    @Test
    public void tapOpensTheIssuesPdfInTheReaderOrToastsWithoutContents() throws Exception {
        File folder = new File(KioskSingleton.getInstance().pathToIssueFolder("mar"));
        folder.mkdirs();
        // The reader gets the path of the .pdf file found in the issue folder, along with the
        // issue's display name as its title.
        new File(folder, "march.pdf").createNewFile();

        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent reader = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(folder.getPath() + "/march.pdf", reader.getStringExtra("PDF_URL"));
        assertEquals("March", reader.getStringExtra("PDF_TITLE"));

        // "feb" has no folder contents, so the tap starts nothing and only shows a toast.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        App.settle();
        assertTrue(App.toasts.contains("Not found issue contents"));
    }
}
