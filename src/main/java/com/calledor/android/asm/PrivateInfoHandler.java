/*
 * Provides static replacements for platform calls that read device identifiers, network data,
 * location, running processes and installed packages. Each one takes the original receiver as its
 * first argument and decides whether to forward the call. Most gates use canRequestPrivateInfo,
 * which needs both the privacy agreement and the app in the foreground; android_id and running
 * processes need only the agreement. Identifiers are kept in one concurrent map keyed by name, so
 * a cached non-empty value is returned without calling the platform until resetCache clears it.
 * Blocked calls return null, a placeholder or an empty list, or they throw; package broadcast
 * registrations are redirected to renamed actions.
 */
package com.calledor.android.asm;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.RequiresApi;

import com.calledor.android.SplashActivity;
import com.calledor.android.lib_common.Constant;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

@Keep
public class PrivateInfoHandler {
    /**
     * When true, every call that goes through printCaller logs a full stack trace naming the
     * requested item, showing which code asked for it.
     */
    private static final boolean IS_PRINT_CALLER = true;
    private static final String TAG = "PrivateInfoHandler";
    /**
     * One hour, or 3,600,000 ms: the minimum gap between real getLastKnownLocation lookups.
     */
    private static final long GET_LAST_KNOWN_LOCATION_INTERVAL = TimeUnit.HOURS.toMillis(1);
    /**
     * Time of the last real location lookup. At 0 the first request passes the interval check,
     * since any current time minus 0 exceeds one hour.
     */
    private static long sGetLastKnownLocationTmtp = 0;
    /**
     * Concurrent because these wrappers may be called from any thread; saveCache keeps nulls out
     * because ConcurrentHashMap rejects them.
     */
    private static final Map<String, Object> cacheMap = new ConcurrentHashMap<>();
    /**
     * Cleared by resetCache.
     */
    private static List<PackageInfo> installedPackages = null;

    /**
     * {@link TelephonyManager#getDeviceId()}有缓存，app在后台或未同意隐私协议时不调用
     */
    @Keep
    public static String getDeviceId(TelephonyManager receiver) {
        printCaller("deviceId");
        String key = "deviceId";
        String deviceId = (String) cacheMap.get(key);
        boolean fromCache = true;
        // The platform is asked only when the cached value is null or empty. A cached id is
        // returned even while the app is in the background.
        if (canRequestPrivateInfo(deviceId)) {
            deviceId = receiver.getDeviceId();
            // A null result is not stored, so the next permitted call asks the platform again.
            saveCache(key, deviceId);
            fromCache = false;
        }
        Log.d(TAG, "deviceId, fromCache=" + fromCache);
        return deviceId;
    }

    /**
     * {@link TelephonyManager#getDeviceId(int)} 有缓存，app在后台或未同意隐私协议时不调用
     */
    @Keep
    public static String getDeviceId(TelephonyManager receiver, int slotIndex) {
        printCaller("deviceId_slot");
        // Each SIM slot has its own cache entry; for example, slot 1 uses key "deviceId_1".
        String key = "deviceId_" + slotIndex;
        String deviceId = (String) cacheMap.get(key);
        boolean fromCache = true;
        if (canRequestPrivateInfo(deviceId)) {
            deviceId = receiver.getDeviceId(slotIndex);
            saveCache(key, deviceId);
            fromCache = false;
        }
        Log.d(TAG, key + ", fromCache=" + fromCache);
        return deviceId;
    }

    /**
     * {@link TelephonyManager#getSubscriberId()}有缓存，app在后台或未同意隐私协议时不调用
     */
    @Keep
    public static String getSubscriberId(TelephonyManager receiver) {
        printCaller("subscriber_id");
        String key = "subscriber_id";
        String subscriberId = (String) cacheMap.get(key);
        boolean fromCache = true;
        if (canRequestPrivateInfo(subscriberId)) {
            subscriberId = receiver.getSubscriberId();
            saveCache(key, subscriberId);
            fromCache = false;
        }
        Log.d(TAG, key + ", fromCache=" + fromCache);
        return subscriberId;
    }

