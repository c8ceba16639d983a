/*
 * Hosts the SchoolDesk web app in a single WebView and wraps it with native chrome: a branded
 * header, a thin progress bar, an admin-only bottom tab bar, an offline screen and an exit dialog.
 * onCreate builds the whole view tree in code, loads the injected script asset, wires the WebView
 * to the JsBridge and client classes, covers the window with an intro video and starts the first
 * page load. Login and role state (loggedIn, userRole, sessionActive, pendingUrl) is written by
 * those collaborators and read here by rebuildNav and handleBack to decide what the tab bar shows
 * and where Back goes. saveExport lets the page hand over base64 files to be stored under
 * Downloads.
 */
package com.solvilix.mobile;

import app.media.BackCallbackHelper;
import app.media.WindowInsetsHelper;
import app.media.DownloadStartListener;
import app.media.JsResultCallback;
import app.media.ActivityActionTask;
import app.media.DelegatingClickListener;
import app.media.VideoCleanupTask;
import app.media.VideoPreparedListener;
import app.media.VideoCompletionListener;
import app.media.VideoErrorListener;
import app.media.ViewDismissTask;
import app.media.ActionRunnable;
import app.media.ViewNavListener;
import app.media.BackInvokedCallback;
import app.media.InsetsListener;
import app.media.WebPageClient;
import app.media.FileChooserClient;
import app.media.JsBridge;
import app.media.IconView;
import app.media.PdfHelper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Bound to the main looper, so posted tasks touch views on the UI thread; onDestroy clears
     * every message on it, including the splash timeout.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public WebView webView;
    public ProgressBar progressBar;
    public FrameLayout contentFrame;
    public LinearLayout bottomNav;
    public LinearLayout rootLayout;
    public LinearLayout offlineView;
    public Typeface regularFont;
    public Typeface boldFont;
    /**
     * Filled in onCreate with the full UTF-8 text of the mobile.js asset; stays empty only if
     * onCreate has not run.
     */
    public String bridgeScript = "";
    public String userRole = "";
    public boolean loggedIn = false;
    public boolean sessionActive = false;
    public String lastUrl = null;
    /**
     * Read once by handleBack and cleared there, so a stored target is used for at most one Back
     * press.
     */
    public String pendingUrl = null;
    /**
     * handleBack sets this to true just before it navigates a logged-in user.
     */
    public boolean skipLoginRedirect = false;
    /**
     * Pending file-chooser answer for the page; onActivityResult and onDestroy each invoke it at
     * most once and the former clears it.
     */
    public ValueCallback<Uri[]> fileCallback;
    /**
     * A single shared instance, so showOfflineState can cancel it by identity with
     * removeCallbacks.
     */
    public final ActivityActionTask progressHider = new ActivityActionTask(this, 0);

    /** Decodes a base64 payload from the page and stores it under Downloads. */
    public static void saveExport(MainActivity activity, JSONObject request) throws IOException, JSONException {
        // The 31457280 limit (30 × 1024 × 1024) counts base64 characters, not bytes, so the
        // decoded file can be at most about three quarters of that, roughly 22.5 MiB.
        String encoded = request.getString("base64");
        if (encoded.length() > 31457280) {
            throw new IOException("File too large");
        }
        String fileName = "SchoolDesk-export";
        // Every character outside letters, digits, dot, underscore, space and hyphen becomes an
        // underscore, e.g. "Report/Q1:final.pdf" turns into "Report_Q1_final.pdf".
        String cleaned = request.optString("name", "SchoolDesk-export").replaceAll("[^a-zA-Z0-9._ -]", "_");
        if (cleaned.length() > 120) {
            cleaned = cleaned.substring(0, 120);
        }
        // A name that is blank after trimming, e.g. "   ", keeps the default file name.
        if (!cleaned.trim().isEmpty()) {
            fileName = cleaned;
        }
        // The extension check runs after truncation and is case-insensitive, so "Tool.APK" is
        // rejected as well.
        String lower = fileName.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".apk") || lower.endsWith(".exe")) {
            throw new IOException("Unsupported export");
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, request.optString("mime", "application/octet-stream"));
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/SchoolDesk");
        // Marking the row pending keeps it hidden from other apps until the bytes are written; it
        // is cleared further down once the write succeeds.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        // MediaStore.Downloads exists only from API 29, so this method relies on the device being
        // at least that level.
        Uri target = activity.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
        if (target == null) {
            throw new IOException("Storage unavailable");
        }
        try {
            try (OutputStream stream = activity.getContentResolver().openOutputStream(target)) {
                if (stream == null) {
                    throw new IOException("Storage unavailable");
                }
                // Malformed base64 makes Base64.decode throw IllegalArgumentException, which the
                // catch below also handles, deleting the row before rethrowing.
                stream.write(Base64.decode(encoded, Base64.DEFAULT));
            }
        } catch (Exception error) {
            // Remove the half-written entry before reporting the failure
            activity.getContentResolver().delete(target, null, null);
            throw error;
        }
        values.clear();
        values.put(MediaStore.MediaColumns.IS_PENDING, 0);
        activity.getContentResolver().update(target, values, null, null);
        activity.showToast("Saved to Downloads / SchoolDesk");
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The platform back-callback dispatcher is used only on API 33 and later; older
            // releases reach onBackPressed instead.
            BackCallbackHelper.register(getOnBackInvokedDispatcher(), new BackInvokedCallback(this));
        }
        getWindow().setStatusBarColor(0xFF005B44);
        getWindow().setNavigationBarColor(0xFFF3F8F5);
        // Both typefaces come from the same variable font file, differing only in the weight axis:
        // 500 for regular text and 800 for bold.
        regularFont = new Typeface.Builder(getAssets(), "Manrope.ttf")
            .setFontVariationSettings("'wght' 500").build();
        boldFont = new Typeface.Builder(getAssets(), "Manrope.ttf")
            .setFontVariationSettings("'wght' 800").build();

        try {
            try (InputStream stream = getAssets().open("mobile.js")) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                // Copies the asset in 8 KiB chunks until read returns -1, so a script of any
                // length is loaded completely.
                for (int count = stream.read(chunk); count != -1; count = stream.read(chunk)) {
                    buffer.write(chunk, 0, count);
                }
                bridgeScript = buffer.toString(StandardCharsets.UTF_8.name());
            }
        } catch (IOException error) {
            // A missing or unreadable script aborts creation with an unchecked exception, so the
            // activity never runs without the bridge script.
            throw new IllegalStateException("Missing interface asset", error);
        }

        rootLayout = new LinearLayout(this);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setBackgroundColor(0xFFF3F8F5);
        setContentView(rootLayout);
        // On API 30 and later the window stops fitting system windows and InsetsListener applies
        // the insets; older releases let the root pad itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsHelper.disableFitsSystemWindows(getWindow());
            rootLayout.setOnApplyWindowInsetsListener(new InsetsListener());
        } else {
            rootLayout.setFitsSystemWindows(true);
        }

        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(8), 0, dp(8), 0);
        header.setBackgroundColor(0xFF005B44);
        FrameLayout menuButton = new FrameLayout(this);
        // Tapping this 44 dp icon box runs ActivityActionTask with code 4 through
        // DelegatingClickListener.
        menuButton.addView(new IconView(this, "more", 0xFFFFFFFF), new FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER));
        menuButton.setOnClickListener(new DelegatingClickListener(new ActivityActionTask(this, 4), 0));
        menuButton.setContentDescription("All modules");
        header.addView(menuButton, new LinearLayout.LayoutParams(dp(44), dp(54)));
        LinearLayout headerCenter = new LinearLayout(this);
        headerCenter.setGravity(Gravity.CENTER);
        LinearLayout brand = new LinearLayout(this);
        brand.setGravity(Gravity.CENTER_VERTICAL);
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.brand_flat);
        logo.setBackground(roundedBackground(0xFFFFFFFF, 30));
        logo.setPadding(dp(4), dp(4), dp(4), dp(4));
        brand.addView(logo, new LinearLayout.LayoutParams(dp(40), dp(40)));
        TextView headerTitle = createText("SchoolDesk", 22, 0xFFFFFFFF, true);
        LinearLayout.LayoutParams headerTitleParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        headerTitleParams.leftMargin = dp(8);
        brand.addView(headerTitle, headerTitleParams);
        headerCenter.addView(brand, new LinearLayout.LayoutParams(dp(190), dp(46)));
        header.addView(headerCenter, new LinearLayout.LayoutParams(0, dp(54), 1));
        // An empty 44 dp view mirrors the left button so the weighted centre area, and with it the
        // brand, stays centred.
        header.addView(new View(this), new LinearLayout.LayoutParams(dp(44), dp(54)));
        rootLayout.addView(header);

        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        progressBar.setProgressTintList(ColorStateList.valueOf(0xFF35C995));
        // The bar is 3 dp tall and its progress runs on a 0–100 scale.
        rootLayout.addView(progressBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(3)));

        contentFrame = new FrameLayout(this);
        // Zero height with weight 1 makes the content frame take all height not used by header,
        // progress bar and bottom bar.
        rootLayout.addView(contentFrame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        webView = new WebView(this);
        webView.setBackgroundColor(0xFFF3F8F5);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setSupportMultipleWindows(false);
        settings.setTextZoom(100);
        settings.setBuiltInZoomControls(false);
        settings.setSafeBrowsingEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        // Only first-party cookies are kept for this WebView.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, false);
        // Exposes JsBridge to page scripts under the name SolviLixNative; onDestroy removes it
        // again before the WebView is destroyed.
        webView.addJavascriptInterface(new JsBridge(this), "SolviLixNative");
        webView.setWebViewClient(new WebPageClient(this));
        webView.setWebChromeClient(new FileChooserClient(this));
        webView.setDownloadListener(new DownloadStartListener(this));
        contentFrame.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        bottomNav = new LinearLayout(this);
        bottomNav.setBackgroundColor(0xFFFBFDFB);
        bottomNav.setGravity(Gravity.CENTER);
        bottomNav.setPadding(dp(10), dp(4), dp(10), dp(4));
        bottomNav.setElevation(dp(8));
        rootLayout.addView(bottomNav, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(76)));
        // The bar starts hidden and only rebuildNav makes it visible.
        bottomNav.setVisibility(View.GONE);

        sessionActive = true;
        // These calls replace the dark status bar colour set at the top of onCreate with the light
        // background colour.
        getWindow().setStatusBarColor(0xFFF3F8F5);
        getWindow().setNavigationBarColor(0xFFF3F8F5);
        FrameLayout videoLayer = new FrameLayout(this);
        videoLayer.setBackgroundColor(0xFFF3F8F5);
        VideoView videoView = new VideoView(this);
        videoLayer.addView(videoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        View videoCover = new View(this);
        videoCover.setBackgroundColor(0xFFF3F8F5);
        // The cover sits above the video in the same colour as the background;
        // VideoPreparedListener is given both views.
        videoLayer.addView(videoCover, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ViewGroup decorView = (ViewGroup) getWindow().getDecorView();
        // The layer is added to the decor view rather than the root layout, so it covers the
        // header and WebView while the first page loads beneath it.
        decorView.addView(videoLayer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        VideoCleanupTask closeSplash = new VideoCleanupTask(this, videoLayer, videoCover, videoView, decorView);
        videoView.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.intro));
        videoView.setOnPreparedListener(new VideoPreparedListener(videoCover, videoView));
        videoView.setOnCompletionListener(new VideoCompletionListener(closeSplash));
        videoView.setOnErrorListener(new VideoErrorListener(closeSplash));
        // closeSplash is reached through completion, playback error or this 2100 ms timeout,
        // whichever comes first.
        mainHandler.postDelayed(closeSplash, 2100);
        webView.loadUrl("https://schooldesk.example/app/");
        // Runs ActivityActionTask with code 1 on a separate thread named "release-check", off the
        // UI thread.
        new Thread(new ActivityActionTask(this, 1), "release-check").start();
    }

    @SuppressWarnings("deprecation")
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores results for other request codes, and results that arrive when no page callback
        // is waiting.
        if (requestCode != 401 || fileCallback == null) return;
        ArrayList<Uri> selected = new ArrayList<>();
        if (resultCode == RESULT_OK && data != null) {
            // ClipData holds multi-select results; getData is only checked when there is no
            // ClipData.
            if (data.getClipData() != null) {
                for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                    selected.add(data.getClipData().getItemAt(i).getUri());
                }
            } else if (data.getData() != null) {
                selected.add(data.getData());
            }
        }
        // An empty selection, including a cancelled picker, is reported as null rather than an
        // empty array; clearing the field means the callback is answered only once.
        fileCallback.onReceiveValue(selected.isEmpty() ? null : selected.toArray(new Uri[0]));
        fileCallback = null;
    }

    @Override
    public final void onBackPressed() {
        if (sessionActive && loggedIn) {
            // The script closes an open sidebar, then an open dialog, then asks the page's
            // optional SolviLixBack hook; the boolean result arrives later through
            // JsResultCallback, so this method returns before it is known.
            webView.evaluateJavascript("(()=>{try{if(document.body.classList.contains('sidebar-open')){document.querySelector('.sidebar-close')?.click();return true;}const d=document.querySelector('dialog[open]');if(d){d.close();return true;}return !!window.SolviLixBack?.()}catch(e){return false}})()", new JsResultCallback(this));
            return;
        }
        handleBack();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Storing the new intent keeps getIntent in step with the latest launch.
        setIntent(intent);
        Uri uri = intent.getData();
        if (uri == null) return;
        if (("https".equals(uri.getScheme()) && "schooldesk.example".equals(uri.getHost()) && "/mobile-return/".equals(uri.getPath())) || ("solvilix".equals(uri.getScheme()) && "oauth".equals(uri.getHost()) && "/complete".equals(uri.getPath()))) {
            // Optional chaining makes this a no-op when the page defines no resume hook.
            webView.evaluateJavascript("window.SolviLixGoogleResume?.()", null);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Runs ActivityActionTask with code 3 150 ms after resuming.
        if (webView != null) mainHandler.postDelayed(new ActivityActionTask(this, 3), 150);
    }

    @Override
    public final void onDestroy() {
        // Passing null removes every pending task on the handler, including the splash timeout and
        // progressHider.
        mainHandler.removeCallbacksAndMessages(null);
        // A waiting file chooser is answered with null so the page is not left expecting a result.
        if (fileCallback != null) fileCallback.onReceiveValue(null);
        webView.removeJavascriptInterface("SolviLixNative");
        webView.destroy();
        super.onDestroy();
    }

    public final void rebuildNav() {
        bottomNav.removeAllViews();
        String current = webView.getUrl();
        // The tab bar applies only to logged-in users with role "institution_admin" whose current
        // URL contains "/app/".
        boolean adminModule = loggedIn && "institution_admin".equals(userRole) && current != null && current.contains("/app/");
        bottomNav.setVisibility(sessionActive && adminModule ? View.VISIBLE : View.GONE);
        if (!adminModule) return;
        String[] labels = {"Home", "Students", "Wallet", "Classes", "Academic"};
        String[] views = {"overview", "students", "wallet", "classes", "academic"};
        String[] icons = {"home", "people", "wallet", "book", "cap"};
        // The selected tab comes from the "view" query parameter, e.g. "/app/?view=wallet" selects
        // index 2, and a missing parameter means "overview".
        String active = Uri.parse(current).getQueryParameter("view");
        if (active == null) active = "overview";
        for (int i = 0; i < labels.length; i++) {
            // "timetable" has no tab of its own, so it highlights Classes at index 3.
            boolean selected = views[i].equals(active) || (i == 3 && "timetable".equals(active));
            LinearLayout item = new LinearLayout(this);
            item.setOrientation(LinearLayout.VERTICAL);
            item.setGravity(Gravity.CENTER);
            item.setPadding(0, dp(3), 0, dp(3));
            // The Wallet entry is always drawn as a raised filled button, only darker when
            // selected, and its label is always bold green.
            if (i == 2) {
                FrameLayout wallet = new FrameLayout(this);
                wallet.setBackground(roundedBackground(selected ? 0xFF003D30 : 0xFF005B44, 18));
                wallet.setElevation(dp(3));
                wallet.addView(new IconView(this, "wallet", 0xFFFFFFFF), new FrameLayout.LayoutParams(dp(25), dp(25), Gravity.CENTER));
                item.addView(wallet, new LinearLayout.LayoutParams(dp(48), dp(40)));
            } else {
                if (selected) item.setBackground(roundedBackground(0xFFE0F1E8, 15));
                item.addView(new IconView(this, icons[i], selected ? 0xFF005B44 : 0xFF75867E), new LinearLayout.LayoutParams(dp(24), dp(24)));
            }
            TextView label = createText(labels[i], 10, selected || i == 2 ? 0xFF005B44 : 0xFF65776E, selected || i == 2);
            label.setGravity(Gravity.CENTER);
            label.setSingleLine(true);
            addWithTopMargin(item, label, 3);
            item.setContentDescription(labels[i]);
            item.setSelected(selected);
            item.setFocusable(true);
            // Each tab gets the shared views array and its own index, so the listener can look up
            // its target view.
            item.setOnClickListener(new ViewNavListener(this, views, i));
            bottomNav.addView(item, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }
    }

    public final void loadPath(String path) {
        sessionActive = true;
        // rebuildNav reads webView.getUrl(), which still holds the previous page at this point
        // because loadUrl has not yet been called.
        rebuildNav();
        webView.loadUrl("https://schooldesk.example" + path);
    }

    public final void openExternalUrl(String value) {
        try {
            Uri uri = Uri.parse(value);
            String scheme = uri.getScheme();
            // Only web, mail, phone and SMS links are opened; any other scheme, or a value with no
            // scheme at all, is silently ignored.
            if (Arrays.asList("https", "http", "mailto", "tel", "sms").contains(scheme)) {
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            }
        } catch (Exception error) {
            // Reached mainly when startActivity finds no app to handle the link.
            showToast("No app is available to open this link.");
        }
    }

    public final void showOfflineState(String message) {
        // Cancelling the shared progressHider keeps a queued task from acting on the progress bar
        // after it is hidden.
        mainHandler.removeCallbacks(progressHider);
        progressBar.setVisibility(View.GONE);
        // Any earlier offline view is removed first, so at most one offline screen is ever stacked
        // on the WebView.
        if (offlineView != null) {
            contentFrame.removeView(offlineView);
            offlineView = null;
        }
        LinearLayout state = new LinearLayout(this);
        state.setOrientation(LinearLayout.VERTICAL);
        state.setGravity(Gravity.CENTER);
        state.setPadding(dp(28), dp(28), dp(28), dp(28));
        state.setBackgroundColor(0xFFF3F8F5);
        state.addView(createText("Connection unavailable", 27, 0xFF102D27, true));
        TextView description = createText(message, 14, 0xFF536D61, false);
        description.setGravity(Gravity.CENTER);
        addWithTopMargin(state, description, 16);
        TextView retry = createButton("Try again", 0xFF005B44, 0xFFFFFFFF,
            new ActivityActionTask(this, 2));
        addWithTopMargin(state, retry, 26);
        offlineView = state;
        contentFrame.addView(state, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Navigates back to the role's home page, or offers to exit when already there. */
    public final void handleBack() {
        // With no active session, Back always offers to exit.
        if (!sessionActive) {
            showExitDialog();
            return;
        }
        String current = webView.getUrl();
        if (loggedIn) {
            boolean admin = "institution_admin".equals(userRole);
            if (admin && current != null) {
                Uri currentUri = Uri.parse(current);
                String view = currentUri.getQueryParameter("view");
                // An admin counts as home on "/app/" with no view or view "overview"; e.g.
                // "/app/?view=students" falls through and navigates below.
                if (currentUri.getPath().equals("/app/") && (view == null || view.equals("overview"))) {
                    showExitDialog();
                    return;
                }
            } else if (current != null && Uri.parse(current).getPath().equals("/portal/")) {
                showExitDialog();
                return;
            }
            String target = pendingUrl;
            pendingUrl = null;
            skipLoginRedirect = true;
            // The stored URL is used only if PdfHelper.isTrustedUrl accepts it and it differs from
            // the current page; otherwise the role's home page loads.
            if (target != null && PdfHelper.isTrustedUrl(target) && !target.equals(current)) {
                webView.loadUrl(target);
            } else {
                webView.loadUrl("https://schooldesk.example" + (admin ? "/app/?view=overview" : "/portal/"));
            }
        } else if (current != null && !Uri.parse(current).getPath().startsWith("/login")) {
            loadPath("/login/");
        } else {
            showExitDialog();
        }
    }

    public final void showExitDialog() {
        Dialog exitDialog = new Dialog(this);
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(26), dp(28), dp(26), dp(24));
        panel.setBackground(roundedBackground(0xFFF3F8F5, 24));
        panel.addView(createText("Exit SchoolDesk?", 23, 0xFF102D27, true));
        LinearLayout exitActions = new LinearLayout(this);
        LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        cancelParams.rightMargin = dp(6);
        LinearLayout.LayoutParams exitParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        exitParams.leftMargin = dp(6);
        exitActions.addView(createButton("Cancel", 0xFFE1EEE6, 0xFF005B44,
            new ViewDismissTask(exitDialog, 0)), cancelParams);
        exitActions.addView(createButton("Exit", 0xFF005B44, 0xFFFFFFFF,
            new ActionRunnable(this, exitDialog, 0)), exitParams);
        addWithTopMargin(panel, exitActions, 26);
        exitDialog.setContentView(panel);
        Window window = exitDialog.getWindow();
        if (window != null) {
            // A transparent window background lets the rounded panel corners show instead of the
            // default dialog frame.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        exitDialog.show();
        if (window != null) {
            // The width is set after show because a dialog window applies its layout when shown;
            // e.g. 1080 px at density 2.75 gives 1080 − 110 = 970 px.
            window.setLayout(getResources().getDisplayMetrics().widthPixels - dp(40),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    public final TextView createText(String value, int size, int color, boolean bold) {
        TextView text = new TextView(this);
        text.setText(value);
        // Size is in scaled pixels, so it follows the user's font size setting.
        text.setTextSize(size);
        text.setTextColor(color);
        text.setTypeface(bold ? boldFont : regularFont);
        // Adds dp(2) extra spacing on top of a 1.12 line-height multiplier.
        text.setLineSpacing(dp(2), 1.12f);
        return text;
    }

    public final TextView createButton(String value, int background, int color, Runnable action) {
        TextView button = createText(value, 15, color, true);
        button.setGravity(Gravity.CENTER);
        button.setMinHeight(dp(54));
        button.setPadding(dp(12), dp(14), dp(12), dp(14));
        // The ripple draws over a rounded background with radius 15 dp; the null mask means the
        // ripple is bounded by that content drawable.
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x3394D7B7), roundedBackground(background, 15), null));
        // Clicks run the given action through DelegatingClickListener with code 1.
        button.setOnClickListener(new DelegatingClickListener(action, 1));
        button.setContentDescription(value);
        return button;
    }

    public final void addWithTopMargin(LinearLayout parent, View child, int space) {
        // Stacked children span the parent's width.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(space);
        parent.addView(child, params);
    }

    public final GradientDrawable roundedBackground(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    public final void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    public final int dp(int value) {
        // Rounds to the nearest pixel, e.g. dp(8) at density 2.75 is 22 px and dp(3) is 8 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
