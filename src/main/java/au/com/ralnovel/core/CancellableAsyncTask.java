package au.com.ralnovel.core;

import android.os.AsyncTask;

import java.util.concurrent.TimeUnit;

/**
 * Adds a bounded cancel: wait at most the set time, 10 seconds by default, for the task to
 * finish, then cancel it so its result is dropped.
 */
public abstract class CancellableAsyncTask<P, PG, R> extends AsyncTask<P, PG, R> {
    private long maxAwaitTime = 10;
    private TimeUnit timeUnit = TimeUnit.SECONDS;

    public void setMaxAwaitTime(long maxAwaitTime, TimeUnit unit) {
        this.maxAwaitTime = maxAwaitTime;
        this.timeUnit = unit;
    }

    public void cancelAndWait() {
        // get comes first, because on a cancelled task it throws at once without waiting. Any
        // exception from get is ignored; with false, a running doInBackground is not interrupted,
        // and cancel still keeps onPostExecute from running.
        try {
            // wait until task is done or reached max await time
            this.get(maxAwaitTime, timeUnit);
        } catch (Exception e) {
            /* Not able to cancel task */
        }
        this.cancel(false);
    }
}
