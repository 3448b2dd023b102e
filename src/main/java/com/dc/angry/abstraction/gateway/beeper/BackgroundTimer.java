package com.dc.angry.abstraction.gateway.beeper;

import android.os.CountDownTimer;
import android.os.SystemClock;

import com.dc.angry.api.service.ServiceFinderProxy;
import com.dc.angry.api.service.internal.IAndroidService;

/**
 * Calls wakeup() on every lifecycle start, and sleep() once the app has stayed in the background
 * longer than expiredTime.
 */
public abstract class BackgroundTimer {
    private CountDownTimer timer;
    private long lastTurn2BackgroundTime = SystemClock.elapsedRealtime();
    private final long expiredTime = Long.MAX_VALUE - 1;

    public abstract void sleep();

    public abstract void wakeup();


    public BackgroundTimer() {
        timer = createTimer();
    }

    private CountDownTimer createTimer() {
        // Ticks every second. onFinish starts a fresh timer so ticking continues.
        return new CountDownTimer(Long.MAX_VALUE, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (getAndroidService().isAppInBackgroundNow()) {
                    // elapsedRealtime is monotonic, so wall-clock changes do not affect the
                    // measured background time.
                    if (SystemClock.elapsedRealtime() - lastTurn2BackgroundTime > expiredTime) {
                        sleep();
                        // Reset so that another full expiredTime must pass before sleep() runs
                        // again.
                        lastTurn2BackgroundTime = SystemClock.elapsedRealtime();
                    }
                }
            }

            @Override
            public void onFinish() {
                timer = createTimer();
                timer.start();
            }
        };
    }

    public void start(){
        getAndroidService().getLifeCycle().getOnStart().subscribe(this::wakeup);
        // Background time is measured from the last onStop.
        getAndroidService().getLifeCycle().getOnStop().subscribe(() -> lastTurn2BackgroundTime = SystemClock.elapsedRealtime());
        timer.start();
    }

    private IAndroidService mAndroidService;

    private IAndroidService getAndroidService() {
        if (mAndroidService == null) {
            mAndroidService = ServiceFinderProxy.findService(IAndroidService.class);
        }
        return mAndroidService;
    }
}
