/*
 * Holds app-wide settings as public static fields: third-party SDK identifiers, error code and
 * message pairs, user-agent names, storage keys, share channel names, request codes and state
 * values. It also holds a counter that drives the one method, isAppInBackground. Most fields are
 * not final, so any code can reassign them and readers see whatever value is current.
 */
package com.calledor.android.lib_common;

public class Constant {
    //app渠道cookie的key
    static public String APP_CHANNEL_COOKIE_KEY = "app_mucxiaoyusan_channel";
    //crashyreport appid
    static public String BUGLY_APPID = "YOUR_BUGLY_APP_ID";

    //友盟的appkey
    static public String UMENG_APPKEY = "YOUR_UMENG_APP_KEY";
    //react native的bundle module
    static public String REACT_NATIVE_BUNDLE_MODULE = "MucCalledor";

    //TalkingData的appid
    static public String TALKING_DATA_APPID = "YOUR_TALKING_DATA_APP_ID";
    //顶象appid
    static public String FINGER_APP_ID = "YOUR_FINGER_APP_ID";
    //顶象的服务地址
    static public String FINGER_URL = "https://constid.dingxiang-inc.com";
    //腾讯广点通gdt用户行为跟踪的用户行为集合id
    static public String GDT_USER_ACTION_SET_ID = "YOUR_GDT_USER_ACTION_SET_ID";
    //腾讯广点通gdt的key
    static public String GDT_APP_SECRET_KEY = "YOUR_GDT_APP_SECRET_KEY";
    static public String SDK_WEIXIN_APPID = "YOUR_WEIXIN_APP_ID";
    static public String SDK_WEIBO_APPID = "YOUR_WEIBO_APP_ID";

    /**
     * Counter read by isAppInBackground. As a static int it starts at 0, so the app counts as in
     * the background until something raises it.
     */
    static public int appCount;


    /**
     * Each error code is paired with the message below it, and the user-cancel pair uses a
     * different code, so the two kinds of failure can be told apart by code alone.
     */
    static public int ERROR_NETWORK_CODE = 10001;
    static public String ERROR_NETWORK_MSG = "网络错误";

    static public int ERROR_USER_CANCEL_CODE = 20001;
    static public String ERROR_USER_CANCEL_MSG = "用户取消操作";

    //userAgent
    static public String XYS_UA = "MucCalledor";
    //userAgent
    static public String XYS_WEBTESTER_UA = "MucWebAutoTester";

    /**
     * Refresh style names are compared as strings, and all three values differ, including the
     * combined style.
     */
    static public String REFRESH_STYLE_CIRCLE = "circle";
    static public String REFRESH_STYLE_PULL = "pull";
    static public String REFRESH_STYLE_PULL_AND_CIRCLE = "pull_and_circle";

    //设备存储的隐私条款的state的key值
    static public String APP_PRIVICY_STATE = "app_privicy_state_v2";
    //是否有引导页
    static public String STORE_HASGUIDE = "guide";
    static public String STORE_DEVENV = "env";
    static public String STORE_COOKIE = "cookie";
    //用户协议的版本号存储
    static public String USER_PROTOCOL_VERSION = "USER_PROTOCOL_VERSION";

    //分享方式
    static public String SHARE_WEIXIN_FRIEND = "weixin_friend";
    static public String SHARE_WEIXIN_TIMELINE = "weixin_timeline";
    static public String SHARE_WEIBO = "weibo";
    static public String SHARE_SMS = "sms";

    /**
     * The key is stored as spelled here. Changing the spelling would stop earlier stored values
     * from being found.
     */
    static public String STORE_NOTIFY_REQUEST = "nodtify_request";

    /**
     * Fixed notification id, so posting again with the same id replaces the earlier notification
     * instead of adding another.
     */
    static public int NOTIFY_DOWNLOAD = 0x7531;

    /**
     * Every request code in this block differs from the others (0x2711 is unused and 0x2713 sits
     * out of order), so a result handler matching on the code can tell which request returned. A
     * new code must not reuse any of them.
     */
    static public int INTENT_REQUEST_NORMAL = 0x2710;
    static public int INTENT_REQUEST_START_ACTIVITY = 0x2712;
    static public int INTENT_RESPONSE_NORMAL = 0x2714;
    static public int INTENT_RESPONSE_REFRESH = 0x2715;
    static public int INTENT_REQUEST_FILE_CHOOSER_RESULT_CODE = 0x2716;
    static public int INTENT_REQUEST_IMAGE_PERMISSION = 0x2717;
    static public int INTENT_REQUEST_STORAGE_PERMISSION = 0x2718;
    static public int INTENT_REQUEST_EXTERNAL_STORAGE_PERMISSION = 0x2719;
    static public int INTENT_REQUEST_READ_PHONE_STATE = 0x271a;
    static public int INTENT_REQUEST_IMAGE_CAMERA = 0x271b;
    static public int INTENT_REQUEST_IMAGE = 0x2713;
    static public int INTENT_REQUEST_READ_PHONE_STATE_WITH_PRELOGIN = 0x271c;
    static public int INTENT_REQUEST_READ_PHONE_STATE_WITH_LOGIN = 0x271d;
    static public int INTENT_REQUEST_FACEVERIFY_CAMERA_RECORD_AUDIO = 0x271e;
    static public int INTENT_REQUEST_VIDEO_CAMERA = 0x271f;
    static public int INTENT_REQUEST_DEVICE_FINGER = 0x2720;
    static public int INTENT_REQUEST_IMAGE_EXTERNAL_CAMERA = 0x2721;
    static public int INTENT_REQUEST_IMAGE_EXTERNAL = 0x2722;
    static public int INTENT_REQUEST_IMAGE_CAMERA_SELECT = 0x2723;
    static public int INTENT_REQUEST_EXTERNAL_STORAGE_PERMISSION_EXCEL = 0x2724;
    /**
     * These two are final, so they are compile-time constants and can serve as switch case labels.
     * The non-final codes around them cannot.
     */
    static public final int INTENT_REQUEST_PERMISSION_QUEST_TRTC_CAMERA_VERIFY = 0x2725;
    static public final int INTENT_REQUEST_PERMISSION_QUEST_OLD_CAMERA_VERIFY = 0x2726;
    static public int INTENT_REQUEST_EXTERNAL_STORAGE_AND_CAMERA_PERMISSION = 0x2727;

    //action notify
    static public String ACTION_NOTIFY = "30002";

    /**
     * Three consecutive values mark initialisation as not started, in progress, or finished.
     */
    static public int INIT_STATE_NO = 0x4e21;
    static public int INIT_STATE_ING = 0x4e22;
    static public int INIT_STATE_FINISH = 0x4e23;

    //首页设置信息
    static public String STORE_HOME_PAGE_SETTING_CACHE = "homepage_launch_info";

    //首页设置launch images
    static public String STORE_HOME_PAGE_SETTING_IMAGE = "homepage_launchimage";

    //启动所使用的activity
    static public String STORE_ORIGIN_LAUNCH_ACTIVITY = "origin_launch_activity";

    /**
     * Update levels run from 1 (no update) through 2 (normal) to 3 (forced).
     */
    static public int SERVER_UPDATE_NO = 1;
    static public int SERVER_UPDATE_NORMAL = 2;
    static public int SERVER_UPDATE_FORCE = 3;

    //uuid sp key
    static public String UUID_SP_KEY = "xys_uuid_key";

    /**
     * True only when the count is exactly 0. A negative count would report foreground.
     */
    public static boolean isAppInBackground() {
        return appCount == 0;
    }

}
