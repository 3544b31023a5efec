package org.renralor.android.pizzaplacc.tools;

/**
 * Pause-olható és tovább futtatható szál
 */
public class SuspendableThread extends Thread {
    /**
     * Read and written only while holding mPauseLock.
     */
    private boolean mPaused;
    private Object mPauseLock = new Object();

    /**
     * A szál felfüggesztése
     */
    public void suspendThread() {
        synchronized (mPauseLock) {
            mPaused = true;
        }
    }

    /**
     * A szál folytatása
     */
    public void resumeThread() {
        synchronized (mPauseLock) {
            mPaused = false;
            mPauseLock.notifyAll();
        }
    }

    /**
     * Ha a szál fel lett függesztve, akkor várakozik, amíg folytatják
     */
    protected void waitIfSuspended() {
        synchronized (mPauseLock) {
            // The loop rechecks the flag after each wake-up. Interrupts are swallowed, so only
            // resumeThread ends a pause.
            while (mPaused) {
                try {
                    mPauseLock.wait();
                } catch (InterruptedException e) {
                    // Ignore
                }
            }
        }
    }
}
