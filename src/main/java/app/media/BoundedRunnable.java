/*
 * Advances a shared one-slot counter and runs the next step until the count would reach limit.
 */
package app.media;

public final class BoundedRunnable implements IoRunnable {
    public final int[] counter;
    public final int limit;
    public final PageRenderer next;

    public BoundedRunnable(int[] counter, int limit, PageRenderer next) {
        this.counter = counter;
        this.limit = limit;
        this.next = next;
    }

    @Override
    public void run() {
        int inc = counter[0] + 1;
        // With limit 3 and counter 1, it stores 2 and runs next; at 2, inc is 3, so nothing is
        // stored and the chain ends.
        if (inc < limit) {
            counter[0] = inc;
            next.run();
        }
    }
}
