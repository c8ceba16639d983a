/*
 * Keeps WebView navigation to URLs that pass PdfHelper.isTrustedUrl and drives the activity's
 * loading UI and navigation state. onPageStarted records the last in-app URL, removes any offline
 * view and shows the progress bar with a 35-second timeout. onPageFinished hides the bar, injects
 * the bridge script and rebuilds navigation. Other URLs are stopped at two points: main-frame
 * links open outside the app, and every request for them gets an empty 403 response.
 */
package app.media;

import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solvilix.mobile.MainActivity;

import java.io.ByteArrayInputStream;
import java.util.Collections;

public final class WebPageClient extends WebViewClient {
    public final MainActivity activity;
    public WebPageClient(MainActivity act) { this.activity = act; }
    @Override
    public final void onPageStarted(WebView web, String url, Bitmap icon) {
        // Remembers the previous in-app page while signed in.
        if (activity.loggedIn && PdfHelper.isTrustedUrl(url) && (Uri.parse(url).getPath().startsWith("/app/") || Uri.parse(url).getPath().startsWith("/portal/")) && !url.equals(activity.lastUrl)) {
            if (!activity.skipLoginRedirect) activity.pendingUrl = activity.lastUrl;
            activity.lastUrl = url;
            activity.skipLoginRedirect = false;
        }
        if (activity.offlineView != null) { activity.contentFrame.removeView(activity.offlineView); activity.offlineView = null; }

        activity.progressBar.setVisibility(View.VISIBLE);
        // Removing before posting keeps a single pending timeout, and progressHider runs after
        // 35000 ms unless onPageFinished removes it first.
        activity.mainHandler.removeCallbacks(activity.progressHider);
        activity.mainHandler.postDelayed(activity.progressHider, 35000L);
    }
    @Override
    public final void onPageFinished(WebView web, String url) {
        // Pages that fail the check return early, so they get no bridge script and their progress
        // bar is hidden only by the timeout.
        if (!PdfHelper.isTrustedUrl(url)) return;
        activity.mainHandler.removeCallbacks(activity.progressHider);
        activity.progressBar.setVisibility(View.GONE);
        activity.webView.evaluateJavascript(activity.bridgeScript, null);
        // flush writes cookies to persistent storage, so the session cookie survives the app
        // process being killed.
        CookieManager.getInstance().flush();
        activity.rebuildNav();
    }
    @Override
    public final void onReceivedError(WebView web, WebResourceRequest req, WebResourceError err) {
        // Errors in subresources and frames are ignored; only a failed main page shows the offline
        // state.
        if (req.isForMainFrame()) activity.showOfflineState("We could not connect to Campusly. Your institution records have not been changed.");
    }
    @Override
    public final void onReceivedSslError(WebView web, SslErrorHandler handler, SslError err) {
        // Every certificate error cancels the load, and there is no path that proceeds.
        handler.cancel();
        activity.showOfflineState("The secure connection could not be verified. Please check your connection and device date.");
    }
    @Override
    public final boolean shouldOverrideUrlLoading(WebView web, WebResourceRequest req) {
        String url = req.getUrl().toString();
        if (PdfHelper.isTrustedUrl(url)) return false;
        // Non-main-frame navigations to such URLs are blocked without opening anything.
        if (req.isForMainFrame()) activity.openExternalUrl(url);
        return true;
    }
    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView web, WebResourceRequest req) {
        if (!PdfHelper.isTrustedUrl(req.getUrl().toString())) {
            return new WebResourceResponse("text/plain", "UTF-8", 403, "Outside trusted origin", Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
        }
        // Null lets WebView load passing URLs normally.
        return null;
    }
}
