// Stand-in for the DU ad network SDK's event tracker (outside library, not served by any registry): nothing is sent anywhere; each event is written to the log.
package com.duapps.ad;

import android.content.Context;
import android.util.Log;

/**
 * Each report method ignores its context and writes its arguments as one debug log line under the
 * AdTracker tag, in a fixed key=value order.
 */
public final class AdTracker {

    private static final String TAG = "AdTracker";

    private AdTracker() {
    }

    public static void reportLoadTimeout(Context context, int sourceId, String adKey, int adId, String logId) {
        Log.d(TAG, "timeout source=" + sourceId + " key=" + adKey + " ad=" + adId + " log=" + logId);
    }

    public static void reportLoadResult(Context context, int sourceId, int code, long millis, String adKey, int adId,
                                        String url, String logId) {
        Log.d(TAG, "load " + code + " in " + millis + " ms source=" + sourceId + " key=" + adKey + " ad=" + adId
                + " url=" + url + " log=" + logId);
    }

    public static void reportFailover(Context context, int sourceId, String adKey, int adId, String url, String logId) {
        Log.d(TAG, "failover source=" + sourceId + " key=" + adKey + " ad=" + adId + " url=" + url + " log=" + logId);
    }

    public static void reportLaunch(Context context, int sourceId, String adKey, int adId, String logId) {
        Log.d(TAG, "launch source=" + sourceId + " key=" + adKey + " ad=" + adId + " log=" + logId);
    }

    public static void reportClick(Context context, int sourceId, String adKey, int adId, String url, String logId) {
        Log.d(TAG, "click source=" + sourceId + " key=" + adKey + " ad=" + adId + " url=" + url + " log=" + logId);
    }

    public static void reportOpenUrl(Context context, int sourceId, String adKey, int adId, String url, String logId) {
        Log.d(TAG, "open source=" + sourceId + " key=" + adKey + " ad=" + adId + " url=" + url + " log=" + logId);
    }

    public static void reportDismiss(Context context, int sourceId, String adKey, int adId, String logId) {
        Log.d(TAG, "dismiss source=" + sourceId + " key=" + adKey + " ad=" + adId + " log=" + logId);
    }
}
