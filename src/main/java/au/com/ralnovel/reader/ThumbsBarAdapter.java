/*
 * Feeds a horizontal strip of page thumbnails, with one fragment per image path taken from
 * ReaderCore. Each strip page is sized as a fraction of the screen width, worked out from the
 * first thumbnail's proportions. Until setPageWidth runs, every page takes a fraction of 1.
 * Tapping a thumbnail sends a local broadcast carrying its page index, and whatever receives that
 * action performs the page change.
 */
package au.com.ralnovel.reader;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import au.com.ralnovel.core.Helper;
import au.com.ralnovel.core.ReaderCore;

import java.util.List;

public class ThumbsBarAdapter extends FragmentStatePagerAdapter {

    /**
     * Read once at construction, so the count and paths stay those of the ReaderCore instance
     * alive at that moment.
     */
    private final List<String> mPages = ReaderCore.getInstance().getPageThumbnails();
    private float mPageWidth = 1f;

    public ThumbsBarAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    public Fragment getItem(int position) {
        ThumbsBarPageFragment thumbFragment = new ThumbsBarPageFragment();

        Bundle args = new Bundle();
        args.putString("page", mPages.get(position));
        args.putInt("position", position);

        thumbFragment.setArguments(args);

        return thumbFragment;
    }

    public void setPageWidth(Point screenSize, int extraPadding) {
        if (mPages.size() == 0) {
            return;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();

        // The first decode reads only the image bounds, which feed the sample-size helper; the
        // second decode builds the scaled bitmap whose size drives the width.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(mPages.get(0), options);
        options.inSampleSize = Helper.calculateInSampleSize(options, screenSize);
        options.inJustDecodeBounds = false;

        Bitmap bmp = BitmapFactory.decodeFile(mPages.get(0), options);

        // Example with a 1000×800 screen and padding 10: a 300×600 bitmap is shorter than the
        // screen, so it is scaled by 800/(600−10)≈1.356 and the width is (300−10)×1.356/1000≈0.39;
        // a 400×900 bitmap gives (400−20)/1000=0.38.
        if (bmp.getHeight() < screenSize.y) {
            float heightCoefficient = (float) screenSize.y / (bmp.getHeight() - extraPadding);
            mPageWidth = (bmp.getWidth() - extraPadding) * heightCoefficient / screenSize.x;
        } else {
            mPageWidth = (float) (bmp.getWidth() - extraPadding * 2) / screenSize.x;
        }
    }

    @Override
    public float getPageWidth(int position) {
        // Every position returns the same fraction, because the size is taken from the first
        // thumbnail alone.
        return mPageWidth;
    }

    @Override
    public int getCount() {
        return mPages.size();
    }

    @Override
    public int getItemPosition(Object object) {
        return PagerAdapter.POSITION_NONE;
    }

    public static class ThumbsBarPageFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            Bundle args = getArguments();
            String pagePath = args.getString("page");
            final int page = args.getInt("position");

            ImageView imageView = new ImageView(getActivity());
            Bitmap bmp = BitmapFactory.decodeFile(pagePath);

            Resources res = getActivity().getResources();

            int padding = res.getDimensionPixelSize(R.dimen.thumbs_bar_page_padding);
            int halfPadding = padding / 2;

            // Half padding on the sides and full padding top and bottom; adjustViewBounds below
            // keeps the bitmap's aspect ratio inside that box.
            imageView.setPadding(halfPadding, padding, halfPadding, padding);
            imageView.setImageBitmap(bmp);

            imageView.setTag(page);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The action and extra names must match what the receiver registers for and
                    // reads.
                    Intent changePageBroadcastIntent = new Intent("CHANGE_PAGE_NUMBER_ACTION");
                    changePageBroadcastIntent.putExtra("PAGE_NUMBER", page);
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(changePageBroadcastIntent);
                }
            });

            imageView.setAdjustViewBounds(true);

            return imageView;
        }
    }
}
