/*
 * Stands in for the network route to the release server. Installed as the JVM's handler for https
 * URLs, it sends https://eduportal.example/... over plain HTTP to the ReleaseServer that the system
 * property release.server names (host:port). No other https host can be reached here.
 */
package host;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public final class ReleaseRouting extends URLStreamHandler {
    public static void install() {
        try {
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new ReleaseRouting() : null);
        } catch (Error alreadyInstalled) {
            // A JVM takes one factory; an earlier install already routes through this class.
        }
    }

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        String server = System.getProperty("release.server");
        if (!"eduportal.example".equals(url.getHost()) || server == null) {
            throw new IOException("No route to " + url.getHost() + " here");
        }
        return new URL("http://" + server + url.getFile()).openConnection();
    }
}
