/*
 * Stands in for a page of Android's native PDF renderer under Robolectric: its size in points and
 * its rendering into a Bitmap, done by Apache PDFBox through the owning ShadowPdfRenderer.
 */
package host;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(PdfRenderer.Page.class)
public class ShadowPdfRendererPage {
    ShadowPdfRenderer owner;
    int index;

    @Implementation
    protected void __constructor__(PdfRenderer renderer, int index) {
        this.owner = Shadow.extract(renderer);
        this.index = index;
    }

    PDRectangle box() {
        return owner.document.getPage(index).getCropBox();
    }

    @Implementation
    protected int getWidth() {
        return Math.round(box().getWidth());
    }

    @Implementation
    protected int getHeight() {
        return Math.round(box().getHeight());
    }

    /** With no clip and no transform the page is scaled to fill the whole bitmap. */
    @Implementation
    protected void render(Bitmap destination, Rect clip, Matrix transform, int mode) {
        int width = destination.getWidth();
        int height = destination.getHeight();
        BufferedImage page;
        try {
            page = owner.rasterizer.renderImage(index, Math.max(width / box().getWidth(), height / box().getHeight()));
        } catch (IOException error) {
            throw new IllegalStateException("Unable to render page " + index, error);
        }
        BufferedImage fitted = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = fitted.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        graphics.drawImage(page, 0, 0, width, height, null);
        graphics.dispose();
        destination.setPixels(fitted.getRGB(0, 0, width, height, null, 0, width), 0, width, 0, 0, width, height);
    }

    @Implementation
    protected void close() {
        owner.openPage = null;
    }
}
