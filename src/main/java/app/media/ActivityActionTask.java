/*
 * Runs one MainActivity action chosen by type: showing the offline message, checking for a newer
 * release, retrying the load, calling a page resume hook, or routing to login or the portal. The
 * update check does blocking network reads and only reaches the UI by posting an ActionRunnable to
 * the main handler; the other branches touch views directly.
 */
package app.media;

import com.solvilix.mobile.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class ActivityActionTask implements Runnable {
    public final int type;
    public final MainActivity activity;

    public ActivityActionTask(MainActivity activity, int type) {
        this.type = type;
        this.activity = activity;
    }

    @Override
    public void run() {
        switch (type) {
            case 0: // timeout
                activity.showOfflineState("The connection is taking longer than expected. Check your internet connection, then try again.");
                break;
            case 1: // update check
                try {
                    // Redirects are not followed, so a redirecting response gives no usable body
                    // and the check ends quietly in the catch.
                    HttpURLConnection conn = (HttpURLConnection) new URL("https://eduportal.example/downloads/release.json").openConnection();
                    conn.setConnectTimeout(8000);
                    conn.setReadTimeout(8000);
                    conn.setInstanceFollowRedirects(false);
                    String body;
                    try (InputStream in = conn.getInputStream()) {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        byte[] buffer = new byte[2048];
                        int count;
                        while ((count = in.read(buffer)) != -1) {
                            out.write(buffer, 0, count);
                            // Bodies over 16384 bytes abort the check; the size is tested after
                            // each write, so the stream can pass the limit by up to one buffer
                            // before it stops.
                            if (out.size() > 16384) throw new IOException("Invalid release metadata");
                        }
                        body = out.toString(StandardCharsets.UTF_8.name());
                    } finally {
                        conn.disconnect();
                    }
                    JSONObject release = new JSONObject(body);
                    String latest = release.getString("version");
                    String url = release.getString("url");
                    String current = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
                    // Parts compare numerically from left to right, with missing parts counted as
                    // 0: latest 1.10 against current 1.9 gives 10 > 9, so it is newer; 2 against
                    // 2.0.1 differs only at 0 < 1, so it is not. A non-numeric part throws and is
                    // ignored.
                    String[] latestParts = latest.split("\\.");
                    String[] currentParts = current.split("\\.");
                    for (int i = 0; i < Math.max(latestParts.length, currentParts.length); i++) {
                        int latestPart = i < latestParts.length ? Integer.parseInt(latestParts[i]) : 0;
                        int currentPart = i < currentParts.length ? Integer.parseInt(currentParts[i]) : 0;
                        if (latestPart != currentPart) {
                            // The url must be a relative path of exactly this form; the first
                            // differing part decides, and the loop stops there either way.
                            if (latestPart > currentPart && url.matches("/downloads/EduPortal-Android-[0-9.]+\\.apk")) {
                                activity.mainHandler.post(new ActionRunnable(activity, release, 1));
                            }
                            break;
                        }
                    }
                } catch (Exception ignored) {
                }
                break;
            case 2: // retry connection
                if (activity.offlineView != null) {
                    // Removing the offline panel lets the WebView show again, and clearing the
                    // field keeps a later retry from removing it twice.
                    activity.contentFrame.removeView(activity.offlineView);
                    activity.offlineView = null;
                }
                activity.webView.reload();
                break;
            case 3: // google resume
                activity.webView.evaluateJavascript("window.SolviLixGoogleResume?.()", null);
                break;
            default: // go portal/login
                // Signed-out users go to /login/, institution_admin users get the page menu hook
                // instead of a navigation, and everyone else goes to /portal/.
                String route = !activity.loggedIn ? "/login/"
                        : "institution_admin".equals(activity.userRole)
                        ? null
                        : "/portal/";
                if (route == null)
                    activity.webView.evaluateJavascript("window.SolviLixMenu?.()", null);
                else activity.loadPath(route);
        }
    }
}
