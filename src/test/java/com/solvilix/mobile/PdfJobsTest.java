/*
 * Drives the in-app PDF preview and its print path from end to end. A real PDF built with PDFBox
 * is sent through the page bridge as Base64, and the resulting dialog is paged and then dismissed.
 * The test checks that the shown bitmaps, the renderer and the temp files are freed. Print
 * requests are caught by RecordingPrintManager, and the adapter's layout and write callbacks are
 * called by hand against files opened with different modes. The PDF shadows from the host package
 * stand in for the platform renderer and document.
 */
package com.solvilix.mobile;

import static com.solvilix.mobile.WebViewJobsTest.findByDescription;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.CancellationSignal;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.media.JsBridge;
import app.media.PdfDismissListener;
import app.media.PdfPrintAdapter;

import host.AppHost;
import host.ShadowPdfDocument;
import host.ShadowPdfRenderer;
import host.ShadowPdfRendererPage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The PDF shadows let PdfRenderer and PdfDocument run on the JVM, and RecordingPrintManager keeps
 * print requests so the adapter can be driven directly.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPdfRenderer.class, ShadowPdfRendererPage.class, ShadowPdfDocument.class,
        RecordingPrintManager.class})
public class PdfJobsTest {
    // Page i is filled with COLORS[i], so a page of three or fewer can be identified by the colour
    // of its centre pixel.
    static final int[] COLORS = {Color.RED, Color.GREEN, Color.BLUE};
    MainActivity activity;

    @Before
    public void launch() {
        activity = Robolectric.setupActivity(MainActivity.class);
        // The request list is static, so it is cleared before each test; otherwise requests from
        // an earlier test would still be at index 0.
        RecordingPrintManager.requests.clear();
    }

