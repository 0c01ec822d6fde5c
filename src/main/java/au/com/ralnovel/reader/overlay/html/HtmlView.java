/*
 * Shows a local HTML file in a WebView inside an overlay that has a close button. initView wires
 * the close button to closeView and turns on JavaScript. setUrl stores the path as a file URL, and
 * initOverlay loads it into the WebView the first time it runs with a URL set.
 */
package au.com.ralnovel.reader.overlay.html;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;

import au.com.ralnovel.reader.R;
import au.com.ralnovel.reader.overlay.OverlayView;

public class HtmlView extends OverlayView {
    private ImageView mCloseView;
    private String mUrl;
    private WebView mWebView;
    private boolean mInit;

    public HtmlView(Context context) {
        super(context);
    }

    public HtmlView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    protected void initView() {
        mCloseView = findViewById(R.id.close);
        mWebView = findViewById(R.id.html_view);
        mCloseView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                closeView();
            }
        });
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebChromeClient(new WebChromeClient());
    }

    public void setUrl(String url) {
        mUrl = "file://" + url;
    }

    @Override
    protected void initOverlay() {
        // mInit makes the page load only once; if no URL is set yet, nothing loads and a later
        // call can still load it.
        if (mInit == false && mUrl != null && !mUrl.isEmpty()) {
            mWebView.loadUrl(mUrl);
            mInit = true;
        }
    }

    @Override
    protected void destroy() {

    }
}
