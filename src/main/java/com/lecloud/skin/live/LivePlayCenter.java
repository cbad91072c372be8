/*
 * Plays a live stream whose URL is the GPC server address plus "/live/" and the activity id, e.g.
 * ".../live/42".
 */
package com.lecloud.skin.live;

import android.content.Context;

import com.lecloud.common.gpc.GpcHelper;
import com.lecloud.skin.PlayCenter;

public class LivePlayCenter extends PlayCenter {
    public LivePlayCenter(Context context, boolean hasController) {
        super(context, hasController);
    }

    public void playVideo(String activityId) {
        // The id is appended without encoding.
        play(GpcHelper.sGpcServer + "/live/" + activityId);
    }
}
