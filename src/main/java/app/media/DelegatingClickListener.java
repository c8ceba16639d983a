/*
 * Runs a held task when a view is clicked.
 */
package app.media;

import android.view.View;

public final class DelegatingClickListener implements View.OnClickListener {
    public final Runnable runnable;
    public final int type;

    public DelegatingClickListener(Runnable runnable, int type) {
        this.type = type;
        this.runnable = runnable;
    }

    @Override
    public void onClick(View v) {
        // Both branches simply call run on the click thread.
        switch (type) {
            case 0:
                runnable.run();
                break;
            default:
                runnable.run();
                break;
        }
    }
}
