/*
 * Replacement for ThinDownloadManager (not served anywhere). Each request downloads on a worker
 * thread with HttpURLConnection into its destination path; progress, completion and failure are
 * reported on the main thread. A cancelled request stops and reports nothing more.
 */
package libs.thindownloadmanager;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class ThinDownloadManager {

    private static final AtomicInteger nextId = new AtomicInteger(1);
    private final Set<Integer> cancelled = Collections.synchronizedSet(new HashSet<Integer>());
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public int add(final DownloadRequest request) {
        final int id = nextId.getAndIncrement();
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                download(id, request);
            }
        }, "download-" + id);
        worker.start();
        return id;
    }

    public void cancel(int id) {
        cancelled.add(id);
    }

    private void download(final int id, final DownloadRequest request) {
        File destination = new File(request.destinationUri.getPath());
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.uri.toString()).openConnection();
            final int status = connection.getResponseCode();
            if (status >= 400) {
                fail(id, request, status, "HTTP " + status + " " + connection.getResponseMessage());
                return;
            }
            final long total = connection.getContentLengthLong();
            long done = 0;
            int lastProgress = -1;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(destination)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    if (cancelled.contains(id)) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    final int progress = total > 0 ? (int) (done * 100 / total) : 0;
                    if (progress != lastProgress) {
                        lastProgress = progress;
                        final long downloaded = done;
                        post(id, new Runnable() {
                            public void run() {
                                request.listener.onProgress(id, total, downloaded, progress);
                            }
                        });
                    }
                }
            }
            if (cancelled.contains(id)) {
                destination.delete();
                return;
            }
            post(id, new Runnable() {
                public void run() {
                    request.listener.onDownloadComplete(id);
                }
            });
        } catch (IOException e) {
            destination.delete();
            fail(id, request, -1, String.valueOf(e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void fail(final int id, final DownloadRequest request, final int errorCode, final String message) {
        post(id, new Runnable() {
            public void run() {
                request.listener.onDownloadFailed(id, errorCode, message);
            }
        });
    }

    private void post(final int id, final Runnable report) {
        mainHandler.post(new Runnable() {
            public void run() {
                if (!cancelled.contains(id)) {
                    report.run();
                }
            }
        });
    }
}
