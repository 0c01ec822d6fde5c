/*
 * Checks the rules the reader builds on: how a link's URL scheme picks its kind, how overlay URLs
 * are split into flags, position and mask, how view positions map to page numbers, how bitmap
 * sample sizes are chosen, how double-page spreads are built, and how cancelling a page-render
 * task waits for it. Most checks are direct calls. The spread test opens the sample issue through
 * ReaderCore, and the cancel test runs a real background task.
 */
package au.com.ralnovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Looper;
import android.os.Parcel;

import au.com.ralnovel.core.CancellableAsyncTask;
import au.com.ralnovel.core.Helper;
import au.com.ralnovel.core.LinkInfo;
import au.com.ralnovel.core.LinkInfoExternal;
import au.com.ralnovel.core.LinkInfoInternal;
import au.com.ralnovel.core.OverlayType;
import au.com.ralnovel.core.PageMode;
import au.com.ralnovel.core.ReaderCore;
import au.com.ralnovel.reader.overlay.OverlayParams;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the reader jobs rest on: link kinds, overlay links, page numbering, spreads and the
 * page renders' cancel.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

    @Test
    public void linkKindsComeFromTheUrlScheme() {
        // Scheme matching ignores case, as "HTTP" shows. Unknown schemes, text with no scheme, and
        // null all give UNRECOGNIZED rather than an error.
        assertEquals(OverlayType.HTTP, OverlayType.fromUrl("HTTP://example.com"));
        assertEquals(OverlayType.MAIL, OverlayType.fromUrl("mailto:a@b.c"));
        assertEquals(OverlayType.SLIDESHOW, OverlayType.fromUrl("slideshow-auto://x/"));
        assertEquals(OverlayType.UNRECOGNIZED, OverlayType.fromUrl("ftp://x"));
        assertEquals(OverlayType.UNRECOGNIZED, OverlayType.fromUrl("no scheme"));
        assertEquals(OverlayType.UNRECOGNIZED, OverlayType.fromUrl(null));
    }

    @Test
    public void overlayLinksCarryFlagsPositionAndMask() throws Exception {
        // After the resource name come five Y/N flags, then four numbers and a mask file. The
        // assertions read the flags in order as autoClose, autoPlay, close button, control bar and
        // full screen.
        LinkInfoExternal link = new LinkInfoExternal(1, 2, 3, 4, "video://clip.mp4/Y/N/Y/N/Y/10/40/110/20/mask.png");
        OverlayParams params = OverlayParams.parse(link);
        assertEquals("clip.mp4", params.resource);
        assertTrue(params.autoClose && !params.autoPlay && params.shouldHaveCloseButton);
        assertTrue(!params.shouldHaveControlBar && params.autoFullScreen);
        // These four numbers in the URL give the position rectangle (20, 40, 220, 80), and since
        // the URL supplies a position, isPositionFromLink is false.
        assertEquals(new RectF(20, 40, 220, 80), params.position);
        assertFalse(params.isPositionFromLink);
        assertEquals("mask.png", params.mask);

        // With flags but no numbers, the overlay takes its position from the link's own rectangle,
        // (1, 2, 3, 4).
        OverlayParams fromLink = OverlayParams.parse(new LinkInfoExternal(1, 2, 3, 4, "html://page.html/N/N/Y/N/N/"));
        assertTrue(fromLink.isPositionFromLink);
        assertEquals(new RectF(1, 2, 3, 4), fromLink.position);

        // A URL with no flags still yields its resource and mask, "slides" and "mask.png".
        OverlayParams simple = OverlayParams.parse(new LinkInfoExternal(1, 2, 3, 4, "slideshow://slides/mask.png"));
        assertEquals("slides", simple.resource);
        assertEquals("mask.png", simple.mask);
        // A mailto link is not an overlay, so parsing it throws.
        assertThrows(IllegalArgumentException.class, () -> OverlayParams.parse(new LinkInfoExternal(1, 2, 3, 4, "mailto:x")));

        Parcel parcel = Parcel.obtain();
        params.writeToParcel(parcel, 0);
        // The read position is rewound to the start before reading the parcel back.
        parcel.setDataPosition(0);
        OverlayParams copy = (OverlayParams) OverlayParams.CREATOR.createFromParcel(parcel);
        assertEquals(params.url, copy.url);
        assertEquals(params.position, copy.position);
        assertTrue(copy.autoClose && copy.autoFullScreen && !copy.autoPlay);
    }

    @Test
    public void pageNumbersAndSampleSizes() {
        // In double-page mode, position 0 is page 0, while positions 3 and 4 both map to page 2.
        // In fit-width mode, positions and pages are the same.
        assertEquals(0, Helper.getActualPage(PageMode.DOUBLE_PAGES, 0));
        assertEquals(2, Helper.getActualPage(PageMode.DOUBLE_PAGES, 3));
        assertEquals(2, Helper.getActualPage(PageMode.DOUBLE_PAGES, 4));
        assertEquals(3, Helper.getActualPage(PageMode.FIT_WIDTH, 3));

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = 4000;
        options.outHeight = 3000;
        // Shrinking a 4000 by 3000 image to 1000 by 750 gives a sample size of 2, an image already
        // at its target size gives 1, and a 500 by 300 target gives 4.
        assertEquals(2, Helper.calculateInSampleSize(options, new Point(1000, 750)));
        assertEquals(1, Helper.calculateInSampleSize(options, new Point(4000, 3000)));
        assertEquals(4, Helper.calculateInSampleSize(options, new Point(500, 300)));
    }

    @Test
    public void doublePagesMakeSpreadsWithRightPageLinksShifted() throws Exception {
        // The sample issue has four pages. With double pages they become three views: the cover
        // alone, a spread, and the last page alone.
        ReaderCore core = ReaderCore.createInstance(App.sampleIssue().getPath(), "Sample");
        assertEquals(4, core.countPages());
        core.setPageMode(PageMode.DOUBLE_PAGES);

        assertEquals(3, core.countPages());
        PointF cover = core.getPageSize(0);
        PointF last = core.getPageSize(2);
        // The asserted sizes are 600 by 400 for the cover and 600 wide for the last page.
        assertEquals(600f, cover.x, 0);
        assertEquals(400f, cover.y, 0);
        assertEquals(600f, last.x, 0);

        List<LinkInfo> coverLinks = core.getPageLinks(0);
        assertEquals(3, coverLinks.size());
        // The cover's first link has an offsetX of 300 and jumps to page 2. Its rectangle stays in
        // page units, (20, 30, 140, 60).
        assertEquals(300f, coverLinks.get(0).offsetX, 0);
        assertEquals(2, ((LinkInfoInternal) coverLinks.get(0)).pageNumber);
        assertEquals(new RectF(20, 30, 140, 60), coverLinks.get(0).rect);

        List<LinkInfo> spread = core.getPageLinks(1);
        assertEquals(3, spread.size());
        // The spread's first link has no offset and keeps its full overlay URL.
        assertEquals(0f, spread.get(0).offsetX, 0);
        assertEquals("slideshow://slides/N/N/Y/N/N/", ((LinkInfoExternal) spread.get(0)).url);
    }

    @Test
    public void cancelAndWaitWaitsForTheRunningTaskAndDropsItsResult() throws Exception {
        CountDownLatch started = new CountDownLatch(1);
        AtomicBoolean finished = new AtomicBoolean();
        AtomicBoolean delivered = new AtomicBoolean();
        CancellableAsyncTask<Void, Void, Void> task = new CancellableAsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Signals the test thread that the background work has started before it sleeps,
                // so the cancel hits a task that is already running.
                started.countDown();
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    // If the cancel interrupted the sleep, the task would return here without
                    // setting finished.
                    return null;
                }
                finished.set(true);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                delivered.set(true);
            }
        };
        task.execute();
        started.await();

        // cancelAndWait has to block until doInBackground returns. If it had interrupted the sleep
        // or returned early, finished would still be false.
        task.cancelAndWait();
        assertTrue(finished.get());
        // Running the main looper's queued work would deliver onPostExecute if the cancelled
        // result had been posted.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(delivered.get());
    }
}
