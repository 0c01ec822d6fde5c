/*
 * Keeps the application context in a static field for code that has no context of its own, and
 * installs the crash-screen handler for every thread. It also answers whether the device has a
 * connected network.
 */
package au.com.ralnovel.pdfpush;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import au.com.ralnovel.utils.ExceptionHandler;

/**
 * Holds the application context for the singletons and installs the crash screen handler.
 */
public class MyApplication extends Application {

    /**
     * Set only in onCreate, so getContext and isOnline depend on the application having been
     * created first.
     */
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        // The handler is the JVM-wide default, so an exception that no thread catches reaches it.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(context));
    }

    public static Context getContext() {
        return context;
    }

    public static boolean isOnline() {
        // Uses the static context, so calling this before onCreate fails.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // No active network gives null, which counts as offline. An active network also has to be
        // connected.
        return networkInfo != null && networkInfo.isConnected();
    }
}
