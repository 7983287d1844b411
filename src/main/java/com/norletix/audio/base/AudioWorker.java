/*
 * Couples a volatile run flag with a pause flag guarded by pauseLock. resume() sets the flag and
 * notifies under that lock, so a waiting loop never misses the wake-up.
 */
package com.norletix.audio.base;

/**
 * The work thread of AudioRecordImpl and AudioPlayerImpl, with its run flag and pause. The caller
 * checks running before start; stop waits for the thread unless called on it. The work loops while
 * running, calls waitWhilePaused() each turn and clears running when it ends by itself.
 */
final class AudioWorker {

    volatile boolean running = false;
    private volatile boolean paused = false;
    private final Object pauseLock = new Object();
    private Thread thread;

    synchronized void start(Runnable work, String name) {
        // running is set before the thread starts, so the work loop's first check sees true.
        running = true;
        paused = false;
        thread = new Thread(work, name);
        thread.start();
    }

    void stop() {
        Thread t;
        synchronized (this) {
            running = false;
            t = thread;
            thread = null;
        }
        // Wakes a paused loop so it sees running false and exits; without this, the join below
        // would wait forever.
        resume();
        // Joining the current thread would never return, so a stop called from inside the work
        // skips the join.
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    void pause() {
        paused = true;
    }

    void resume() {
        synchronized (pauseLock) {
            paused = false;
            pauseLock.notifyAll();
        }
    }

    boolean isWorking() {
        return running && !paused;
    }

    void waitWhilePaused() {
        synchronized (pauseLock) {
            while (paused && running) {
                try {
                    pauseLock.wait();
                } catch (InterruptedException e) {
                    // An interrupt returns early; the caller's loop then checks running again.
                    return;
                }
            }
        }
    }
}
