/*
 * An OkHttp interceptor that rebuilds each request with app_id and version_code headers, read from
 * AnalyticsManager's static fields at call time, then passes it down the chain.
 */
package common;

import com.draririo.analytics.utils.AppUtil;

import java.io.IOException;

import app.analytics.AnalyticsManager;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds the SDK's identity, app_id and version_code, to every request as headers.
 */
public final class HeaderInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        // header() replaces any earlier value of the same name. The version lookup needs
        // AnalyticsManager.appContext to be set before any request runs.
        Request request = chain.request().newBuilder()
                .header("app_id", String.valueOf(AnalyticsManager.appId))
                .header("version_code", String.valueOf(AppUtil.getVersionCode(AnalyticsManager.appContext)))
                .build();
        return chain.proceed(request);
    }
}
