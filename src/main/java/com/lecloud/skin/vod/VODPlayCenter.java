/*
 * On-demand player that adds a white title over the video, asks GPC for the play configuration and
 * plays the first entry's play_url.main_url. The result is reported to the state callback as PLAY
 * or ERROR once the answer arrives on the main thread.
 */
package com.lecloud.skin.vod;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.widget.TextView;

import com.lecloud.common.gpc.GpcHelper;
import com.lecloud.skin.PlayCenter;
import com.lecloud.skin.PlayerStateCallback;

import org.json.JSONArray;
import org.json.JSONObject;

public class VODPlayCenter extends PlayCenter {
    private final TextView mTitleView;

    public VODPlayCenter(Context context, boolean hasController) {
        super(context, hasController);
        mTitleView = new TextView(context);
        mTitleView.setTextColor(Color.WHITE);
        mPlayerView.addView(mTitleView);
    }

    public void playVideo(String uu, String vu, String ext1, String ext2, String title) {
        mTitleView.setText(title);
        // Passes an empty key, "&playid=0" as the extra query and a retry count of 0, so exactly
        // one request is made.
        GpcHelper.gpcDownloadRequest(mPlayerView.getContext(), "", uu, vu, ext1, ext2, "&playid=0", result -> {
            JSONArray videoList = null == result ? null : result.optJSONArray("video_list");
            JSONObject video = null == videoList ? null : videoList.optJSONObject(0);
            String url = null == video ? null : video.optJSONObject("play_url").optString("main_url");
            // A null answer, an empty list or an empty main_url all end in ERROR without calling
            // play.
            if (TextUtils.isEmpty(url)) {
                notifyState(PlayerStateCallback.ERROR);
            } else {
                play(url);
                notifyState(PlayerStateCallback.PLAY);
            }
        }, 0);
    }
}
