/*
 * Wraps a VideoView in a FrameLayout that callers add to their layout, and turns playback
 * completion and errors into PlayerStateCallback states. Subclasses decide the URL and call play.
 * Errors are also written to the log file through LeLog, so the log dialog can show them.
 */
package com.lecloud.skin;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.lecloud.common.base.util.LeLog;
import com.lecloud.common.base.util.LeLog.LeLogMode;

public class PlayCenter {
    protected final FrameLayout mPlayerView;
    private final VideoView mVideoView;
    private PlayerStateCallback mPlayerStateCallback;

    public PlayCenter(Context context, boolean hasController) {
        mPlayerView = new FrameLayout(context);
        mVideoView = new VideoView(context);
        mPlayerView.addView(mVideoView);
        if (hasController) {
            mVideoView.setMediaController(new MediaController(context));
        }
        // notifyState drops events while no callback is set, so a callback registered later misses
        // earlier ones.
        mVideoView.setOnCompletionListener(mp -> notifyState(PlayerStateCallback.COMPLETE));
        mVideoView.setOnErrorListener((mp, what, extra) -> {
            // KLogConsoleFile appends this line to the log file as well, with what and extra, e.g.
            // "what=1 extra=-1004".
            LeLog.e(LeLogMode.KLogConsoleFile, "PlayCenter", "播放出错 what=" + what + " extra=" + extra);
            notifyState(PlayerStateCallback.ERROR);
            // Returning true marks the error as handled, so VideoView shows no dialog of its own
            // and the completion listener is not called.
            return true;
        });
    }

    public View getPlayerView() {
        return mPlayerView;
    }

    public void setPlayerStateCallback(PlayerStateCallback callback) {
        mPlayerStateCallback = callback;
    }

    public void resumeVideo() {
        mVideoView.start();
    }

    public void pauseVideo() {
        mVideoView.pause();
    }

    public void destroyVideo() {
        mVideoView.stopPlayback();
    }

    protected void play(String url) {
        mVideoView.setVideoURI(Uri.parse(url));
        mVideoView.start();
    }

    protected void notifyState(int state) {
        if (null != mPlayerStateCallback) {
            mPlayerStateCallback.onStateChange(state);
        }
    }
}
