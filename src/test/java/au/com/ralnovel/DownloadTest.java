package au.com.ralnovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.ProgressBar;

import au.com.ralnovel.database.GridIssueInfo;
import au.com.ralnovel.fragments.IssuesFragment;
import au.com.ralnovel.pdfpush.KioskActivity;
import au.com.ralnovel.pdfpush.KioskSingleton;
import au.com.ralnovel.pdfpush.R;
import au.com.ralnovel.utils.KioskConstants;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Random;

import kioskserver.KioskServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue downloads from the kiosk screen against the server stand-in: load, cancel, retry, failures. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /**
     * Set by each test and stopped in tearDown. If a test never started one, tearDown would fail
     * on null.
     */
    private KioskServer server;

    @Before
    public void setUp() throws Exception {
        App.reset();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Looks the issue up by product id in the stored rows, and fails the test if the issue is
     * missing.
     */
    private static int status(String productId) {
        for (GridIssueInfo info : KioskSingleton.getInstance().getAllGridIssueInfos()) {
            if (info.productId.equals(productId)) {
                return info.downloadStatus;
            }
        }
        throw new AssertionError(productId);
    }

    /** A catalogue with the stand-in's issues whose free issue's content is the given folder name. */
    private static Path catalogue(String content) throws Exception {
        // The new catalogue folder starts with only catalogue.json, so the content it names has to
        // be added by the test or left missing.
        Path dir = Files.createTempDirectory("catalogue");
        String json = new String(Files.readAllBytes(Paths.get("stubs/catalogue/catalogue.json")));
        // The replace only matches this exact spelling in the stock JSON. If the spelling differs,
        // the copy keeps "sample" as the free issue's content.
        Files.write(dir.resolve("catalogue.json"),
                json.replace("\"isFree\": true, \"content\": \"sample\"", "\"isFree\": true, \"content\": \"" + content + "\"").getBytes());
        return dir;
    }

    @Test
    public void loadDownloadsUnzipsAndShowsTheIssueAsDownloaded() throws Exception {
        server = App.startServer();
        KioskActivity activity = App.launch().get();
        KioskSingleton kiosk = KioskSingleton.getInstance();

        App.click(App.shownCell(activity, "Free sample"), "LOAD");
        // After the download completes, the free issue's cell, third in the grid, shows only its
        // image, with no button or title.
        App.await(() -> status("dl_free_sample") == KioskConstants.DOWNLOAD_STATUS_COMPLETED
                && App.cells(activity).get(2).equals("[image]"));

        File folder = new File(kiosk.pathToIssueFolder("dl_free_sample"));
        assertTrue(new File(folder, "sample.pdf").isFile());
        assertTrue(new File(folder, "pages/4-thumb.jpg").isFile());
        assertTrue(new File(folder, "media/slides/2.jpg").isFile());
        // The zip is deleted once its contents have been unzipped into the issue folder.
        assertFalse(new File(kiosk.pathForIssueZipFile("dl_free_sample")).exists());
        assertTrue(App.toasts.contains("Download done. Processing..."));

        // The downloaded filter then lists just this one issue.
        activity.findViewById(R.id.btn_downloaded).performClick();
        App.settle();
        assertEquals(Arrays.asList("[image]"), App.cells(activity));
    }

    @Test
    public void cancelStopsTheDownloadAndLoadWorksAgain() throws Exception {
        Path catalogue = catalogue("big");
        // 48 << 20 is 50,331,648 bytes of seeded random data. Random bytes barely compress, so the
        // download runs long enough for the CANCEL button to appear and be tapped.
        byte[] noise = new byte[48 << 20];
        new Random(1).nextBytes(noise);
        Files.createDirectories(catalogue.resolve("content/big"));
        Files.write(catalogue.resolve("content/big/noise.bin"), noise);
        server = App.startServer(catalogue);
        KioskActivity activity = App.launch().get();

        App.click(App.shownCell(activity, "Free sample"), "LOAD");
        App.await(() -> App.describe(App.shownCell(activity, "Free sample")).contains("[CANCEL]"));
        ViewGroup cell = (ViewGroup) App.shownCell(activity, "Free sample");
        // While downloading, the cell's last child is its progress bar.
        assertTrue(cell.getChildAt(cell.getChildCount() - 1) instanceof ProgressBar);
        App.click(cell, "CANCEL");
        App.await(() -> App.describe(App.shownCell(activity, "Free sample")).contains("[LOAD]"));
        // Lets any late download work run, so the checks below see the final state.
        App.settle();

        assertEquals(KioskConstants.DOWNLOAD_STATUS_NOT_STARTED, status("dl_free_sample"));
        assertTrue(App.toasts.contains("Download canceled."));
        assertFalse(App.toasts.contains("Download done. Processing..."));

        // A second LOAD after the cancel must download everything, including noise.bin.
        App.click(App.shownCell(activity, "Free sample"), "LOAD");
        App.await(() -> status("dl_free_sample") == KioskConstants.DOWNLOAD_STATUS_COMPLETED);
        assertTrue(new File(KioskSingleton.getInstance().pathToIssueFolder("dl_free_sample"), "noise.bin").isFile());
    }

    @Test
    public void failingDownloadIsRetriedThenReportedAndReset() throws Exception {
        // The catalogue names a content folder that was never created, so the download of this
        // issue fails.
        server = App.startServer(catalogue("missing"));
        KioskActivity activity = App.launch().get();

        App.click(App.shownCell(activity, "Free sample"), "LOAD");
        App.await(() -> App.toasts.contains("Download failed. Please try again later."));
        App.await(() -> App.describe(App.shownCell(activity, "Free sample")).contains("[LOAD]"));

        assertEquals(KioskConstants.DOWNLOAD_STATUS_NOT_STARTED, status("dl_free_sample"));
        // list returns null when the path is not a folder, so no issue folder is left behind after
        // the failure.
        assertNull(new File(KioskSingleton.getInstance().pathToIssueFolder("dl_free_sample")).list());
    }

    @Test
    public void refusedUriAndBrokenZipTakeTheFailurePaths() throws Exception {
        server = App.startServer();
        KioskActivity activity = App.launch().get();
        // "local" is seeded only into the local store and is missing from the server's catalogue,
        // so the download cannot be started.
        App.seed("local|Local only|2026-12-10T00:00:00.000Z|true|0");
        activity.findViewById(R.id.btn_downloaded).performClick();
        // Switching to the downloaded filter and back to all rebuilds the grid so the new row
        // appears.
        activity.findViewById(R.id.btn_all).performClick();
        App.settle();

        App.click(App.shownCell(activity, "Local only"), "LOAD");
        App.await(() -> App.toasts.contains("App can not start download. Please try again later."));
        App.await(() -> App.describe(App.shownCell(activity, "Local only")).contains("[LOAD]"));

        KioskSingleton kiosk = KioskSingleton.getInstance();
        // Writes text that is not a zip where the downloaded zip would go, then reports the
        // download as done, so unzipping fails.
        Files.write(Paths.get(kiosk.pathForIssueZipFile("dl_free_sample")), "not a zip".getBytes());
        // What DownloadSingleton reports when the zip has arrived.
        ((IssuesFragment) activity.getFragmentManager().findFragmentById(R.id.issues)).onDownloadDone("dl_free_sample");
        App.await(() -> App.toasts.contains("Download failed. Please try again later."));
        App.await(() -> status("dl_free_sample") == KioskConstants.DOWNLOAD_STATUS_NOT_STARTED);
        App.settle();
        // After the failed unzip, the bad zip file has been removed.
        assertFalse(new File(kiosk.pathForIssueZipFile("dl_free_sample")).exists());
    }
}
