/*
 * Shows the issue title from ReaderCore and fades in or out in response to CONTROL_HIDE and
 * CONTROL_SHOW_HIDE local broadcasts. The receiver is registered on attach and removed on detach.
 * Each attach also refreshes the title and starts the bar shown.
 */
package au.com.ralnovel.reader.view.actionbar;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.com.ralnovel.core.ReaderCore;
import au.com.ralnovel.reader.R;

public class ActionBarView extends LinearLayout {

    private Context mContext;

    /**
     * Records the last requested state rather than the current visibility. It changes at once,
     * before the fade finishes, so a toggle during a fade reverses that fade.
     */
    private boolean mShow;

    private final ReaderCore mReaderCore;

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "CONTROL_HIDE":
                    hide();
                    break;
                case "CONTROL_SHOW_HIDE":
                    if (mShow) {
                        hide();
                    } else {
                        show();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    public ActionBarView(Context context) {
        this(context, null);
    }

    public ActionBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mReaderCore = ReaderCore.getInstance();
        mContext = context;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The lookup is done on attach because the inflated children, including the child with id
        // title, exist by then.
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(mReaderCore.getIssueTitle());
        IntentFilter filter = new IntentFilter();
        filter.addAction("CONTROL_HIDE");
        filter.addAction("CONTROL_SHOW_HIDE");
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mReceiver, filter);
        show();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mReceiver);
    }

    public void show() {
        // The view becomes VISIBLE only when the fade to alpha 1 finishes.
        animate().alpha(1f).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                setVisibility(VISIBLE);
            }
        });
        mShow = true;
    }

    public void hide() {
        // The view is made INVISIBLE rather than GONE once fully transparent, so it keeps its
        // place in the layout.
        animate().alpha(0f).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                setVisibility(INVISIBLE);
            }
        });
        mShow = false;
    }
}
