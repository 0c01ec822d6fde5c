/*
 * Runs the kiosk's main screen. onCreate reads display metrics into static fields and, once an
 * instance ID exists, starts push-token registration. Each resume while online starts one step of
 * a chain run by KioskInitService: register the instance, then fetch the latest issues, then fetch
 * the missing covers. Each step shows a progress dialog, and KioskResultReceiver dismisses it and
 * starts the next step. The toolbar, banner and issues fragments are added only when absent. The
 * push token is stored in preferences together with the app version code, and it is posted to the
 * backend on a background thread.
 */
package au.com.ralnovel.pdfpush;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import au.com.ralnovel.connection.KioskInitService;
import au.com.ralnovel.fragments.BannerFragment;
import au.com.ralnovel.fragments.IssuesFragment;
import au.com.ralnovel.fragments.ToolbarFragment;
import au.com.ralnovel.utils.KioskConstants;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.iid.FirebaseInstanceId;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class KioskActivity extends Activity implements ToolbarFragment.ToolbarFragmentListener {

    /**
     * These fields are static, so they outlive any one activity instance; each onCreate overwrites
     * them.
     */
    public static int screenHeight, screenWidth;
    public static float density;
    /**
     * Pixel sizes taken from dimension resources, which are already scaled for the device density.
     */
    public static int defaultMargin, gridSpacing, gridItemWidth, gridItemHeight, gridProgressHeight;
    /**
     * Static so that the result receiver and dismissProgress share one dialog; every show is
     * preceded by dismissProgress, so at most one dialog is open.
     */
    public static ProgressDialog progress;
    public KioskSingleton kioskSingleton;
    public static final String EXTRA_MESSAGE = "message";
    public static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    /**
     * The request code passed to the Play Services error dialog.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    String SENDER_ID = "YOUR_SENDER_ID";
    /**
     * Written by the background registration thread and read by constructJSONSend on that same
     * thread; an empty string means there is no usable token.
     */
    String registrationId;
    static final String TAG = "KIOSK_ACTIVITY";
    private KioskResultReceiver kioskResultReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A new receiver each time: a saved one would act on the destroyed activity, or come back
        // from a parcel as a plain ResultReceiver. onResume starts any unfinished step again.
        kioskResultReceiver = new KioskResultReceiver(new Handler());

        kioskSingleton = KioskSingleton.getInstance();
        // The token is requested only once an instance ID exists, because constructJSONSend sends
        // that ID along with it.
        if (kioskSingleton.getInstanceUUID() != null) {
            registerGCM();
        }

        // Metrics are filled in before the layout is inflated.
        loadPredefinedMetrics();
        setContentView(R.layout.activity_kiosk);

    }

    @Override
    protected void onDestroy() {
        // The dialog belongs to this window; a recreated activity shows its own.
        dismissProgress();
        super.onDestroy();
    }

    /**
     * Setting the field to null after dismissing makes a second call, such as from onDestroy after
     * a result, do nothing.
     */
    private static void dismissProgress() {
        if (progress != null) {
            progress.dismiss();
            progress = null;
        }
    }

    /**
     * Called when the activity will start interacting with the user. At this
     * point your activity is at the top of the activity stack, with user input
     * going to the activity.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // When offline, no request starts, but configureViews below still runs.
        if (!MyApplication.isOnline()) {
            // Do nothing when there is no internet connectivity.
        } else {
            // Only one step starts per resume, and the receiver chains the rest. For example, when
            // the instance is registered, the new-issue flag is false and three cover IDs are
            // missing, only getMissingCovers runs.
            if (!kioskSingleton.isRegisteredInstance()) {
                registerInstance();
            } else {
                if (kioskSingleton.isAnyNewIssueFlag()) {
                    getLatestIssues();
                } else if (kioskSingleton.getMissingCoverIds().size() > 0) {
                    getMissingCovers();
                }
            }
        }

        // Runs whether or not the device is online, so the fragments are in place either way.
        configureViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.kiosk, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The settings item is consumed with no further action.
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSubscriptionsSelected(View view) {

        kioskSingleton.subscribeAnItem(this, view);

    }

    @Override
    public void onPurchasesSelected() {
        Toast.makeText(this, "btnPurchases clicked", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onIssuesFilterSelected(int filterMode) {
        // Null when the issues container has no fragment yet; the filter is then ignored.
        IssuesFragment fragment = (IssuesFragment) getFragmentManager().findFragmentById(R.id.issues);

        if (fragment != null) {
            fragment.reloadGrid(filterMode);
        }

    }

    private void loadPredefinedMetrics() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        density = metrics.density;

        Resources resources = this.getResources();

        defaultMargin = resources.getDimensionPixelSize(R.dimen.activity_margin);
        gridSpacing = resources.getDimensionPixelSize(R.dimen.grid_spacing);
        gridItemWidth = resources.getDimensionPixelSize(R.dimen.grid_item_width);
        gridItemHeight = resources.getDimensionPixelSize(R.dimen.grid_item_height);
        gridProgressHeight = resources.getDimensionPixelSize(R.dimen.grid_progress_height);
    }

    private void configureViews() {

        // The issues grid is handled first, in its own transaction.
        configureGridIssues();

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        ToolbarFragment toolbarFragment = (ToolbarFragment) fragmentManager.findFragmentById(R.id.toolbar);
        // Added only when missing, so a fragment the FragmentManager restored after recreation is
        // not added twice.
        if (toolbarFragment == null) {
            toolbarFragment = new ToolbarFragment();
            transaction.add(R.id.toolbar, toolbarFragment);
        }

        // An existing banner is not reloaded.
        BannerFragment bannerFragment = (BannerFragment) fragmentManager.findFragmentById(R.id.banner);
        if (bannerFragment == null) {
            bannerFragment = new BannerFragment();
            transaction.add(R.id.banner, bannerFragment);
        }

        // The commit is scheduled rather than run at once, so the new fragments attach after this
        // method returns.
        transaction.commit();
    }

    private void configureGridIssues() {
        FragmentManager fragmentManager = getFragmentManager();
        IssuesFragment issuesFragment = (IssuesFragment) fragmentManager.findFragmentById(R.id.issues);

        // Retained, so after recreation findFragmentById returns the same instance, and the else
        // branch reloads it instead of creating a new one.
        if (issuesFragment == null) {
            issuesFragment = new IssuesFragment();
            issuesFragment.setRetainInstance(true);

            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.issues, issuesFragment);
            transaction.commit();
        } else {
            Log.d("devuser", "configureGridIssues: " + issuesFragment.filterMode);
            // Reloads with the fragment's current filterMode, so a resume or a covers result
            // refreshes the grid without resetting the filter.
            issuesFragment.reloadGrid(issuesFragment.filterMode);
        }

        // The fragment is persistent, should be able to auto-reload.
    }

    private void registerInstance() {
        // Stored in a static field so the receiver can dismiss it. Each new request dismisses the
        // dialog of the one before and overwrites the reference.
        dismissProgress();
        progress = ProgressDialog.show(this, "", "App registering...");
        // requestType chooses the step inside KioskInitService, and the receiver carries its
        // result back under the matching result code.
        Intent intent = new Intent(this, KioskInitService.class);
        intent.putExtra("requestType", KioskConstants.KIOSK_INIT_REQUEST_TYPE_REGISTER_INSTANCE);
        intent.putExtra("receiver", kioskResultReceiver);
        startService(intent);
    }

    private void getLatestIssues() {
        dismissProgress();
        progress = ProgressDialog.show(this, "", "Check latest issues...");
        Intent intent = new Intent(this, KioskInitService.class);
        intent.putExtra("requestType", KioskConstants.KIOSK_INIT_REQUEST_TYPE_LATEST_ISSUES);
        intent.putExtra("receiver", kioskResultReceiver);
        startService(intent);
    }

    private void getMissingCovers() {
        dismissProgress();
        progress = ProgressDialog.show(this, "", "Get covers...");
        Intent intent = new Intent(this, KioskInitService.class);
        intent.putExtra("requestType", KioskConstants.KIOSK_INIT_REQUEST_TYPE_GET_MISSING_COVERS);
        intent.putExtra("receiver", kioskResultReceiver);
        startService(intent);
    }

    @Override
    public void onClickConnect() {
        // The manual refresh path tells the user about being offline, which the onResume path does
        // not.
        if (!MyApplication.isOnline()) {
            Toast.makeText(this, "Please check Internet connection and try again.",
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // Like onResume, except that once registered it always checks for latest issues, whatever
        // the new-issue flag says.
        if (!kioskSingleton.isRegisteredInstance()) {
            registerInstance();
        } else {
            // Check for new issues ...
            getLatestIssues();
            // After new issues are loaded from server end
            // check for missing cover files

        }
    }

    private void registerGCM() {
        // Check device for Play Services APK. If check succeeds, proceed with
        //  GCM registration.
        if (checkPlayServices()) {
            // Empty when no token is stored or when the app version has changed since it was
            // saved.
            registrationId = getRegistrationId(MyApplication.getContext());

            // A valid stored token means nothing is fetched or sent again.
            if (registrationId.isEmpty()) {
                registerInBackground();

            }
        } else {
            Log.d(TAG, "No valid Google Play Services APK found.");
        }
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        // Any result other than SUCCESS returns false, so no token is requested; an unrecoverable
        // result also closes the activity.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * The version code is saved with the token so that getRegistrationId can detect an app
     * upgrade.
     */
    private void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        Log.i(TAG, "Saving registrationId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        // commit writes synchronously; the caller is doInBackground, so this stays off the main
        // thread.
        editor.commit();
    }

    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }

    private SharedPreferences getGCMPreferences(Context context) {
        // The preferences file is named after this class and is private to the app.
        return getSharedPreferences(KioskActivity.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }

    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {

            // The app's own package is looked up, and any lookup failure is rethrown as an
            // unchecked exception.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    private void registerInBackground() {
        // The token fetch and the blocking HTTP post run off the main thread; onPostExecute shows
        // the resulting message back on the main thread.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                    registrationId = FirebaseInstanceId.getInstance().getToken();
                    msg = "Device registered, registration ID=" + registrationId;

                    // Send the registration ID to the backend so it can push
                    // messages to this app.
                    sendRegistrationIdToBackend();

                    // Persist the regID - no need to register again.
                    storeRegistrationId(MyApplication.getContext(), registrationId);


                } catch (Exception ex) {
                    // Any exception ends up in the toast text; if it happens before
                    // storeRegistrationId, nothing is saved, so the next onCreate tries again.
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                Toast.makeText(KioskActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        }.execute(null, null, null);
    }// End of registerInBackground

    private void sendRegistrationIdToBackend() {

        JSONObject jsonParams = constructJSONSend();

        try {
            SyncHttpClient client = new SyncHttpClient();
            // SyncHttpClient blocks this background thread until the handler has run, so any reset
            // happens before the token is stored.
            client.post(null, kioskSingleton.getUrlRegisterPNToken(), new StringEntity(jsonParams.toString()), "application/json", new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    // The backend reports an error with "success": false
                    try {

                        // An HTTP success whose body says "success" is false is handled like a
                        // failed request.
                        if (!response.getBoolean("success")) {
                            resetRegistrationId();
                        }
                    } catch (JSONException e) {
                        Log.d("PostLatestIssues", e.getLocalizedMessage());
                        resetRegistrationId();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject response) {
                    resetRegistrationId();
                }

            });
        } catch (UnsupportedEncodingException e) {
            resetRegistrationId();
        }

    }// End of sendRegistrationIdToBackend

    private void resetRegistrationId() {
        // storeRegistrationId runs after the send and reads this field, so a failed send stores an
        // empty token, and getRegistrationId then starts a new registration on the next onCreate.
        registrationId = "";
        // Make sure this failure shall not prevent other features
        // working
    }

    private JSONObject constructJSONSend() {

        // Construct json object for sending to the server
        Map<String, Object> jsonInfo = new HashMap<String, Object>() {
            {
                put("instanceId", kioskSingleton.getInstanceUUID());
                put("bundleId", kioskSingleton.settings.bundleId);
                put("pnToken", registrationId);
            }
        };
        JSONObject jsonRoot = new JSONObject(jsonInfo);

        return jsonRoot;
    }

    /**
     * An inner class, so it can call the activity's methods and check isDestroyed on the instance
     * that created it.
     */
    public class KioskResultReceiver extends ResultReceiver {

        public KioskResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            // The receiver of a destroyed activity drops its result; the new one's onResume has
            // started the request again.
            if (isDestroyed()) {
                return;
            }

            // The dialog is dismissed for every result code before the next step is chosen.
            dismissProgress();

            // A bundle with no "success" key reads as false, so the step counts as failed.
            boolean success = resultData.getBoolean("success");

            switch (resultCode) {
                case KioskConstants.KIOSK_RESULT_CODE_REGISTER_INSTANCE:
                    if (success) {
                        // The instance now has an ID, so push registration can start, followed by
                        // the issues check.
                        registerGCM();
                        getLatestIssues();
                    } else {
                        Toast.makeText(KioskActivity.this, "Can not register the  app." +
                                " Please check your internet connection and tap on refresh button to try again.", Toast.LENGTH_SHORT).show();
                    }
                    break;

                case KioskConstants.KIOSK_RESULT_CODE_LATEST_ISSUES:
                    if (success) {
                        // Covers are fetched only after a successful issues check; a failed check
                        // ends the chain, with the dialog already dismissed.
                        getMissingCovers();
                    }
                    break;

                case KioskConstants.KIOSK_RESULT_CODE_GET_MISSING_COVERS:
                    // The covers step reloads the grid whether or not it succeeded.
                    configureGridIssues();
                    break;
            }

        }

    }

}
