/*
 * Static helpers that collect device identifiers and app details. getGoogleAdId first tries the
 * advertising ID by reflection on AdvertisingIdClient, then by binding directly to the identifier
 * service. If the result fails isValidGaid, it falls back to a hashed build-and-locale string
 * shaped like an ID. MAC lookups choose a method by API level: a sysfs read below Android N, and a
 * scan of network interfaces from N on.
 */
package com.draririo.analytics.utils;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;

public class AppUtil {

    public static String getGoogleAdId(Context context) {
        // An empty, wrong-length or all-zero result, including the text returned on the main
        // thread, switches to the derived device ID.
        String gaid = getGoogleAdIdInternal(context);
        if (!isValidGaid(gaid)) {
            gaid = getDeviceId(context);
        }
        return gaid;
    }

    public static String getDeviceId(Context context) {
        // getMd5 yields 16 hex characters and the suffix adds 20, giving 36, the same length as a
        // valid ad ID. The value changes only when the build fingerprint, SDK level or default
        // locale does.
        return getMd5(Build.FINGERPRINT + Build.VERSION.SDK_INT + Locale.getDefault().toString()) + "-0000-0000-0000-0000";
    }

    private static String getGoogleAdIdInternal(Context context) {
        String id = "";
        try {
            // Calls the static getAdvertisingIdInfo through reflection, so a missing or failing
            // library call lands in the catch instead of crashing; the receiver argument is
            // ignored for a static method.
            @SuppressLint("PrivateApi")
            Method getAdvertisingInfo = AdvertisingIdClient.class.getMethod("getAdvertisingIdInfo", Context.class);
            Object info = getAdvertisingInfo.invoke(AdvertisingIdClient.class, context);
            Method getId = info.getClass().getMethod("getId");
            id = (String) getId.invoke(info);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Only when reflection gave nothing does it bind to the service directly. If that throws,
        // the earlier value, empty or null, is returned.
        if (id == null || id.length() <= 0) {
            try {
                id = AdIdServiceHelper.fetchAdvertisingId(context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return id;
    }

    public static String getMac(Context context) {

        String macAddress = "";

        // The else-if test is the complement of the first, so one of the two readers always runs.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            macAddress = getMacAddress();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            macAddress = getMacFromHardware();
        }
        return macAddress;
    }

    @SuppressLint("HardwareIds")
    public static String getMacAddress() {
        String mac = null;
        Process process = null;
        try {
            // Runs a shell read of the wlan0 sysfs address file. Only the first line is used, and
            // the process is destroyed in finally.
            process = Runtime.getRuntime().exec("cat /sys/class/net/wlan0/address");
            InputStreamReader inputStreamReader = new InputStreamReader(process.getInputStream());
            LineNumberReader lineNumberReader = new LineNumberReader(inputStreamReader);
            String line = lineNumberReader.readLine();
            if (line != null) {
                mac = line.trim();
            }
            lineNumberReader.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (process != null) process.destroy();
        }
        return mac;
    }

    @SuppressLint("MissingPermission")
    public static String getMacDefault(Context context) {
        // Returns an empty string for a null context, but null when no connection info is
        // available.
        String mac = "";
        if (context == null) {
            return mac;
        }
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = null;
        try {
            info = wifi.getConnectionInfo();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (info == null) {
            return null;
        }
        mac = info.getMacAddress();
        if (!TextUtils.isEmpty(mac)) {
            mac = mac.toUpperCase(Locale.ENGLISH);
        }
        return mac;
    }

    public static String getMacFromHardware() {
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                // Only an interface named wlan0 counts, and the first match decides the result.
                if (!nif.getName().equalsIgnoreCase("wlan0")) continue;

                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) {
                    return "";
                }

                StringBuilder res1 = new StringBuilder();
                for (byte b : macBytes) {
                    // Each byte becomes two uppercase hex digits and a colon, with bytes formatted
                    // as unsigned, e.g. 0x0A and 0xFF give "0A:FF:" before the trailing colon is
                    // removed.
                    res1.append(String.format("%02X:", b));
                }

                // An empty hardware address leaves the builder empty, so nothing is deleted and an
                // empty string is returned.
                if (!TextUtils.isEmpty(res1)) {
                    res1.deleteCharAt(res1.length() - 1);
                }
                return res1.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String getMd5(String source) {
        String md5 = "";
        if (TextUtils.isEmpty(source)) {
            return md5;
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = source.getBytes();
            digest.update(bytes, 0, source.length());
            BigInteger integer = new BigInteger(1, digest.digest());
            // %032X pads the digest to 32 uppercase hex digits, keeping leading zeros that
            // BigInteger drops; substring 8 to 24 keeps the middle 16.
            md5 = String.format("%032X", integer);
            md5 = md5.substring(8, 24);
        } catch (Throwable e) {
            // If hashing fails, up to the first 16 characters of the source stand in, e.g. a
            // 10-character source is returned whole.
            md5 = source.substring(0, source.length() <= 16 ? source.length() : 16);
        }
        return md5;
    }

    public static int getVersionCode(Context context) {
        PackageManager pm = context.getPackageManager();
        int versionCode = 0;
        try {
            versionCode = pm.getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    public static boolean isValidGaid(String gaid) {
        // A valid ID is non-empty, exactly 36 characters as in the 8-4-4-4-12 UUID layout, and not
        // the all-zero string.
        return !TextUtils.isEmpty(gaid) && gaid.length() == 36 && !gaid.equals("00000000-0000-0000-0000-000000000000");
    }

    public static final class AdIdServiceHelper {
        // Reads the advertising ID directly from the Play services identifier service over its binder.
        public static String fetchAdvertisingId(Context context) throws PackageManager.NameNotFoundException, RemoteException, InterruptedException {
            // The binder arrives through onServiceConnected on the main thread, so blocking there
            // on take would never return. A main-thread call instead returns a message string,
            // which isValidGaid rejects because it is not 36 characters.
            if (Looper.getMainLooper() == Looper.myLooper()) {
                return "Cannot call in the main thread, You must call in the other thread";
            }
            // Throws NameNotFoundException when the com.android.vending package is absent, before
            // any binding happens.
            context.getPackageManager().getPackageInfo("com.android.vending", 0);
            AdServiceConnection connection = new AdServiceConnection();
            Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
            intent.setPackage("com.google.android.gms");
            if (context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                String advId;
                try {
                    // consumed guards the single-slot queue, so the binder of a connection is
                    // taken at most once.
                    if (connection.consumed) {
                        throw new IllegalStateException();
                    }
                    connection.consumed = true;
                    // Blocks until onServiceConnected puts the binder into the queue.
                    IBinder iBinder = connection.binderQueue.take();
                    Parcel _data = Parcel.obtain();
                    Parcel _reply = Parcel.obtain();
                    try {
                        _data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                        // Sends the first transaction code after the interface token.
                        // readException rethrows any failure the service reported, before the
                        // string is read.
                        iBinder.transact(IBinder.FIRST_CALL_TRANSACTION, _data, _reply, 0);
                        _reply.readException();
                        advId = _reply.readString();
                    } finally {
                        _reply.recycle();
                        _data.recycle();
                    }
                } finally {
                    context.unbindService(connection);
                }
                return advId;
            } else {
                return "";
            }
        }

        public static final class AdServiceConnection implements ServiceConnection {
            public boolean consumed = false;
            /**
             * Capacity one holds the single binder passed from the main thread to the waiting
             * caller.
             */
            public final LinkedBlockingQueue<IBinder> binderQueue = new LinkedBlockingQueue<>(1);

            public final void onServiceConnected(ComponentName name, IBinder service) {
                try {
                    this.binderQueue.put(service);
                } catch (InterruptedException e) {
                }

            }

            public final void onServiceDisconnected(ComponentName name) {
            }
        }
    }
}
