/*
 * Keeps one process-wide countdown: start replaces any running Timer with a daemon Timer that
 * fires every second, and the timer field doubles as the busy flag read by canSend. The listener
 * is volatile and read once per run, so a screen can swap or clear it while the count continues.
 * Callbacks arrive on the timer thread, not the main thread.
 */
package com.elbelio.photo.iutil;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 验证码重发倒计时（单例，界面重新打开后仍在计时）。回调在后台线程
 */
public class CountdownTimer {

    private static CountdownTimer instance;

    private Timer timer;
    private volatile CountdownListener listener;

    public interface CountdownListener {
        void onTick(long secondsLeft);

        void onFinish();
    }

    public static synchronized CountdownTimer getInstance() {
        if (instance == null) {
            instance = new CountdownTimer();
        }
        return instance;
    }

    public void setListener(CountdownListener listener) {
        this.listener = listener;
    }

    /** 没有正在进行的倒计时才能发送 */
    public synchronized boolean canSend() {
        return timer == null;
    }

    /**
     * 开始倒计时：每秒回调一次剩余秒数，结束时回调 onFinish
     */
    public synchronized void start(final long seconds) {
        // Restarting cancels the previous countdown so only the newest one keeps ticking.
        if (timer != null) {
            timer.cancel();
        }
        final Timer current = new Timer("countdown", true);
        timer = current;
        current.scheduleAtFixedRate(new TimerTask() {
            // With the first run at delay 0, start(60) calls onTick with 60, 59 down to 1, then
            // onFinish on the 61st run, about 60 seconds after start; start(0) finishes on its
            // first run.
            private long secondsLeft = seconds;

            @Override
            public void run() {
                CountdownListener l = listener;
                if (secondsLeft > 0) {
                    if (l != null) {
                        l.onTick(secondsLeft);
                    }
                    secondsLeft--;
                    return;
                }
                current.cancel();
                synchronized (CountdownTimer.this) {
                    // The identity check stops a task from an older countdown, already replaced by
                    // a later start, from clearing the newer timer.
                    if (timer == current) {
                        timer = null;
                    }
                }
                if (l != null) {
                    l.onFinish();
                }
            }
        }, 0, 1000);
    }
}
