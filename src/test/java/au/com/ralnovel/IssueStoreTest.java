/*
 * Checks KioskProvider through a ContentResolver on its directory uri and its single-row uri, its
 * rejection of unknown uris, and the two data calls of KioskSingleton that load rows from the
 * server's JSON and from bundled seed data. The helper issue builds a minimal row with a productId
 * and one timestamp. productIds runs a one-column query and returns the ids in cursor order. Each
 * test starts from App.reset, and the store tests insert their rows themselves.
 */
package au.com.ralnovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import au.com.ralnovel.database.GridIssueInfo;
import au.com.ralnovel.database.KioskProvider;
import au.com.ralnovel.pdfpush.KioskSingleton;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The issue store (KioskProvider and the singleton's data calls) and the seed data. */
@RunWith(RobolectricTestRunner.class)
public class IssueStoreTest {

    private ContentResolver resolver;

    @Before
    public void setUp() throws Exception {
        App.reset();
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    /**
     * The same value is used for issueDate and modifiedOn, so the sort order in the tests depends
     * on that single number.
     */
    private static ContentValues issue(String productId, long issueDate) {
        ContentValues values = new ContentValues();
        values.put("productId", productId);
        values.put("issueDate", issueDate);
        values.put("modifiedOn", issueDate);
        return values;
    }

    private List<String> productIds(Uri uri, String selection, String... args) {
        List<String> ids = new ArrayList<>();
        // try-with-resources closes the cursor even when an assertion or exception ends the loop
        // early.
        try (Cursor cursor = resolver.query(uri, new String[]{"productId"}, selection, args, null)) {
            while (cursor.moveToNext()) {
                ids.add(cursor.getString(0));
            }
        }
        return ids;
    }

    @Test
    public void providerQueriesInsertsUpdatesAndDeletesOnBothUriForms() {
        Uri first = resolver.insert(KioskProvider.CONTENT_URI, issue("a", 1000));
        Uri second = resolver.insert(KioskProvider.CONTENT_URI, issue("b", 2000));
        // The first row gets id 1, so its item uri is the directory uri with /1 appended.
        assertEquals(KioskProvider.CONTENT_URI + "/1", first.toString());
        // A second insert with the existing productId "a" is refused: insert returns null and no
        // row is added, as the two-row results below show.
        assertEquals(null, resolver.insert(KioskProvider.CONTENT_URI, issue("a", 3000)));

        // With no sort order given, "b" (2000) comes before "a" (1000), so the newer row is listed
        // first.
        assertEquals(List.of("b", "a"), productIds(KioskProvider.CONTENT_URI, null));
        assertEquals(List.of("a"), productIds(first, null));
        // On an item uri the selection is combined with the row id, so asking row 1 for productId
        // "b" matches nothing.
        assertEquals(List.of(), productIds(first, "productId=?", "b"));

        ContentValues title = new ContentValues();
        title.put("displayName", "Renamed");
        // Update on the item uri changes only row 2; adding "isFree=1" there matches nothing, and
        // the directory uri without a selection updates both rows.
        assertEquals(1, resolver.update(second, title, null, null));
        assertEquals(0, resolver.update(second, title, "isFree=1", null));
        assertEquals(2, resolver.update(KioskProvider.CONTENT_URI, title, null, null));

        // The MIME types tell the list form apart from the single-row form of the same content
        // type.
        assertEquals("vnd.android.cursor.dir/vnd.ralnovel.pdfpush.issue", resolver.getType(KioskProvider.CONTENT_URI));
        assertEquals("vnd.android.cursor.item/vnd.ralnovel.pdfpush.issue", resolver.getType(first));

        // Delete works by item uri and by selection on the directory uri, each removing one row
        // here.
        assertEquals(1, resolver.delete(first, null, null));
        assertEquals(List.of("b"), productIds(KioskProvider.CONTENT_URI, null));
        assertEquals(1, resolver.delete(KioskProvider.CONTENT_URI, "productId=?", new String[]{"b"}));
    }

    @Test
    public void providerRefusesUnknownUris() {
        // Only the issue paths are matched; a different path, or a non-numeric id after the table
        // path, throws IllegalArgumentException on every call shown.
        Uri unknown = Uri.parse("content://" + KioskProvider.AUTHORITY + "/covers");
        assertThrows(IllegalArgumentException.class, () -> resolver.getType(unknown));
        assertThrows(IllegalArgumentException.class, () -> resolver.update(unknown, new ContentValues(), null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.delete(unknown, null, null));
        assertThrows(IllegalArgumentException.class,
                () -> resolver.delete(Uri.parse(KioskProvider.CONTENT_URI + "/abc"), null, null));
    }

    @Test
    public void upsertInsertsNewAndUpdatesExistingIssues() throws Exception {
        App.seed("jan|January|2026-01-01T00:00:00.000Z|false|2.99");
        // "jan" comes back as updated, now free at price "0"; "feb" is added as not free with a
        // JSON null price.
        JSONArray changed = new JSONArray()
                .put(new JSONObject().put("modifiedOn", "2026-02-01T00:00:00.000Z").put("dbStatus", "updated")
                        .put("productId", "jan").put("displayName", "January (new)").put("description", "d")
                        .put("issueDate", "2026-01-01T00:00:00.000Z").put("isFree", true).put("issuePrice", "0"))
                .put(new JSONObject().put("modifiedOn", "2026-02-01T00:00:00.000Z").put("dbStatus", "added")
                        .put("productId", "feb").put("displayName", "February").put("description", "d")
                        .put("issueDate", "2026-02-01T00:00:00.000Z").put("isFree", false).put("issuePrice", JSONObject.NULL));

        // upsertData returns the number of rows it inserted or updated, here one of each.
        assertEquals(2, KioskSingleton.getInstance().upsertData(changed));

        List<GridIssueInfo> issues = KioskSingleton.getInstance().getAllGridIssueInfos();
        assertEquals(2, issues.size());
        assertEquals("February", issues.get(0).displayName);
        // The newer "feb" comes first; the tests expect isPurchased 0 for the non-free "feb" and 1
        // for "jan", which was made free.
        assertEquals(0, issues.get(0).isPurchased);
        assertEquals("January (new)", issues.get(1).displayName);
        assertEquals(1, issues.get(1).isPurchased);
        // An object with only a productId changes nothing and counts 0.
        assertEquals(0, KioskSingleton.getInstance().upsertData(new JSONArray().put(new JSONObject().put("productId", "x"))));
    }

    @Test
    public void populateDatabaseLoadsTheSeedIssues() {
        // Loads the bundled seed: two issues, newest first, and "seed_issue_1" is still listed as
        // missing its cover afterwards.
        KioskSingleton.getInstance().populateDatabase();

        List<GridIssueInfo> issues = KioskSingleton.getInstance().getAllGridIssueInfos();
        assertEquals(2, issues.size());
        assertEquals("seed_issue_2", issues.get(0).productId);
        assertEquals(1, issues.get(0).isPurchased);
        assertEquals("seed_issue_1", issues.get(1).productId);
        assertTrue(KioskSingleton.getInstance().getMissingCoverIds().contains("seed_issue_1"));
    }
}
