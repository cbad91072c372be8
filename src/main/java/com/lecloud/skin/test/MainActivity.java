/*
 * Hosts a live-stream player and pauses, resumes and releases it to follow the activity lifecycle.
 * onCreate builds the LivePlayCenter, puts its view into the player layout, prefills the text
 * field and wires three buttons to listeners that each receive this activity. onResume and onPause
 * check the player for null, while onDestroy calls it directly.
 */
package com.lecloud.skin.test;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.lecloud.skin.R;
import com.lecloud.skin.live.LivePlayCenter;

public class MainActivity extends Activity {

    private RelativeLayout playerLayout;
    LivePlayCenter livePlayCenter;
    EditText testEditText;
    private Button testButton;
    private Button exitButton;
    private Button showLogButton;

    @Override
    protected void onResume() {
        super.onResume();
        if (livePlayCenter != null) {
            livePlayCenter.resumeVideo();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (livePlayCenter != null) {
            livePlayCenter.pauseVideo();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        playerLayout = findViewById(R.id.layout_player);
        // The player must exist before its view can be fetched and added to the layout on the next
        // line.
        livePlayCenter = new LivePlayCenter(this, false);
        playerLayout.addView(livePlayCenter.getPlayerView());

        testEditText = findViewById(R.id.testET);
        // The field starts with a default value, so the test button works without typing anything
        // first.
        testEditText.setText("201412083000001");
        testButton = findViewById(R.id.testBtn);
        exitButton = findViewById(R.id.bt_exit);
        showLogButton = findViewById(R.id.bt_showlog);

        testButton.setOnClickListener(new TestButtonClickListener(this));
        exitButton.setOnClickListener(new ExitButtonClickListener(this));
        showLogButton.setOnClickListener(new LiveShowLogButtonClickListener(this));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The player is released before its view is detached, so nothing is left attached in the
        // layout after destroy.
        livePlayCenter.destroyVideo();
        playerLayout.removeAllViews();
    }


}
