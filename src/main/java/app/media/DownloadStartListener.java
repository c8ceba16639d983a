/*
 * Turns a WebView download request into a click on a temporary anchor with a download attribute,
 * so the page itself performs the download.
 */
package app.media;

import android.webkit.DownloadListener;

import com.solvilix.mobile.MainActivity;

import org.json.JSONObject;

public final class DownloadStartListener implements DownloadListener {
    public final MainActivity activity;

    public DownloadStartListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        // Untrusted URLs are dropped; the user agent, disposition, MIME type and length are never
        // used.
        if (!PdfHelper.isTrustedUrl(url)) return;
        activity.webView.evaluateJavascript(
                "(()=>{const a=document.createElement('a');a.href=" + JSONObject.quote(url)
                        + ";a.download='';document.body.append(a);a.click();a.remove()})()", null);
    }
}
