/*
 * Forwards WebView load progress to the progress bar and answers file inputs with the system
 * document picker. The pending ValueCallback is stored on the activity under request code 401, and
 * multiple selection is allowed only when the page's input asks for it.
 */
package app.media;

import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.solvilix.mobile.MainActivity;

public final class FileChooserClient extends WebChromeClient {
    public final MainActivity activity;
    public FileChooserClient(MainActivity act) { this.activity = act; }
    @Override
    public final void onProgressChanged(WebView web, int progress) {
        activity.progressBar.setProgress(progress);
    }
    @Override
    public final boolean onShowFileChooser(WebView web, ValueCallback<Uri[]> callback,
                                           FileChooserParams params) {
        // Only one callback is kept: an older one is answered with null first, because WebView
        // opens no new chooser until the previous one has been answered.
        if (activity.fileCallback != null) activity.fileCallback.onReceiveValue(null);
        activity.fileCallback = callback;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
        // When no activity can handle the intent, the callback is answered with null and cleared
        // so the page's input is not left waiting.
        try { activity.startActivityForResult(intent, 401); } catch (Exception ignored) {
            activity.fileCallback.onReceiveValue(null); activity.fileCallback = null;
            activity.showToast("No document picker is available.");
        }
        // Returning true claims the request, so the stored callback must be answered later, here
        // or from the picker's result.
        return true;
    }
}
