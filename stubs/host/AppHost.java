/*
 * Stand-in for an Android device: the host that starts the app here. It launches MainActivity
 * under Robolectric, lets the splash time run out, and prints what came up. Run it with the
 * README's start command.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solvilix.mobile.MainActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppHost {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(AppHost.class);
        for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        ViewGroup header = (ViewGroup) activity.rootLayout.getChildAt(0);
        TextView title = (TextView) ((ViewGroup) ((ViewGroup) header.getChildAt(1)).getChildAt(0)).getChildAt(1);
        System.out.println("Started " + activity.getComponentName().flattenToShortString());
        System.out.println("Header: " + title.getText());
        System.out.println("WebView loading: " + shadowOf(activity.webView).getLastLoadedUrl());
        System.out.println("Tab bar: " + (activity.bottomNav.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
    }
}
