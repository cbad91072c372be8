/*
 * Shows each playback state as a short toast on the VOD test screen.
 */
package com.lecloud.skin.test;

import android.widget.Toast;

class PlayerStateCallback implements com.lecloud.skin.PlayerStateCallback {
    private final MainActivity1 activity;

    PlayerStateCallback(MainActivity1 activity) {
        this.activity = activity;
    }

    @Override
    public void onStateChange(int state) {
        // Only PLAY and COMPLETE have their own text; ERROR and any other code show the error
        // text.
        String text = state == PLAY ? "开始播放" : state == COMPLETE ? "播放完成" : "播放出错";
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
    }
}
