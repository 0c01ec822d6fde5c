/*
 * Turns an external link from a page into whatever it should open. For slideshow, video and HTML
 * links it parses the link's parameters and inflates the matching layout. It then hands that view
 * the resource resolved by the ReaderCore singleton and returns it unattached to the caller. Web
 * and mail links start another activity and yield null instead, as do unhandled types. Parse
 * failures reach the caller as exceptions from processLink.
 */
package au.com.ralnovel.reader.overlay;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;

import au.com.ralnovel.core.LinkInfoExternal;
import au.com.ralnovel.core.ReaderCore;
import au.com.ralnovel.reader.R;
import au.com.ralnovel.reader.overlay.html.HtmlView;
import au.com.ralnovel.reader.overlay.slideshow.SlideshowAdapter;
import au.com.ralnovel.reader.overlay.slideshow.SlideshowView;
import au.com.ralnovel.reader.overlay.video.OverlayVideoView;

public class OverlayManager {

    private final Context mContext;
    private final FragmentManager mFragmentManager;
    private final LayoutInflater mInflater;
    private final ReaderCore mReaderCore = ReaderCore.getInstance();

    public OverlayManager(Context context, FragmentManager fragmentManager) {
        mContext = context;
        mFragmentManager = fragmentManager;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public OverlayView processLink(LinkInfoExternal link) throws Exception {
        // Callers must handle a null result, which comes back for HTTP, MAIL and any type not
        // listed.
        switch (link.overlayType) {
            case SLIDESHOW:
                return getSlideshowView(link);
            case VIDEO:
                return getVideoView(link);
            case HTTP: {
                Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(link.url));
                mContext.startActivity(in);
                return null;
            }
            case MAIL: {
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(link.url));
                // A chooser lets the user pick the mail app; its title comes from the string
                // resources.
                mContext.startActivity(Intent.createChooser(emailIntent, mContext.getResources().getString(R.string.send_email_chooser_title)));
                return null;
            }
            case HTML:
                return getHtmlView(link);
            default:
                return null;
        }
    }

    private OverlayView getSlideshowView(LinkInfoExternal link) throws Exception {
        OverlayParams params = OverlayParams.parse(link);
        // Inflated with a null parent, so the view is not attached anywhere here and carries no
        // layout parameters yet.
        SlideshowView slideshowView = (SlideshowView) mInflater.inflate(R.layout.slideshow_layout, null);

        slideshowView.setOverlayParams(params);
        // The image list is looked up by params.resource, the segment right after :// in the link
        // URL.
        slideshowView.setAdapter(new SlideshowAdapter(mFragmentManager, mReaderCore.getSlideShowImages(params.resource)));

        return slideshowView;
    }

    private OverlayView getVideoView(LinkInfoExternal link) throws Exception {
        OverlayParams params = OverlayParams.parse(link);
        OverlayVideoView overlayVideoView = (OverlayVideoView) mInflater.inflate(R.layout.video_layout, null);

        overlayVideoView.setOverlayParams(params);
        overlayVideoView.setVideoUri(mReaderCore.getVideo(params.resource));

        return overlayVideoView;
    }

    private OverlayView getHtmlView(LinkInfoExternal link) throws Exception {
        OverlayParams params = OverlayParams.parse(link);
        HtmlView htmlView = (HtmlView) mInflater.inflate(R.layout.html_layout, null);

        htmlView.setOverlayParams(params);
        htmlView.setUrl(mReaderCore.getHtml(params.resource));

        return htmlView;
    }
}
