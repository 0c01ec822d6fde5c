/*
 * Checks the reader's action bar against the sample issue PDF: page modes, bookmarks, outline,
 * share, help and home. open starts ReaderActivity on the current PDF and keeps its ReaderView,
 * and click presses a view and then settles pending work. iconColor reads a button's top-left
 * pixel to tell its states apart, receivers counts LocalBroadcastManager registrations through
 * reflection, and rows turns each child of a list or grid into its text. The bookmark test reopens
 * the reader after flushing preference writes and dropping the preferences cache, so saved
 * bookmarks must survive a process restart.
 */
package au.com.ralnovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.QueuedWork;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import au.com.ralnovel.core.PageMode;
import au.com.ralnovel.reader.HelpActivity;
import au.com.ralnovel.reader.ReaderActivity;
import au.com.ralnovel.reader.R;
import au.com.ralnovel.reader.view.ReaderView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The reader's action bar: page modes, bookmarks, outline, share, help and home. */
@RunWith(RobolectricTestRunner.class)
public class ReaderControlsTest {

    /**
     * One test replaces this with a two-page PDF that has no outline before it calls open.
     */
    private File pdf;
    private ReaderActivity activity;
    private ReaderView reader;

    @Before
    public void setUp() throws Exception {
        App.reset();
        pdf = App.sampleIssue();
    }

    private void open() {
        // Each call replaces both fields, so helpers used after a second open act on the new
        // screen.
        activity = App.openReader(pdf).get();
        reader = activity.findViewById(R.id.reader_view);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        App.settle();
    }

    private int iconColor(int id) {
        // Assumes the button's drawable is a BitmapDrawable; only the pixel at (0,0) is compared.
        return ((BitmapDrawable) ((ImageButton) activity.findViewById(id)).getDrawable()).getBitmap().getPixel(0, 0);
    }

    private int receivers() {
        // The private mReceivers map holds one entry per registered receiver, so its size counts
        // the registrations.
        return ((Map<?, ?>) ReflectionHelpers.getField(LocalBroadcastManager.getInstance(activity), "mReceivers")).size();
    }