    /**
     * {@link TelephonyManager#getSimSerialNumber()}有缓存，app在后台或未同意隐私协议时不调用
     */
    @Keep
    public static String getSimSerialNumber(TelephonyManager receiver) {
        printCaller("Dragon_permission sim_serial_number");
        String key = "sim_serial_number";
        String simSerialNumber = (String) cacheMap.get(key);
        boolean fromCache = true;
        if (canRequestPrivateInfo(simSerialNumber)) {
            simSerialNumber = receiver.getSimSerialNumber();
            saveCache(key, simSerialNumber);
            fromCache = false;
        }
        Log.d(TAG, key + ", fromCache=" + fromCache);
        return simSerialNumber;
    }

    /**
     * {@link Build#getSerial()}有缓存，app在后台或未同意隐私协议时不调用
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    @Keep
    public static String getSerial() {
        printCaller("Dragon_permission build_serial");
        String key = "build_serial";
        String serial = (String) cacheMap.get(key);
        boolean fromCache = true;
        // Follows the same cache-first rule as getDeviceId; Build.getSerial needs API 26, as the
        // annotation declares.
        if (canRequestPrivateInfo(serial)) {
            serial = Build.getSerial();
            saveCache(key, serial);
            fromCache = false;
        }
        Log.d(TAG, key + ", fromCache=" + fromCache);
        return serial;
    }

    /**
     * {@link WifiInfo#getSSID()}app在后台或未同意隐私协议时不调用
     * <p>无缓存</p>
     */
    @Keep
    public static String getSSID(WifiInfo receiver) {
        printCaller("Dragon_permission wifi_ssid");
        // There is no cache, so the gate is checked on every call. When blocked, the literal
        // "<unknown ssid>" is returned instead of the real network name.
        if (canRequestPrivateInfo()) {
            return receiver.getSSID();
        } else {
            Log.d(TAG, "getSSID, disallow when privacy not agreed or app in background");
            return "<unknown ssid>";
        }
    }

    /**
     * {@link WifiInfo#getBSSID()}app在后台或未同意隐私协议时不调用
     * <p>无缓存</p>
     */
    @Keep
    public static String getBSSID(WifiInfo receiver) {
        printCaller("Dragon_permission wifi_bssid");
        if (canRequestPrivateInfo()) {
            return receiver.getBSSID();
        } else {
            Log.d(TAG, "getBSSID, disallow when privacy not agreed or app in background");
            // A blocked BSSID read yields null rather than a placeholder.
            return null;
        }
    }

    /**
     * {@link Secure#getString(ContentResolver, String)}对Android_id有缓存，未同意隐私协议时不调用
     */
    @Keep
    public static String getString(ContentResolver receiver, String key) {
        // Only "android_id" is cached and gated, and only by the agreement, so it can be read in
        // the background; every other settings key passes straight through ungated.
        if ("android_id".equals(key)) {
            printCaller("android_id");
            String androidId = (String) cacheMap.get(key);
            boolean fromCache = true;
            if (canRequestGeneralPrivateInfo(androidId)) {
                androidId = Secure.getString(receiver, key);
                saveCache(key, androidId);
                fromCache = false;
            }
            Log.d(TAG, key + ", fromCache=" + fromCache);
            return androidId;
        }
        return Secure.getString(receiver, key);
    }

    /**
     * {@link LocationManager#getLastKnownLocation(String)}对location有缓存，缓存为空时最多每小时请求一次，
     * app在后台或未同意隐私协议时不调用
     */
    @Keep
    public static Location getLastKnownLocation(LocationManager receiver, String provider) {
        printCaller("last_known_location");
        String key = "last_known_location_" + provider;
        Location location = null;
        boolean fromCache = true;
        // A blocked call returns null without touching the cache or the timestamp.
        if (canRequestPrivateInfo()) {
            location = (Location) cacheMap.get(key);
            // The timestamp is shared across providers. If a "gps" lookup at t=0 returns null, a
            // "network" lookup at t=30 min gets null without reaching the platform; only after
            // t=60 min can either ask again.
            boolean timeoutRefresh = System.currentTimeMillis() - sGetLastKnownLocationTmtp > GET_LAST_KNOWN_LOCATION_INTERVAL;
            if (location == null && timeoutRefresh) {
                // The timestamp is set before the call, so even a null result starts the one-hour
                // wait.
                sGetLastKnownLocationTmtp = System.currentTimeMillis();
                location = receiver.getLastKnownLocation(provider);
                saveCache(key, location);
                fromCache = false;
            }
        }
        Log.d(TAG, key + ", fromCache=" + fromCache);
        return location;
    }

