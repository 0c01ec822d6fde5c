package libs.bolts;

import android.net.Uri;

import bolts.AppLink;
import bolts.Task;

/**
 * Provides logic to resolve an App Link from a URL.
 */
public interface AppLinkResolver {
    /**
     * Asynchronously resolves an App Link for a URL.
     * @param url the URL to resolve into an App Link.
     * @return a task that resolves to the App Link for a URL.
     */
    Task<AppLink> getAppLinkFromUrlInBackground(final Uri url);
}
