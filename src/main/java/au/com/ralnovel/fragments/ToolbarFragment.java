/*
 * Builds the kiosk toolbar: a connect button, a segmented issue filter, and Subscriptions and
 * Purchases buttons created in code when the settings allow them. Every toolbar action is
 * forwarded to the host activity through ToolbarFragmentListener. onAttach must run before
 * onCreateView, because the settings it reads decide which buttons exist. When both optional
 * buttons exist, onCreateView places Purchases after Subscriptions.
 */
package au.com.ralnovel.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import au.com.ralnovel.pdfpush.KioskSingleton;
import au.com.ralnovel.pdfpush.R;
import au.com.ralnovel.utils.KioskConstants;
import au.com.ralnovel.utils.KioskSettings;

import info.hoang8f.android.segmented.SegmentedGroup;

public class ToolbarFragment extends Fragment {

    KioskSettings kioskSettings;
    /**
     * The host activity, cast in onAttach. If the activity does not implement the interface, the
     * ClassCastException is only printed and this stays unset, while every button handler calls it
     * directly.
     */
    ToolbarFragmentListener mCallback;
    /**
     * Null unless hasPurchases is set. onCreateView checks it together with btnSubscriptions
     * before placing the two buttons side by side.
     */
    Button btnPurchases;

    Button btnSubscriptions;

    public void onAttach(Activity activity) {
        super.onAttach(activity);
        KioskSingleton kioskSingleton = KioskSingleton.getInstance();

        // Read at attach time. hasSubscriptions, hasPurchases and isFreeMagazine then decide what
        // onCreateView builds.
        kioskSettings = kioskSingleton.settings;

        try {
            mCallback = (ToolbarFragmentListener) activity;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        RelativeLayout rlyoutToolbar = (RelativeLayout)inflater.inflate(R.layout.fragment_toolbar, container, false);

        ImageButton btnConnect = (ImageButton)rlyoutToolbar.findViewById(R.id.btn_connect);
        btnConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallback.onClickConnect();
            }
        });

        if (kioskSettings.hasSubscriptions) {
            Log.d("kiosk-gui", "+++++createButtonSubscriptions");

            createButtonSubscriptions(rlyoutToolbar);
            // Only in this branch does KioskSingleton receive the toolbar layout. The button is
            // created invisible (see createButtonSubscriptions).
            KioskSingleton.getInstance().toolbarFragment = rlyoutToolbar;
        }

        if (kioskSettings.hasPurchases) {
            createButtonPurchases(rlyoutToolbar);
        }

        // Both buttons exist only when both settings are on. Purchases is then placed to the right
        // of Subscriptions with a 12-pixel start margin. Otherwise it has no position rules, and
        // RelativeLayout puts it at the top-left of the toolbar.
        if (btnSubscriptions != null && btnPurchases != null) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) btnPurchases.getLayoutParams();
            params.setMarginStart(12);
            int subscriptionsId = btnSubscriptions.getId();
            params.addRule(RelativeLayout.RIGHT_OF, subscriptionsId);
            params.addRule(RelativeLayout.END_OF, subscriptionsId);
        }


        SegmentedGroup btnIssuesFilter = (SegmentedGroup)rlyoutToolbar.findViewById(R.id.seg_issues);

        // Removes the second child of the segmented group, index 1, when the settings mark the
        // magazine as free.
        if (kioskSettings.isFreeMagazine) {
            btnIssuesFilter.removeViewAt(1);
        }

        // check runs before the listener is attached, so the default selection does not send a
        // filter event. After recreation the group keeps its restored selection.
        if (savedInstanceState == null) {
            btnIssuesFilter.check(R.id.btn_all);
        }

        btnIssuesFilter.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                int flag = KioskConstants.ISSUES_FILTER_ALL;
                switch (i) {
                    case R.id.btn_all:
                        flag = KioskConstants.ISSUES_FILTER_ALL;
                        break;
                    case R.id.btn_purchased:
                        flag = KioskConstants.ISSUES_FILTER_PURCHASED;
                        break;
                    // Any other id maps to the downloaded filter, including -1 when the group has
                    // no selection.
                    default:
                        flag = KioskConstants.ISSUES_FILTER_DOWNLOADED;
                        break;
                }

                mCallback.onIssuesFilterSelected(flag);
            }
        });

        return rlyoutToolbar;
    }

    /**
     * Places the button to the right of the connect button with a 12-pixel start margin. It is
     * added invisible, and only this fragment's layout rules are visible here.
     */
    private void createButtonSubscriptions(RelativeLayout rlyoutToolbar) {
        btnSubscriptions = new Button(getActivity());
        btnSubscriptions.setId(R.id.btn_subscriptions);
        btnSubscriptions.setTypeface(null, Typeface.BOLD);

        btnSubscriptions.setTextColor(getResources().getColor(R.color.button_text));
        btnSubscriptions.setBackgroundColor(getResources().getColor(R.color.button_background));

        btnSubscriptions.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        btnSubscriptions.setText("Subscriptions");

        //Layout rules
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        params.addRule(RelativeLayout.RIGHT_OF, R.id.btn_connect);
        params.setMarginStart(12);

        rlyoutToolbar.addView(btnSubscriptions, params);
        btnSubscriptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallback.onSubscriptionsSelected(v);
            }
        });

        // INVISIBLE, unlike GONE, keeps the button's space in the layout, so a Purchases button
        // placed after it stays to its right.
        btnSubscriptions.setVisibility(View.INVISIBLE);
    }

    /**
     * Adds the button with no position rules. onCreateView adds them afterwards when a
     * Subscriptions button exists.
     */
    private void createButtonPurchases(RelativeLayout rlyoutToolbar) {
        btnPurchases = new Button(getActivity());
        btnPurchases.setId(R.id.btn_purchases);
        btnPurchases.setTypeface(null, Typeface.BOLD);

        btnPurchases.setTextColor(getResources().getColor(R.color.button_text));
        btnPurchases.setBackgroundColor(getResources().getColor(R.color.button_background));

        btnPurchases.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        btnPurchases.setText("Purchases");

        //Layout rules
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        rlyoutToolbar.addView(btnPurchases, params);
        btnPurchases.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallback.onPurchasesSelected();
            }
        });

    }

    ////////////////////////////////////////////////////////////////////////////////////
    // Listener Interface
	//////////////////////////////////////////////////////////////////////////////////////
    public static interface ToolbarFragmentListener {
        void onClickConnect();
        void onIssuesFilterSelected(int flag);
        void onPurchasesSelected();
        void onSubscriptionsSelected(View v);
    }

}
