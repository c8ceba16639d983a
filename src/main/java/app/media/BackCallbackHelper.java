/*
 * Registers a back callback at default priority on an OnBackInvokedDispatcher, the predictive back
 * API available from API level 33.
 */
package app.media;

import android.window.OnBackInvokedDispatcher;

public abstract class BackCallbackHelper {
    public static void register(OnBackInvokedDispatcher dispatcher, BackInvokedCallback callback) {
        dispatcher.registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                callback);
    }
}
