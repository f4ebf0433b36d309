/*
 * Robolectric tests for AppUtil. getMd5 returns characters 9 to 24 of the uppercase hex digest, or
 * "" for empty input. isValidGaid rejects empty, short and all-zero ids. With no ad service, the
 * ad id equals the device id. The last test fetches the ad id over a Binder from a stubbed
 * service.
 */
package com.draririo.analytics.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Binder;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AppUtilTest {

    private static final String AD_ID = "38400000-8cf0-11bd-b23e-10b96e40000d";

    @Test
    public void md5AndAdIdRules() {
        // MD5("abc") is 900150983CD24FB0D6963F7D28E17F72.
        assertEquals("3CD24FB0D6963F7D", AppUtil.getMd5("abc"));
        // Empty input gives "" rather than part of a digest.
        assertEquals("", AppUtil.getMd5(""));
        assertTrue(AppUtil.isValidGaid(AD_ID));
        assertFalse(AppUtil.isValidGaid(""));
        // A truncated id of 23 characters is rejected.
        assertFalse(AppUtil.isValidGaid("38400000-8cf0-11bd-b23e"));
        assertFalse(AppUtil.isValidGaid("00000000-0000-0000-0000-000000000000"));

        Application app = RuntimeEnvironment.getApplication();
        // With no ad service bound, the test expects getGoogleAdId to return the device id, which
        // also passes validation.
        assertEquals(AppUtil.getDeviceId(app), AppUtil.getGoogleAdId(app));
        assertTrue(AppUtil.isValidGaid(AppUtil.getDeviceId(app)));
    }

    @Test
    public void adIdServiceAnswersOverItsBinder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo vending = new PackageInfo();
        vending.packageName = "com.android.vending";
        // The test registers this package as installed before asking for the ad id.
        shadowOf(app.getPackageManager()).installPackage(vending);
        Binder service = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                // enforceInterface checks the descriptor the client wrote into the parcel. The
                // reply then holds no exception and a string: the id for code 1, and "" for any
                // other code.
                data.enforceInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                reply.writeNoException();
                reply.writeString(code == 1 ? AD_ID : "");
                return true;
            }
        };
        // The shadow maps this action and package to the stub Binder, so binding to it delivers
        // the service.
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.google.android.gms", "AdIdService"), service);

        // The helper blocks until the connection arrives on the main looper, so it runs on a worker.
        FutureTask<String> adId = new FutureTask<>(() -> AppUtil.AdIdServiceHelper.fetchAdvertisingId(app));
        new Thread(adId).start();
        // Idles the main looper up to 100 times at 50 ms, about 5 s, so the connection callback
        // can reach the waiting worker.
        for (int i = 0; i < 100 && !adId.isDone(); i++) {
            shadowMainLooper().idle();
            Thread.sleep(50);
        }
        assertEquals(AD_ID, adId.get(1, TimeUnit.SECONDS));
        // After fetching, the helper has unbound its one connection.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }
}
