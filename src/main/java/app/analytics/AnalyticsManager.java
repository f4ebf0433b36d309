/*
 * Sets up and runs analytics reporting: init stores the settings, builds the shared HTTP client,
 * hooks foreground changes, registers the user, and starts a timer and a connectivity receiver
 * that retry login and resend stored events. register posts device data to /user/register, and
 * RegisterCallback saves the returned user_id. login posts to /user/login at most once per day,
 * app version and foreground state. Events go to /user/event, and failed ones are kept in
 * AppDatabase until flushPendingEvents resends them. State lives in static fields and in the
 * "analytics" SharedPreferences (user_id, login_day, ui_login, day_index, login_version), and
 * register and login share one requestInProgress flag, so only one of them is in flight at a time.
 */
package app.analytics;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.draririo.analytics.AnalyticsSdk;
import com.draririo.analytics.bean.EventBean;
import com.draririo.analytics.bean.RegisterBean;
import com.draririo.analytics.bean.RegisterResponse;
import com.draririo.analytics.db.AppDatabase;
import com.draririo.analytics.utils.AppUtil;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import network.ConnectivityReceiver;
import network.NetworkMonitor;

import event.EventRecord;

import java.io.IOException;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import common.ForegroundTracker;
import common.HeaderInterceptor;

public final class AnalyticsManager {

    /**
     * Set by init. trackEvent stores a failed event only when this is non-null, and sendEvent
     * reads the version code through it.
     */
    public static Context appContext;
    /**
     * The default is replaced by init and goes into every register, event and login body.
     */
    public static int appId = 7;
    /**
     * Endpoints are built as baseUrl + "/user/...", so this must not end with a slash; init strips
     * one.
     */
    public static String baseUrl = "https://api.analytics.example";
    /**
     * Built in init only while still null, so a second init keeps the first client and its
     * HeaderInterceptor.
     */
    public static OkHttpClient httpClient;
    public static boolean debugEnabled;
    /**
     * Created in init on the calling thread; RegisterCallback posts its delayed register retries
     * here.
     */
    public static Handler handler;

    // 是否正在请求
    public static volatile boolean requestInProgress;

    // register 重试次数
    public static int registerRetryCount;

