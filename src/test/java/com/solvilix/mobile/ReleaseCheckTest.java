/*
 * Checks the launch-time release check against a local ReleaseServer that serves a JSON file
 * written by each test. A newer version shows an update dialog with size, collapsible notes and
 * two actions. The same version, an absolute download URL, an oversize body or a result that
 * arrives after destroy each show nothing. The server address reaches the app through a system
 * property, which is removed again after each test.
 */
package com.solvilix.mobile;

import static com.solvilix.mobile.WebViewJobsTest.findByDescription;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.media.ActionRunnable;

import host.AppHost;
import host.ReleaseRouting;
import host.ReleaseServer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ReleaseCheckTest {
    Path release;
    ReleaseServer server;

    @Before
    public void startServer() throws Exception {
        // The JSON is written per launch into this temp file, and the server serves it on each
        // request.
        release = Files.createTempFile("release", ".json");
        server = new ReleaseServer(release);
        System.setProperty("release.server", server.address());
        ReleaseRouting.install();
    }

    @After
    public void stopServer() throws Exception {
        // The property is cleared so that later test classes do not contact a closed server.
        System.clearProperty("release.server");
        server.close();
        Files.delete(release);
    }

    /**
     * Every body carries 12345678 bytes. Setup starts the check on "release-check" threads, which
     * are awaited so any dialog exists when this returns.
     */
    MainActivity launch(String version, String url, String notes) throws Exception {
        Files.writeString(release, "{\"version\":\"" + version + "\",\"url\":\"" + url
                + "\",\"bytes\":12345678,\"notes\":\"" + notes + "\"}");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        AppHost.awaitThreads("release-check");
        return activity;
    }

    static View shownView(String description) {
        return findByDescription(ShadowDialog.getLatestDialog().getWindow().getDecorView(), description);
    }

    @Test
    public void newerReleaseOffersTheUpdate() throws Exception {
        // "1.10" must count as newer than "1.9", so versions are compared part by part as numbers:
        // 10 > 9, although as strings "1.10" sorts first.
        launch("1.10", "/downloads/EduPortal-Android-1.10.apk", "Faster wallet.");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        View root = dialog.getWindow().getDecorView();
        assertTrue(PdfJobsTest.showsText(root, "Update available"));
        // 12345678 bytes / 1,000,000 = 12.345678, shown as 12.35 MB with two decimals, after a
        // middle-dot separator.
        assertTrue(PdfJobsTest.showsText(root, "Version 1.10  \u00b7  12.35 MB"));

        TextView toggle = (TextView) shownView("Expand release notes");
        ViewGroup column = (ViewGroup) toggle.getParent();
        // The notes view is the toggle's next sibling in the same column, and it starts hidden.
        View notes = column.getChildAt(column.indexOfChild(toggle) + 1);
        assertEquals("Faster wallet.", ((TextView) notes).getText().toString());
        assertEquals(View.GONE, notes.getVisibility());
        toggle.performClick();
        assertEquals(View.VISIBLE, notes.getVisibility());
        // Expanding flips the arrow to point up and switches the description to collapse; the
        // second click restores both.
        assertEquals("What's new  \u25b4", toggle.getText().toString());
        assertEquals("Collapse release notes", toggle.getContentDescription());
        toggle.performClick();
        assertEquals(View.GONE, notes.getVisibility());
        assertEquals("What's new  \u25be", toggle.getText().toString());

        shownView("Not now").performClick();
        assertFalse(dialog.isShowing());

        // A fresh activity is launched against a newer body, because "Not now" only closed the
        // dialog.
        MainActivity activity = launch("1.9.1", "/downloads/EduPortal-Android-1.9.1.apk", "Fixes.");
        shownView("Update").performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The relative path from the body is joined to a fixed https origin, not to the local
        // server's address.
        assertEquals("https://campusly.example/downloads/EduPortal-Android-1.9.1.apk", opened.getDataString());
    }

    @Test
    public void sameVersionOffersNothing() throws Exception {
        launch("1.9", "/downloads/EduPortal-Android-1.9.apk", "");
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void urlOfAnotherFormOffersNothing() throws Exception {
        // A version that would count as newer is still refused, because the URL is absolute and on
        // another host.
        launch("2.0", "https://evil.example/downloads/EduPortal-Android-2.0.apk", "");
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void oversizeReleaseBodyOffersNothing() throws Exception {
        // Only the 16384-character notes make this body oversize; the rest matches bodies that are
        // accepted.
        launch("2.0", "/downloads/EduPortal-Android-2.0.apk", "x".repeat(16384));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void releaseArrivingAfterDestroyOffersNothing() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        AppHost.awaitThreads("release-check");
        controller.destroy();
        // The runnable is run by hand after destroy, so a late result must not open a dialog on a
        // finished activity.
        new ActionRunnable(controller.get(), new JSONObject("{\"version\":\"2.0\"}"), 1).run();
        assertNull(ShadowDialog.getLatestDialog());
    }
}
