/*
 * Hosts a video-on-demand player that starts playback as soon as the activity is created. onCreate
 * builds the VODPlayCenter, adds its view to the layout, registers a log button listener and a
 * state callback, and then calls playVideo. onDestroy releases the player, removes its view and
 * clears the reference.
 */
package com.lecloud.skin.test;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.lecloud.common.base.util.Logger;
import com.lecloud.skin.R;
import com.lecloud.skin.vod.VODPlayCenter;

public class MainActivity1 extends Activity {

    private RelativeLayout playerLayout;
    private EditText testEditText;
    private Button testButton;
    private VODPlayCenter vodPlayCenter;
    private Button showLogButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        playerLayout = findViewById(R.id.layout_player);
        vodPlayCenter = new VODPlayCenter(this, true);
        playerLayout.addView(vodPlayCenter.getPlayerView());

        testEditText = findViewById(R.id.testET);
        testButton = findViewById(R.id.testBtn);
        showLogButton = findViewById(R.id.bt_showlog);

        showLogButton.setOnClickListener(new ShowLogButtonClickListener(this));
        // The callback is registered before playVideo, so it is already in place when playback
        // starts.
        vodPlayCenter.setPlayerStateCallback(new PlayerStateCallback(this));

        vodPlayCenter.playVideo("YOUR_UU", "YOUR_VU", "", "", "测试视频");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        vodPlayCenter.destroyVideo();
        playerLayout.removeAllViews();
        vodPlayCenter = null;
        Logger.e("", "sss onDestroy");
    }

}
