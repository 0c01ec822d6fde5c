/*
 * Queues issue zip downloads through one ThinDownloadManager that the whole app shares, and
 * reports their outcome to a single optional listener by issue ID rather than by download ID. It
 * does this with a map from the download ID that the manager returns to the issue ID.
 * downloadIssue skips an issue that is already in the map, builds a low-priority request that
 * saves to the path KioskSingleton gives, and records the ID once add returns. Completion, failure
 * and cancelIssue each remove the entry. With no listener set, callbacks are dropped, but
 * completion and failure still clear the entry.
 */
package au.com.ralnovel.pdfpush;

import android.net.Uri;
import android.util.Log;

import au.com.ralnovel.connection.DownloadIssueListener;

import java.util.HashMap;
import java.util.Map;

import libs.thindownloadmanager.DownloadRequest;
import libs.thindownloadmanager.DownloadStatusListener;
import libs.thindownloadmanager.ThinDownloadManager;

public class DownloadSingleton {

    /**
     * Created lazily by getInstance, which is synchronized so that only one instance is ever
     * built.
     */
    private static DownloadSingleton mInstance;
    private ThinDownloadManager mDownloadManager;
    /**
     * Holds the downloads in flight, keyed by download ID; it is also how a duplicate request for
     * the same issue is detected.
     */
    private HashMap<Integer, String> map = new HashMap<Integer, String>();
    private DownloadIssueListener mIssueListener;

    private DownloadSingleton() {
        mDownloadManager = new ThinDownloadManager();
    }

    public static synchronized DownloadSingleton getInstance() {
        if (mInstance == null) {
            mInstance = new DownloadSingleton();
        }
        return mInstance;
    }

    public synchronized void setIssueListener(DownloadIssueListener listener) {
        mIssueListener = listener;
    }

    /**
     * Requests added here are not recorded in the map, so cancelIssue cannot find them and the
     * issue listener never hears about them.
     */
    public int addToRequestQueue(DownloadRequest req) {
        return mDownloadManager.add(req);
    }

    public void downloadIssue(String issueId, String urlString) {
        // containsValue scans every entry, so an issue that is already downloading is not queued a
        // second time.
        if (map.containsValue(issueId)) {
            return;
        }

        Uri downloadUri = Uri.parse(urlString);
        String fileSavingPath = KioskSingleton.getInstance().pathForIssueZipFile(issueId);
        Uri destinationUri = Uri.parse(fileSavingPath);
        DownloadRequest downloadRequest = new DownloadRequest(downloadUri)
                .setDestinationURI(destinationUri).setPriority(DownloadRequest.Priority.LOW)
                .setDownloadListener(new DownloadStatusListener() {
                    @Override
                    public void onDownloadComplete(int id) {
                        Integer key = new Integer(id);
                        String issueId = map.get(key);
                        // The entry is removed before the listener check, so the same issue can be
                        // requested again even when nobody is listening.
                        map.remove(key);
                        if (mIssueListener == null) {
                            return;
                        }
                        mIssueListener.onDownloadDone(issueId);
                    }

                    @Override
                    public void onDownloadFailed(int id, int errorCode, String errorMessage) {
                        Integer key = new Integer(id);
                        String issueId = map.get(key);
                        map.remove(key);
                        if (mIssueListener == null) {
                            return;
                        }
                        mIssueListener.onDownloadFailed(issueId);
                    }

                    @Override
                    public void onProgress(int id, long totalBytes, long downloadedBytes,
                                           int progress) {
                        if (mIssueListener == null) {
                            return;
                        }
                        Integer key = new Integer(id);
                        String issueId = map.get(key);
                        mIssueListener.onDownloadProgress(issueId, progress);
                        Log.d("onDownloadProgress", Integer.toString(progress));

                    }
                });

        int downloadId = mDownloadManager.add(downloadRequest);
        // Recorded only after add returns, because the manager assigns the ID.
        map.put(new Integer(downloadId), issueId);
    }

    public void cancelIssue(String issueId) {
        int downloadId = downloadIdHavingIssueId(issueId);
        // A negative ID means the issue is not in flight, so there is nothing to cancel.
        if (downloadId < 0) {
            return;
        }

        // Dropping the entry lets a later downloadIssue for the same issue be accepted.
        map.remove(new Integer(downloadId));
        mDownloadManager.cancel(downloadId);
    }

    /**
     * Reverse lookup by linear scan that returns the first matching key; -1 stands for no match,
     * and cancelIssue treats any negative value as absent.
     */
    private int downloadIdHavingIssueId(String issueId) {
        for (Map.Entry<Integer, String> entry : map.entrySet()) {
            if (entry.getValue().equals(issueId)) {
                return entry.getKey();
            }
        }

        return -1;

    }
}
