/*
 * Stands in for Android's native PDF renderer (pdfium), which Robolectric lacks. It reads the PDF
 * behind the descriptor with Apache PDFBox and counts its pages; ShadowPdfRendererPage measures and
 * renders them. Like the platform's, it keeps one page open at a time and closes the descriptor
 * with itself.
 */
package host;

import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    @RealObject PdfRenderer realRenderer;
    ParcelFileDescriptor input;
    PDDocument document;
    PDFRenderer rasterizer;
    PdfRenderer.Page openPage;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        // The stream is left open: closing it would close the caller's descriptor.
        document = Loader.loadPDF(new FileInputStream(input.getFileDescriptor()).readAllBytes());
        rasterizer = new PDFRenderer(document);
        this.input = input;
    }

    @Implementation
    protected int getPageCount() {
        throwIfClosed();
        return document.getNumberOfPages();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        throwIfClosed();
        if (openPage != null) throw new IllegalStateException("Current page not closed");
        if (index < 0 || index >= document.getNumberOfPages()) throw new IllegalArgumentException("Invalid page index");
        openPage = ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, realRenderer), ClassParameter.from(int.class, index));
        return openPage;
    }

    @Implementation
    protected void close() throws IOException {
        throwIfClosed();
        document.close();
        document = null;
        input.close();
    }

    void throwIfClosed() {
        if (document == null) throw new IllegalStateException("Already closed");
    }
}
