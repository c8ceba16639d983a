/*
 * Tears down a video overlay. While the overlay is still attached, the task shows the main content
 * again, stops playback, removes the overlay from its container and resets the status bar to a
 * fixed color.
 */
package app.media;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.solvilix.mobile.MainActivity;

public final class VideoCleanupTask implements Runnable {
    public final MainActivity activity;
    public final FrameLayout overlay;
    public final View contentView;
    public final VideoView videoView;
    public final ViewGroup container;
    public VideoCleanupTask(MainActivity activity, FrameLayout overlay, View contentView, VideoView videoView, ViewGroup container) {
        this.activity = activity;
        this.overlay = overlay;
        this.contentView = contentView;
        this.videoView = videoView;
        this.container = container;
    }
    @Override
    public final void run() {
        // The parent check makes any run after the overlay has been removed do nothing, so the
        // completion and error listeners can both share this task.
        if (overlay.getParent() != null) {
            contentView.setVisibility(View.VISIBLE);
            videoView.stopPlayback();
            container.removeView(overlay);
            activity.getWindow().setStatusBarColor(0xFF005B44);
        }
    }
}
