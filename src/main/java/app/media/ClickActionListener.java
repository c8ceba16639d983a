/*
 * Click handler with two behaviours chosen by mode. Mode 0 expands or collapses a release-notes
 * TextView and relabels its toggle. Any other mode runs an IoRunnable and turns any exception it
 * throws into a short toast on the given activity, so a failed action never crashes the click.
 */
package app.media;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public final class ClickActionListener implements View.OnClickListener {
    public final int mode;
    public final Object target;
    /**
     * Holds the toggle TextView in mode 0 and the Activity in other modes; onClick casts it to the
     * matching type.
     */
    public final Object partner;



    public ClickActionListener(Object target, Object partner, int mode) {
        this.mode = mode;
        this.target = target;
        this.partner = partner;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0: {
                // Toggles the release notes and updates the toggle label.
                TextView notes = (TextView) target;
                TextView details = (TextView) partner;
                // Any state other than VISIBLE, INVISIBLE included, counts as collapsed, so the
                // first click on the GONE notes from the update dialog expands them.
                boolean expand = notes.getVisibility() != View.VISIBLE;
                notes.setVisibility(expand ? View.VISIBLE : View.GONE);
                details.setText(expand ? "What's new  \u25b4" : "What's new  \u25be");
                details.setContentDescription(expand ? "Collapse release notes" : "Expand release notes");
                break;
            }

            default: {
                IoRunnable action = (IoRunnable) target;
                Activity activity = (Activity) partner;

                try {
                    action.run();
                } catch (Exception e) {
                    Toast.makeText(activity, "Unable to complete this document action.", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
