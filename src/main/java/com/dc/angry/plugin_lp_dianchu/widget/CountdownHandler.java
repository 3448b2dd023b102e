/*
 * Counts a number down once per second on the handler's thread. It reports each remaining value to
 * an optional CountdownListener while a weakly held TextView is still alive. Each TIMER_WHAT
 * message decrements time and reschedules itself; the caller must send the first one, and cancel
 * drops the pending one.
 */
package com.dc.angry.plugin_lp_dianchu.widget;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public class CountdownHandler extends Handler {
    public static final int TIMER_WHAT = 17;
    private long time;
    private WeakReference<TextView> textRef;
    private CountdownListener listener;


    public CountdownHandler(long time, WeakReference<TextView> textView) {
        this.time = time;
        this.textRef = textView;
        Handler handler = new Handler(Looper.getMainLooper());
    }

    public CountdownHandler(long time, WeakReference<TextView> textView, CountdownListener listener) {
        this.time = time;
        this.textRef = textView;
        this.listener = listener;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        if (msg.what == TIMER_WHAT) {
            // Clearing queued ticks first keeps a single chain running even if TIMER_WHAT was sent
            // twice.
            removeMessages(TIMER_WHAT);
            time--;
            // The decrement comes first, so a start value of 3 reports 2, 1 and 0, and the fourth
            // tick (time -1) ends the chain; finished fires only if the TextView is still alive.
            if (time < 0 || textRef.get() == null) {
                if (listener != null && textRef.get() != null) {
                    listener.finished();
                }
            } else {
                if (listener != null) {
                    listener.currentTime(time);
                }
                sendEmptyMessageDelayed(TIMER_WHAT, 1000L);
            }

        }
    }

    public void setTime(int time) {
        this.time = time;
    }

    public void cancel() {
        removeMessages(TIMER_WHAT);
        removeCallbacksAndMessages(null);
    }

    public interface CountdownListener {
        void finished();

        void currentTime(long time);
    }
}
