/*
 * Once the media is prepared, the listener silences the player, attaches a RenderStartListener
 * built from the given view for info events, and starts the VideoView.
 */
package app.media;

import android.media.MediaPlayer;
import android.view.View;
import android.widget.VideoView;

public final class VideoPreparedListener implements MediaPlayer.OnPreparedListener {
    public final View view;
    public final VideoView videoView;
    public VideoPreparedListener(View view, VideoView videoView) {
        this.view = view;
        this.videoView = videoView;
    }
    @Override
    public final void onPrepared(MediaPlayer player) {
        // Mute
        player.setVolume(0.0f, 0.0f);
        player.setOnInfoListener(new RenderStartListener(view));
        videoView.start();
    }
}
