/*
 * Playback state codes passed to onStateChange: 1 play, 2 complete, 3 error.
 */
package com.lecloud.skin;

public interface PlayerStateCallback {
    int PLAY = 1;
    int COMPLETE = 2;
    int ERROR = 3;

    void onStateChange(int state);
}
