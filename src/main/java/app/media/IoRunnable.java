/*
 * A no-argument action whose body may throw IOException, which Runnable does not allow.
 */
package app.media;

import java.io.IOException;

public interface IoRunnable {

    void run() throws IOException;
}
