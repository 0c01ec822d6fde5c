package au.com.ralnovel.core;

import android.os.Handler;

/**
 * Runs only the last task handed in within the delay; earlier pending ones are dropped.
 */
public class Debounce {
    private final Handler mHandler;
    private volatile Runnable mLastTask;
    private final long mDelay;

    public Debounce(final long delay) {
        // Needs a Looper on the constructing thread; every task runs on that thread.
        this.mHandler = new Handler();
        this.mDelay = delay;
    }

    /* A previously passed task is dropped if debounce is invoked again before its delay has elapsed */
    public void debounce(final Runnable task) {
        if (mLastTask != null) {
            mHandler.removeCallbacks(mLastTask);
        }
        mLastTask = task;
        // The delay is in milliseconds.
        mHandler.postDelayed(mLastTask, mDelay);
    }
}