    private static List<String> rows(ViewGroup list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(App.describe(list.getChildAt(i)).trim());
        }
        return rows;
    }

    @Test
    public void pageModePopupSwitchesWholePageFitWidthAndDoublePages() {
        open();
        reader.setCurrentItem(3, false);
        click(R.id.more);
        // The more group is opened first so that the page mode button can be clicked.
        assertEquals(0xFF43A047, iconColor(R.id.page_mode));

        click(R.id.page_mode);
        LinearLayout modes = (LinearLayout) App.popupContent();
        modes.findViewById(R.id.double_pages).performClick();
        App.settle();
        assertEquals(PageMode.DOUBLE_PAGES, reader.getPageMode());
        // The four pages become three items in double-page mode, and page index 3 falls in item 2.
        assertEquals(3, reader.getAdapter().getCount());
        assertEquals(2, reader.getCurrentItem());
        assertEquals(0xFF1E88E5, iconColor(R.id.page_mode));

        click(R.id.page_mode);
        // Reopening the popup marks the chosen mode with the tag "active".
        assertEquals("active", modes.findViewById(R.id.double_pages).getTag());
        modes.findViewById(R.id.fit_width).performClick();
        App.settle();
        assertEquals(PageMode.FIT_WIDTH, reader.getPageMode());
        // Fit width goes back to one item per page, and the reader returns to page index 3.
        assertEquals(4, reader.getAdapter().getCount());
        assertEquals(3, reader.getCurrentItem());
        assertEquals(0xFF8E24AA, iconColor(R.id.page_mode));
    }

    @Test
    public void bookmarksAreAddedRemovedListedAndGoToTheirPage() {
        open();
        reader.setCurrentItem(2, false);
        App.settle();
        assertEquals(0xFFFFFFFF, iconColor(R.id.add_remove_bookmark));
        click(R.id.add_remove_bookmark);
        // Adding a bookmark on page index 2 changes the icon color; adding and removing one on
        // page 0 restores the plain color.
        assertEquals(0xFFE53935, iconColor(R.id.add_remove_bookmark));

        reader.setCurrentItem(0, false);
        App.settle();
        click(R.id.add_remove_bookmark);
        click(R.id.add_remove_bookmark);
        assertEquals(0xFFFFFFFF, iconColor(R.id.add_remove_bookmark));

        click(R.id.bookmarks);
        GridView bookmarks = (GridView) App.popupContent();
        App.settle();
        // Only page index 2 is still bookmarked, and its label is one-based, so the row reads 3;
        // tapping the row returns to index 2.
        assertEquals(List.of("[image] [3]"), rows(bookmarks));
        bookmarks.getChildAt(0).performClick();
        App.settle();
        assertEquals(2, reader.getCurrentItem());

        reader.setCurrentItem(1, false);
        App.settle();
        // Index 1 is added and index 2, already bookmarked, is toggled off, leaving only index 1,
        // shown as 2 after the restart.
        click(R.id.add_remove_bookmark);
        reader.setCurrentItem(2, false);
        App.settle();
        click(R.id.add_remove_bookmark);
        // The process restarts: preferences are read again from their file.
        ReflectionHelpers.callStaticMethod(QueuedWork.class, "waitToFinish");
        // Clearing the ContextImpl cache makes the next getSharedPreferences read the file again
        // rather than reuse the objects in memory.
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(getClass().getClassLoader(), "android.app.ContextImpl"),
                "sSharedPrefsCache", null);
        open();
        click(R.id.bookmarks);
        App.settle();
        assertEquals(List.of("[image] [2]"), rows((GridView) App.popupContent()));
    }

    @Test
    public void outlineListsTheDocumentOutlineAndGoesToAnEntry() {
        open();
        click(R.id.outlines);
        ListView outline = (ListView) App.popupContent();
        App.settle();
        // The sample PDF's three outline entries are listed in order; the third one leads to page
        // index 3.
        assertEquals(List.of("[Cover]", "[Features]", "[Gallery]"), rows(outline));

        outline.getChildAt(2).performClick();
        App.settle();
        assertEquals(3, reader.getCurrentItem());
    }

    @Test
    public void documentWithoutOutlineOffersHome() throws Exception {
        pdf = new File(pdf.getParentFile(), "plain.pdf");
        try (PDDocument document = new PDDocument()) {
            document.addPage(new PDPage());
            document.addPage(new PDPage());
            // Saved beside the sample, so the new file sits in the same folder as the sample
            // issue's files.
            document.save(pdf);
        }
        open();
        click(R.id.outlines);
        ListView outline = (ListView) App.popupContent();
        App.settle();
        // A document without an outline gets only a Home entry.
        assertEquals(List.of("[Home]"), rows(outline));
    }

    @Test
    public void shareHelpAndHome() {
        App.mediaStore();
        open();
        click(R.id.more);

        click(R.id.share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().startsWith("content://media/"));

        // Closing the more group lets its receiver go; reopened, it shares the page now shown.
        int receivers = receivers();
        // Closing the more group unregisters exactly one receiver.
        click(R.id.more);
        assertEquals(receivers - 1, receivers());
        // Page files are named one-based, so 2.jpg is the image for page index 1; with it deleted,
        // share starts no activity.
        new File(pdf.getParentFile(), "pages/2.jpg").delete();
        reader.setCurrentItem(1, false);
        App.settle();
        click(R.id.more);
        click(R.id.share);
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        click(R.id.help);
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        // The help screen is built from the started intent to check the text it shows.
        Activity helpScreen = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
        assertTrue(App.describe(helpScreen.getWindow().getDecorView()).contains("Tap a page"));

        click(R.id.home);
        // Home finishes the reader activity.
        assertTrue(activity.isFinishing());
    }
}
