/*
 * Fetches the GPC play configuration as JSON off the main thread. It then hands the JSON, or null,
 * to a GpcResultParser back on the main thread. The query is built from the key and ids, and the
 * caller's raw params string is then appended.
 */
package com.lecloud.common.gpc;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.lecloud.common.base.util.LeLog;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class GpcHelper {
    /** The GPC play-config service's address. */
    public static String sGpcServer = "http://127.0.0.1:8866";

    /** Hands the GPC answer, or null after retryNum more tries, to the parser on the main thread. */
    public static void gpcDownloadRequest(Context context, String key, String uu, String vu, String ext1, String ext2,
            String params, GpcResultParser parser, int retryNum) {
        // params is added after the encoded query without any encoding, so it must begin with "&",
        // as in "&playid=0".
        final String url = Uri.parse(sGpcServer + "/gpc").buildUpon().appendQueryParameter("key", key)
                .appendQueryParameter("uu", uu).appendQueryParameter("vu", vu).appendQueryParameter("ext1", ext1)
                .appendQueryParameter("ext2", ext2) + params;
        new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... v) {
                // Runs retryNum + 1 attempts, so retryNum 0 means a single request and 2 means up
                // to three.
                for (int i = 0; i <= retryNum; i++) {
                    try {
                        HttpResponse response = new DefaultHttpClient().execute(new HttpGet(url));
                        // A non-200 status moves to the next attempt without a log line. Only
                        // exceptions are logged, including a body that is not valid JSON.
                        if (response.getStatusLine().getStatusCode() == 200) {
                            return new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));
                        }
                    } catch (Exception e) {
                        LeLog.w("GpcHelper", url + " " + e);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(JSONObject result) {
                // Runs on the main thread, so parsers may touch views directly.
                parser.parse(result);
            }
        }.execute();
    }
}