    /**
     * {@link NetworkInterface#getNetworkInterfaces()}无缓存
     */
    @Keep
    public static Enumeration<NetworkInterface> getNetworkInterfaces() throws SocketException {
        printCaller("get_network_interfaces");
        // A blocked call throws the SocketException the signature already declares, so callers see
        // it as an ordinary network failure.
        if (!canRequestPrivateInfo()) {
            Log.d(TAG, "getNetworkInterfaces, disallow getNetworkInterfaces when app in background or don't even agree privacy");
            throw new SocketException("disallow getNetworkInterfaces when app in background or don't even agree privacy");
        }
        return NetworkInterface.getNetworkInterfaces();
    }

    /**
     * {@link WifiManager#getConnectionInfo()}无缓存
     */
    @Keep
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public static WifiInfo getConnectionInfo(WifiManager receiver) {
        printCaller("get_connection_info");
        if (canRequestPrivateInfo()) {
            return receiver.getConnectionInfo();
        } else {
            // A blocked call gets a WifiInfo built by reflection through its no-argument
            // constructor, carrying default fields instead of real ones.
            WifiInfo wifiInfo = null;
            try {
                Class<?> wifiInfoClass = Class.forName("android.net.wifi.WifiInfo");
                wifiInfo = (WifiInfo) wifiInfoClass.newInstance();
                Log.d(TAG, "getConnectionInfo, mock empty wifiInfo");
                return wifiInfo;
            } catch (ClassNotFoundException | IllegalAccessException | InstantiationException e) {
                Log.e(TAG, "getConnectionInfo, mock empty wifiInfo failed", e);
            }
            // 无法捏造假数据则返回null，不返回真数据
            return null;
        }
    }

    /**
     * {@link ActivityManager#getRunningAppProcesses()}无缓存
     */
    @Keep
    public static List<ActivityManager.RunningAppProcessInfo> getRunningAppProcesses(ActivityManager receiver) {
        printCaller("running_app_processes");
        // Gated by the agreement only; when blocked it returns an empty list rather than null.
        if (canRequestGeneralPrivateInfo()) {
            return receiver.getRunningAppProcesses();
        } else {
            Log.d(TAG, "getRunningAppProcesses, mock null runningAppProcesses");
            return Collections.emptyList();
        }
    }

    /**
     * {@link PackageManager#getInstalledPackages(int)}总是返回空列表
     */
    @Keep
    public static List<PackageInfo> getInstalledPackages(PackageManager receiver, int flags) {
        // Never queries the platform, whatever the agreement or app state, and always returns an
        // empty list.
        printCaller("installed_packages");
        Log.e("Dragon101", "getInstalledPackages");
        return Collections.emptyList();
    }

    @Keep
    public static void requestSingleUpdate(LocationManager receiver, String provider, PendingIntent intent) {
        // Every location request wrapper below, one-shot or repeating, uses the
        // foreground-and-agreement gate. A blocked request is dropped with only a warning, so its
        // listener or PendingIntent never fires for it.
        if (canRequestPrivateInfo()) {
            receiver.requestSingleUpdate(provider, intent);
        } else {
            Log.w(TAG, "requestSingleUpdate disallow due to app is in background");
        }
    }

    @Keep
    public static void requestSingleUpdate(LocationManager receiver, Criteria criteria, PendingIntent intent) {
        if (canRequestPrivateInfo()) {
            receiver.requestSingleUpdate(criteria, intent);
        } else {
            Log.w(TAG, "requestSingleUpdate disallow due to app is in background");
        }
    }

    @Keep
    public static void requestSingleUpdate(LocationManager receiver, Criteria criteria, LocationListener listener, Looper looper) {
        if (canRequestPrivateInfo()) {
            receiver.requestSingleUpdate(criteria, listener, looper);
        } else {
            Log.w(TAG, "requestSingleUpdate disallow due to app is in background");
        }
    }

    @Keep
    public static void requestSingleUpdate(LocationManager receiver, String provider, LocationListener listener, Looper looper) {
        if (canRequestPrivateInfo()) {
            receiver.requestSingleUpdate(provider, listener, looper);
        } else {
            Log.w(TAG, "requestSingleUpdate disallow due to app is in background");
        }
    }

    @Keep
    public static void requestLocationUpdates(LocationManager receiver, String provider, long minTimeMs, float minDistanceM, LocationListener listener) {
        if (canRequestPrivateInfo()) {
            receiver.requestLocationUpdates(provider, minTimeMs, minDistanceM, listener);
        } else {
            Log.w(TAG, "requestLocationUpdates disallow due to app is in background");
        }
    }

