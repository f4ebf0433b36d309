/*
 * Robolectric tests that drive AnalyticsManager against a MockWebServer. setUp clears the SDK's
 * statics, pins versionCode to 12, and routes every request through the swappable answer function.
 * take matches requests by path and action in any arrival order, and buffers the rest. registered
 * seeds the analytics preferences, and stored and store use the Event table on
 * AppDatabase.executor. The tests cover registration and its retry delays, daily login and
 * retention, the version flag, foreground and reconnect logins, and storing and resending failed
 * events.
 */
package app.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;

import com.draririo.analytics.db.AppDatabase;
import com.draririo.analytics.utils.AppUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import common.ForegroundTracker;
import event.EventRecord;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsManagerTest {

    /**
     * A distinct activity class. The foreground test expects starting it to log in with ui 0,
     * while a plain Activity gives ui 1.
     */
    public static class AdActivity extends Activity {
    }

    private final MockWebServer server = new MockWebServer();
    /**
     * Requests already taken from the server but not yet matched by take, kept in arrival order.
     */
    private final List<RecordedRequest> unclaimed = new ArrayList<>();
    /**
     * Volatile because MockWebServer calls it on its own threads while tests swap it. The default
     * accepts with user id 300.
     */
    private volatile Function<RecordedRequest, MockResponse> answer = r -> reply(0, 300);
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // Robolectric keeps statics between the tests of a class.
        AnalyticsManager.httpClient = null;
        AnalyticsManager.requestInProgress = false;
        AnalyticsManager.registerRetryCount = 0;
        // Clearing this makes each test open a new database.
        AppDatabase.instance = null;
        ForegroundTracker.instance = null;
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("analytics", 0);
        // 12 is the value the tests compare against login_version and the version_code header and
        // field.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 12;
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return answer.apply(request);
            }
        });
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private void init() {
        // App id 42, with the mock server's root as the base URL.
        AnalyticsManager.init(app, 42, server.url("/").toString());
    }

    /**
     * For example, reply(0, 300) gives {"code":0,"error":"","data":{"user_id":300}}. Any nonzero
     * code sets error to "refused".
     */
    private static MockResponse reply(int code, long userId) {
        return new MockResponse().setBody("{\"code\":" + code + ",\"error\":\"" + (code == 0 ? "" : "refused")
                + "\",\"data\":{\"user_id\":" + userId + "}}");
    }

    private static JSONObject body(RecordedRequest request) throws Exception {
        // Reading a clone leaves the body intact, so take can match on it and the test can read it
        // again.
        return new JSONObject(request.getBody().clone().readUtf8());
    }

    private static int today() {
        return Calendar.getInstance(TimeZone.getTimeZone("GMT+8:00")).get(Calendar.DAY_OF_YEAR);
    }

    /** A registered user; bid keeps this install's slot on the current ten minutes, so hour 0 in GMT+8 lets login through. */
    private void registered(int dayIndex, int loginDay) {
        // The ten-minute slot of the hour, 0 to 5. At minute 37 it is 3.
        int slot = Calendar.getInstance(TimeZone.getTimeZone("GMT+8:00")).get(Calendar.MINUTE) / 10;
        // A login_version equal to the pinned version code of 12 means no upgrade is seen.
        prefs.edit().putLong("user_id", 300).putInt("day_index", dayIndex).putInt("login_day", loginDay)
                .putInt("login_version", 12).putInt("bid", slot).commit();
    }

    /** The first request to path (with that action, when one is given); the others wait for later calls. */
    private RecordedRequest take(String path, String action) throws Exception {
        // Scans the buffered requests first. When none is left, it waits up to 10 s for a new one,
        // appends it and checks it.
        for (int i = 0; ; i++) {
            if (i == unclaimed.size()) {
                RecordedRequest next = server.takeRequest(10, TimeUnit.SECONDS);
                assertNotNull("no request to " + path + " " + action, next);
                unclaimed.add(next);
            }
            RecordedRequest request = unclaimed.get(i);
            if (request.getPath().equals(path) && (action == null || body(request).getString("action").equals(action))) {
                // Removing it means a later take cannot match the same request again.
                return unclaimed.remove(i);
            }
        }
    }

    private JSONObject takeEvent(String action) throws Exception {
        return body(take("/user/event", action));
    }

    private void assertNoRequest() throws Exception {
        assertTrue(unclaimed.isEmpty());
        // Besides the empty buffer, nothing more may arrive within 500 ms.
        assertNull(server.takeRequest(500, TimeUnit.MILLISECONDS));
    }

    private static void waitFor(BooleanSupplier condition) throws Exception {
        // Polls up to 100 times at 100 ms, about 10 s, then asserts once more so a timeout fails
        // the test.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue(condition.getAsBoolean());
    }

    private List<EventRecord> stored() {
        try {
            // Runs on the same executor the SDK writes on, so get() also waits for writes queued
            // before it. Sorting by action makes the indices stable.
            List<EventRecord> events = AppDatabase.executor.submit(() -> AppDatabase.getInstance(app).getEventDao().getAll()).get();
            events.sort(Comparator.comparing(e -> e.action));
            return events;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private void store(String... actions) throws Exception {
        // Ids are left at 0, so each insert gets a new rowid.
        AppDatabase.executor.submit(() -> {
            for (String action : actions) {
                EventRecord record = new EventRecord();
                record.action = action;
                AppDatabase.getInstance(app).getEventDao().insert(record);
            }
        }).get();
    }

    @Test
    public void registerStoresUserAndReportsInstaller() throws Exception {
        init();
        // A second call while the first is still fetching the ad id sends nothing.
        AnalyticsManager.register(app, null);
        RecordedRequest request = take("/user/register", null);
        JSONObject register = body(request);
        assertEquals(42, register.getInt("app_id"));
        assertEquals(12, register.getInt("version_code"));
        assertEquals(AppUtil.getDeviceId(app), register.getString("advertising_id"));
        // 36 is the length of the hyphenated 8-4-4-4-12 form.
        assertEquals(36, register.getString("advertising_id").length());
        assertEquals(prefs.getInt("bid", -1), register.getInt("bid"));
        assertEquals("42", request.getHeader("app_id"));
        assertEquals("12", request.getHeader("version_code"));

        RecordedRequest eventRequest = take("/user/event", "installer_pkg");
        JSONObject event = body(eventRequest);
        assertEquals("local", event.getString("label"));
        assertEquals(300, event.getLong("user_id"));
        assertEquals("42", eventRequest.getHeader("app_id"));
        assertEquals(300, prefs.getLong("user_id", 0));
        assertEquals(1, prefs.getInt("day_index", 0));
        // Nothing beyond the register call and the one installer event was sent.
        assertNoRequest();
    }

    @Test
    public void registerRetriesThenReportsFailure() throws Exception {
        // The user id exists only while init runs; register is then called with none stored.
        prefs.edit().putLong("user_id", 300).commit();
        init();
        prefs.edit().remove("user_id").commit();
        // Every connection is cut after the request, so each attempt fails at the network level.
        answer = r -> new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST);
        AtomicReference<Boolean> result = new AtomicReference<>();
        AnalyticsManager.register(app, result::set);
        // The test expects a 10 s wait before the second attempt and 20 s before the third, then
        // false after the third failure.
        for (int seconds : new int[] {10, 20}) {
            take("/user/register", null);
            // The failure arrives on an OkHttp thread, so the retry appears on the main looper
            // only some time later.
            waitFor(() -> shadowMainLooper().getNextScheduledTaskTime().toMillis() > 0);
            // The delay is measured from the current fake uptime.
            assertEquals(seconds * 1000L, shadowMainLooper().getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis());
            // Moving the fake clock forward runs the scheduled retry.
            shadowMainLooper().idleFor(Duration.ofSeconds(seconds));
        }
        take("/user/register", null);
        waitFor(() -> result.get() != null);
        assertFalse(result.get());

        // A refusal with code 1 also ends in false, and no user id is stored.
        answer = r -> reply(1, 300);
        result.set(null);
        AnalyticsManager.register(app, result::set);
        waitFor(() -> result.get() != null);
        assertFalse(result.get());
        assertEquals(0, prefs.getLong("user_id", 0));
    }

    @Test
    public void loginOncePerDayWithRetention() throws Exception {
        // Registered yesterday with day_index 1, so today's login is expected to send ret_1day and
        // raise day_index to 2.
        registered(1, today() - 1);
        init();
        AnalyticsManager.login(app, 300);
        JSONObject login = body(take("/user/login", null));
        assertEquals(300, login.getLong("user_id"));
        // A login called directly carries ui 0.
        assertEquals(0, login.getInt("ui"));
        assertEquals(prefs.getInt("bid", -1), login.getInt("bid"));
        assertEquals(42, login.getInt("app_id"));
        assertEquals(12, login.getInt("version_code"));
        takeEvent("ret_1day");
        waitFor(() -> prefs.getInt("day_index", 0) == 2);
        assertEquals(today(), prefs.getInt("login_day", 0));

        // A second login on the same day sends nothing.
        AnalyticsManager.login(app, 300);
        assertNoRequest();
    }

    @Test
    public void versionUpgradeStaysTrue() {
        // With no login_version stored, the result is false. Storing 11, below 12, makes it true,
        // and it stays true after 12 is written back.
        assertFalse(AnalyticsManager.checkVersionUpgraded(app));
        prefs.edit().putInt("login_version", 11).commit();
        assertTrue(AnalyticsManager.checkVersionUpgraded(app));
        prefs.edit().putInt("login_version", 12).commit();
        assertTrue(AnalyticsManager.checkVersionUpgraded(app));
    }

    @Test
    public void foregroundStartLogsInOncePerDay() throws Exception {
        registered(2, today() - 1);
        init();
        // setup runs create, start and resume, so the tracker's count goes from 0 to 1.
        ActivityController<AdActivity> ad = Robolectric.buildActivity(AdActivity.class).setup();
        assertEquals(0, body(take("/user/login", null)).getInt("ui"));
        waitFor(() -> prefs.getInt("login_day", 0) == today());
        // Stopping brings the count back to 0, so the next start is again a foreground transition.
        ad.pause().stop();

        // The background-style login of today does not stop the first foreground one.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        // The plain activity logs in with ui 1, and ui_login records it.
        assertEquals(1, body(take("/user/login", null)).getInt("ui"));
        waitFor(() -> prefs.getInt("ui_login", 0) == 1);
        activity.pause().stop();
        // A third foreground start on the same day sends nothing.
        Robolectric.buildActivity(Activity.class).setup();
        assertNoRequest();
    }

    @Test
    public void reconnectLogsInAndResends() throws Exception {
        registered(2, today() - 1);
        init();
        store("queued");
        ConnectivityManager connectivityManager = app.getSystemService(ConnectivityManager.class);
        NetworkInfo connected = connectivityManager.getActiveNetworkInfo();
        // With no active network, the connectivity broadcast must lead to no request.
        shadowOf(connectivityManager).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Broadcasts are delivered on the main looper, so it has to be idled.
        shadowMainLooper().idle();
        assertNoRequest();

        // Restoring the original network info makes the next broadcast report connected.
        shadowOf(connectivityManager).setActiveNetworkInfo(connected);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowMainLooper().idle();
        assertEquals(300, body(take("/user/login", null)).getLong("user_id"));
        takeEvent("queued");
        // The resent row is deleted once the server accepts it.
        waitFor(() -> stored().isEmpty());
    }

    @Test
    public void failedEventsAreStored() throws Exception {
        // login_day is today, so no login request mixes with the events.
        registered(2, today());
        init();
        // "dropped" gets its connection cut and every other event is refused with code 1; the test
        // expects both kinds to be stored.
        answer = r -> {
            try {
                return body(r).getString("action").equals("dropped")
                        ? new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST) : reply(1, 0);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        };
        AnalyticsManager.trackEvent(300, "refused", "shop", Collections.singletonMap("item", "7"));
        AnalyticsManager.trackEvent(300, "dropped", null, null);
        waitFor(() -> stored().size() == 2);
        // After sorting by action, "dropped" comes before "refused".
        EventRecord dropped = stored().get(0);
        EventRecord refused = stored().get(1);
        // A null label is stored as "" and null params as "{}".
        assertEquals("", dropped.label);
        assertEquals("{}", dropped.param);
        assertEquals("refused", refused.action);
        assertEquals("shop", refused.label);
        assertEquals("{\"item\":\"7\"}", refused.param);
        // The time is stored in the form yyyy-MM-dd HH:mm:ss.
        assertTrue(refused.time.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void storedEventsAreResent() throws Exception {
        registered(2, today());
        init();
        store("accepted", "refused");
        // The records carry no user id, so the resend must use the stored id, now 301.
        prefs.edit().putLong("user_id", 301).commit();
        answer = r -> {
            try {
                // optString yields "" for a body without an action. Only "refused" gets code 1, so
                // only that row should stay stored.
                return reply(body(r).optString("action").equals("refused") ? 1 : 0, 302);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        };
        AnalyticsManager.flushPendingEvents(app);
        assertEquals(301, takeEvent("accepted").getLong("user_id"));
        assertEquals(301, takeEvent("refused").getLong("user_id"));
        waitFor(() -> stored().size() == 1 && stored().get(0).action.equals("refused"));

        // Without a user id it registers first, then flushes with the new id.
        prefs.edit().remove("user_id").commit();
        answer = r -> reply(0, 302);
        AnalyticsManager.ensureRegisteredThenFlush(app);
        // The register reply supplies user id 302, which the resent event then carries.
        take("/user/register", null);
        assertEquals(302, takeEvent("refused").getLong("user_id"));
        waitFor(() -> stored().isEmpty());
    }
}
