/*
 * Runs the next page step while a shared counter is still positive, decrementing it first.
 */
package app.media;

public final class CountdownRunnable implements IoRunnable {
    public final int[] counter;
    public final PageRenderer next;

    public CountdownRunnable(int[] counter, PageRenderer next) {
        this.counter = counter;
        this.next = next;
    }

    @Override
    public void run() {
        // At zero it stops silently, and because the counter is a one-slot array, every holder
        // sees the drop.
        if (counter[0] > 0) {
            counter[0]--;
            next.run();
        }
    }
}
