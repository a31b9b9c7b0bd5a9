package unnamed;

/**
 * State of a worker thread: its type, when its current job began, and whether it must end.
 * pause waits until wakeUp or terminate; a wakeUp that came first is not lost.
 */
public abstract class WorkerTask implements Runnable {

    public int type;
    public boolean terminated;
    public long busySince;
    private boolean woken;

    public WorkerTask(int type) {
        this.type = type;
    }

    /** Waits up to ms milliseconds, 0 meaning until woken. */
    public synchronized void pause(long ms) {
        if (!woken && !terminated) {
            try {
                wait(ms);
            } catch (InterruptedException e) {
            }
        }
        woken = false;
    }

    public synchronized void terminate() {
        terminated = true;
        notify();
    }

    public synchronized void wakeUp() {
        woken = true;
        notify();
    }

    public abstract void run();
}
