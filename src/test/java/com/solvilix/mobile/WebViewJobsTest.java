/*
 * Exercises MainActivity's WebView duties under Robolectric: loading progress and the offline
 * screen, keeping loads on the app origin, the admin tab bar driven by identity messages, the
 * header menu, back handling and the exit dialog, page messages, the file chooser, WebView
 * downloads, sign-in return and teardown. Each test starts from a freshly set-up activity whose
 * splash has been idled away. It then calls the WebViewClient, WebChromeClient, bridge and
 * activity hooks directly. Because the main looper only runs when idle() advances it, each delayed
 * task fires at a known time.
 */
package com.solvilix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.window.OnBackInvokedCallback;

import app.media.BackInvokedCallback;
import app.media.JsBridge;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WebViewJobsTest {
    /**
     * The origin has no trailing slash, so tests append paths and queries to it directly.
     */
    static final String APP = "https://schooldesk.example";
    static final String DOCUMENT_TOAST = "Unable to complete document action. Please try again.";

    ActivityController<MainActivity> controller;
    MainActivity activity;
    ShadowWebView web;
    WebViewClient client;
    WebChromeClient chrome;

    @Before
    public void launch() {
        // The controller is kept so that later tests can pause, resume and destroy this same
        // activity.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        web = shadowOf(activity.webView);
        client = web.getWebViewClient();
        chrome = web.getWebChromeClient();
        // 2100 ms passes the splash delay, so later idles only run tasks the tests post
        // themselves.
        idle(2100);
    }

    /**
     * The paused main looper runs only the tasks whose time falls within the given span.
     */
    void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    void post(String message) {
        ((JsBridge) web.getJavascriptInterface("SolviLixNative")).postMessage(message);
        // idle(0) runs whatever the bridge posted without a delay, so the effects of a message can
        // be checked on the next line.
        idle(0);
    }

    /**
     * The URL is loaded before the identity message, so the message comes from that page and the
     * role and page together decide the bar and routing.
     */
    void signIn(String role, String url) {
        activity.webView.loadUrl(url);
        post("{\"type\":\"identity\",\"user\":{\"name\":\"Ada\",\"role\":\"" + role + "\"}}");
    }

    /**
     * Only the URL and the main-frame flag vary; the other values are fixed for a GET with a
     * gesture.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /**
     * Searches depth-first and returns the first view, the root included, whose content
     * description equals the text; it returns null if none does.
     */
    static View findByDescription(View root, String description) {
        if (description.contentEquals(String.valueOf(root.getContentDescription()))) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findByDescription(((ViewGroup) root).getChildAt(i), description);
                if (found != null) return found;
            }
        }
        return null;
    }

    void assertOffline(boolean shown) {
        // offlineView is non-null exactly while the offline screen is shown, and its first child
        // holds the heading.
        assertEquals(shown, activity.offlineView != null);
        if (shown) assertEquals("Connection unavailable", text(activity.offlineView.getChildAt(0)));
    }

    // Job 1: page loading chrome
    @Test
    public void pageStartShowsProgressAndTimesOutToOfflineScreen() {
        client.onPageStarted(activity.webView, APP + "/app/", null);
        assertEquals(View.VISIBLE, activity.progressBar.getVisibility());
        // 34999 ms after the page started nothing has happened yet; 1 ms more reaches 35000 ms,
        // where the offline screen appears and progress hides.
        idle(34999);
        assertOffline(false);
        idle(1);
        assertOffline(true);
        assertEquals(View.GONE, activity.progressBar.getVisibility());

        // A new page start removes the offline screen that the timeout had shown.
        client.onPageStarted(activity.webView, APP + "/app/", null);
        assertOffline(false);
    }

    @Test
    public void trustedPageFinishInjectsScriptAndRebuildsTabBar() {
        signIn("institution_admin", APP + "/app/");
        client.onPageStarted(activity.webView, APP + "/app/", null);
        // A finish for a URL that is not the app's own is ignored, so the progress bar stays
        // visible.
        client.onPageFinished(activity.webView, "https://elsewhere.example/");
        assertEquals(View.VISIBLE, activity.progressBar.getVisibility());

        // The bar is emptied so that the count of 5 below proves the trusted finish rebuilt it.
        activity.bottomNav.removeAllViews();
        client.onPageFinished(activity.webView, APP + "/app/");
        assertEquals(View.GONE, activity.progressBar.getVisibility());
        assertTrue(activity.bridgeScript.contains("SolviLixNative.postMessage"));
        assertEquals(activity.bridgeScript, web.getLastEvaluatedJavascript());
        assertEquals(5, activity.bottomNav.getChildCount());
        // The trusted finish cancelled the load timeout, so a full 35000 ms shows no offline
        // screen.
        idle(35000);
        assertOffline(false);
    }

    @Test
    public void loadErrorsShowOfflineScreenAndRetryReloads() {
        // An error for a subresource is ignored; only a main-frame error shows the offline screen.
        client.onReceivedError(activity.webView, request(APP + "/app/logo.png", false), null);
        assertOffline(false);
        client.onReceivedError(activity.webView, request(APP + "/app/", true), null);
        assertOffline(true);

        // Child 2 of the offline screen is the retry button, which hides the screen and reloads
        // once.
        activity.offlineView.getChildAt(2).performClick();
        assertOffline(false);
        assertEquals(1, web.getReloadInvocations());

        // An SSL error is always cancelled and never allowed to proceed, and it shows the offline
        // screen.
        SslErrorHandler handler = Shadow.newInstanceOf(SslErrorHandler.class);
        client.onReceivedSslError(activity.webView, handler, null);
        assertTrue(shadowOf(handler).wasCancelCalled());
        assertFalse(shadowOf(handler).wasProceedCalled());
        assertOffline(true);
    }

    // Job 2: trusted origin
    @Test
    public void onlyTheAppOriginStaysInTheWebView() {
        // Returning false keeps an app-origin navigation in the WebView, and a null interception
        // lets the request load normally.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request(APP + "/portal/", true)));
        assertNull(client.shouldInterceptRequest(activity.webView, request(APP + "/api/me", false)));
        // Plain http, a host that only starts with the app host, and a foreign URL that merely
        // contains the origin all get a 403 response.
        for (String foreign : new String[]{"http://schooldesk.example/app/", "https://schooldesk.example.evil.example/",
                "https://evil.example/?u=https://schooldesk.example"}) {
            WebResourceResponse blocked = client.shouldInterceptRequest(activity.webView, request(foreign, false));
            assertEquals(403, blocked.getStatusCode());
        }

        // Links to other sites and the mail, phone and SMS schemes are handed to another app with
        // ACTION_VIEW and kept out of the WebView.
        for (String link : new String[]{"https://news.example/", "http://news.example/", "mailto:office@school.example",
                "tel:+15550100", "sms:+15550100"}) {
            assertTrue(client.shouldOverrideUrlLoading(activity.webView, request(link, true)));
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(link, opened.getDataString());
        }
        // The intent scheme and a foreign load outside the main frame are both blocked without
        // starting any activity.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("intent://scan/#Intent;end", true)));
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("https://ads.example/frame", false)));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // With activity checks on, a link that no app resolves fails to start, so the app shows a
        // toast instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        client.shouldOverrideUrlLoading(activity.webView, request("https://news.example/", true));
        assertEquals("No app is available to open this link.", ShadowToast.getTextOfLatestToast());
    }

    // Job 3: identity and the admin tab bar
    @Test
    public void adminGetsTabBarWithTheViewSelected() {
        // The view query selects the matching tab: view=wallet is child 2 of the 5 tabs.
        signIn("institution_admin", APP + "/app/?view=wallet");
        assertEquals(View.VISIBLE, activity.bottomNav.getVisibility());
        assertEquals(5, activity.bottomNav.getChildCount());
        assertTrue(activity.bottomNav.getChildAt(2).isSelected());
        assertEquals("Wallet", activity.bottomNav.getChildAt(2).getContentDescription());

        // Each tab loads the app path with its own view value.
        activity.bottomNav.getChildAt(2).performClick();
        assertEquals(APP + "/app/?view=wallet", web.getLastLoadedUrl());
        activity.bottomNav.getChildAt(1).performClick();
        assertEquals(APP + "/app/?view=students", web.getLastLoadedUrl());

        signIn("institution_admin", APP + "/app/?view=timetable");
        assertTrue(activity.bottomNav.getChildAt(3).isSelected());
        signIn("institution_admin", APP + "/app/");
        assertTrue(activity.bottomNav.getChildAt(0).isSelected());
        assertFalse(activity.bottomNav.getChildAt(2).isSelected());

        // A portal path hides the bar, and so does a role other than admin; an identity with a
        // null user signs out and hides it as well.
        signIn("institution_admin", APP + "/portal/");
        assertEquals(View.GONE, activity.bottomNav.getVisibility());
        signIn("teacher", APP + "/app/");
        assertEquals(View.GONE, activity.bottomNav.getVisibility());
        signIn("institution_admin", APP + "/app/");
        post("{\"type\":\"identity\",\"user\":null}");
        assertFalse(activity.loggedIn);
        assertEquals(View.GONE, activity.bottomNav.getVisibility());
    }

    @Test
    public void signedInUserOnLoginIsSentHome() {
        // A signed-in user on the login page is sent to the home for their role: the app path for
        // an admin and the portal for a student.
        signIn("institution_admin", APP + "/login/");
        assertEquals(APP + "/app/", web.getLastLoadedUrl());
        signIn("student", APP + "/login/");
        assertEquals(APP + "/portal/", web.getLastLoadedUrl());
    }

    // Job 4: header menu button
    @Test
    public void menuButtonRoutesByRole() {
        // Signed out, the menu opens the login page; for an admin it calls the page's menu
        // function, and for a teacher it opens the portal.
        View menu = findByDescription(activity.rootLayout, "All modules");
        menu.performClick();
        assertEquals(APP + "/login/", web.getLastLoadedUrl());

        signIn("institution_admin", APP + "/app/");
        menu.performClick();
        assertEquals("window.SolviLixMenu?.()", web.getLastEvaluatedJavascript());

        signIn("teacher", APP + "/app/");
        menu.performClick();
        assertEquals(APP + "/portal/", web.getLastLoadedUrl());
    }

    // Job 5: back
    @Test
    public void backAsksThePageFirstThenGoesToPreviousPage() {
        // Two page starts on app-origin URLs record the students view as the stored previous page
        // before the wallet view loads.
        signIn("institution_admin", APP + "/app/?view=students");
        client.onPageStarted(activity.webView, APP + "/app/?view=students", null);
        activity.webView.loadUrl(APP + "/app/?view=wallet");
        client.onPageStarted(activity.webView, APP + "/app/?view=wallet", null);

        activity.onBackPressed();
        ValueCallback<String> answer = web.getLastEvaluatedJavascriptCallback();
        assertTrue(web.getLastEvaluatedJavascript().contains("SolviLixBack"));
        // The answer "true" means the page handled back itself, so the last loaded URL stays the
        // wallet view.
        answer.onReceiveValue("true");
        assertEquals(APP + "/app/?view=wallet", web.getLastLoadedUrl());

        // When the page declines, the stored previous page is loaded.
        answer.onReceiveValue("false");
        assertEquals(APP + "/app/?view=students", web.getLastLoadedUrl());
        // The stored page is used once; then the role's home loads.
        answer.onReceiveValue("null");
        assertEquals(APP + "/app/?view=overview", web.getLastLoadedUrl());

        signIn("teacher", APP + "/portal/grades/");
        // A stored page off the app origin is not loaded; the role's home is loaded instead.
        activity.pendingUrl = "https://evil.example/portal/";
        activity.handleBack();
        assertEquals(APP + "/portal/", web.getLastLoadedUrl());
    }

    @Test
    public void backAtHomeOffersExit() {
        // Back at a role's home shows the exit dialog. Cancel keeps the activity running and Exit
        // finishes it.
        signIn("institution_admin", APP + "/app/?view=overview");
        activity.handleBack();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        findByDescription(exit.getWindow().getDecorView(), "Cancel").performClick();
        assertFalse(exit.isShowing());
        assertFalse(activity.isFinishing());

        signIn("teacher", APP + "/portal/");
        activity.handleBack();
        exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        findByDescription(exit.getWindow().getDecorView(), "Exit").performClick();
        assertFalse(exit.isShowing());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void signedOutBackGoesToLoginThenOffersExit() {
        // Signed out, the first back loads the login page without a dialog, and a second back on
        // login shows the exit dialog.
        activity.onBackPressed();
        assertEquals(APP + "/login/", web.getLastLoadedUrl());
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        activity.onBackPressed();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void backGestureGoesThroughTheRegisteredCallback() {
        // Robolectric's manifest parser skips enableOnBackInvokedCallback; set the flag it stands for.
        ApplicationInfo info = RuntimeEnvironment.getApplication().getApplicationInfo();
        info.privateFlagsExt |= (int) ReflectionHelpers.getStaticField(ApplicationInfo.class,
                "PRIVATE_FLAG_EXT_ENABLE_ON_BACK_INVOKED_CALLBACK");
        MainActivity opted = Robolectric.setupActivity(MainActivity.class);
        // The real dispatcher and its top callback are private, so both are reached by reflection.
        Object dispatcher = ReflectionHelpers.getField(opted.getOnBackInvokedDispatcher(), "mActualDispatcher");
        OnBackInvokedCallback callback = ReflectionHelpers.callInstanceMethod(dispatcher, "getTopCallback");
        assertTrue(callback instanceof BackInvokedCallback);

        // The callback follows the same route as back: logged in, it asks the page; logged out, it
        // opens the login page.
        opted.loggedIn = true;
        callback.onBackInvoked();
        assertTrue(shadowOf(opted.webView).getLastEvaluatedJavascript().contains("SolviLixBack"));
        opted.loggedIn = false;
        callback.onBackInvoked();
        assertEquals(APP + "/login/", shadowOf(opted.webView).getLastLoadedUrl());
    }

    // Job 6: page messages
    @Test
    public void errorAndGoogleMessages() {
        // The error message is shown as given, a missing message falls back to a default text, and
        // unparsable JSON gives the document toast.
        post("{\"type\":\"error\",\"message\":\"Session expired\"}");
        assertEquals("Session expired", ShadowToast.getTextOfLatestToast());
        post("{\"type\":\"error\"}");
        assertEquals("Unable to complete this action.", ShadowToast.getTextOfLatestToast());
        post("{not json");
        assertEquals(DOCUMENT_TOAST, ShadowToast.getTextOfLatestToast());

        // The mobile parameter is 64 hex characters; one extra character makes the URL no longer
        // match, so nothing is opened.
        String start = "https://campusly.example/api/google.php?action=start&mobile=" + "ab12".repeat(16);
        post("{\"type\":\"google\",\"url\":\"" + start + "x\"}");
        assertNull(shadowOf(activity).getNextStartedActivity());
        post("{\"type\":\"google\",\"url\":\"" + start + "\"}");
        assertEquals(start, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    @Config(shadows = RecordingPrintManager.class)
    public void printMessageReachesPrintManager() {
        RecordingPrintManager.requests.clear();
        post("{\"type\":\"print\"}");
        assertEquals(1, RecordingPrintManager.requests.size());
        Object[] request = RecordingPrintManager.requests.get(0);
        assertEquals("Campusly report", request[0]);
        // Robolectric's WebView gives no adapter (null); the app hands on whatever it gives.
        assertEquals(activity.webView.createPrintDocumentAdapter("Campusly report"), request[1]);
        // Handing over the null adapter shows no error toast.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void messagesFromAForeignPageAreIgnored() {
        // A message that arrives while a foreign page is loaded is dropped before any toast.
        activity.webView.loadUrl("https://evil.example/");
        post("{\"type\":\"error\",\"message\":\"Hello\"}");
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void downloadIsStoredUnderDownloads() {
        // The shadow resolver gives row 1 an output stream, so the decoded bytes written there can
        // be read back.
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        Uri row = Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "1");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        resolver.registerOutputStream(row, written);

        // The Base64 decodes to a two-line CSV. The "/" and ":" in the name each become "_", and
        // the row stays pending (1) until the write ends and an update sets it to 0.
        post("{\"type\":\"download\",\"name\":\"Report/Q1:final.csv\",\"mime\":\"text/csv\",\"base64\":\"YSxiCjEsMgo=\"}");
        assertEquals("a,b\n1,2\n", written.toString());
        ShadowContentResolver.InsertStatement insert = resolver.getInsertStatements().get(0);
        assertEquals("Report_Q1_final.csv", insert.getContentValues().getAsString("_display_name"));
        assertEquals("text/csv", insert.getContentValues().getAsString("mime_type"));
        assertEquals("Download/SchoolDesk", insert.getContentValues().getAsString("relative_path"));
        assertEquals(Integer.valueOf(1), insert.getContentValues().getAsInteger("is_pending"));
        ShadowContentResolver.UpdateStatement update = resolver.getUpdateStatements().get(0);
        assertEquals(row, update.getUri());
        assertEquals(Integer.valueOf(0), update.getContentValues().getAsInteger("is_pending"));
        assertEquals("Saved to Downloads / SchoolDesk", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void badDownloadsAreRefused() {
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        // An APK name in capitals and an exe name are both refused before any row is inserted.
        post("{\"type\":\"download\",\"name\":\"Tool.APK\",\"base64\":\"AAAA\"}");
        post("{\"type\":\"download\",\"name\":\"setup.exe\",\"base64\":\"AAAA\"}");
        assertTrue(resolver.getInsertStatements().isEmpty());
        assertEquals(DOCUMENT_TOAST, ShadowToast.getTextOfLatestToast());

        Uri row = Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "1");
        resolver.registerOutputStream(row, new ByteArrayOutputStream());
        // This payload fails after the row is inserted, so the app deletes that row and shows the
        // document toast.
        post("{\"type\":\"download\",\"name\":\"a.pdf\",\"base64\":\"AAAAA\"}");
        assertEquals(Arrays.asList(row), resolver.getDeletedUris());
        assertEquals(DOCUMENT_TOAST, ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();

        // JsBridge drops a message this long; the export's own limit guards the runnable alike.
        char[] big = new char[31457281];
        Arrays.fill(big, 'A');
        new app.media.ActionRunnable(web.getJavascriptInterface("SolviLixNative"),
                "{\"type\":\"download\",\"base64\":\"" + new String(big) + "\"}", 2).run();
        // The one insert is the earlier a.pdf row, so the oversize export inserted nothing.
        assertEquals(1, resolver.getInsertStatements().size());
        assertEquals(DOCUMENT_TOAST, ShadowToast.getTextOfLatestToast());
    }

    // Job 7: file chooser
    static WebChromeClient.FileChooserParams params(int mode) {
        // Only the mode varies. createIntent returns null, and the picker below still uses
        // ACTION_OPEN_DOCUMENT.
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return mode; }
            public String[] getAcceptTypes() { return new String[0]; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
    }

    /**
     * Counts the callbacks as well as keeping the last value, so the tests can prove the page is
     * answered only once.
     */
    static class Answers implements ValueCallback<Uri[]> {
        int count;
        Uri[] value;
        public void onReceiveValue(Uri[] value) { count++; this.value = value; }
    }

    @Test
    public void fileChooserAnswersThePageOnce() {
        Answers single = new Answers();
        assertTrue(chrome.onShowFileChooser(activity.webView, single, params(WebChromeClient.FileChooserParams.MODE_OPEN)));
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // In single mode the picker does not allow multiple picks; a default of true makes a
        // missing extra fail the check.
        assertFalse(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true));
        Uri file = Uri.parse("content://docs/1");
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(1, single.count);
        assertEquals(Arrays.asList(file), Arrays.asList(single.value));

        Answers several = new Answers();
        chrome.onShowFileChooser(activity.webView, several, params(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE));
        picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Intent result = new Intent();
        ClipData clip = ClipData.newRawUri("files", file);
        clip.addItem(new ClipData.Item(Uri.parse("content://docs/2")));
        result.setClipData(clip);
        // Request code 401 delivers the ClipData with both URIs. A second delivery of the same
        // result leaves the count at 1, because the callback was already answered.
        activity.onActivityResult(401, Activity.RESULT_OK, result);
        assertEquals(2, several.value.length);
        activity.onActivityResult(401, Activity.RESULT_OK, result);
        assertEquals(1, several.count);

        Answers first = new Answers();
        Answers second = new Answers();
        chrome.onShowFileChooser(activity.webView, first, params(WebChromeClient.FileChooserParams.MODE_OPEN));
        // Opening a second chooser answers the first with null, and cancelling then answers the
        // second with null.
        chrome.onShowFileChooser(activity.webView, second, params(WebChromeClient.FileChooserParams.MODE_OPEN));
        assertEquals(1, first.count);
        assertNull(first.value);
        activity.onActivityResult(401, Activity.RESULT_CANCELED, null);
        assertEquals(1, second.count);
        assertNull(second.value);
    }

    @Test
    public void noPickerAnswersNull() {
        // With no activity to resolve the picker, the callback is answered with null at once,
        // cleared, and a toast is shown.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Answers answers = new Answers();
        chrome.onShowFileChooser(activity.webView, answers, params(WebChromeClient.FileChooserParams.MODE_OPEN));
        assertEquals(1, answers.count);
        assertNull(answers.value);
        assertNull(activity.fileCallback);
        assertEquals("No document picker is available.", ShadowToast.getTextOfLatestToast());
    }

    // Job 8: WebView downloads
    @Test
    public void trustedDownloadBecomesAnAnchorClick() {
        // The "reset" marker shows that no script ran for the foreign download.
        activity.webView.evaluateJavascript("reset", null);
        web.getDownloadListener().onDownloadStart("https://evil.example/x.pdf", "", "", "application/pdf", 10);
        assertEquals("reset", web.getLastEvaluatedJavascript());
        String url = APP + "/files/a\"b.pdf";
        web.getDownloadListener().onDownloadStart(url, "", "", "application/pdf", 10);
        // The trusted URL holds a quote, so it is inserted JSON-quoted into the anchor-click
        // script.
        assertTrue(web.getLastEvaluatedJavascript().contains("a.href=" + JSONObject.quote(url) + ";a.download=''"));
    }

    // Job 9: sign-in return
    @Test
    public void signInReturnResumesThePage() {
        activity.webView.evaluateJavascript("reset", null);
        // Only the return path on the app origin and the custom-scheme link resume the page;
        // another app-origin path leaves the marker.
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://schooldesk.example/other/")));
        assertEquals("reset", web.getLastEvaluatedJavascript());
        for (String link : new String[]{APP + "/mobile-return/", "solvilix://oauth/complete"}) {
            activity.webView.evaluateJavascript("reset", null);
            activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
            assertEquals("window.SolviLixGoogleResume?.()", web.getLastEvaluatedJavascript());
        }

        activity.webView.evaluateJavascript("reset", null);
        // Resuming posts the page resume with a 150 ms delay: nothing has run at 149 ms, and it
        // runs at 150.
        controller.pause().resume();
        idle(149);
        assertEquals("reset", web.getLastEvaluatedJavascript());
        idle(1);
        assertEquals("window.SolviLixGoogleResume?.()", web.getLastEvaluatedJavascript());
    }

    // Job 10: teardown
    @Test
    public void destroyAnswersWaitingChooserAndRemovesBridge() {
        Answers answers = new Answers();
        chrome.onShowFileChooser(activity.webView, answers, params(WebChromeClient.FileChooserParams.MODE_OPEN));
        // Destroy answers the waiting chooser with null and removes the page bridge from the
        // WebView.
        controller.pause().stop().destroy();
        assertEquals(1, answers.count);
        assertNull(answers.value);
        assertNull(web.getJavascriptInterface("SolviLixNative"));
    }
}
