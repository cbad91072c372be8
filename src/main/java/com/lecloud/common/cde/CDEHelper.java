/*
 * Turns a media URL into a linkshell request on sCdeServer.
 */
package com.lecloud.common.cde;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

public class CDEHelper {
    /** The linkshell resolver's address. */
    public static String sCdeServer = "http://127.0.0.1:8866";

    public static CDEHelper newInstance(Context context) {
        return new CDEHelper();
    }

    public String getLinkShellUrl(String url) {
        return TextUtils.isEmpty(url) ? null : sCdeServer + "/linkshell?url=" + Uri.encode(url);
    }
}
