/*
 * Launches MainActivity under Robolectric and checks its starting state: the header's brand text,
 * the start page loaded in the WebView with the bridge and both clients attached, and the bottom
 * bar hidden. It then advances the main looper past the splash delay and checks that exactly one
 * layer has left the window's decor view.
 */
package com.solvilix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.media.FileChooserClient;
import app.media.JsBridge;
import app.media.WebPageClient;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launchShowsHeaderLoadsAppAndDropsSplash() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // Counted before the looper is advanced, so the splash layer is still present in this
        // number.
        int layers = decor.getChildCount();

        LinearLayout header = (LinearLayout) activity.rootLayout.getChildAt(0);
        // The brand group is the first child of the header's second child, and its second child
        // holds the brand text.
        ViewGroup brand = (ViewGroup) ((ViewGroup) header.getChildAt(1)).getChildAt(0);
        assertEquals("SchoolDesk", ((TextView) brand.getChildAt(1)).getText().toString());

        ShadowWebView web = shadowOf(activity.webView);
        assertEquals("https://schooldesk.example/app/", web.getLastLoadedUrl());
        assertTrue(web.getJavascriptInterface("SolviLixNative") instanceof JsBridge);
        assertTrue(web.getWebViewClient() instanceof WebPageClient);
        assertTrue(web.getWebChromeClient() instanceof FileChooserClient);
        assertEquals(View.GONE, activity.bottomNav.getVisibility());

        // The main looper is paused, so the posted splash removal runs only when the clock moves
        // 2100 ms forward.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals(layers - 1, decor.getChildCount());
    }
}
