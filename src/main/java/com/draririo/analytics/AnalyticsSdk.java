package com.draririo.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Random;

import app.analytics.AnalyticsManager;

public final class AnalyticsSdk {

    /**
     * The install's bucket, 0 to 99, drawn once and kept under bid, so register, login and the
     * midnight slot always see the same number.
     */
    public static synchronized int getBucketId(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("analytics", Context.MODE_PRIVATE);
        int bucketId = sharedPreferences.getInt("bid", -1);
        if (bucketId < 0) {
            bucketId = new Random().nextInt(100);
            sharedPreferences.edit().putInt("bid", bucketId).commit();
        }
        return bucketId;
    }

    // 0 before registration
    public static long getUserId(Context context) {
        return context.getSharedPreferences("analytics", Context.MODE_PRIVATE).getLong("user_id", 0);
    }

    public static void sendEvent(Context context, String action, String label) {
        AnalyticsManager.trackEvent(getUserId(context), action, label, null);
    }
}
