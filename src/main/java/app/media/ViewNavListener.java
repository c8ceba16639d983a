/*
 * Handles a tap on a navigation tab: it always gives haptic feedback, and unless the tab is
 * already selected it loads the in-app page named by tabs[index], so a repeated tap does not
 * reload the page.
 */
package app.media;

import android.view.HapticFeedbackConstants;
import android.view.View;

import com.solvilix.mobile.MainActivity;

public final class ViewNavListener implements View.OnClickListener {
    public final MainActivity activity;
    public final String[] tabs;
    public final int index;


    public ViewNavListener(MainActivity activity, String[] tabs, int index) {
        this.activity = activity;
        this.tabs = tabs;
        this.index = index;
    }

    @Override
    public final void onClick(View view) {
        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        if (!view.isSelected()) {
            String path = "/app/?view=" + tabs[index];
            activity.loadPath(path);
        }
    }
}
