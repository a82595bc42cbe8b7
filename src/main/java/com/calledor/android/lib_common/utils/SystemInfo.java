/*
 * Static helpers that read device, app, network and process details from Android system services,
 * plus a few conversions: a packed int to a dotted IPv4 string, a string to MD5 hex, and a File to
 * a shareable Uri. The app name and version are kept in static fields under the class lock after
 * the first lookup. The channel and IMEI are saved through Store, so later calls skip the system
 * lookup. When nothing is stored yet and Constant reports the app in the background, getMarket and
 * getMachineImei return an empty string without querying. setTopApp uses isRunningForeground to
 * decide whether to bring the app's task forward.
 */
package com.calledor.android.lib_common.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.calledor.android.asm.PrivateInfoHandler;
import com.calledor.android.lib_common.Constant;

import java.io.File;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.List;

public class SystemInfo {

    /**
     * 是否释放context
     */
    public static boolean isContextDestroy(Context context) {
        // Only an Activity on API 17 or later can report that it is destroyed; any other Context,
        // or an older platform, gives false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && context instanceof Activity) {
            return ((Activity) context).isDestroyed();
        }
        return false;
    }

    /**
     * Set after the first successful lookup; it stays null after a failure, so the next call tries
     * again.
     */
    private static String appName;

    public synchronized static String getAppName(Context context) {
        if (appName != null) return appName;
        try {
            Log.e("koma", "getAppName");
            // labelRes is 0 when the label is a literal string rather than a resource; getString
            // then throws, and the method returns an empty string without caching it.
            int resId = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).applicationInfo.labelRes;
            appName = context.getResources().getString(resId);
            return appName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Follows the same caching rule as appName, guarded by the class lock through the synchronized
     * getter.
     */
    private static String appVersion;

    public synchronized static String getVersion(Context context) {
        if (appVersion != null) return appVersion;
        PackageManager packageManager = context.getPackageManager();
        try {
            Log.e("koma", "getVersion");
            // If the package declares no versionName, this stores and returns null, and the next
            // call queries again.
            appVersion  = packageManager.getPackageInfo(context.getPackageName(), 0).versionName;
            return appVersion;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * The context is ignored; the result is the API level of the running device.
     */
    public static int getSdkVersion(Context context) {
        return Build.VERSION.SDK_INT;
    }


    public static String getChannel(Context context) {
        String channel = "";
        try {
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA);
            // metaData is null when the application declares no meta-data; the resulting exception
            // is caught and an empty string is returned.
            channel = appInfo.metaData.getString("UMENG_CHANNEL");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return channel;
    }

    public static String getMarket(Context context) {
        // Store acts as a persistent cache under the same key as the manifest entry, and an empty
        // cached value counts as missing.
        String market = Store.get(context, "UMENG_CHANNEL");
        if (TextUtils.isEmpty(market)) {
            // While the app is in the background this returns empty without reading or caching, so
            // a later call in the foreground still fills the cache.
            if(Constant.isAppInBackground()){
                return "";
            }
            market = getChannel(context);
            // An empty channel is also written, but the isEmpty check above makes the next call
            // look it up again.
            Store.set(context, "UMENG_CHANNEL", market);
        }
        return market;
    }

    public static String getMachineImei(Context context) {
        String machineImei = "";

        // The saved value is checked first; only an empty or absent value triggers the reflective
        // lookup.
        if (TextUtils.isEmpty(Store.get(context, "imei"))) {
            try {
                if(Constant.isAppInBackground()){
                    return "";
                }
                TelephonyManager telephonyManager =
                        (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

                // getImei is looked up by reflection on the runtime TelephonyManager class. Any
                // failure, such as a missing method or a SecurityException wrapped by invoke, is
                // logged and leaves the result empty.
                @SuppressLint("PrivateApi")
                Method method = telephonyManager.getClass()
                        .getDeclaredMethod("getImei");

                method.setAccessible(true);

                machineImei = (String) method.invoke(telephonyManager);

                // Once saved as a non-empty string, later calls read the value from Store instead
                // of calling the telephony service.
                Store.set(context, "imei", machineImei);

            } catch (Exception e) {
                Log.d("AdStatistics",
                        "getMachineImei err" + e.toString());
            }
        } else {
            machineImei = Store.get(context, "imei");
        }

        return machineImei;
    }

    /**
     * 获取设备ANDROID_ID
     *
     * @return String
     */
    public static String getAndroidId(Context context) {
        //获取设备ANDROID_ID
        @SuppressLint("HardwareIds")
        String androidId =
                Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return androidId;

    }

    /**
     * Country
     *
     * @return country
     */
    public static String Country(Context context) {
        // Returns the region code of the configuration's primary locale, such as "CN" or "US"; it
        // is empty when the locale has no region.
        return context.getResources().getConfiguration().locale.getCountry();
    }

    /**
     * 获取设备手机系统语言
     *
     * @return 返回所获取到的语言；
     */
    public static String language(Context context) {
        String country = context.getResources().getConfiguration().locale.getCountry();
        String language = context.getResources().getConfiguration().locale.getLanguage();
        // Only Chinese is mapped to a name. zh with region CN gives "Simplified Chinese", and zh
        // with any other region, or none, gives "Traditional Chinese". Every other language
        // returns its bare code, such as "en".
        if (language.equals("zh")) {
            if (country.equals("CN")) {
                language = "Simplified Chinese";
            } else {
                language = "Traditional Chinese";
            }
        }
        return language;
    }

    /**
     * 获取屏幕高度
     *
     * @return int
     */
    public static int height(Context context) {
        // This value is in pixels from the resources' display metrics; getScreenHeight offers a dp
        // option instead.
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * 获取屏幕宽度
     *
     * @return int
     */
    public static int width(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }


    public static String getIPAddress(Context context) {
        NetworkInfo info = ((ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // Returns null when no network is active, when the active type is neither mobile nor
        // Wi-Fi, or when the mobile scan finds no IPv4 address.
        if (info != null && info.isConnected()) {
            if (info.getType() == ConnectivityManager.TYPE_MOBILE) {//当前使用2G/3G/4G网络
                try {
                    // On mobile data, the result is the first non-loopback IPv4 address across all
                    // interfaces, in enumeration order; this need not belong to the cellular
                    // interface.
                    Enumeration<NetworkInterface> en = PrivateInfoHandler.getNetworkInterfaces();
                    while (en.hasMoreElements()) {
                        NetworkInterface nif = en.nextElement();
                        Enumeration<InetAddress> inet = nif.getInetAddresses();
                        while (inet.hasMoreElements()) {
                            InetAddress ip = inet.nextElement();
                            if (!ip.isLoopbackAddress() && ip instanceof Inet4Address) {
                                return ip.getHostAddress();
                            }
                        }
                    }
                } catch (SocketException e) {
                    e.printStackTrace();
                }

            } else if (info.getType() == ConnectivityManager.TYPE_WIFI) {//当前使用无线网络
                WifiManager wifiManager =
                        (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                // WifiInfo packs the IPv4 address into an int with the first octet in the lowest
                // byte, which intIP2StringIP unpacks.
                WifiInfo wifiInfo = PrivateInfoHandler.getConnectionInfo(wifiManager);
                return intIP2StringIP(wifiInfo.getIpAddress());//得到IPV4地址
            }
        } else {
            //当前无网络连接,请在设置中打开网络
            return null;
        }
        return null;
    }

    /**
     * 将得到的int类型的IP转换为String类型
     *
     * @param ip
     * @return
     */
    public static String intIP2StringIP(int ip) {
        // Bytes are read lowest first, so 0x0100A8C0 gives 192.168.0.1. The last term parses as
        // (ip >> 24) & 0xFF, and the mask drops the sign bits that the arithmetic shift copies in
        // when the top byte is 128 or more.
        return (ip & 0xFF) + "." +
                ((ip >> 8) & 0xFF) + "." +
                ((ip >> 16) & 0xFF) + "." +
                (ip >> 24 & 0xFF);
    }


    /*** 获取屏幕高度*/
    public static int getScreenHeight(Context context, boolean isDp) {
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        // Metrics come from the default display through WindowManager rather than from resources.
        wm.getDefaultDisplay().getMetrics(dm);
        int height = dm.heightPixels;
        if (isDp) {
            // Dividing by density converts pixels to dp, and the cast truncates. For example, 2340
            // px at density 3.0 gives 780, and 2341 px also gives 780.
            height = (int) (height / dm.density);
        }
        return height;
    }

    /*** 获取屏幕宽度*/
    public static int getScreenWidth(Context context, boolean isDp) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        if (isDp) {
            // Uses the same pixel-to-dp truncation as getScreenHeight.
            width = (int) (width / dm.density);
        }
        return width;
    }

    /**
     * 应用不在前台时，将应用的task切换到前台
     **/
    public static void setTopApp(Context context) {
        try {
            // Nothing happens when the app already has a foreground process.
            if (!isRunningForeground(context)) {
                /**获取ActivityManager**/
                ActivityManager activityManager =
                        (ActivityManager) (context.getSystemService(Context.ACTIVITY_SERVICE));

                /**获得当前运行的task**/
                List<ActivityManager.RunningTaskInfo> taskList =
                        activityManager.getRunningTasks(100);

                // The first task whose top activity belongs to this package is moved to the front,
                // and the method returns. If no task matches, nothing changes.
                for (ActivityManager.RunningTaskInfo rt : taskList) {
                    String packageName = rt.topActivity.getPackageName();
                    //找到其中一个包名为该应用的task  
                    if (packageName.equals(context.getPackageName())) {
                        //将该task切换到前台  
                        activityManager.moveTaskToFront(rt.id, 0);
                        return;
                    }
                }
            }
        } catch (Exception e) {
            // Any exception is only logged, so callers never see a failure.
            Log.e("koma", e.getLocalizedMessage());
        }
    }

    public static boolean isRunningForeground(Context context) {

        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningAppProcessInfo> appProcessInfos =
                PrivateInfoHandler.getRunningAppProcesses(am);
        // A process counts only if its importance is IMPORTANCE_FOREGROUND and its name equals the
        // application's process name. A foreground secondary process of this app therefore does
        // not count.
        for (ActivityManager.RunningAppProcessInfo appProcessInfo : appProcessInfos) {
            // 前台
            if (appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                if (appProcessInfo.processName.equals(context.getApplicationInfo().processName)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static Uri parseUri(Context context, File file) {
        Uri uri = null;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            // 此处的authority即是在清单文件中配置的authorities
            // 最后把uri变成 xxx://.../中,/files/后面的xxx
            uri = FileProvider.getUriForFile(
                    context,
                    "com.calledor.android.lib_common.fileProvider",
                    file);

        } else {
            uri = Uri.fromFile(file);
        }
        return uri;
    }

    /**
     * 对字符串获取md5值
     *
     * @return md5串
     */
    @NonNull
    public static String md5(String value) {
        // Null or empty input returns an empty string rather than the digest of empty input.
        if (value == null || value.isEmpty()) {
            return "";
        }
        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so non-ASCII input is hashed as bytes in
            // that encoding.
            byte[] digest = md5.digest(value.getBytes());
            StringBuilder hexString = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xFF turns the signed byte into 0 to 255, so byte -1 becomes "ff"
                // instead of "ffffffff". With the padding below, each byte yields two lowercase
                // hex digits, 32 in all.
                String hex = Integer.toHexString(0xFF & b);
                if (hex.length() == 1) {
                    //不足两位时前面补0
                    hex = '0' + hex;
                }
                hexString.append(hex);
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 是否是主进程（仅 Android P 及以上）
     */
    public static boolean isMainProcess(Context context) {

        try {
            // Below API 28 this returns false even in the main process, because
            // Application.getProcessName exists only from API 28.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.P) {
                return false;
            }
            String processName = Application.getProcessName();
            String mainProcessName = context.getPackageName();
            LogUtil.d("【创建数据目录】", "processName = " + processName + " ;packageName = " + mainProcessName);
            // The main process carries the package name, while extra processes add a suffix such
            // as ":push", so an exact match identifies the main one. Empty names or an exception
            // give false.
            if (!TextUtils.isEmpty(mainProcessName) && !TextUtils.isEmpty(processName)) {
                return TextUtils.equals(processName, mainProcessName);
            }
        } catch (Exception e) {
            LogUtil.e("【创建数据目录】", "处理异常：" + e.getMessage());
        }
        return false;
    }
}
