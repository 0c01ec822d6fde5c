/*
 * Firebase instance-id service that, on each token refresh, asks FirebaseInstanceId for the
 * current registration token; the class also holds a notification id and a log tag.
 */
package au.com.ralnovel.connection;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class GcmIntentService extends FirebaseInstanceIdService {
    public GcmIntentService() {
        super();
    }

    @Override
    public void onTokenRefresh() {
        FirebaseInstanceId.getInstance().getToken();
    }

    public static final int NOTIFICATION_ID = 1;
    public static final String TAG = "GCM Demo";
}
