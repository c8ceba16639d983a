/*
 * Sends an in-memory PDF to the Android print framework as one job with a custom page size and no
 * minimum margins. run gets the PrintManager from the held activity, builds the attributes and
 * hands page output to PdfPrintAdapter with the page count, job name and bytes.
 */
package app.media;

import android.app.Activity;
import android.content.Context;
import android.print.PrintAttributes;
import android.print.PrintManager;

public final class PrintJob implements IoRunnable {
    public final Activity activity;
    public final String jobName;
    public final int[] mediaSize;
    public final int pageCount;
    public final byte[] pdfBytes;

    public PrintJob(Activity activity, int[] mediaSize, String jobName, int pageCount, byte[] pdfBytes) {
        this.activity = activity;
        this.mediaSize = mediaSize;
        this.jobName = jobName;
        this.pageCount = pageCount;
        this.pdfBytes = pdfBytes;
    }

    @Override
    public void run() {
        PrintManager printManager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
        // mediaSize needs at least two entries: index 0 is the width and index 1 the height, both
        // in mils as PrintAttributes.MediaSize expects.
        PrintAttributes attributes = new PrintAttributes.Builder()
                .setMediaSize(new PrintAttributes.MediaSize("EDUPORTAL_PDF", "Document size", mediaSize[0], mediaSize[1]))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .build();
        printManager.print(jobName, new PdfPrintAdapter(pageCount, activity, jobName, pdfBytes), attributes);
    }
}