    @Keep
    public static void requestLocationUpdates(LocationManager receiver, String provider, long minTimeMs, float minDistanceM, LocationListener listener, Looper looper) {
        if (canRequestPrivateInfo()) {
            receiver.requestLocationUpdates(provider, minTimeMs, minDistanceM, listener, looper);
        } else {
            Log.w(TAG, "requestLocationUpdates disallow due to app is in background");
        }
    }

    @Keep
    public static void requestLocationUpdates(LocationManager receiver, long minTimeMs, float minDistanceM, Criteria criteria, LocationListener listener, Looper looper) {
        if (canRequestPrivateInfo()) {
            receiver.requestLocationUpdates(minTimeMs, minDistanceM, criteria, listener, looper);
        } else {
            Log.w(TAG, "requestLocationUpdates disallow due to app is in background");
        }
    }

    @Keep
    public static void requestLocationUpdates(LocationManager receiver, long minTimeMs, float minDistanceM, Criteria criteria, PendingIntent intent) {
        if (canRequestPrivateInfo()) {
            receiver.requestLocationUpdates(minTimeMs, minDistanceM, criteria, intent);
        } else {
            Log.w(TAG, "requestLocationUpdates disallow due to app is in background");
        }
    }


    @Keep
    public static void addAction(IntentFilter intentFilter, String action) {
        Log.d(TAG, "IntentFilter addAction:" + action);
        // Package added, removed and replaced actions get "_MUC" appended, so the filter no longer
        // matches the system broadcasts; every other action is added unchanged.
        switch (action) {
            case Intent.ACTION_PACKAGE_ADDED:
            case Intent.ACTION_PACKAGE_REMOVED:
            case Intent.ACTION_PACKAGE_REPLACED:
                intentFilter.addAction(action + "_MUC");
                Log.w(TAG, "IntentFilter addAction，被注册 " + action);
                break;
            default:
                intentFilter.addAction(action);
        }
    }

    @Keep
    public static void addDataScheme(IntentFilter intentFilter, String scheme) {
        Log.d(TAG, "IntentFilter addDataScheme:" + scheme);
        switch (scheme) {
            case "package":
                // The "package" scheme is turned into an extra action named "package_MUC" rather
                // than being added as a data scheme; other schemes are added normally.
                intentFilter.addAction(scheme + "_MUC");
                Log.w(TAG, "IntentFilter addDataScheme，被注册" + scheme);
                break;
            default:
                intentFilter.addDataScheme(scheme);
        }
    }

    private static void printCaller(String logMsg) {
        if (IS_PRINT_CALLER) {
            // The Throwable is created only to capture the current call stack for the log and is
            // never thrown.
            Log.d(TAG, Log.getStackTraceString(new Throwable(logMsg)));
        }
    }

    private static void saveCache(String key, Object value) {
        // Null keys or values are skipped, so a failed lookup leaves the entry empty and a later
        // call retries.
        if (key != null && value != null) {
            cacheMap.put(key, value);
        }
    }

    /**
     * 只要求已同意隐私协议，不检查app是否在后台
     */
    private static boolean canRequestGeneralPrivateInfo() {
        return SplashActivity.isAgreePrivacy();
    }

    /**
     * True only when the cached value is null or empty and the agreement is accepted; app state is
     * ignored.
     */
    private static boolean canRequestGeneralPrivateInfo(String privateInfo) {
        return TextUtils.isEmpty(privateInfo) && SplashActivity.isAgreePrivacy();
    }

    /**
     * Stricter gate: the agreement must be accepted and the app must not be in the background.
     */
    private static boolean canRequestPrivateInfo() {
        return !Constant.isAppInBackground() && SplashActivity.isAgreePrivacy();
    }

    /**
     * A non-empty cached value makes this false, which sends callers to their cached value
     * regardless of app state.
     */
    private static boolean canRequestPrivateInfo(String privateInfo) {
        return TextUtils.isEmpty(privateInfo) && !Constant.isAppInBackground() && SplashActivity.isAgreePrivacy();
    }

    @Keep
    public static void resetCache() {
        cacheMap.clear();
        installedPackages = null;
        sGetLastKnownLocationTmtp = 0;
        Log.d(TAG, "resetCache, all privacy cache cleared");
    }
}
