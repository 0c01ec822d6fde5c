/*
 * Wraps a natively opened document behind one handle. The constructor opens the file, and then
 * page count, size, rendering, links and outline all go through native calls. Native code keeps a
 * single current page, so size and drawing calls first move it with gotoPage, which also refreshes
 * pageWidth and pageHeight. Those methods are synchronized on the instance so that moves and reads
 * don't interleave. Each render takes a Cookie, a native object that can be aborted or freed.
 */
package au.com.ralnovel.core;

import android.graphics.Bitmap;
import android.graphics.PointF;

public abstract class VectQ {

    static {
        // Loads the native library once, when the class is first initialized, before any native
        // method can run.
        System.loadLibrary("vmtvect");
    }

    private byte[] fileBuffer;
    private final boolean wasOpenedFromBuffer;
    private String file_format;
    private boolean isUnencryptedPDF;

    /**
     * Native document handle; 0 means it failed to open or has been destroyed.
     */
    private long globals;
    /**
     * -1 means not yet counted; countPages fills it once and reuses it after that.
     */
    private int numPages = -1;
    private float pageWidth;
    private float pageHeight;

    /**
     * Holds a native cookie pointer; a zero pointer from createCookie is reported as
     * OutOfMemoryError.
     */
    public class Cookie {
        private final long cookiePtr;

        public Cookie() {
            cookiePtr = createCookie();
            if (cookiePtr == 0) {
                throw new OutOfMemoryError();
            }
        }

        public void abort() {
            abortCookie(cookiePtr);
        }

        public void destroy() {
            destroyCookie(cookiePtr);
        }
    }

    public VectQ(String path) throws Exception {
        globals = openFile(path);
        if (0 == globals) {
            throw new Exception("Failed to open file" + path);
        }
        // countPages is virtual, so this calls a subclass override. In ReaderCore the page mode
        // field is still null during this call, so the plain document page count is what gets
        // cached.
        file_format = fileFormatInternal();
        isUnencryptedPDF = isUnencryptedPDFInternal();
        numPages = countPages();
        wasOpenedFromBuffer = false;
    }

    protected int countPages() {
        if (numPages < 0) {
            numPages = countPagesSynchronized();
        }

        return numPages;
    }

    private synchronized int countPagesSynchronized() {
        return countPagesInternal();
    }

    private void gotoPage(int page) {
        // Clamps out-of-range pages: with 10 pages, 12 becomes 9 and -1 becomes 0. Callers here
        // hold the instance lock, since this changes shared page state.
        if (page > numPages - 1) {
            page = numPages - 1;
        } else if (page < 0) {
            page = 0;
        }
        gotoPageInternal(page);
        pageWidth = getPageWidth();
        pageHeight = getPageHeight();
    }

    protected synchronized PointF getPageSize(int page) {
        gotoPage(page);
        return new PointF(pageWidth, pageHeight);
    }


    public void stopAlerts() {
        stopAlertsInternal();
    }

    public void startAlerts() {
        startAlertsInternal();

    }

    /**
     * Zeroes the handle after native teardown.
     */
    public synchronized void onDestroy() {
        destroying();
        globals = 0;
    }

    protected synchronized void drawPage(Bitmap bitmap, int page,
                                         int pageW, int pageH,
                                         int patchX, int patchY,
                                         int patchW, int patchH, Cookie cookie) {
        gotoPage(page);
        drawPage(bitmap, pageW, pageH, patchX, patchY, patchW, patchH,
                cookie.cookiePtr);
    }

    protected synchronized LinkInfo[] getPageLinksCore(int page) {
        return getPageLinksInternal(page);
    }

    public synchronized OutlineItem[] getOutline() {
        return getOutlineInternal();
    }

    private native long openFile(String filename);

    private native long openBuffer(String magic);

    private native float getPageWidth();

    private native void gotoPageInternal(int page);

    private native float getPageHeight();

    private native void drawPage(Bitmap bitmap,
                                 int pageW, int pageH,
                                 int patchX, int patchY,
                                 int patchW, int patchH,
                                 long cookiePtr);

    private native void destroying();

    private native boolean needsPasswordInternal();

    private native boolean authenticatePasswordInternal(String password);

    private native boolean hasOutlineInternal();

    private native boolean hasChangesInternal();

    private native OutlineItem[] getOutlineInternal();

    private native void startAlertsInternal();

    private native void stopAlertsInternal();

    private native int countPagesInternal();

    private native void saveInternal();

    private native LinkInfo[] getPageLinksInternal(int page);

    private native boolean isUnencryptedPDFInternal();

    private native String fileFormatInternal();

    private native long createCookie();

    private native void destroyCookie(long cookie);

    private native void abortCookie(long cookie);
}
