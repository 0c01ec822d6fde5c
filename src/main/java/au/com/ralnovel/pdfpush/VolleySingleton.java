/*
 * Lazily builds a single Volley request queue for the process and hands requests to it. The queue
 * is created from MyApplication's context, so it can only be built after the application has
 * started.
 */
package au.com.ralnovel.pdfpush;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * One Volley request queue for the process, on the application context.
 */
public class VolleySingleton {

    /**
     * Created on the first getInstance call and kept until the process ends.
     */
    private static VolleySingleton mInstance;
    private final RequestQueue mRequestQueue;

    private VolleySingleton() {
        mRequestQueue = Volley.newRequestQueue(MyApplication.getContext());
    }

    /**
     * The method is synchronized so two threads calling it at the same time cannot each build
     * their own queue.
     */
    public static synchronized VolleySingleton getInstance() {
        if (mInstance == null) {
            mInstance = new VolleySingleton();
        }
        return mInstance;
    }

    /**
     * Volley runs the request on its own threads and delivers the response through the request's
     * listeners.
     */
    public <T> void addToRequestQueue(Request<T> req) {
        mRequestQueue.add(req);
    }
}
