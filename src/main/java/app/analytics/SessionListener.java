/*
 * Attached to ForegroundTracker by AnalyticsManager.init. Each switch to the foreground tries a
 * login once a user id is stored, and going to the background does nothing.
 */
package app.analytics;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import common.ForegroundTracker;

// 切到前台时触发登录
public final class SessionListener implements ForegroundTracker.Listener {
    public final Application application;

    public SessionListener(Application application) {
        this.application = application;
    }

    @Override
    public void onForeground() {
        SharedPreferences sharedPreferences = application.getSharedPreferences("analytics", Context.MODE_PRIVATE);
        long userId = sharedPreferences.getLong("user_id", 0);
        if (userId > 0) { // 已注册
            // login's own daily and midnight checks decide whether a request is actually sent.
            AnalyticsManager.login(application, userId);
        } else {
            AnalyticsManager.logDebug("AnalyticsSdk", "user id not retrieved yet");
        }
    }

    @Override
    public void onBackground() {

    }
}
