/*
 * When playback reaches its end, the listener runs the given VideoCleanupTask, which removes the
 * video overlay.
 */
package app.media;

import android.media.MediaPlayer;

public final class VideoCompletionListener implements MediaPlayer.OnCompletionListener {
    public final VideoCleanupTask task;
    public VideoCompletionListener(VideoCleanupTask task) {
        this.task = task;
    }
    @Override
    public final void onCompletion(MediaPlayer player) {
        task.run();
    }
}
