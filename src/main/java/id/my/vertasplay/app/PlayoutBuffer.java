package id.my.vertasplay.app;

import java.util.ArrayDeque;

// Small jitter buffer between arriving frames and the playback thread, with a bounded backlog.
final class PlayoutBuffer<T> {
    private static final int MAX_FRAMES = 12;
    private static final int TARGET_FRAMES = 3;
    /**
     * 80 ms, measured from when the queue last became non-empty.
     */
    private static final long MAX_WAIT_NS = 80_000_000;

    private final ArrayDeque<T> queue = new ArrayDeque<>();
    private long firstWaiting;
    private boolean started;
    private int misses;

    /** Queues a frame, dropping the oldest one when the buffer is full. */
    synchronized void offer(T item, long nowNs) {
        // This time is taken only on the empty-to-non-empty transition, so refills while frames
        // remain don't reset it.
        if (queue.isEmpty()) firstWaiting = nowNs;
        if (queue.size() >= MAX_FRAMES) queue.removeFirst();
        queue.addLast(item);
    }

    /**
     * Starts once enough frames are queued or the first one waited long enough, trims excess
     * backlog, and stops again after two misses in a row.
     */
    synchronized T poll(long nowNs) {
        if (!started) {
            // Playback starts at 3 queued frames, or with 1–2 once the oldest has waited 80 ms.
            // The && binds tighter than the ||.
            if (queue.isEmpty() || queue.size() < TARGET_FRAMES
                    && nowNs - firstWaiting < MAX_WAIT_NS) return null;
            started = true;
            misses = 0;
        }
        if (queue.isEmpty()) {
            // Two empty polls in a row drop back to buffering until the start condition holds
            // again.
            if (++misses >= 2) started = false;
            return null;
        }
        while (queue.size() > TARGET_FRAMES + 5) queue.removeFirst();
        misses = 0;
        return queue.removeFirst();
    }

    synchronized int size() { return queue.size(); }
}
