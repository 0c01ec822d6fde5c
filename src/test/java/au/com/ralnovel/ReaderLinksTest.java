/*
 * Drives the reader on the sample issue under Robolectric and checks what its links do. Each test
 * opens a fresh reader in setUp and finds the current page's view by its position tag. It taps
 * page points through App.tapPage. Intents for started activities are read back with
 * shadowOf(activity).getNextStartedActivity, which records them instead of launching them. Open
 * overlays are found as children of the page view, and the last test builds SlideshowActivity
 * itself from the recorded intent.
 */
package au.com.ralnovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import au.com.ralnovel.reader.ReaderActivity;
import au.com.ralnovel.reader.R;
import au.com.ralnovel.reader.overlay.OverlayParams;
import au.com.ralnovel.reader.overlay.OverlayView;
import au.com.ralnovel.reader.overlay.html.HtmlView;
import au.com.ralnovel.reader.overlay.slideshow.SlideshowActivity;
import au.com.ralnovel.reader.overlay.slideshow.SlideshowView;
import au.com.ralnovel.reader.overlay.video.OverlayVideoView;
import au.com.ralnovel.reader.view.ReaderView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Links on the sample issue's pages: highlight, internal, web, mail and media overlays. */
@RunWith(RobolectricTestRunner.class)
public class ReaderLinksTest {

    private ReaderActivity activity;
    private ReaderView reader;

    @Before
    public void setUp() throws Exception {
        App.reset();
        // openReader gives an ActivityController and get() takes the activity from it; the reader
        // view is looked up once and used by every helper below.
        activity = App.openReader(App.sampleIssue()).get();
        reader = activity.findViewById(R.id.reader_view);
    }

    private ViewGroup pageView() {
        // Each page container in the pager carries its position as its tag, so the current item's
        // container is found by tag, and its first child is the page view that the helpers search.
        return (ViewGroup) ((ViewGroup) reader.findViewWithTag(reader.getCurrentItem())).getChildAt(0);
    }

    /**
     * Returns the first OverlayView child of the current page, or null when no overlay is open;
     * the tests use null to prove that a close button removed the overlay.
     */
    private OverlayView overlay() {
        ViewGroup page = pageView();
        for (int i = 0; i < page.getChildCount(); i++) {
            if (page.getChildAt(i) instanceof OverlayView) {
                return (OverlayView) page.getChildAt(i);
            }
        }
        return null;
    }

