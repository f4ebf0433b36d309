package example;

import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Activity;
import android.app.Application;

import com.draririo.analytics.AnalyticsSdk;
import com.draririo.analytics.db.AppDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.analytics.AnalyticsManager;

/**
 * The example, with Robolectric as the Android host; not part of the normal test run:
 * mvn -B test -Dtest=ExampleRun -Danalytics.url=http://127.0.0.1:8080
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(Activity.class).setup();
        for (int i = 0; i < 50 && AnalyticsSdk.getUserId(app) == 0; i++) Thread.sleep(100);

        AnalyticsSdk.sendEvent(app, "example_open", "main");
        AnalyticsSdk.sendEvent(app, "example_click", "start");
        for (int i = 0; i < 50 && AnalyticsManager.httpClient.dispatcher().runningCallsCount() > 0; i++) {
            shadowMainLooper().idle();
            Thread.sleep(100);
        }
        // Failed events are stored on the database executor: give it a moment before counting.
        Thread.sleep(500);
        int waiting = AppDatabase.executor.submit(() -> AppDatabase.getInstance(app).getEventDao().getAll().size()).get();
        System.out.println("user id: " + AnalyticsSdk.getUserId(app));
        System.out.println("events waiting: " + waiting);
    }
}