    /**
     * new Handler() binds to the calling thread's Looper, so init must be called from a thread
     * that has one, normally the main thread.
     */
    @SuppressLint("MissingPermission")
    public static void init(Application application, int appId, String baseUrl) {
        AnalyticsManager.appId = appId;
        AnalyticsManager.appContext = application.getApplicationContext();
        // Runs before any login can write login_version, so the upgrade check compares against the
        // value left by the previous run; the result is not used here.
        checkVersionUpgraded(application);
        AnalyticsManager.handler = new Handler();
        if (baseUrl.startsWith("http")) {
            if (baseUrl.endsWith("/")) {
                AnalyticsManager.baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
            } else {
                AnalyticsManager.baseUrl = baseUrl;
            }
        }
        if (httpClient == null) {
            httpClient = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .addInterceptor(new HeaderInterceptor())
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .build();
        }
        // Each switch to the foreground calls SessionListener, which tries a login.
        ForegroundTracker foregroundTracker = ForegroundTracker.init(application);
        // 切前台会触发login接口
        SessionListener sessionListener = new SessionListener(application);
        foregroundTracker.listeners.add(sessionListener);
        // 注册用户
        register(application, null);
        // 2分钟后开始，每10分钟检测一次登录
        new Timer(true).schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's own daemon thread, first after 2 minutes and then every 10
                // minutes.
                Log.d("AnalyticsSdk", "check login");
                // user_id is read again on each tick, so a registration that finished later is
                // picked up here.
                long userId = application.getSharedPreferences("analytics", Context.MODE_PRIVATE).getLong("user_id", 0);
                if (userId > 0) { // 已注册
                    login(application, userId);
                }
                // Runs whether or not a login was attempted: it flushes stored events, or
                // registers first if there is no user id yet.
                ensureRegisteredThenFlush(application);
            }
        }, 1000 * 60 * 2, 1000 * 60 * 10);


        NetworkMonitor networkMonitor = NetworkMonitor.get();
        networkMonitor.init(application);
        // Uses the application context, so the receiver stays registered for the life of the
        // process.
        registerNetworkChange(application);

    }

    public static void logDebug(String tag, String log) {
        // debugEnabled defaults to false, so these messages stay silent unless it is set to true.
        if (debugEnabled) Log.d(tag, log);
    }


    /**
     * Returns true once the stored login_version differs from the current version code, and
     * latches that in version_upgraded. Example: stored 12 and current 13 writes the flag and
     * returns true, and later calls return the stored true without comparing. With no
     * login_version stored the default equals the current code, so a fresh install reads as not
     * upgraded.
     */
    public static boolean checkVersionUpgraded(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("analytics", Context.MODE_PRIVATE);
        boolean versionUpgraded = sharedPreferences.getBoolean("version_upgraded", false);
        if (!versionUpgraded) {
            int versionCode = AppUtil.getVersionCode(context);
            int versionCodeCurrent = sharedPreferences.getInt("login_version", versionCode);
            if (versionCode != versionCodeCurrent) {
                sharedPreferences.edit().putBoolean("version_upgraded", true).apply();
                return true;
            }
        }
        return versionUpgraded;
    }

    /**
     * Shares the class lock and requestInProgress with login. Both early returns, for a request in
     * flight or an existing user_id, exit without calling callback.
     */
    public static synchronized void register(final Context context, final ResultCallback callback) {
        if (requestInProgress) return;
        SharedPreferences sharedPreferences = context.getSharedPreferences("analytics", Context.MODE_PRIVATE);
        long userId = sharedPreferences.getLong("user_id", 0);
        if (userId > 0) { // 已注册
            logDebug("AnalyticsSdk", "has registered");
            return;
        }
        // Set before the thread starts, under the class lock, so a second call cannot pass the
        // check. RegisterCallback clears it on both failure and response.
        requestInProgress = true;
        // The ad id lookup and the synchronous commit() run on this new thread, not on the
        // caller's.
        new Thread(() -> {
            String gaid = AppUtil.getGoogleAdId(context);
            Log.i("AnalyticsSdk", "gaid:" + gaid);
            context.getSharedPreferences("analytics", Context.MODE_PRIVATE)
                    .edit().putString("gaid", gaid).commit();
            final String url = String.format(Locale.US, "%s/user/register", baseUrl);
            RegisterBean registerBean = new RegisterBean();
            registerBean.app_id = appId;
            registerBean.advertising_id = gaid;
            registerBean.brand = Build.BRAND;
            registerBean.model = Build.MODEL + "_" + Build.DEVICE;
            registerBean.lang = Locale.getDefault().getLanguage();
            registerBean.country = Locale.getDefault().getCountry();
            registerBean.bid = AnalyticsSdk.getBucketId(context);
            // device_id is always sent as the fixed string "na".
            registerBean.device_id = "na";
            registerBean.os_version = Build.VERSION.SDK_INT;
            registerBean.version_code = AppUtil.getVersionCode(context);
            // serializeNulls keeps null fields, such as a null gaid, in the JSON as null instead
            // of dropping them.
            GsonBuilder builder = new GsonBuilder().serializeNulls();
            Gson g = builder.create();
            String params = g.toJson(registerBean);
            RequestBody body = RequestBody.create(MediaType.get("application/json; charset=utf-8"), params);
            logDebug("OkHttp", "-->POST:" + url);
            logDebug("OkHttp", "params:" + params);
            Request request = new Request.Builder().url(url).post(body).build();
            Call call = httpClient.newCall(request);
            // Runs asynchronously. RegisterCallback clears requestInProgress and decides on
            // retries.
            call.enqueue(new RegisterCallback(context, callback));
        }).start();
    }


    /**
     * Receives true only when the server answered with code 0. For HTTP calls it runs on OkHttp's
     * callback thread.
     */
    public interface ResultCallback {
        void onResult(boolean success);
    }

    /**
     * An empty or null label becomes "", and null params become "{}". The record is saved to the
     * database only if sending fails.
     */
    public static void trackEvent(long userId, String action, String label, Map params) {
        EventRecord record = new EventRecord();
        record.action = action;
        record.label = TextUtils.isEmpty(label) ? "" : label;
        // 序列化参数
        record.param = (params == null ? "{}" : new JSONObject(params).toString());
        // 获取时间
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+8:00"));
        // The timestamp is written as yyyy-MM-dd HH:mm:ss in GMT+8. MONTH is zero-based, so March
        // gives 2 and is written as 03.
        String time = String.format(Locale.US, "%04d-%02d-%02d %02d:%02d:%02d",
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH),
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                calendar.get(Calendar.SECOND));
        record.time = time;
        sendEvent(userId, record, state -> {
            if (!state && appContext != null) { // 事件上报失败，保存到数据库
                // The insert runs on AppDatabase.executor rather than on the OkHttp callback
                // thread. Because appContext is checked, events that fail before init are lost.
                AppDatabase.executor.execute(() -> {
                    AppDatabase db = AppDatabase.getInstance(appContext);
                    db.getEventDao().insert(record);
                });
            }
        });
    }

    /**
     * Every outcome (network error, bad JSON, empty body or non-zero code) calls callback exactly
     * once, and a null callback is allowed. The HTTP status is not checked: only the code field in
     * the body decides.
     */
    public static void sendEvent(long userId, EventRecord record, ResultCallback callback) {
        final String url = String.format(Locale.US, "%s/user/event", baseUrl);
        EventBean eventBean = new EventBean();
        eventBean.app_id = appId;
        eventBean.user_id = userId;
        eventBean.app_ver = AppUtil.getVersionCode(appContext);
        eventBean.action = record.action;
        eventBean.label = record.label;
        eventBean.time = record.time;
        eventBean.param = record.param;
        GsonBuilder builder = new GsonBuilder().serializeNulls();
        Gson g = builder.create();
        String params = g.toJson(eventBean);
        RequestBody body = RequestBody.create(MediaType.get("application/json; charset=utf-8"), params);
        logDebug("AnalyticsSdk", "params:" + params);
        Request request = new Request.Builder().url(url).post(body).build();
        Call call = httpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("AnalyticsSdk", "event failed:" + e.getLocalizedMessage());
                if (callback != null) callback.onResult(false);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body().string();
                logDebug("AnalyticsSdk", "Response:" + body);
                try {
                    GsonBuilder builder = new GsonBuilder().serializeNulls();
                    Gson g = builder.create();
                    // The event reply is parsed as RegisterResponse, and only code and error are
                    // read.
                    RegisterResponse resp = g.fromJson(body, RegisterResponse.class);
                    // Gson returns null for an empty body, and that counts as a failure.
                    if (resp != null && resp.code == 0) {
                        Log.i("AnalyticsSdk", "event: success");
                        if (callback != null) callback.onResult(true);
                    } else {
                        Log.e("AnalyticsSdk", resp != null ? "event failed:" + resp.error : "event failed: empty response");
                        if (callback != null) callback.onResult(false);
                    }
                } catch (JsonSyntaxException ex) {
                    Log.e("AnalyticsSdk", "event failed:" + ex.getLocalizedMessage());
                    if (callback != null) callback.onResult(false);
                }
            }
        });
    }


    //--------用户登陆接口---------
    public static synchronized void login(final Context context, long userId) {
        // The flag is checked and set under the class lock, as in register, and every early
        // return below clears it again.
        if (requestInProgress) return;
        // From here on, requestInProgress also makes register return early until this login
        // finishes.
        requestInProgress = true;
        // 每天、每个app版本每个用户最多只有两次上报机会，一次是在背景时，另外一次是在前台时
        SharedPreferences sharedPreferences = context.getSharedPreferences("analytics", Context.MODE_PRIVATE);
        // -1 never equals a DAY_OF_YEAR (1 to 366), so a first login is never skipped on the day
        // check.
        int lastLoginDay = sharedPreferences.getInt("login_day", -1);
        int lastVersionCode = sharedPreferences.getInt("login_version", 0);
        int versionCode = AppUtil.getVersionCode(context);
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+8:00"));
        calendar.setTimeInMillis(System.currentTimeMillis());
        int loginDay = calendar.get(Calendar.DAY_OF_YEAR);
        // In the foreground a stored ui_login of at least 1 is needed, and in the background any
        // stored value passes. Example: a morning background login stored ui_login 0, so a later
        // foreground login gets 0 >= 1 false and is sent again with ui 1.
        boolean uiLoginEnough = sharedPreferences.getInt("ui_login", 0) >= (ForegroundTracker.get().foreground ? 1 : 0);
        if (versionCode == lastVersionCode && loginDay == lastLoginDay && uiLoginEnough) {
            requestInProgress = false; // 今天已经登录，不需要重复操作
            return;
        }
        Calendar calDay = Calendar.getInstance(TimeZone.getTimeZone("GMT+8:00"));
        int curHour = calDay.get(Calendar.HOUR_OF_DAY);
        int curMin = calDay.get(Calendar.MINUTE);
        // Between 00:00 and 00:59 GMT+8 only one 10-minute slot per bucket may log in. Example:
        // bucket id 14 gives slot 2, so only minutes 20 to 29 pass.
        if (curHour == 0) {
            int slot = AnalyticsSdk.getBucketId(context) % 6;
            if (curMin < slot * 10 || curMin >= (slot + 1) * 10) { // 零点登陆打乱
                requestInProgress = false;
                return;
            }
        }
        // 次日留存上报
        // day_index counts recordLogin calls, and registration already sets it to 1. So the first
        // login that gets past the gates afterwards sends ret_1day once. ret_reported is set
        // whether or not the event succeeds.
        int dayIndex = sharedPreferences.getInt("day_index", 0);
        boolean reported = sharedPreferences.getBoolean("ret_reported", false);
        if (dayIndex == 1 && !reported) {
            trackEvent(userId, "ret_1day", "", null);
            sharedPreferences.edit().putBoolean("ret_reported", true).apply();
        }

        final String url = String.format(Locale.US, "%s/user/login", baseUrl);
        int isUi = 0;
        // ui is 1 only in the foreground and only when the top activity's name contains none of
        // the listed ad-screen names.
        if (ForegroundTracker.get().foreground) {
            String topActivity = ForegroundTracker.get().topActivity;
            if (!topActivity.contains("AudienceNetworkActivity")
                    && !topActivity.contains("AdActivity")
                    && !topActivity.contains("MyTransActivity")
                    && !topActivity.contains("AdUnit")
                    && !topActivity.contains("ControllerActivity")
                    && !topActivity.contains("InterstitialActivity")
                    && !topActivity.contains("AppLovinFullscreenActivity")
                    && !topActivity.contains("AdColonyAdViewActivity")
                    && !topActivity.contains("MBRewardVideoActivity")) {
                isUi = 1;
            }
        }
        // Every field is a number written with %d, so this hand-built JSON needs no escaping.
        String params = String.format(Locale.US, "{ \"user_id\":%d, \"ui\":%d, \"bid\":%d, \"app_id\":%d, \"version_code\":%d }",
                userId,
                isUi,
                AnalyticsSdk.getBucketId(context),
                appId,
                AppUtil.getVersionCode(context));
        RequestBody body = RequestBody.create(MediaType.get("application/json; charset=utf-8"), params);
        logDebug("OkHttp", "-->POST:" + url);
        logDebug("OkHttp", "params:" + params);
        Request request = new Request.Builder().url(url).post(body).build();
        Call call = httpClient.newCall(request);
        // isUi is reassigned above, so the callback needs this effectively final copy.
        int ui = isUi;
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("AnalyticsSdk", "login failed:" + e.getLocalizedMessage());
                // The flag is cleared on failure as well, or register and login would stay
                // blocked.
                requestInProgress = false;
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Cleared before parsing, so a JSON error cannot leave the flag set.
                requestInProgress = false;
                String body = response.body().string();
                logDebug("OkHttp", "Response:" + body);
                try {
                    GsonBuilder builder = new GsonBuilder().serializeNulls();
                    Gson g = builder.create();
                    RegisterResponse resp = g.fromJson(body, RegisterResponse.class);
                    if (resp != null && resp.code == 0) {
                        Log.i("AnalyticsSdk", "login: success");
                        // 记录最后一次操作时间，每天只记录一次
                        AnalyticsManager.recordLogin(context, ui);
                    } else {
                        Log.e("AnalyticsSdk", "login failed:" + (resp != null ? resp.error : "empty response"));
                    }
                } catch (JsonSyntaxException e) {
                    Log.e("AnalyticsSdk", "login failed:" + e.getLocalizedMessage());
                }
            }
        });
    }

    // 记录最后一次操作时间，每天只记录一次
    public static void recordLogin(Context context, int ui) {
        // All four keys are written in one apply. day_index counts calls, so registration (0 to 1)
        // arms ret_1day and the next recorded login moves it to 2.
        SharedPreferences sharedPreferences = context.getSharedPreferences("analytics", Context.MODE_PRIVATE);
        int dayIndex = sharedPreferences.getInt("day_index", 0);
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+8:00"));
        calendar.setTimeInMillis(System.currentTimeMillis());
        // The same GMT+8 DAY_OF_YEAR that login compares against, so both must use the same time
        // zone.
        int loginDay = calendar.get(Calendar.DAY_OF_YEAR);
        sharedPreferences.edit()
                .putInt("login_day", loginDay)
                .putInt("ui_login", ui)
                .putInt("day_index", dayIndex + 1)
                .putInt("login_version", AppUtil.getVersionCode(context))
                .apply();
    }

    //-------检测网络变换--------
    public static void registerNetworkChange(Context context) {
        ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver();
        // Each CONNECTIVITY_ACTION broadcast is passed on with its connected state.
        connectivityReceiver.listener = isConnected -> onConnectivityChanged(context, isConnected);
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(connectivityReceiver, filter);
    }


    public static void onConnectivityChanged(Context context, boolean isConnected) {
        // Only a change to connected does anything. It then runs the same login and flush as the
        // timer task.
        if (isConnected) {
            Log.d("AnalyticsSdk", "check login");
            long userId = context.getSharedPreferences("analytics", Context.MODE_PRIVATE).getLong("user_id", 0);
            if (userId > 0) { // 已注册
                login(context, userId);
            }
            ensureRegisteredThenFlush(context);
        }
    }

    public static void ensureRegisteredThenFlush(Context context) {
        // The check uses AnalyticsSdk.getUserId, not the user_id preference read directly.
        if (AnalyticsSdk.getUserId(context) > 0) { // 已注册
            flushPendingEvents(context);
        } else {
            // 尝试重新注册
            register(context, s -> {
                if (AnalyticsSdk.getUserId(context) > 0) { // 已注册
                    flushPendingEvents(context);
                } else {
                    logDebug("AnalyticsSdk", "user id is empty after register");
                }
            });
        }
    }

    // 发送数据库事件
    public static void flushPendingEvents(Context context) {
        // Runs on AppDatabase.executor. Events are sent 20 ms apart, and each is deleted only
        // after its send succeeds; that delete runs on OkHttp's callback thread. Failed events
        // stay for the next flush.
        AppDatabase.executor.execute(() -> {
            try {
                AppDatabase db = AppDatabase.getInstance(context);
                List<EventRecord> events = db.getEventDao().getAll();
                for (final EventRecord event : events) {
                    sendEvent(AnalyticsSdk.getUserId(context), event, s -> {
                        if (s) {
                            AppDatabase.getInstance(context).getEventDao().delete(event);
                        }
                    });
                    Thread.sleep(20);
                }
            } catch (Exception e) {
                e.printStackTrace();
                String msg = e.getMessage();
                if (msg == null) msg = "";
                // Keeps at most the first 20 characters as the label. An 18-character message goes
                // through whole, and a 30-character one is cut to 20.
                msg = msg.substring(0, Math.min(20, msg.length()));
                AnalyticsManager.trackEvent(AnalyticsSdk.getUserId(context), "event_exception", msg, null);
            }
        });
    }


}
