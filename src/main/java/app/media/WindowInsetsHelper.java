/*
 * Lets window content draw behind the system bars instead of being inset.
 */
package app.media;

import android.view.Window;

public abstract class WindowInsetsHelper {
    public static void disableFitsSystemWindows(Window window) {
        window.setDecorFitsSystemWindows(false);
    }
}