    /** A PDF whose page i is (100 + 50i) x (150 + 50i) points, filled with COLORS[i]. */
    static byte[] pdf(int pages) throws Exception {
        try (PDDocument document = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (int i = 0; i < pages; i++) {
                PDPage page = new PDPage(new PDRectangle(100 + 50 * i, 150 + 50 * i));
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    // The AWT int constructor reads only RGB, so the alpha byte of the Android
                    // colour is masked off.
                    content.setNonStrokingColor(new java.awt.Color(COLORS[i] & 0xFFFFFF));
                    content.addRect(0, 0, 100 + 50 * i, 150 + 50 * i);
                    content.fill();
                }
            }
            document.save(out);
            return out.toByteArray();
        }
    }

    // Sends the same JSON message the page would send, then idles the main looper so the posted
    // preview runs. The result is the latest dialog, which is null when nothing opened.
    Dialog preview(byte[] data) {
        ((JsBridge) shadowOf(activity.webView).getJavascriptInterface("SolviLixNative")).postMessage(
                "{\"type\":\"preview-pdf\",\"name\":\"Term report.pdf\",\"base64\":\"" + Base64.encodeToString(data, Base64.NO_WRAP) + "\"}");
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    static boolean showsText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsText(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    List<String> cacheFiles() {
        List<String> names = new ArrayList<>();
        // The "solvilix-" prefix covers both the preview temp file and the print temp files, so an
        // empty list means every one of them was deleted.
        for (String name : activity.getCacheDir().list()) if (name.startsWith("solvilix-")) names.add(name);
        return names;
    }

    @Test
    public void previewPagesThroughTheDocumentAndFreesItOnClose() throws Exception {
        Dialog dialog = preview(pdf(3));
        View root = dialog.getWindow().getDecorView();
        ImageView image = (ImageView) findByDescription(root, "Term report.pdf");
        assertTrue(showsText(root, "Term report.pdf"));
        assertTrue(showsText(root, "1 of 3"));
        Bitmap first = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // Page 0 is 100 x 150 points and red, so its centre pixel must be red; the white
        // background fill does not show through.
        assertEquals(Color.RED, first.getPixel(first.getWidth() / 2, first.getHeight() / 2));

        View next = findByDescription(root, "Next");
        next.performClick();
        assertTrue(showsText(root, "2 of 3"));
        // Moving to page 2 recycles the bitmap it replaces, which proves the one-slot holder was
        // swapped.
        assertTrue(first.isRecycled());
        next.performClick();
        Bitmap last = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertEquals(Color.BLUE, last.getPixel(last.getWidth() / 2, last.getHeight() / 2));
        // This is a third Next while already on page 3 of 3: the label stays the same and the
        // shown bitmap is not recycled, so no new render took place.
        next.performClick();
        assertTrue(showsText(root, "3 of 3"));
        assertFalse(last.isRecycled());

        View previous = findByDescription(root, "Previous");
        // From page 3, two clicks reach page 1 and the third has no effect, so the label must read
        // "1 of 3" and the page must be red again.
        for (int i = 0; i < 3; i++) previous.performClick();
        assertTrue(showsText(root, "1 of 3"));
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertEquals(Color.RED, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));

        // Dialog offers no getter for its dismiss listener, so it is read from the Message that
        // Dialog keeps in its private mDismissMessage field.
        PdfDismissListener resources = (PdfDismissListener) ((Message) ReflectionHelpers.getField(dialog, "mDismissMessage")).obj;
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown.isRecycled());
        assertNull(image.getDrawable());
        // On a closed renderer, openPage throws IllegalStateException. The cache check sits in the
        // catch block, so it only runs once closing has been confirmed.
        try {
            resources.renderer.openPage(0);
            throw new AssertionError("renderer still open");
        } catch (IllegalStateException closed) {
            assertTrue(cacheFiles().isEmpty());
        }
    }

    @Test
    public void oversizeOrBrokenPdfOpensNothing() throws Exception {
        // Base64 of 22020099 bytes is 4 * ceil(22020099 / 3) = 29360132 characters, four more than
        // 29360128. The test expects this to be refused in the same way as the broken PDF below.
        preview(new byte[29360128 / 4 * 3 + 3]);
        preview("not a pdf".getBytes());
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("Unable to complete document action. Please try again.", ShadowToast.getTextOfLatestToast());
        // Each refused message shows one toast, so the count is 2 and no dialog or temp file
        // remains.
        assertEquals(2, ShadowToast.shownToastCount());
        assertTrue(cacheFiles().isEmpty());
    }

    // Records which of the three write callbacks fired, and the ranges that were reported for a
    // finished write.
    static class Result extends PrintDocumentAdapter.WriteResultCallback {
        String outcome;
        PageRange[] pages;
        @Override public void onWriteFinished(PageRange[] pages) { outcome = "finished"; this.pages = pages; }
        @Override public void onWriteCancelled() { outcome = "cancelled"; }
        @Override public void onWriteFailed(CharSequence error) { outcome = "failed"; }
    }

    // A signal that is cancelled before onWrite lets the test cover the cancel path. The write
    // runs on "pdf-print" threads, so the method waits for them before the descriptor closes and
    // before it checks that the print temp files are gone.
    Result write(PdfPrintAdapter adapter, PageRange[] pages, File target, int mode, boolean cancel) throws Exception {
        Result result = new Result();
        CancellationSignal signal = new CancellationSignal();
        if (cancel) signal.cancel();
        try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(target, mode)) {
            adapter.onWrite(pages, descriptor, signal, result);
            AppHost.awaitThreads("pdf-print");
        }
        assertTrue(cacheFiles().stream().noneMatch(name -> name.startsWith("solvilix-print-")));
        return result;
    }

    @Test
    public void printFromPreviewWritesAllOrSomePages() throws Exception {
        byte[] data = pdf(3);
        findByDescription(preview(data).getWindow().getDecorView(), "Print").performClick();
        Object[] request = RecordingPrintManager.requests.get(0);
        assertEquals("Term report.pdf", request[0]);
        PrintAttributes.MediaSize size = ((PrintAttributes) request[2]).getMediaSize();
        // 100 points * 1000 / 72 = 1388 mils after integer division, taken from the first page
        // only; the 150-point height gives 2083.
        assertEquals(100 * 1000 / 72, size.getWidthMils());
        assertEquals(150 * 1000 / 72, size.getHeightMils());
        PdfPrintAdapter adapter = (PdfPrintAdapter) request[1];

        PrintDocumentInfo[] layout = new PrintDocumentInfo[1];
        boolean[] cancelled = new boolean[1];
        PrintDocumentAdapter.LayoutResultCallback layoutResult = new PrintDocumentAdapter.LayoutResultCallback() {
            @Override public void onLayoutFinished(PrintDocumentInfo info, boolean changed) { layout[0] = info; }
            @Override public void onLayoutCancelled() { cancelled[0] = true; }
        };
        // Null attributes and a null extras bundle are accepted. The layout reports the page count
        // that was read when the preview opened.
        adapter.onLayout(null, null, new CancellationSignal(), layoutResult, null);
        assertEquals(3, layout[0].getPageCount());
        CancellationSignal cancel = new CancellationSignal();
        cancel.cancel();
        // A signal that is already cancelled must end in onLayoutCancelled and not in
        // onLayoutFinished.
        adapter.onLayout(null, null, cancel, layoutResult, null);
        assertTrue(cancelled[0]);

        File target = new File(activity.getFilesDir(), "print.pdf");
        int writeMode = ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE;
        Result all = write(adapter, new PageRange[]{PageRange.ALL_PAGES}, target, writeMode, false);
        assertEquals("finished", all.outcome);
        assertArrayEquals(new PageRange[]{PageRange.ALL_PAGES}, all.pages);
        // With ALL_PAGES the original bytes are copied unchanged, so the file equals the input
        // exactly.
        assertArrayEquals(data, Files.readAllBytes(target.toPath()));

        // The ranges are given out of order (page 3, then page 1). The output holds them in
        // ascending order: page 0 is 100 points wide, and page 2 is 100 + 50 * 2 = 200 by 150 + 50
        // * 2 = 250.
        PageRange[] some = {new PageRange(2, 2), new PageRange(0, 0)};
        Result subset = write(adapter, some, target, writeMode, false);
        assertEquals("finished", subset.outcome);
        assertArrayEquals(some, subset.pages);
        try (PDDocument printed = Loader.loadPDF(target)) {
            assertEquals(2, printed.getNumberOfPages());
            assertEquals(100, printed.getPage(0).getMediaBox().getWidth(), 0.01);
            assertEquals(200, printed.getPage(1).getMediaBox().getWidth(), 0.01);
            assertEquals(250, printed.getPage(1).getMediaBox().getHeight(), 0.01);
        }

        // The target is emptied first, so a length of 0 afterwards shows that the cancelled write
        // added nothing.
        Files.write(target.toPath(), new byte[0]);
        assertEquals("cancelled", write(adapter, some, target, writeMode, true).outcome);
        assertEquals(0, target.length());
        // A read-only descriptor makes both the subset path and the whole-file copy report
        // failure.
        assertEquals("failed", write(adapter, some, target, ParcelFileDescriptor.MODE_READ_ONLY, false).outcome);
        assertEquals("failed", write(adapter, new PageRange[]{PageRange.ALL_PAGES}, target, ParcelFileDescriptor.MODE_READ_ONLY, false).outcome);
    }
}
