/*
 * Reports the outcome of a print write to the framework callback on the UI thread: 0 cancelled,
 * 1 finished for all pages, and any other value failed.
 */
package app.media;

import android.print.PageRange;
import android.print.PrintDocumentAdapter;

public final class WriteResultRunner implements Runnable {
    public final PrintDocumentAdapter.WriteResultCallback callback;
    public final int result;

    public WriteResultRunner(PrintDocumentAdapter.WriteResultCallback callback, int result) {
        this.callback = callback;
        this.result = result;
    }

    @Override
    public final void run() {
        switch (result) {
            case 0:
                callback.onWriteCancelled();
                break;
            case 1:
                callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
                break;
            default:
                callback.onWriteFailed("Unable to write the print output.");
                break;
        }
    }
}
