/*
 * Takes the GPC answer for one download request and picks the video_list entry for the center's
 * current rate. It then passes that entry on so the actual download URL can be resolved.
 */
package com.lecloud.download.control;

import com.lecloud.common.entity.VideoRateType;
import com.lecloud.common.gpc.GpcResultParser;
import com.lecloud.download.info.LeDownloadInfo;

import org.json.JSONArray;
import org.json.JSONObject;

class DownloadGpcResultParser implements GpcResultParser {
    final DownloadCenter center;
    final DownloadCenter.DownloadVideo v;

    DownloadGpcResultParser(DownloadCenter center, DownloadCenter.DownloadVideo v) {
        this.center = center;
        this.v = v;
    }

    @Override
    public void parse(JSONObject result) {
        // Removing the vu from the center's request set comes first, so it happens whether or not
        // the answer is usable.
        center.removeDownloadRequestSet(v._vu);
        VideoRateType rate = center.mDownloadRateType;
        JSONObject entry = null;
        JSONArray videoList = null == result ? null : result.optJSONArray("video_list");
        // Picks the first entry whose "definition" equals the rate label. With rate HIGH and
        // entries labelled 标清 then 高清, the second entry is taken. A null result, a missing list or
        // no match leaves entry null, and gpcParseJson still receives it.
        for (int i = 0; null != videoList && i < videoList.length(); i++) {
            JSONObject video = videoList.optJSONObject(i);
            if (null != video && rate.getValue().equals(video.optString("definition"))) {
                entry = video;
                break;
            }
        }
        LeDownloadInfo info = new LeDownloadInfo();
        center.gpcParseJson(entry, info, rate);
        center.getDownloadUrl(info.getVedioRateUrl(rate), new DownloadGpcResultParserCallback(this, entry), v);
    }
}
