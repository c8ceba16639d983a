/*
 * Closes a target chosen by kind: 0 and 1 cast it to Dialog and dismiss it, and any other value
 * casts it to View and hides it with GONE, so the target must match its kind or the cast throws
 * ClassCastException.
 */
package app.media;

import android.app.Dialog;
import android.view.View;

public final class ViewDismissTask implements Runnable {
    public final int kind;
    public final Object target;
    public ViewDismissTask(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }
    @Override
    public final void run() {
        switch (kind) {
            case 0:
                ((Dialog) target).dismiss();
                break;
            case 1:
                ((Dialog) target).dismiss();
                break;
            default:
                ((View) target).setVisibility(View.GONE);
                break;
        }
    }
}
