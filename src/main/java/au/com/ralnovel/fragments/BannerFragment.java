/*
 * Shows the banner image above the issue grid. The view is built in code rather than inflated, so
 * the container and saved state are not used.
 */
package au.com.ralnovel.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import au.com.ralnovel.pdfpush.R;

/**
 * Banner above the issue grid.
 */
public class BannerFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is created on the fragment's activity and returned as the whole fragment view,
        // so the banner has no wrapping layout.
        ImageView banner = new ImageView(getActivity());
        // Adjusting the view bounds lets the view's height follow the image's aspect ratio, and
        // FIT_CENTER scales the whole image to fit without cropping.
        banner.setAdjustViewBounds(true);
        banner.setScaleType(ImageView.ScaleType.FIT_CENTER);
        banner.setImageResource(R.drawable.banner);
        return banner;
    }
}
