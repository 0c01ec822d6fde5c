/*
 * Runs one of three kiosk setup jobs per intent, chosen by the requestType extra: registering this
 * install, fetching changed and new issues, or downloading missing cover images. Each job reports
 * through the ResultReceiver in the intent, using a result code per job and a bundle with success
 * and message. Both server calls are queued on the shared Volley queue, so their listeners run
 * after onHandleIntent has returned. Cover downloads go through this instance's
 * ThinDownloadManager and are joined with Bolts tasks. Database writes for each result run on
 * separate threads started from the callbacks, and the receiver is notified without waiting for
 * them.
 */
package au.com.ralnovel.connection;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import au.com.ralnovel.pdfpush.KioskSingleton;
import au.com.ralnovel.pdfpush.VolleySingleton;
import au.com.ralnovel.utils.KioskConstants;

import java.util.ArrayList;
import java.util.HashMap;

import bolts.Continuation;
import bolts.Task;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import libs.thindownloadmanager.DownloadRequest;
import libs.thindownloadmanager.DownloadStatusListener;
import libs.thindownloadmanager.ThinDownloadManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KioskInitService extends IntentService {
    /**
     * One manager per service instance, made in the constructor; every cover download of
     * getMissingCovers is queued on it.
     */
    private ThinDownloadManager downloadManager;

    public KioskInitService() {
        super("KioskInitService");
        downloadManager = new ThinDownloadManager();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing requestType, or any value other than the register and latest-issues codes,
        // runs getMissingCovers.
        int requestType = intent.getIntExtra("requestType", KioskConstants.KIOSK_INIT_REQUEST_TYPE_GET_MISSING_COVERS);
        // Callers must pass a ResultReceiver under "receiver", because notify sends every outcome
        // through it.
        final ResultReceiver receiver = intent.getParcelableExtra("receiver");
        if (requestType == KioskConstants.KIOSK_INIT_REQUEST_TYPE_REGISTER_INSTANCE) {
            registerInstance(receiver);
        } else if (requestType == KioskConstants.KIOSK_INIT_REQUEST_TYPE_LATEST_ISSUES) {
            latestIssues(receiver);
        } else {
            getMissingCovers(receiver);
        }
    }

    private void registerInstance(final ResultReceiver receiver) {
        final KioskSingleton kioskSingleton = KioskSingleton.getInstance();
        // A fresh UUID is made for each registration attempt; saveRegisteredInstance is called
        // with it only in the success listener.
        final String instanceUUID = KioskSingleton.createInstanceUUID();

        HashMap<String, Object> params = new HashMap<String, Object>() {{
            put("instanceId", instanceUUID);
            put("bundleId", kioskSingleton.settings.bundleId);
            put("bundleVersion", kioskSingleton.bundleVersion);
            put("platform", "ANDROID");
            // Model and brand joined by a semicolon, in the form "model;brand".
            put("deviceModel", Build.MODEL + ";" + Build.BRAND);
            put("osVersion", System.getProperty("os.version"));
            put("isTest", kioskSingleton.settings.isTest ? "YES" : "NO");
        }};
        JSONObject dataForSend = new JSONObject(params);

        // Volley's JsonObjectRequest with a non-null body and no method argument sends a POST.
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(kioskSingleton.getUrlRegisterInstance(), dataForSend,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Saving runs on its own thread, off the thread that delivers the
                        // response, so the notify below can run before the save finishes.
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                kioskSingleton.saveRegisteredInstance(instanceUUID);
                            }
                        });
                        thread.start();
                        // On success the message is the server's whole JSON reply as text.
                        KioskInitService.this.notify(receiver, KioskConstants.KIOSK_RESULT_CODE_REGISTER_INSTANCE, true, response.toString());
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                KioskInitService.this.notify(receiver, KioskConstants.KIOSK_RESULT_CODE_REGISTER_INSTANCE, false, error.getLocalizedMessage());
            }
        });

        // Queuing returns at once; the result reaches the receiver later, from the listener or
        // error listener.
        VolleySingleton.getInstance().addToRequestQueue(jsonObjReq);
    }

    private void latestIssues(final ResultReceiver receiver) {
        Log.d("vumaster-download", "latestIssues");

        final KioskSingleton kioskSingleton = KioskSingleton.getInstance();

        HashMap<String, Object> params = new HashMap<String, Object>() {{
            put("instanceId", kioskSingleton.getInstanceUUID());
            put("bundleId", kioskSingleton.settings.bundleId);
            put("latestIssueDate", kioskSingleton.getLatestIssueDate());
        }};


        JSONObject dataForSend = new JSONObject(params);

        Log.d("vumaster-latestUrl", kioskSingleton.getUrlLatestIssues());
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(kioskSingleton.getUrlLatestIssues(), dataForSend,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            Log.d("vumaster-latestIssues", response.toString());
                            // Both arrays are required: if either key is missing, JSONException is
                            // reported as a failure and nothing is upserted.
                            final JSONArray arrayToUpdate = response.getJSONArray("changedExistingIssues");
                            final JSONArray arrayToAdd = response.getJSONArray("newIssues");
                            Thread thread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // Changed issues are upserted before new ones, and the
                                    // new-issue flag is set to "NO" only after both upserts, all
                                    // in order on one thread.
                                    kioskSingleton.upsertData(arrayToUpdate);
                                    kioskSingleton.upsertData(arrayToAdd);
                                    kioskSingleton.saveIsAnyNewIssueFlag("NO");
                                }
                            });
                            thread.start();
                            // Success is reported once the thread starts, before the upserts
                            // finish, with an empty message.
                            KioskInitService.this.notify(receiver, KioskConstants.KIOSK_RESULT_CODE_LATEST_ISSUES, true, "");
                        }
                        catch (JSONException e) {
                            Log.d("PostLatestIssues", e.getLocalizedMessage());
                            KioskInitService.this.notify(receiver, KioskConstants.KIOSK_RESULT_CODE_LATEST_ISSUES, false, e.getLocalizedMessage());
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // String.valueOf logs "null" when the error carries no message.
                Log.d("vumaster-latestIssues-error", String.valueOf(error.getMessage()));
                KioskInitService.this.notify(receiver, KioskConstants.KIOSK_RESULT_CODE_LATEST_ISSUES, false, error.getLocalizedMessage());
            }
        });

        VolleySingleton.getInstance().addToRequestQueue(jsonObjReq);
    }

    private void getMissingCovers(final ResultReceiver receiver) {
        final KioskSingleton kioskSingleton = KioskSingleton.getInstance();

        ArrayList<String> missingCoverIds = kioskSingleton.getMissingCoverIds();
        // With no covers missing, success is reported at once with message "0" and no task is
        // started.
        if (missingCoverIds.size() == 0) {
            notify(receiver, KioskConstants.KIOSK_RESULT_CODE_GET_MISSING_COVERS, true, "0");
            return;
        }
        // Wrapping the list in an already completed task lets the continuation run straight away.
        Task.forResult(missingCoverIds)
                .continueWithTask(new Continuation<ArrayList<String>, Task<Void>>() {
                    @Override
                    public Task<Void> then(Task<ArrayList<String>> task) throws Exception {
                        ArrayList<String> missingCoverIds = task.getResult();

                        ArrayList<Task<String>> tasks = new ArrayList<Task<String>>();
                        for (String issueId : missingCoverIds) {
                            // All downloads are queued in one pass; each returned task completes
                            // from that download's listener.
                            tasks.add(downloadCover(issueId));
                        }

                        // whenAll finishes only when every cover task has finished, and faults if
                        // any of them failed.
                        return Task.whenAll(tasks);
                    }
                }).continueWith(new Continuation<Void, Void>() {
                    @Override
                    public Void then(Task<Void> task) throws Exception {
                        // A failed cover faults the whole task, and that is reported as a failure.
                        KioskInitService.this.notify(receiver, KioskConstants.KIOSK_RESULT_CODE_GET_MISSING_COVERS, !task.isFaulted(),
                                task.isFaulted() ? task.getError().getLocalizedMessage() : "");
                        return null;
                    }
                });
    }

    /**
     * The result code tells the receiver which job answered; the bundle always holds "success" and
     * "message".
     */
    private void notify(ResultReceiver receiver, int requestType, boolean success, String message) {
        Bundle b = new Bundle();
        b.putBoolean("success", success);
        b.putString("message", message);
        receiver.send(requestType, b);
    }

    private Task<String> downloadCover(final String issueId) {
        final KioskSingleton kioskSingleton = KioskSingleton.getInstance();
        // For issue 42 and bundle id b this gives the covers URL followed by
        // "?issueId=42&bundleId=b", built by plain concatenation.
        String urlCovers = kioskSingleton.getUrlCovers() + "?issueId=" + issueId + "&bundleId=" + kioskSingleton.settings.bundleId;
        Log.d("downloadCover: ", issueId);

        // The completion source turns the download listener's callbacks into a Bolts task that
        // getMissingCovers can join.
        final Task<String>.TaskCompletionSource taskCompletionSource = Task.create();

        Uri downloadUri = Uri.parse(urlCovers);
        // The file goes to the path KioskSingleton gives for this issue's cover.
        Uri destinationUri = Uri.parse(kioskSingleton.filePathForCover(issueId));

        DownloadRequest downloadRequest = new DownloadRequest(downloadUri)
                .setDestinationURI(destinationUri)
                .setPriority(DownloadRequest.Priority.LOW)
                .setDownloadListener(new DownloadStatusListener() {
                    @Override
                    public void onDownloadComplete(int id) {
                        // The cover status is written on a separate thread; the task result is set
                        // without waiting for that write.
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                kioskSingleton.updateCoverStatus(issueId, KioskConstants.COVER_STATUS_YES);
                            }
                        });
                        thread.start();
                        taskCompletionSource.setResult(issueId);
                    }

                    @Override
                    public void onDownloadFailed(int id, int errorCode, String errorMessage) {
                        // The download library's message becomes the exception message, which can
                        // reach the receiver when the joined task faults.
                        taskCompletionSource.setError(new Exception(errorMessage));
                    }

                    @Override
                    public void onProgress(int id, long totalBytes, long downloadedBytes, int progress) {

                    }
                });
        // add only queues the request; the task below completes later from the listener.
        downloadManager.add(downloadRequest);

        return taskCompletionSource.getTask();
    }
}
