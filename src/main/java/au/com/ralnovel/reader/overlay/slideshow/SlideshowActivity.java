/*
 * Hosts a full-screen SlideshowView over a list of image paths and reports which slide the user
 * left on. onCreate reads the paths, overlay parameters and starting slide from the intent extras,
 * builds the view with a SlideshowAdapter and opens it at that slide. Both expanding and closing
 * the view end the activity through onBackPressed, which puts the current slide into the result
 * intent.
 */
package au.com.ralnovel.reader.overlay.slideshow;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import au.com.ralnovel.reader.R;
import au.com.ralnovel.reader.overlay.OverlayParams;
import au.com.ralnovel.reader.overlay.OverlayView;

import java.util.Arrays;

public class SlideshowActivity extends FragmentActivity {
    // constants
    public static final String IMAGES_KEY = "BUNDLE_IMAGES_KEY";
    public static final String OVERLAY_PARAMS_KEY = "BUNDLE_OVERLAY_PARAMS_KEY";
    public static final String CURRENT_SLIDE_KEY = "BUNDLE_CURRENT_SLIDE_KEY";

    // UI components
    private SlideshowView mSlideshowView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get params from intent and set them to view
        Bundle extras = getIntent().getExtras();
        String[] images = extras.getStringArray(IMAGES_KEY);
        OverlayParams overlayParams = extras.getParcelable(OVERLAY_PARAMS_KEY);
        // A missing key gives 0, so the slideshow then starts at the first slide.
        int currentSlide = extras.getInt(CURRENT_SLIDE_KEY);

        // init view and adapter
        mSlideshowView = (SlideshowView) getLayoutInflater().inflate(R.layout.slideshow_layout, null);
        mSlideshowView.setOverlayParams(overlayParams);
        // Arrays.asList wraps the array in a fixed-size list, which the adapter keeps.
        SlideshowAdapter slideshowAdapter = new SlideshowAdapter(getSupportFragmentManager(), Arrays.asList(images));
        mSlideshowView.setAdapter(slideshowAdapter);
        // Passing false jumps straight to the slide without a scroll animation.
        mSlideshowView.getViewPager().setCurrentItem(currentSlide, false);
        mSlideshowView.setFullScreen(true);

        // set listeners for mSlideshowView expanding and closing
        mSlideshowView.addFullScreenListener(new OverlayView.FullScreenListener() {
            @Override
            public void onFullScreen(OverlayParams overlayParams) {
                // Since this view is already full screen, a request to expand is treated as
                // leaving.
                SlideshowActivity.this.onBackPressed();
            }
        });
        mSlideshowView.addOverlayCloseListener(new OverlayView.OverlayCloseViewListener() {
            @Override
            public void onClose() {
                SlideshowActivity.this.onBackPressed();
            }
        });
        setContentView(mSlideshowView);
        // The adapter reports POSITION_NONE for every page, so this makes the pager recreate its
        // slide fragments now that the view is the content.
        mSlideshowView.getViewPager().getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        // The caller can read this index from the result to continue from the same slide.
        intent.putExtra(CURRENT_SLIDE_KEY, mSlideshowView.getViewPager().getCurrentItem());
        setResult(RESULT_OK, intent);
        finish();
    }
}
