package id.my.vertasplay.app.core;

import android.os.Handler;
import android.os.Looper;

/**
 * Tugas berulang di main thread selama layar tampil. Tick pertama satu interval sesudah
 * {@link #start()} (pemanggil memuat sendiri dulu); start/stop boleh dipanggil berkali-kali.
 */
public final class Poller {

    private static final Handler H = new Handler(Looper.getMainLooper());

    private final long intervalMs;
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (!running) return;
            // Re-post before the task, so a task that throws or stops the poller still behaves.
            H.postDelayed(this, intervalMs);
            task.run();
        }
    };

    public Poller(long intervalMs, Runnable task) {
        this.intervalMs = intervalMs;
        this.task = task;
    }

    public void start() {
        if (running) return;
        running = true;
        H.postDelayed(tick, intervalMs);
    }

    public void stop() {
        running = false;
        H.removeCallbacks(tick);
    }
}
