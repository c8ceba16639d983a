/*
 * Receives the result of the page script run for a back press.
 */
package app.media;

import android.webkit.ValueCallback;

import com.solvilix.mobile.MainActivity;

public final class JsResultCallback implements ValueCallback<String> {
    public final MainActivity activity;

    public JsResultCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceiveValue(String value) {
        // Only the JSON text true counts as handled; null, "null" or anything else falls back to
        // the activity's own back handling.
        if (!"true".equals(value)) activity.handleBack();
    }
}
