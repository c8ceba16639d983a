/*
 * Waits for MediaPlayer to report that the first video frame is rendering, then posts a mode-2
 * ViewDismissTask for the view on the next animation frame. Returning false leaves the event
 * unconsumed.
 */
package app.media;

import android.media.MediaPlayer;
import android.view.View;

public final class RenderStartListener implements MediaPlayer.OnInfoListener {
    public final View view;


    public RenderStartListener(View view) {
        this.view = view;
    }

    @Override
    public final boolean onInfo(MediaPlayer mp, int what, int extra) {
        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
            view.postOnAnimation(new ViewDismissTask(view, 2));
        }

        return false;
    }
}
