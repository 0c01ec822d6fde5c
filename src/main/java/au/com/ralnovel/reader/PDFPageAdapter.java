/*
 * Supplies the ReaderView's pager with one fragment per document page, and the page count comes
 * from the shared ReaderCore instance. Each fragment gets its page index through its arguments and
 * builds a PDFPageView for that page inside the ReaderView container. After a configuration
 * change, a fragment reruns the page view's orientation handling once the next layout has
 * happened. It releases the view's resources when its view is destroyed.
 */
package au.com.ralnovel.reader;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import au.com.ralnovel.core.ReaderCore;
import au.com.ralnovel.reader.view.PDFPageView;
import au.com.ralnovel.reader.view.ReaderView;

public class PDFPageAdapter extends FragmentStatePagerAdapter {

    private final ReaderCore mReaderCore = ReaderCore.getInstance();

    public PDFPageAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    public int getItemPosition(Object object) {
        // Returning POSITION_NONE makes the pager treat every existing page as removed on
        // notifyDataSetChanged, so visible pages are rebuilt through getItem rather than reused.
        return PagerAdapter.POSITION_NONE;
    }

    @Override
    public int getCount() {
        return mReaderCore.countPages();
    }

    public ReaderCore getReaderCore() {
        return mReaderCore;
    }

    @Override
    public Fragment getItem(int position) {
        // The index travels in the arguments bundle under "page", which onCreateView reads back;
        // arguments are kept when the state adapter re-creates a fragment.
        PageFragment pageFragment = new PageFragment();
        Bundle args = new Bundle();
        args.putInt("page", position);
        pageFragment.setArguments(args);

        return pageFragment;
    }

    public static class PageFragment extends Fragment {

        private ReaderView mReaderView;
        private PDFPageView mPageView;
        private int mPage;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            //This should always be ReaderView
            if (container instanceof ReaderView) {
                mReaderView = (ReaderView) container;
            } else {
                throw new IllegalStateException("Invalid page container.");
            }

            // Reached only when the container is a ReaderView, because any other parent throws
            // just above.
            Bundle args = getArguments();
            mPage = args.getInt("page");
            mPageView = new PDFPageView(getActivity(), getFragmentManager(), mReaderView, mPage);
            // Tags the view with its page index as an Integer, so the page it shows can be
            // identified from the view alone.
            mPageView.setTag(mPage);

            return mPageView;
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
            // A null ReaderView means onCreateView has not run yet, so there is no page view to
            // update.
            if (mReaderView == null) {
                return;
            }

            final ViewTreeObserver vto = mReaderView.getViewTreeObserver();

            // Waiting for the next global layout lets the page view react only after the
            // ReaderView has its new size; the listener removes itself first, so it fires once per
            // change.
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    mReaderView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    mPageView.onOrientationChange();
                }
            });
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            mPageView.releaseResources();
            System.gc();
        }
    }
}
