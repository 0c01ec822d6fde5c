package au.com.ralnovel.reader.overlay.video;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import au.com.ralnovel.reader.R;
import au.com.ralnovel.reader.overlay.OverlayView;

/**
 * Plays a video from the media folder over the page, as its OverlayParams ask.
 */
public class OverlayVideoView extends OverlayView {
    private VideoView mVideoView;
    private ImageView mCloseView;
    private Uri mVideoUri;

    public OverlayVideoView(Context context) {
        super(context);
    }

    public OverlayVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setVideoUri(Uri uri) {
        mVideoUri = uri;
    }

    @Override
    protected void initView() {
        mVideoView = findViewById(R.id.video_view);
        mCloseView = findViewById(R.id.close);
        mCloseView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                closeView();
            }
        });
    }

    @Override
    protected void initOverlay() {
        if (!mOverlayParams.shouldHaveCloseButton) {
            mCloseView.setVisibility(GONE);
        }
        if (mOverlayParams.shouldHaveControlBar) {
            MediaController controller = new MediaController(getContext());
            controller.setAnchorView(mVideoView);
            mVideoView.setMediaController(controller);
        }
        if (mOverlayParams.autoClose) {
            mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    closeView();
                }
            });
        }
        mVideoView.setVideoURI(mVideoUri);
        if (mOverlayParams.autoPlay) {
            mVideoView.start();
        }
    }

    @Override
    protected void destroy() {
        mVideoView.stopPlayback();
    }
}
