/*
 * Wraps CountDownTimer so callers get a started timer that ticks every second until a given
 * wall-clock time. It passes formatted text to one listener on each tick and signals the end to
 * another.
 */
package com.galridex.reader.activity;

import android.os.CountDownTimer;

import com.galridex.reader.utility.TimeFormatter;

/** Countdowns to a start time, each second giving the "Starting in hh:mm:ss" text. */
public final class CountdownTimers {

    public interface TickListener {
        void onTick(String timeText);
    }

    public interface FinishListener {
        void onFinish();
    }

    private CountdownTimers() {
    }

    /** Starts and returns a countdown that ends at [startTime] (ms since the epoch). */
    public static CountDownTimer startCountdown(long startTime, TickListener tickListener, FinishListener finishListener) {
        // A start time already in the past gives a zero duration, so the timer finishes almost at
        // once instead of running for a negative length.
        CountDownTimer timer = new CountDownTimer(Math.max(0, startTime - System.currentTimeMillis()), 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // The text comes from TimeFormatter using the start time, not from
                // millisUntilFinished.
                tickListener.onTick(TimeFormatter.getEventStatus(startTime, startTime));
            }

            @Override
            public void onFinish() {
                finishListener.onFinish();
            }
        };
        timer.start();
        // Returned so the caller can cancel it.
        return timer;
    }
}
