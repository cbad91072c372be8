/*
 * Click handler that closes the given MainActivity by calling finish.
 */
package com.lecloud.skin.test;

import android.view.View;

class ExitButtonClickListener implements View.OnClickListener {
    private final MainActivity activity;

    ExitButtonClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
