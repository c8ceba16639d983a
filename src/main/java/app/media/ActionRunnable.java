/*
 * Runs one of four main-thread actions chosen by mode, with first and second carrying that
 * action's arguments: closing the exit dialog and the activity, building and showing the update
 * dialog from release JSON, handling a page message passed in by JsBridge, or completing a print
 * write callback. Callers build an instance and post it to a handler, so the work always runs on
 * the UI thread. The casts in run assume each mode was built with the matching argument types, and
 * a mismatch throws ClassCastException.
 */
package app.media;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.print.PageRange;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.solvilix.mobile.MainActivity;
import com.solvilix.mobile.R;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONObject;

public final class ActionRunnable implements Runnable {
    /**
     * Selects the branch in run: 0, 1 and 2 as below, and any other value takes the default
     * print-callback branch.
     */
    public final int mode;
    public final Object first;
    public final Object second;

    public ActionRunnable(Object first, Object second, int mode) {
        this.mode = mode;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                // Closes the exit dialog and the activity.
                Activity self = (Activity) first;
                Dialog dlg = (Dialog) second;
                // Dismissing before finish removes the dialog's window while its activity is still
                // alive.
                dlg.dismiss();
                self.finish();
                break;
            }
            case 1: {
                // Shows the update dialog for the given release info.
                MainActivity self = (MainActivity) first;
                JSONObject info = (JSONObject) second;
                // No dialog is built for an activity that is already finishing or destroyed (the
                // release check can post after a rotation), because showing a Dialog on it can fail
                // with a bad-token error.
                if (!self.isFinishing() && !self.isDestroyed()) {
                    Dialog dialog = new Dialog(self);
                    LinearLayout root = new LinearLayout(self);
                    root.setOrientation(LinearLayout.VERTICAL);
                    root.setPadding(self.dp(24), self.dp(25), self.dp(24), self.dp(22));
                    root.setBackground(self.roundedBackground(0xFFFFFFFF, 24));
                    root.addView(self.createText("APP UPDATE", 11, 0xFF527064, true));
                    self.addWithTopMargin(root, self.createText("Update available", 25, 0xFF102D27, true), 12);
                    self.addWithTopMargin(root,
                            self.createText("A new version of Campusly is ready to install.", 14, 0xFF607369, false), 10);

                    LinearLayout header = new LinearLayout(self);
                    header.setGravity(Gravity.CENTER_VERTICAL);
                    ImageView logo = new ImageView(self);
                    logo.setImageResource(R.drawable.brand_flat);
                    logo.setPadding(self.dp(5), self.dp(5), self.dp(5), self.dp(5));
                    logo.setBackground(self.roundedBackground(0xFFEEF8F2, 14));
                    header.addView(logo, new LinearLayout.LayoutParams(self.dp(54), self.dp(54)));
                    LinearLayout textColumn = new LinearLayout(self);
                    textColumn.setOrientation(LinearLayout.VERTICAL);
                    LinearLayout.LayoutParams columnParams =
                            new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F);
                    columnParams.leftMargin = self.dp(13);
                    header.addView(textColumn, columnParams);
                    textColumn.addView(self.createText("Campusly", 17, 0xFF102D27, true));
                    // bytes is optional, and a missing, zero or negative value hides the size
                    // suffix. Example: 12345678 bytes divided by 1E06 formats as "12.35 MB", and
                    // Locale.UK keeps the decimal point a dot on every device.
                    long size = info.optLong("bytes", 0L);
                    self.addWithTopMargin(textColumn,
                            self.createText("Version " + info.optString("version")
                                    + (size > 0L ? "  \u00b7  " + String.format(Locale.UK, "%.2f MB", size / 1E06) : ""),
                                    12, 0xFF607369, false), 5);
                    self.addWithTopMargin(root, header, 23);

                    // Notes fall back to a fixed text when the field is absent and are cut to
                    // their first 1200 characters, which keeps the dialog a bounded length.
                    String notes = info.optString("notes", "Navigation, wallet and performance improvements.");
                    TextView notesView = self.createText(notes.length() > 1200 ? notes.substring(0, 1200) : notes,
                            13, 0xFF53695E, false);
                    // The notes start hidden, and the toggle's ClickActionListener in mode 0 flips
                    // their visibility and swaps the arrow and content description.
                    notesView.setVisibility(View.GONE);
                    TextView toggle = self.createText("What's new  \u25be", 14, 0xFF102D27, true);
                    toggle.setPadding(0, self.dp(13), 0, self.dp(13));
                    toggle.setMinHeight(self.dp(44));
                    toggle.setContentDescription("Expand release notes");
                    toggle.setOnClickListener(new ClickActionListener(notesView, toggle, 0));
                    self.addWithTopMargin(root, toggle, 18);
                    root.addView(notesView);

                    ViewGroup buttons = new LinearLayout(self);
                    // Both buttons use weight 1 with a width of 0, so they split the row evenly,
                    // with a 6dp margin on each side of the gap.
                    LinearLayout.LayoutParams leftParams =
                            new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F);
                    leftParams.rightMargin = self.dp(6);
                    LinearLayout.LayoutParams rightParams =
                            new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F);
                    rightParams.leftMargin = self.dp(6);
                    // Both button actions are handed the same dialog; UpdateOpenRunnable dismisses
                    // it before leaving the app.
                    TextView later = self.createButton("Not now", 0xFFEDF4EF, 0xFF005B44, new ViewDismissTask(dialog, 1));
                    TextView update = self.createButton("Update", 0xFF005B44, 0xFFFFFFFF,
                            new UpdateOpenRunnable(self, dialog, info));
                    for (TextView button : new TextView[]{later, update}) {
                        button.setMinHeight(self.dp(46));
                        button.setPadding(self.dp(10), self.dp(10), self.dp(10), self.dp(10));
                        button.setTextSize(14.0F);
                    }
                    buttons.addView(later, leftParams);
                    buttons.addView(update, rightParams);
                    self.addWithTopMargin(root, buttons, 22);

                    // The ScrollView keeps the expanded notes and the buttons reachable when the
                    // content is taller than the screen.
                    ScrollView scroll = new ScrollView(self);
                    scroll.setFillViewport(false);
                    scroll.addView(root);
                    dialog.setContentView(scroll);
                    dialog.show();
                    // The transparent window background lets the rounded root background show its
                    // corners. The width is the screen width minus 32dp, capped at 440dp; on a
                    // 360dp-wide screen that is 328dp, and on a wide tablet it stays at 440dp.
                    Window window = dialog.getWindow();
                    if (window != null) {
                        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                        window.setDimAmount(0.4F);
                        window.setLayout(Math.min(self.getResources().getDisplayMetrics().widthPixels
                                - self.dp(32), self.dp(440)), ViewGroup.LayoutParams.WRAP_CONTENT);
                    }
                }
                break;
            }
            case 2: {
                // Handles a message posted by the page through the JavaScript bridge.
                JsBridge bridge = (JsBridge) first;
                String data = (String) second;
                MainActivity activity = bridge.activity;
                // Messages are ignored unless the WebView's current URL passes
                // PdfHelper.isTrustedUrl, so the check runs on every message rather than once per
                // bridge.
                if (PdfHelper.isTrustedUrl(activity.webView.getUrl())) {
                    try {
                        // Every failure below ends in the same toast, including malformed JSON, a
                        // missing base64 field, bad Base64 input or the size limit.
                        JSONObject message = new JSONObject(data);
                        switch (message.optString("type")) {
                            case "preview-pdf": {
                                String encoded = message.getString("base64");
                                // The limit applies to encoded characters: 29360128 is 28 ×
                                // 1048576, so the decoded PDF is at most about three quarters of
                                // that.
                                if (encoded.length() > 29360128) {
                                    throw new IOException("PDF too large");
                                }
                                PdfHelper.previewPdf(activity, Base64.decode(encoded, Base64.DEFAULT),
                                        message.optString("name", "Campusly-report.pdf"));
                                break;
                            }
                            case "google": {
                                String url = message.optString("url");
                                // matches requires the whole string to fit, so only this exact
                                // start URL with a 64-character lowercase hex token is opened, and
                                // anything else is dropped without a message.
                                if (url.matches("https://campusly\\.example/api/google\\.php\\?action=start&mobile=[a-f0-9]{64}")) {
                                    activity.openExternalUrl(url);
                                }
                                break;
                            }
                            case "identity": {
                                JSONObject user = message.optJSONObject("user");
                                // A missing or non-object user marks the session signed out and
                                // clears the role, and rebuildNav runs in both cases.
                                activity.loggedIn = user != null;
                                activity.userRole = user != null ? user.optString("role") : "";
                                activity.rebuildNav();
                                // A signed-in user still on a /login path is sent to /app/ when
                                // the role is institution_admin and to /portal/ otherwise. A null
                                // URL or path throws into the catch below.
                                if (activity.loggedIn
                                        && Uri.parse(activity.webView.getUrl()).getPath().startsWith("/login")) {
                                    activity.webView.loadUrl("https://schooldesk.example"
                                            + ("institution_admin".equals(activity.userRole) ? "/app/" : "/portal/"));
                                }
                                break;
                            }
                            case "error":
                                activity.showToast(message.optString("message", "Unable to complete this action."));
                                break;
                            case "print":
                                ((PrintManager) activity.getSystemService(Context.PRINT_SERVICE))
                                        .print("Campusly report",
                                                activity.webView.createPrintDocumentAdapter("Campusly report"), null);
                                break;
                            case "download":
                                MainActivity.saveExport(activity, message);
                                break;
                            // Unknown or missing types are ignored, with no toast.
                            default:
                                break;
                        }
                    } catch (Exception e) {
                        activity.showToast("Unable to complete document action. Please try again.");
                    }
                }
                break;
            }
            default:
                // Completes a print write by handing the written page ranges to the framework
                // callback.
                ((PrintDocumentAdapter.WriteResultCallback) first).onWriteFinished((PageRange[]) second);
        }
    }
}