    /** The highlight layer's colour over the internal link of page 1. */
    private int highlightOverLink() {
        // The layer is the last child that is neither an ImageView nor a ProgressBar. Only that
        // child is drawn into a blank ARGB bitmap, so a pixel of 0 (fully transparent) means the
        // layer paints nothing there.
        ViewGroup page = pageView();
        View layer = null;
        for (int i = 0; i < page.getChildCount(); i++) {
            if (!(page.getChildAt(i) instanceof ImageView) && !(page.getChildAt(i) instanceof ProgressBar)) {
                layer = page.getChildAt(i);
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
        layer.draw(new Canvas(bitmap));
        // The point (80, 45) is given on a 300-wide page and scaled by the view's width on both
        // axes, which keeps the aspect ratio; on a 600-pixel-wide page it samples pixel (160, 90).
        return bitmap.getPixel((int) (80 * page.getWidth() / 300f), (int) (45 * page.getWidth() / 300f));
    }

    @Test
    public void highlightToggleAndInternalWebAndMailLinks() {
        // Highlighting starts off, so the layer is transparent over the link; opening the more
        // menu and choosing links turns the highlight on.
        assertEquals(0, highlightOverLink());
        activity.findViewById(R.id.more).performClick();
        App.settle();
        activity.findViewById(R.id.links).performClick();
        App.settle();
        assertNotEquals(0, highlightOverLink());

        // A web link opens with ACTION_VIEW on its URL.
        App.tapPage(reader, 220, 45);
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://example.com/dartford", web.getDataString());

        // A mail link is wrapped in a chooser; the SENDTO intent with the mailto address sits in
        // the chooser's EXTRA_INTENT.
        App.tapPage(reader, 80, 365);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:editor@example.com", mail.getDataString());

        // The internal link moves the reader to page index 2.
        App.tapPage(reader, 80, 45);
        assertEquals(2, reader.getCurrentItem());
    }

    @Test
    public void mediaLinksOpenOverlaysThatClose() {
        // Media links are on page index 1, reached without smooth scrolling.
        reader.setCurrentItem(1, false);
        App.settle();

        // Each tap opens one kind of overlay, and its close button removes it before the next tap,
        // so overlay() only ever finds the newest one.
        App.tapPage(reader, 80, 185);
        assertTrue(overlay() instanceof OverlayVideoView);
        overlay().findViewById(R.id.close).performClick();
        App.settle();
        assertEquals(null, overlay());

        App.tapPage(reader, 80, 285);
        assertTrue(overlay() instanceof HtmlView);
        overlay().findViewById(R.id.close).performClick();
        App.settle();
        assertEquals(null, overlay());

        App.tapPage(reader, 80, 85);
        SlideshowView slideshow = (SlideshowView) overlay();
        assertEquals(2, slideshow.getViewPager().getAdapter().getCount());
        slideshow.findViewById(R.id.close).performClick();
        App.settle();
        assertEquals(null, overlay());
    }

    @Test
    public void slideshowGoesFullScreenInSlideshowActivity() {
        reader.setCurrentItem(1, false);
        App.settle();
        App.tapPage(reader, 80, 85);
        SlideshowView slideshow = (SlideshowView) overlay();
        // Moving to slide index 1 first means the full-screen intent must carry that index as the
        // current slide.
        slideshow.getViewPager().setCurrentItem(1, false);

        // A tap on the slideshow pager starts SlideshowActivity with the image list, the current
        // slide and the overlay params.
        App.tap(slideshow.getViewPager(), 20, 20);
        Intent fullScreen = shadowOf(activity).getNextStartedActivity();
        assertEquals(SlideshowActivity.class.getName(), fullScreen.getComponent().getClassName());
        assertEquals(2, fullScreen.getStringArrayExtra(SlideshowActivity.IMAGES_KEY).length);
        assertEquals(1, fullScreen.getIntExtra(SlideshowActivity.CURRENT_SLIDE_KEY, -1));
        OverlayParams params = fullScreen.getParcelableExtra(SlideshowActivity.OVERLAY_PARAMS_KEY);
        assertEquals("slides", params.resource);

        // A slideshow that goes full screen by itself stays open there, and keeps its slides when
        // the screen is recreated.
        params.autoFullScreen = true;
        // The changed params are put back into the intent. setup runs the activity through create,
        // start and resume, and the activity must not be finishing afterwards.
        fullScreen.putExtra(SlideshowActivity.OVERLAY_PARAMS_KEY, params);
        ActivityController<SlideshowActivity> controller = Robolectric.buildActivity(SlideshowActivity.class, fullScreen).setup();
        App.settle();
        assertFalse(controller.get().isFinishing());
        // After recreate, get() returns the new activity instance; the slide index 1 and the
        // loaded bitmap of slide 1 must survive.
        controller.recreate();
        App.settle();
        SlideshowActivity full = controller.get();
        SlideshowView fullView = (SlideshowView) full.findViewById(R.id.view_pager).getParent();
        assertEquals(1, fullView.getViewPager().getCurrentItem());
        ImageView slide = fullView.getViewPager().findViewWithTag(1);
        assertNotNull(((BitmapDrawable) slide.getDrawable()).getBitmap());
        // Back returns the shown slide index in the result intent.
        full.onBackPressed();
        assertEquals(1, shadowOf(full).getResultIntent().getIntExtra(SlideshowActivity.CURRENT_SLIDE_KEY, -1));
    }
}
