/*
 * Answers each start command by asking the server for one issue's download URI and broadcasting
 * the outcome inside the app. The issueId extra is read on the main thread. A worker thread then
 * builds a JSON body from KioskSingleton's instance id and settings, posts it with a blocking HTTP
 * client, and turns the reply into one local broadcast tagged with this service's tag. Callers
 * learn the success flag, error message, URI and issue id only from that broadcast, since the
 * service cannot be bound.
 */
package au.com.ralnovel.connection;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import au.com.ralnovel.pdfpush.KioskSingleton;
import au.com.ralnovel.utils.KioskConstants;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class GetUriForIssueDownloadService extends Service {
    public String issueId;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started with an intent, never bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // The field holds the latest start's id. Each worker keeps its own copy, because a second
        // start overwrites the field while the first request still runs.
        issueId = intent.getStringExtra("issueId");
        final String requestedIssueId = issueId;

        // SyncHttpClient blocks its calling thread, so the request runs here instead of on the
        // main thread that calls onStartCommand.
        Thread workerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                doService(requestedIssueId);
                // Stops the service once the request of its latest start is answered.
                stopSelf(startId);
            }
        });
        workerThread.start();

        // START_NOT_STICKY: if the process is killed while a request runs, the system does not
        // recreate the service to repeat it.
        return START_NOT_STICKY;
    }

    private void doService(final String issueId) {
        final KioskSingleton kioskSingleton = KioskSingleton.getInstance();
        JSONObject jsonSend = constructJSONSend(kioskSingleton, issueId);

        // A synchronous client runs the handler callbacks on this same worker thread, so doService
        // returns only after one broadcast has been sent.
        SyncHttpClient client = new SyncHttpClient();
        try {
            // UnsupportedEncodingException from this entity is caught below and reported as a
            // failure broadcast with no URI.
            HttpEntity entity = new StringEntity(jsonSend.toString());
            client.post(null, kioskSingleton.getUrlUriForIssueDownload(), entity, "application/json", new JsonHttpResponseHandler(){
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        // A reply without a "uri" key throws JSONException, which becomes a
                        // failure broadcast carrying the parser's message.
                        String uriString = response.getString("uri");
                        broadcast(true, "", uriString, issueId);
                    }
                    catch (JSONException e) {
                        Log.d("PostLatestIssues-jsonReturn", e.getLocalizedMessage());
                        broadcast(false, e.getLocalizedMessage(), null, issueId);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    broadcast(false, throwable.getLocalizedMessage(), null, issueId);
                }
            });
        } catch (UnsupportedEncodingException e) {
            broadcast(false, e.getLocalizedMessage(), null, issueId);
        }
    }

    private JSONObject constructJSONSend(final KioskSingleton kioskSingleton, final String issueId) {
        HashMap<String, Object> params = new HashMap<String, Object>() {{
            put("instanceId", kioskSingleton.getInstanceUUID());
            put("bundleId", kioskSingleton.settings.bundleId);
            put("issueId", issueId);
            // startByte is always 0 in this request.
            put("startByte", 0);
        }};
        JSONObject dataForSend = new JSONObject(params);
        return dataForSend;
    }

    /**
     * On success the message is an empty string; on every failure path uriString is null.
     */
    private void broadcast(boolean success, String message, String uriString, String issueId) {
        Intent intent = new Intent(KioskConstants.BROADCAST_ACTION_NAME);
        intent.putExtra("success", success);
        intent.putExtra("message", message);
        intent.putExtra("uriString", uriString);
        intent.putExtra("issueId", issueId);
        intent.putExtra("serviceTag", KioskConstants.SERVICE_TAG_GET_URI_FOR_ISSUE_DOWNLOAD);
        // A local broadcast reaches only receivers registered in this app's process for
        // BROADCAST_ACTION_NAME.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
