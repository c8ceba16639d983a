/*
 * Shows the page that a shared one-slot counter points at: the page is rendered into a new white
 * bitmap as wide as the screen, the bitmap it replaces is recycled, and the position label reads
 * "2 of 5". The shown bitmap stays in a one-slot holder so that PdfDismissListener can recycle it.
 */
package app.media;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.widget.ImageView;
import android.widget.TextView;

public final class PageRenderer {
    public final PdfRenderer renderer;
    public final int[] counter;
    public final int width;
    public final ImageView imageView;
    public final Bitmap[] bitmaps;
    public final TextView position;

    public PageRenderer(PdfRenderer renderer, int[] counter, int width, ImageView imageView, Bitmap[] bitmaps, TextView position) {
        this.renderer = renderer;
        this.counter = counter;
        this.width = width;
        this.imageView = imageView;
        this.bitmaps = bitmaps;
        this.position = position;
    }

    public void run() {
        // PdfRenderer keeps one page open at a time, so the page is closed before the next move.
        try (PdfRenderer.Page page = renderer.openPage(counter[0])) {
            int height = Math.max(1, Math.round(width * (float) page.getHeight() / page.getWidth()));
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.WHITE);
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            imageView.setImageBitmap(bitmap);
            if (bitmaps[0] != null) bitmaps[0].recycle();
            bitmaps[0] = bitmap;
        }
        position.setText((counter[0] + 1) + " of " + renderer.getPageCount());
    }
}
