/*
 * Callback contract for one issue's download, keyed by issue id: start, progress, success,
 * failure, cancellation, or inability to start.
 */
package au.com.ralnovel.connection;

public interface DownloadIssueListener {
    void onDownloadProgress(String issueId, int progress);
    void onDownloadStart(String issueId);
    void onDownloadFailed(String issueId);
    void onDownloadDone(String issueId);
    void onDownloadCanceled(String issueId);
    void onCanNotStart(String issueId);
}
