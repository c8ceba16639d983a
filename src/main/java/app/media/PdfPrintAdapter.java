/*
 * Supplies an in-memory PDF to the Android print framework. Layout reports the fixed title and
 * page count at once, and each write request is handed to a new PdfPrintTask on a background
 * thread named pdf-print, so rendering never blocks the caller.
 */
package app.media;

import android.app.Activity;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

public final class PdfPrintAdapter extends PrintDocumentAdapter {
    public final String title;
    public final int pageCount;
    public final Activity activity;
    public final byte[] pdfData;
    public PdfPrintAdapter(int pageCount, Activity activity, String title, byte[] pdfData) {
        this.title = title;
        this.pageCount = pageCount;
        this.activity = activity;
        this.pdfData = pdfData;
    }
    @Override
    public final void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
        if (cancellationSignal.isCanceled()) {
            callback.onLayoutCancelled();
            return;
        }
        PrintDocumentInfo info = new PrintDocumentInfo.Builder(title)
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                .setPageCount(pageCount)
                .build();

        // Passing true tells the framework the layout changed, so it asks for a new write after
        // each layout pass.
        callback.onLayoutFinished(info, true);
    }
    @Override
    public final void onWrite(PageRange[] pageRanges, ParcelFileDescriptor descriptor, CancellationSignal cancellationSignal, WriteResultCallback resultCallback) {
        // onWrite returns at once; the task reports through resultCallback itself, and every task
        // shares the same pdfData array.
        new Thread(new PdfPrintTask(cancellationSignal, activity, resultCallback, pageCount, pageRanges, descriptor, pdfData), "pdf-print").start();
    }
}
