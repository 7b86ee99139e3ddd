/*
 * Tracks elapsed recording time from caller-supplied monotonic millisecond readings, counting only
 * running intervals. Each pause folds the running span into savedElapsedMillis. recover seeds that
 * total from a persisted value and leaves the clock paused until resume.
 */
package ru.valvafen.app.recording;

public final class RecordingClock {
    private long savedElapsedMillis;
    private long resumedAtMillis;
    private boolean running;

    public void recover(long persistedElapsedMillis) {
        if (persistedElapsedMillis < 0) {
            throw new IllegalArgumentException("Negative persisted elapsed=" + persistedElapsedMillis);
        }
        savedElapsedMillis = persistedElapsedMillis;
        running = false;
    }

    public void resume(long monotonicMillis) {
        // A repeated resume keeps the first start point, so running time is not reset or counted
        // twice.
        if (running) return;
        resumedAtMillis = monotonicMillis;
        running = true;
    }

    public long read(long monotonicMillis) {
        // A reading earlier than the resume point adds zero. For example, saved 5000, resumed at
        // 100 and read at 90 gives 5000.
        return savedElapsedMillis
                + (running ? Math.max(0, monotonicMillis - resumedAtMillis) : 0);
    }

    public long pause(long monotonicMillis) {
        savedElapsedMillis = read(monotonicMillis);
        running = false;
        return savedElapsedMillis;
    }

    public boolean isRunning() {
        return running;
    }
}
