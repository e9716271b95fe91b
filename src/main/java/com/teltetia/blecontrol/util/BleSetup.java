package com.teltetia.blecontrol.util;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A timeout with a limited number of attempts: timingBegins runs its task once the timeout has
 * passed, unless reset comes first; stepping counts the attempts.
 */
public class BleSetup {

    private long mTimeout;
    private int mMaxTimes;
    private int mTimes;
    private Timer mTimer;

    public BleSetup(long timeout, int maxTimes) {
        mTimeout = timeout;
        mMaxTimes = maxTimes;
    }

    /**
     * Cancels the pending timeout and starts counting attempts from zero.
     */
    public synchronized void reset() {
        cancel();
        mTimes = 0;
    }

    /**
     * Replaces any pending timeout with task, run after the timeout.
     */
    public synchronized void timingBegins(TimerTask task) {
        cancel();
        mTimer = new Timer(true);
        mTimer.schedule(task, mTimeout);
    }

    /**
     * Counts one more attempt.
     *
     * @return true when the attempts are used up
     */
    public synchronized boolean stepping() {
        mTimes++;
        return mTimes >= mMaxTimes;
    }

    private void cancel() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }
}
