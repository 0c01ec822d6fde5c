/*
 * Replacement for ThinDownloadManager (not served anywhere): see ThinDownloadManager.
 */
package libs.thindownloadmanager;

public interface DownloadStatusListener {
    void onDownloadComplete(int id);

    void onDownloadFailed(int id, int errorCode, String errorMessage);

    void onProgress(int id, long totalBytes, long downloadedBytes, int progress);
}
