/*
 * Checks the issue grid, its filter buttons and the toolbar against a store seeded with four
 * issues before the activity starts. setUp marks "feb" as deleted through the content provider,
 * marks "dec" as downloaded and copies a stub cover image for "mar" only. Each test launches
 * offline and then reads the grid cells as text through App.cells. The tests cover newest-first
 * ordering, the per-cell buttons, cell recycling by the adapter, reloads when a filter is chosen,
 * and the free-magazine layout with fewer filters.
 */
package au.com.ralnovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;

import au.com.ralnovel.database.GridIssueInfo;
import au.com.ralnovel.database.KioskProvider;
import au.com.ralnovel.pdfpush.KioskActivity;
import au.com.ralnovel.pdfpush.KioskSingleton;
import au.com.ralnovel.pdfpush.R;
import au.com.ralnovel.utils.KioskConstants;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The issue grid, its filters and the toolbar, on a store filled before the start. */
@RunWith(RobolectricTestRunner.class)
public class IssueGridTest {

    private KioskSingleton kiosk;

    @Before
    public void setUp() throws Exception {
        App.reset();
        kiosk = KioskSingleton.getInstance();
        App.seed("jan|January|2026-01-01T00:00:00.000Z|false|2.99",
                "mar|March|2026-03-01T00:00:00.000Z|true|0",
                "feb|February|2026-02-01T00:00:00.000Z|false|2.99",
                "dec|December|2025-12-01T00:00:00.000Z|true|0");
        // The update goes through the ContentResolver with a productId selection, so "feb" is
        // hidden only by its dbStatus; the row itself stays in the store.
        ContentValues deleted = new ContentValues();
        deleted.put("dbStatus", KioskConstants.DB_STATUS_DELETED);
        RuntimeEnvironment.getApplication().getContentResolver().update(
                KioskProvider.CONTENT_URI, deleted, "productId=?", new String[]{"feb"});
        kiosk.updateDownloadStatus("dec", KioskConstants.DOWNLOAD_STATUS_COMPLETED);
        // Only "mar" gets a cover file, which is why March's cover ImageView has a drawable while
        // January's has none.
        try (FileOutputStream cover = new FileOutputStream(kiosk.filePathForCover("mar"))) {
            cover.write(Files.readAllBytes(Paths.get("stubs/catalogue/covers/dl_2026_11.jpg")));
        }
    }

    @Test
    public void gridShowsIssuesNewestFirstWithTheirButtons() {
        App.offline();
        KioskActivity activity = App.launch().get();

        // Issues are ordered by issue date, newest first; "feb" is left out as deleted, and the
        // downloaded "dec" cell shows only its image.
        assertEquals(Arrays.asList("[image] [LOAD] [March]", "[image] [...] [January]", "[image]"), App.cells(activity));
        assertNotNull(((ImageView) App.cell(activity, "March").findViewById(R.id.gridIssueCover)).getDrawable());
        assertNull(((ImageView) App.cell(activity, "January").findViewById(R.id.gridIssueCover)).getDrawable());

        // A cell of a downloading issue with a cover, recycled for an issue with neither.
        GridView grid = activity.findViewById(R.id.gridview);
        ((GridIssueInfo) grid.getAdapter().getItem(0)).downloadStatus = KioskConstants.DOWNLOAD_STATUS_DOWNLOADING;
        // Without a convertView the adapter inflates a new cell; because the status was set to
        // downloading, a ProgressBar is added as the cell's last child.
        ViewGroup cell = (ViewGroup) grid.getAdapter().getView(0, null, grid);
        assertEquals(ProgressBar.class, cell.getChildAt(cell.getChildCount() - 1).getClass());
        // Passing that cell back as convertView for January checks that recycling removes the
        // progress bar (leaving two children) and clears the old cover.
        grid.getAdapter().getView(1, cell, grid);
        assertEquals("[image] [...] [January]", App.describe(cell).trim());
        assertEquals(2, cell.getChildCount());
        assertNull(((ImageView) cell.findViewById(R.id.gridIssueCover)).getDrawable());
    }

    @Test
    public void filtersReloadTheGrid() {
        App.offline();
        KioskActivity activity = App.launch().get();

        // With the downloaded filter only "dec" is left, shown as an image with no buttons.
        activity.findViewById(R.id.btn_downloaded).performClick();
        App.settle();
        assertEquals(Arrays.asList("[image]"), App.cells(activity));

        // With this seed, both the purchased filter and the all filter give three cells; the all
        // filter also leaves both toolbar buttons visible.
        activity.findViewById(R.id.btn_purchased).performClick();
        App.settle();
        assertEquals(3, App.cells(activity).size());

        activity.findViewById(R.id.btn_all).performClick();
        App.settle();
        assertEquals(3, App.cells(activity).size());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_subscriptions).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_purchases).getVisibility());
    }

    @Test
    public void freeMagazineHasNoPurchasedFilter() {
        // The flag is set before launch, so the layout is built with two filters and no purchased
        // button, against the three filters of a paid magazine.
        kiosk.settings.isFreeMagazine = true;
        App.offline();
        KioskActivity activity = App.launch().get();

        RadioGroup filters = activity.findViewById(R.id.seg_issues);
        assertEquals(2, filters.getChildCount());
        assertNull(activity.findViewById(R.id.btn_purchased));
    }
}
