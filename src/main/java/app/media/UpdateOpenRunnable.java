/*
 * Runs when the update button is tapped. It closes the update dialog first, then opens the site
 * base address with the release's url field appended outside the app. A missing url yields just
 * the base address, because optString returns an empty string.
 */
package app.media;

import android.app.Dialog;

import com.solvilix.mobile.MainActivity;

import org.json.JSONObject;

public final class UpdateOpenRunnable implements Runnable {
    public final MainActivity activity;
    public final Dialog dialog;
    public final JSONObject info;

    public UpdateOpenRunnable(MainActivity activity, Dialog dialog, JSONObject info) {
        this.activity = activity;
        this.dialog = dialog;
        this.info = info;
    }

    @Override
    public final void run() {
        dialog.dismiss();
        activity.openExternalUrl("https://campusly.example" + info.optString("url"));
    }
}
