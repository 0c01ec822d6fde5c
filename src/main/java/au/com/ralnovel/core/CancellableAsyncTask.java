package au.com.ralnovel.core;

import android.os.AsyncTask;

import java.util.concurrent.TimeUnit;

/**
 * Adds a bounded cancel: request cancellation, then wait at most the set time, 10 seconds by
 * default.
 */
public abstract class CancellableAsyncTask<P, PG, R> extends AsyncTask<P, PG, R> {
    private long maxAwaitTime = 10;
    private TimeUnit timeUnit = TimeUnit.SECONDS;

    public void setMaxAwaitTime(long maxAwaitTime, TimeUnit unit) {
        this.maxAwaitTime = maxAwaitTime;
        this.timeUnit = unit;
    }

    public void cancelAndWait() {
        // With false, a running doInBackground is not interrupted; any exception from get is
        // ignored.
        this.cancel(false);
        try {
            // wait until task is done or reached max await time
            this.get(maxAwaitTime, timeUnit);
        } catch (Exception e) {
            /* Not able to cancel task */
        }
    }
}
