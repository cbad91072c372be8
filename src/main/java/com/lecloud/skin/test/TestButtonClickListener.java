/*
 * When clicked, plays the live id typed in the activity's test field through its LivePlayCenter.
 */
package com.lecloud.skin.test;

import android.view.View;

class TestButtonClickListener implements View.OnClickListener {
    private final MainActivity activity;

    TestButtonClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.livePlayCenter.playVideo(activity.testEditText.getText().toString());
    }
}
