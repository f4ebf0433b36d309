/*
 * Handles the reply to /user/register. A network failure is retried up to twice with a growing
 * delay, and after the third it reports false. A code-0 reply stores user_id, records the first
 * login, sends the installer event and reports true. Both paths clear requestInProgress so that
 * register can run again.
 */
package app.analytics;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.draririo.analytics.AnalyticsSdk;
import com.draririo.analytics.bean.RegisterResponse;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;

public final class RegisterCallback implements Callback {
    public final Context context;
    public final AnalyticsManager.ResultCallback callback;

    public RegisterCallback(final Context context, final AnalyticsManager.ResultCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // Cleared first so that the retried register passes its own check.
        AnalyticsManager.requestInProgress = false;
        Log.e("AnalyticsSdk", "register failed:" + e.getLocalizedMessage());
        // 失败最多重试两次
        if (AnalyticsManager.registerRetryCount < 2) {
            AnalyticsManager.registerRetryCount++;
            // The first retry waits 10 s and the second 20 s, so there are at most three attempts
            // in all. Retries run on the handler's thread.
            AnalyticsManager.handler.postDelayed(() -> AnalyticsManager.register(context, callback), AnalyticsManager.registerRetryCount * 10 * 1000);
        } else {
            AnalyticsManager.registerRetryCount = 0;
            if (callback != null) callback.onResult(false);
        }
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        AnalyticsManager.requestInProgress = false;
        // Reset on any reply, so a server error is reported at once and never retried.
        AnalyticsManager.registerRetryCount = 0;
        String body = response.body().string();
        AnalyticsManager.logDebug("OkHttp", "Response:" + body);
        try {
            GsonBuilder builder = new GsonBuilder().serializeNulls();
            Gson g = builder.create();
            RegisterResponse resp = g.fromJson(body, RegisterResponse.class);
            if (resp != null && resp.code == 0) {
                context.getSharedPreferences("analytics", Context.MODE_PRIVATE)
                        .edit().putLong("user_id", resp.data.user_id).apply();
                // ui 1 sets login_day and moves day_index to 1, which arms ret_1day in a later
                // login.
                AnalyticsManager.recordLogin(context, 1);
                Log.i("AnalyticsSdk", "register success:" + resp.data.user_id);
                // 发送安装包名
                String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
                // A null or empty installer name is reported as "local".
                if (TextUtils.isEmpty(installer)) installer = "local";
                AnalyticsSdk.sendEvent(context, "installer_pkg", installer);
                if (callback != null) callback.onResult(true);
            } else {
                Log.e("AnalyticsSdk", "register failed:" + (resp != null ? resp.error : "empty response"));
                if (callback != null) callback.onResult(false);
            }
        } catch (JsonSyntaxException e) {
            Log.e("AnalyticsSdk", "register failed:" + e.getLocalizedMessage());
            if (callback != null) callback.onResult(false);
        }
    }
}
