/*
 * Frees the resources of a PDF preview when its dialog closes.
 */
package app.media;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.widget.ImageView;

import java.io.File;

public final class PdfDismissListener implements DialogInterface.OnDismissListener {
    public final ImageView imageView;
    public final Bitmap[] bitmaps;
    public final PdfRenderer renderer;
    public final File file;

    public PdfDismissListener(ImageView imageView, Bitmap[] bitmaps, PdfRenderer renderer, File file) {
        this.imageView = imageView;
        this.bitmaps = bitmaps;
        this.renderer = renderer;
        this.file = file;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The image is detached before recycling so the view never draws a recycled bitmap;
        // bitmaps is a one-slot holder whose entry may still be null.
        imageView.setImageDrawable(null);
        if (bitmaps[0] != null) bitmaps[0].recycle();
        renderer.close();
        // The file is deleted only after the renderer reading it has been closed.
        file.delete();
    }
}
