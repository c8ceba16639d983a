/*
 * Stand-in for an Android device: the host that starts the app here. It starts the stand-in
 * release server on the release.json file given as its argument, launches MainActivity under
 * Robolectric, waits for the splash time and the update check, and prints what came up. Run it with
 * the README's start command.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solvilix.mobile.MainActivity;

import java.nio.file.Path;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppHost {
    public static void main(String[] args) throws Exception {
        Result result;
        try (ReleaseServer releases = new ReleaseServer(Path.of(args[0]))) {
            System.setProperty("release.server", releases.address());
            ReleaseRouting.install();
            result = new JUnitCore().run(AppHost.class);
        }
        for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Waits for the app's threads of that name, such as "release-check", then runs what they posted. */
    public static void awaitThreads(String name) throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals(name)) thread.join();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        awaitThreads("release-check");
        ViewGroup header = (ViewGroup) activity.rootLayout.getChildAt(0);
        TextView title = (TextView) ((ViewGroup) ((ViewGroup) header.getChildAt(1)).getChildAt(0)).getChildAt(1);
        System.out.println("Started " + activity.getComponentName().flattenToShortString());
        System.out.println("Header: " + title.getText());
        System.out.println("WebView loading: " + shadowOf(activity.webView).getLastLoadedUrl());
        System.out.println("Tab bar: " + (activity.bottomNav.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        Dialog update = ShadowDialog.getLatestDialog();
        System.out.println("Update dialog: " + (update != null && update.isShowing() ? "shown" : "none")
                + " (installed " + activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName + ")");
    }
}
