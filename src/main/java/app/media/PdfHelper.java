/*
 * The app's trust rule for URLs, and the in-app preview of a PDF handed over by the page. The
 * preview writes the bytes to a temp file that PdfRenderer reads, shows one page at a time with
 * previous, next and print buttons, and frees the bitmap, the renderer and the file when the
 * dialog closes.
 */
package app.media;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.solvilix.mobile.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public abstract class PdfHelper {
    /** True only for https URLs on the app's own origin, schooldesk.example. */
    public static boolean isTrustedUrl(String url) {
        // A null URL is rejected here, before Uri.parse is called.
        if (url == null) return false;
        Uri uri = Uri.parse(url);
        return "https".equals(uri.getScheme()) && "schooldesk.example".equals(uri.getHost())
                && (uri.getPort() == -1 || uri.getPort() == 443);
    }

    public static void previewPdf(MainActivity activity, byte[] data, String name) throws IOException {
        // The temp file lives in the cache directory; on failure it is deleted below, otherwise
        // PdfDismissListener receives it.
        File file = File.createTempFile("solvilix-preview-", ".pdf", activity.getCacheDir());
        PdfRenderer renderer;
        int[] mediaSize;
        try {
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(data);
            }
            // The renderer owns the descriptor once it is open and closes it with itself.
            ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            try {
                renderer = new PdfRenderer(descriptor);
            } catch (IOException | RuntimeException error) {
                // If the constructor throws, no renderer owns the descriptor, so it is closed here
                // before the error is rethrown.
                descriptor.close();
                throw error;
            }
            // The print media size is the first page's, in mils: points are 1/72 inch.
            try (PdfRenderer.Page first = renderer.openPage(0)) {
                // Integer division truncates: an A4 page of 595 x 842 points gives 595000/72 =
                // 8263 and 842000/72 = 11694 mils.
                mediaSize = new int[]{first.getWidth() * 1000 / 72, first.getHeight() * 1000 / 72};
            } catch (RuntimeException error) {
                // Closing the renderer also closes its descriptor; the outer catch then deletes
                // the file, so nothing from this attempt stays open.
                renderer.close();
                throw error;
            }
        } catch (IOException | RuntimeException error) {
            file.delete();
            throw error;
        }
        int pageCount = renderer.getPageCount();
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // 72dp is the 40dp the window is narrowed by below plus the panel's 16dp left and 16dp
        // right padding, so the bitmap matches the space inside the panel.
        int width = metrics.widthPixels - activity.dp(72);

        Dialog dialog = new Dialog(activity);
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(activity.dp(16), activity.dp(18), activity.dp(16), activity.dp(16));
        panel.setBackground(activity.roundedBackground(0xFFF3F8F5, 24));
        panel.addView(activity.createText(name, 17, 0xFF102D27, true));
        ImageView imageView = new ImageView(activity);
        imageView.setAdjustViewBounds(true);
        imageView.setContentDescription(name);
        ScrollView pageScroll = new ScrollView(activity);
        pageScroll.addView(imageView);
        // A height of 0 with weight 1 lets the page scroll take whatever height the title,
        // position label and buttons leave.
        LinearLayout.LayoutParams pageParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
        pageParams.topMargin = activity.dp(12);
        panel.addView(pageScroll, pageParams);
        TextView position = activity.createText("", 13, 0xFF536D61, false);
        position.setGravity(Gravity.CENTER);
        activity.addWithTopMargin(panel, position, 8);

        // One-slot arrays are shared by reference, so the page index and current bitmap set by one
        // holder are seen by PageRenderer, the steps and the dismiss listener.
        int[] counter = {0};
        Bitmap[] bitmaps = {null};
        PageRenderer pages = new PageRenderer(renderer, counter, width, imageView, bitmaps, position);
        LinearLayout actions = new LinearLayout(activity);
        // steps[i] pairs with labels[i], and index 2 is styled as the filled Print button, so the
        // two arrays must keep the same order.
        IoRunnable[] steps = {new CountdownRunnable(counter, pages), new BoundedRunnable(counter, pageCount, pages),
                new PrintJob(activity, mediaSize, name, pageCount, data)};
        String[] labels = {"Previous", "Next", "Print"};
        for (int i = 0; i < steps.length; i++) {
            TextView button = activity.createButton(labels[i], i == 2 ? 0xFF005B44 : 0xFFE1EEE6,
                    i == 2 ? 0xFFFFFFFF : 0xFF005B44, null);
            button.setOnClickListener(new ClickActionListener(steps[i], activity, 1));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            // Only buttons after the first get a left margin, so the 6dp gaps fall between buttons
            // and not at the panel edge.
            params.leftMargin = i == 0 ? 0 : activity.dp(6);
            actions.addView(button, params);
        }
        activity.addWithTopMargin(panel, actions, 12);
        dialog.setContentView(panel);
        // The listener gets the bitmaps holder, not a bitmap, so it recycles whichever page is
        // shown when the dialog closes.
        dialog.setOnDismissListener(new PdfDismissListener(imageView, bitmaps, renderer, file));
        // With counter at 0 this renders the first page before the dialog shows, and the label
        // reads "1 of 3" for a three-page file.
        pages.run();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        dialog.show();
        if (window != null) {
            window.setLayout(metrics.widthPixels - activity.dp(40), metrics.heightPixels - activity.dp(80));
        }
    }
}
