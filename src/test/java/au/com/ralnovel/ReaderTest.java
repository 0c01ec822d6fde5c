/*
 * Checks the reader's pages and thumbnails bar on the sample issue under Robolectric. It covers
 * where page bitmaps come from, the page-changed broadcast, saving the page across a close, a file
 * that is not a PDF, and the bars that taps toggle. Each test gets the sample file in setUp and
 * opens its own reader. pageBitmap and assertColor read pixels back from the views, so rendering
 * is checked by colour within a small tolerance.
 */
package au.com.ralnovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.ralnovel.reader.ReaderActivity;
import au.com.ralnovel.reader.R;
import au.com.ralnovel.reader.view.PageView;
import au.com.ralnovel.reader.view.ReaderView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Pages and the thumbnails bar. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

    private File pdf;

    @Before
    public void setUp() throws Exception {
        App.reset();
        pdf = App.sampleIssue();
    }

    private static Bitmap pageBitmap(ReaderView reader, int page) {
        // Page containers are tagged with their position. The page view is the container's first
        // child, and its first child is the ImageView, whose drawable must be a BitmapDrawable or
        // the cast fails.
        ViewGroup pageView = (ViewGroup) ((ViewGroup) reader.findViewWithTag(page)).getChildAt(0);
        return ((BitmapDrawable) ((ImageView) pageView.getChildAt(0)).getDrawable()).getBitmap();
    }

    @Test
    public void pagesRenderFromPageImagesOrTheRendererAndBroadcastThePage() {
        // Deleting 2.jpg before opening leaves page index 1 with no image file, so it must come
        // from the renderer, while page 0 still loads its 300-pixel-wide image.
        new File(pdf.getParentFile(), "pages/2.jpg").delete();
        List<Integer> pages = new ArrayList<>();
        // The receiver is registered before the reader opens and records each PAGE_NUMBER extra;
        // the list must hold exactly one entry, 1, so no broadcast is counted for opening on page
        // 0.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                pages.add(intent.getIntExtra("PAGE_NUMBER", -1));
            }
        }, new IntentFilter(ReaderView.PAGE_NUMBER_CHANGED));
        ReaderView reader = App.openReader(pdf).get().findViewById(R.id.reader_view);

        assertEquals(4, reader.getAdapter().getCount());
        Bitmap image = pageBitmap(reader, 0);
        assertEquals(300, image.getWidth());
        assertColor(0xFFF59D, image.getPixel(150, 20));

        reader.setCurrentItem(1, false);
        App.settle();
        Bitmap rendered = pageBitmap(reader, 1);
        // A rendered page is wider than the 300-pixel image, which tells the two sources apart.
        assertTrue(rendered.getWidth() > 300);
        assertColor(0xA5D6A7, rendered.getPixel(10, 10));
        assertEquals(List.of(1), pages);

        // The page is rendered again while its last render still runs.
        PageView page = (PageView) ((ViewGroup) reader.findViewWithTag(1)).getChildAt(0);
        // Two render calls in a row start a second render while the first is still running; after
        // settling, the page must still show the rendered colour.
        page.render();
        page.render();
        App.settle();
        assertColor(0xA5D6A7, pageBitmap(reader, 1).getPixel(10, 10));
    }

    @Test
    public void pageAndModeAreSavedOnStopAndRestoredOnOpen() {
        ActivityController<ReaderActivity> first = App.openReader(pdf);
        ReaderView reader = first.get().findViewById(R.id.reader_view);
        // Page 2 is set, and then the controller goes through pause, stop and destroy; a new
        // reader on the same file must open at page 2.
        reader.setCurrentItem(2, false);
        first.pause().stop().destroy();
        App.settle();

        ReaderView reopened = App.openReader(pdf).get().findViewById(R.id.reader_view);
        assertEquals(2, reopened.getCurrentItem());
    }

    @Test
    public void unreadableFileToastsAndCloses() throws Exception {
        File broken = new File(pdf.getParentFile(), "broken.pdf");
        // The file is text with a .pdf name. Only create runs, and the reader must finish and
        // toast the message with the file's path.
        Files.write(broken.toPath(), "not a pdf".getBytes());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReaderActivity.class)
                .putExtra("PDF_URL", broken.getPath()).putExtra("PDF_TITLE", "Broken");
        ReaderActivity activity = Robolectric.buildActivity(ReaderActivity.class, intent).create().get();
        App.settle();

        assertTrue(activity.isFinishing());
        assertEquals("Failed to open document: " + broken.getPath(), App.toasts.get(0));
    }

    @Test
    public void tapsShowAndHideTheBarsAndThumbnailsGoToTheirPage() {
        ReaderActivity activity = App.openReader(pdf).get();
        ReaderView reader = activity.findViewById(R.id.reader_view);
        ViewPager thumbs = activity.findViewById(R.id.thumbs_bar);
        TextView title = activity.findViewById(R.id.title);
        View actionBar = (View) title.getParent();
        assertEquals("Sample", title.getText().toString());

        // Tapping mid-page hides both bars as INVISIBLE, not GONE, and a second tap shows them
        // again.
        App.tapPage(reader, 150, 250);
        assertEquals(View.INVISIBLE, thumbs.getVisibility());
        assertEquals(View.INVISIBLE, actionBar.getVisibility());
        App.tapPage(reader, 150, 250);
        assertEquals(View.VISIBLE, thumbs.getVisibility());
        assertEquals(View.VISIBLE, actionBar.getVisibility());

        assertEquals(4, thumbs.getAdapter().getCount());
        // The thumbnail for page 3 is found by its position tag and already has a drawable;
        // clicking it moves the reader to page 3.
        assertTrue(((ImageView) thumbs.findViewWithTag(3)).getDrawable() != null);
        thumbs.findViewWithTag(3).performClick();
        App.settle();
        assertEquals(3, reader.getCurrentItem());

        View selected = thumbs.findViewWithTag(3);
        Bitmap bar = Bitmap.createBitmap(thumbs.getWidth(), thumbs.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bar);
        // The pager draws at its scroll offset, so translating by -scrollX maps the visible window
        // to the bitmap's origin. x is then the selected thumbnail's centre: left 450, scrollX 300
        // and width 100 give 450 - 300 + 50 = 200.
        canvas.translate(-thumbs.getScrollX(), 0);
        thumbs.draw(canvas);
        int x = selected.getLeft() - thumbs.getScrollX() + selected.getWidth() / 2;
        // A pixel two below the thumbnail's top edge and one at its middle are checked against two
        // expected colours.
        assertColor(0xFF9800, bar.getPixel(x, selected.getTop() + 2));
        assertColor(0xCE93D8, bar.getPixel(x, selected.getTop() + selected.getHeight() / 2));
    }

    private static void assertColor(int expected, int actual) {
        // Compares the blue, green and red bytes (shifts 0, 8 and 16) and ignores alpha; each byte
        // must differ by less than 12. For expected 0xA5D6A7 and actual 0xFFA0D8B0 the differences
        // are 9, 2 and 5, so the check passes. The failure message is the actual colour in hex.
        for (int shift = 0; shift < 24; shift += 8) {
            assertTrue(Integer.toHexString(actual), Math.abs((expected >> shift & 0xFF) - (actual >> shift & 0xFF)) < 12);
        }
    }
}
