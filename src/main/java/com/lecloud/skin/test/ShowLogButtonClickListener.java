/*
 * Shows the whole text of LeLog's log file in a dialog with an OK button.
 */
package com.lecloud.skin.test;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

import com.lecloud.common.base.util.LeLog;

class ShowLogButtonClickListener implements View.OnClickListener {
    private final Activity activity;

    ShowLogButtonClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // An empty or missing log file gives an empty message rather than an error.
        new AlertDialog.Builder(activity).setMessage(LeLog.getLogText())
                .setPositiveButton(android.R.string.ok, null).show();
    }
}
