/*
 * Callback that receives the GPC JSON on the main thread, or null when every attempt failed.
 */
package com.lecloud.common.gpc;

import org.json.JSONObject;

public interface GpcResultParser {
    void parse(JSONObject result);
}
