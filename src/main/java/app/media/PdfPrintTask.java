/*
 * Writes print output for one PDF write request, started on a background thread by
 * PdfPrintAdapter.onWrite. If every page index below pageCount falls inside a requested range, the
 * PDF bytes are copied straight to the output descriptor. Otherwise the bytes are saved to a temp
 * file, each selected page is rasterized with PdfRenderer and redrawn into a new PdfDocument, and
 * that document is written instead. Cancellation is checked before starting and before each page,
 * and every result is posted to the activity's UI thread as a runnable.
 */
package app.media;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;
import android.graphics.pdf.PdfRenderer;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintDocumentAdapter;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Each instance handles one write request and holds all of its inputs in final fields, so it can
 * run on any thread; only the result callbacks are moved back to the UI thread.
 */
public final class PdfPrintTask implements Runnable {
    public final CancellationSignal cancellationSignal;
    public final Activity activity;
    public final PrintDocumentAdapter.WriteResultCallback resultCallback;
    /**
     * Pages 0 through pageCount - 1 are tested against the ranges; a range that ends past the last
     * page still covers the pages it spans.
     */
    public final int pageCount;
    public final PageRange[] pageRanges;
    public final ParcelFileDescriptor descriptor;
    /**
     * The full source PDF, written either verbatim or, when pages are dropped, through a temporary
     * file that PdfRenderer can open.
     */
    public final byte[] data;
    public PdfPrintTask(CancellationSignal cancellationSignal, Activity activity, PrintDocumentAdapter.WriteResultCallback resultCallback, int pageCount, PageRange[] pageRanges, ParcelFileDescriptor descriptor, byte[] data) {
        this.cancellationSignal = cancellationSignal;
        this.activity = activity;
        this.resultCallback = resultCallback;
        this.pageCount = pageCount;
        this.pageRanges = pageRanges;
        this.descriptor = descriptor;
        this.data = data;
    }
    @Override
    public final void run() {
        File file = null;
        try {
            // Checking before any file work means a job cancelled up front creates no temp file
            // and writes nothing to the descriptor.
            if (cancellationSignal.isCanceled()) {
                activity.runOnUiThread(new WriteResultRunner(resultCallback, 0));
                return;
            }
            // A temporary copy is only needed when some page is left out of the requested ranges
            for (int i = 0; i < pageCount; i++) {
                boolean hasRange = false;
                for (final PageRange range : pageRanges) {
                    if (range.getStart() <= i && range.getEnd() >= i) {
                        hasRange = true;
                        break;
                    }
                }
                if (!hasRange) {
                    file = File.createTempFile("solvilix-print-", ".pdf", activity.getCacheDir());
                    break;
                }
            }
            if (file != null) {
                // PdfRenderer needs a seekable descriptor, so the bytes go to disk first.
                try (final FileOutputStream fileOut = new FileOutputStream(file)) {
                    fileOut.write(data);
                }
                final PdfDocument pdfDoc = new PdfDocument();
                try {
                    try (final ParcelFileDescriptor fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)) {
                        try (final PdfRenderer renderer = new PdfRenderer(fd)) {
                            int pageOut = 0;
                            // Pages are visited in source order and kept only if some range holds
                            // them, so output order follows page index, not the order of the
                            // ranges.
                            for (int i = 0; i < pageCount; i++) {
                                boolean include = false;
                                for (final PageRange range : pageRanges) {
                                    if (range.getStart() <= i && range.getEnd() >= i) {
                                        include = true;
                                        break;
                                    }
                                }
                                if (!include) continue;
                                // Checked per page so that a long render stops early; the return
                                // still runs the outer finally blocks, which close the renderer
                                // and the document and delete the temp file.
                                if (cancellationSignal.isCanceled()) {
                                    activity.runOnUiThread(new WriteResultRunner(resultCallback, 0));
                                    return;
                                }
                                try (final PdfRenderer.Page page = renderer.openPage(i)) {
                                    final int w = page.getWidth(), h = page.getHeight();
                                    // Example: a 612 x 792 page gives 2500 / 792 ≈ 3.16, capped at
                                    // 3, so the bitmap is 1836 x 2376; a 2000 x 1000 page gives
                                    // 1.25, so the bitmap is 2500 x 1250.
                                    final float scale = Math.min(3f, 2500f / Math.max(w, h));
                                    // Math.max(1, ...) keeps each dimension at least one pixel,
                                    // because createBitmap rejects a zero width or height.
                                    final Bitmap bitmap = Bitmap.createBitmap(Math.max(1, (int) (w * scale)), Math.max(1, (int) (h * scale)), Bitmap.Config.ARGB_8888);
                                    try {
                                        // Replace transparent render buffer with white paper
                                        bitmap.eraseColor(Color.WHITE);
                                        // A null clip and a null transform render the page scaled
                                        // to fill the whole bitmap.
                                        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
                                        // Each output page takes the source page's size in points
                                        // and a 1-based number from ++pageOut, so the first kept
                                        // page is number 1 whatever its source index.
                                        final PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(
                                                page.getWidth(), page.getHeight(), ++pageOut).create();
                                        final PdfDocument.Page outPage = pdfDoc.startPage(pageInfo);
                                        // The large bitmap is drawn into a rect of the page's own
                                        // size and shrunk back with filtering, so the page becomes
                                        // an image at up to three times its point resolution.
                                        outPage.getCanvas().drawBitmap(bitmap, null,
                                                new Rect(0, 0, page.getWidth(), page.getHeight()),
                                                new Paint(Paint.FILTER_BITMAP_FLAG));
                                        pdfDoc.finishPage(outPage);
                                    } finally { bitmap.recycle(); }
                                }
                            }
                            // Nothing reaches the descriptor until every selected page has been
                            // rendered.
                            try (final FileOutputStream outputStream = new FileOutputStream(descriptor.getFileDescriptor())) {
                                pdfDoc.writeTo(outputStream);
                            }
                        }
                    }
                } finally {
                    // Closing in finally frees the document even when rendering or writing throws.
                    pdfDoc.close();
                }
                // The filtered path reports success with an ActionRunnable that carries the
                // requested ranges, not with a WriteResultRunner.
                activity.runOnUiThread(new ActionRunnable(resultCallback, pageRanges, 3));
            } else {
                // Every page was requested, so the original bytes are copied to the output without
                // any rendering.
                try (final FileOutputStream stream = new FileOutputStream(descriptor.getFileDescriptor())) {
                    stream.write(data);
                }
                activity.runOnUiThread(
                        new WriteResultRunner(resultCallback, 1));
            }
        } catch (final Exception ignored) {
            // Writing the print output failed
            activity.runOnUiThread(
                    new WriteResultRunner(resultCallback, 2));
        } finally {
            // This runs after an early cancel return and after a caught exception alike; the
            // boolean result of delete is ignored.
            if (file != null) {
                file.delete();
            }
        }
    }
}
