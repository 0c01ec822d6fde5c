/*
 * Pages a list of image file paths through a ViewPager, one SlideFragment per image. getItem makes
 * a fresh fragment that carries its path and index as arguments. The fragment decodes its image in
 * two passes, scaled down to the pager's measured size, and frees the bitmap when its view goes
 * away. getItemPosition returns POSITION_NONE, so each notifyDataSetChanged makes the pager drop
 * and recreate all its pages.
 */
package au.com.ralnovel.reader.overlay.slideshow;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import au.com.ralnovel.core.Helper;

import java.util.List;

public class SlideshowAdapter extends FragmentStatePagerAdapter {
    private final List<String> images;

    public SlideshowAdapter(FragmentManager fm, List<String> images) {
        super(fm);
        this.images = images;
    }

    public String[] getImages() {
        // Returns a new array, so changing it leaves the adapter's list as it is.
        return images.toArray(new String[images.size()]);
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public Fragment getItem(int position) {
        SlideFragment fragment = new SlideFragment();
        fragment.setParams(images.get(position), position);
        return fragment;
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    public static class SlideFragment extends Fragment {
        private String mImagePath;
        private int mPosition;
        private Bitmap mImage;

        /**
         * Kept as arguments, so a fragment that the pager restores gets them back.
         */
        public void setParams(String imagePath, int position) {
            Bundle arguments = new Bundle();
            arguments.putString("imagePath", imagePath);
            arguments.putInt("position", position);
            setArguments(arguments);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            mImagePath = getArguments().getString("imagePath");
            mPosition = getArguments().getInt("position");
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the image's width and height into options, without
            // allocating pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(mImagePath, options);

            // The sample size shrinks the decode by that factor in each dimension; for example, 2
            // decodes a 2000x1000 file as 1000x500, cutting memory by four.
            options.inSampleSize = Helper.calculateInSampleSize(options,
                new Point(container.getMeasuredWidth(), container.getMeasuredHeight()));

            // Must be reset, or the second decode would again return no bitmap.
            options.inJustDecodeBounds = false;
            mImage = BitmapFactory.decodeFile(mImagePath, options);
            ImageView imageView = new ImageView(getActivity());
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setImageBitmap(mImage);
            imageView.setTag(mPosition);

            return imageView;
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();

            // Recycling frees the pixel memory as soon as the page's view is destroyed; the
            // isRecycled check keeps a bitmap from being recycled twice.
            if (mImage != null && !mImage.isRecycled())
                mImage.recycle();
            
        }
    }
}
