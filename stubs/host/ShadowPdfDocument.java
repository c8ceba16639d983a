/*
 * Stands in for Android's native PDF writer (Skia), which Robolectric lacks. Each started page gets
 * a canvas that keeps the bitmaps drawn on it; finishing the page places them on a PDF page of the
 * page's size with Apache PDFBox, and writeTo saves the document as a real PDF.
 */
package host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    PDDocument document;
    PdfDocument.Page currentPage;
    PageCanvas canvas;

    /** Keeps each bitmap drawn on it, as pixels, with the rectangle it fills. */
    static final class PageCanvas extends Canvas {
        final List<BufferedImage> images = new ArrayList<>();
        final List<Rect> places = new ArrayList<>();

        @Override
        public void drawBitmap(Bitmap bitmap, Rect source, Rect target, Paint paint) {
            Rect from = source != null ? source : new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            BufferedImage image = new BufferedImage(from.width(), from.height(), BufferedImage.TYPE_INT_ARGB);
            int[] pixels = new int[from.width() * from.height()];
            bitmap.getPixels(pixels, 0, from.width(), from.left, from.top, from.width(), from.height());
            image.setRGB(0, 0, from.width(), from.height(), pixels, 0, from.width());
            images.add(image);
            places.add(new Rect(target));
        }
    }

    @Implementation
    protected void __constructor__() {
        document = new PDDocument();
    }

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        if (document == null) throw new IllegalStateException("document is closed!");
        if (currentPage != null) throw new IllegalStateException("Previous page not finished!");
        canvas = new PageCanvas();
        currentPage = ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, canvas), ClassParameter.from(PdfDocument.PageInfo.class, info));
        return currentPage;
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        if (page == null || page != currentPage) throw new IllegalStateException("invalid page");
        PdfDocument.PageInfo info = page.getInfo();
        PDPage out = new PDPage(new PDRectangle(info.getPageWidth(), info.getPageHeight()));
        document.addPage(out);
        try (PDPageContentStream content = new PDPageContentStream(document, out)) {
            for (int i = 0; i < canvas.images.size(); i++) {
                Rect place = canvas.places.get(i);
                // Canvas y runs down from the top, PDF y up from the bottom.
                content.drawImage(LosslessFactory.createFromImage(document, canvas.images.get(i)),
                        place.left, info.getPageHeight() - place.bottom, place.width(), place.height());
            }
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
        currentPage = null;
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        if (document == null) throw new IllegalStateException("document is closed!");
        document.save(out);
    }

    @Implementation
    protected void close() throws IOException {
        if (document != null) document.close();
        document = null;
    }
}
