/*
 * Exposes postMessage to page JavaScript. Messages over 30 × 1048576 characters are dropped, and
 * the rest are handed to the main thread as a mode-2 ActionRunnable, because JavascriptInterface
 * calls arrive on a background thread.
 */
package app.media;

import android.webkit.JavascriptInterface;

import com.solvilix.mobile.MainActivity;

public final class JsBridge {
    public final MainActivity activity;

    public JsBridge(MainActivity act) {
        this.activity = act;
    }

    @JavascriptInterface
    public void postMessage(String data) {
        if(data.length() > 30 * 1048576) return;
        activity.mainHandler.post(new ActionRunnable(this, data, 2));
    }
}
