/*
 * On a playback error the listener runs the given VideoCleanupTask and returns true, which marks
 * the error as handled so no completion callback follows.
 */
package app.media;

import android.media.MediaPlayer;

public final class VideoErrorListener implements MediaPlayer.OnErrorListener {
	public final VideoCleanupTask task;
    public VideoErrorListener(VideoCleanupTask task) {
        this.task = task;
    }
    @Override
    public final boolean onError(MediaPlayer player, int what, int extra) {
        task.run();
        return true;
    }
}
