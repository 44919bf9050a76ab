package lex.smoothjazzmusic.biz;

import android.os.Handler;
import android.os.Looper;

/**
 * A task run again and again on the main thread. The owner posts {@link #runnable} on
 * {@link #handler} and sets {@link #running}; each run does the task and, while running is still
 * set, posts itself again after {@link #interval} milliseconds. Clearing running (and removing the
 * runnable from the handler) ends the cycle.
 */
public class RepeatingTask {
    public final Runnable runnable;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Milliseconds between runs. It is read on every re-post, so a change takes effect from the
     * next cycle.
     */
    public long interval = 500;
    public boolean running;

    public RepeatingTask(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                task.run();
                if (running) {
                    // Re-posted only after the task returns, so the wait is interval ms between
                    // runs, not a fixed rate. A task that clears running ends its own cycle.
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
