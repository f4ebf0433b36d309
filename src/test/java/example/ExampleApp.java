package example;

import android.app.Application;

import app.analytics.AnalyticsManager;

/**
 * The host app's part: start the SDK when the application is created.
 */
public class ExampleApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        AnalyticsManager.init(this, 7, System.getProperty("analytics.url", "http://127.0.0.1:8080"));
    }
}
