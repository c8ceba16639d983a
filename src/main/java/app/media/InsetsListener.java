/*
 * Pads the view by the system bar and display cutout insets, keeping its content clear of them.
 * The insets are returned unchanged rather than consumed, so dispatch to child views goes on.
 */
package app.media;

import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;

public final class InsetsListener implements View.OnApplyWindowInsetsListener {
    @Override
    public final WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
        Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
        v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        return insets;
    }
}
