/*
 * Shows the same log dialog as ShowLogButtonClickListener, built for a MainActivity.
 */
package com.lecloud.skin.test;

class LiveShowLogButtonClickListener extends ShowLogButtonClickListener {
    LiveShowLogButtonClickListener(MainActivity activity) {
        super(activity);
    }
}
