/*
 * Keeps the home page configuration (launch ad, domain white list, phone state rate, launch icon)
 * in one shared static setting. init fills it synchronously from the cached raw reply, falling
 * back to defaults. requestSetting later replaces it from the network, warms the ad image cache
 * and caches the raw reply for the next init. getSetting hands out whatever is current, so callers
 * see defaults or cached data until a fresh reply parses.
 */
package com.calledor.android.server;

import android.content.Context;

import com.calledor.android.lib_common.Constant;
import com.calledor.android.lib_common.utils.Store;
import com.calledor.android.util.Config;
import com.calledor.android.util.FinishListener;
import com.calledor.android.util.Image;
import com.calledor.android.util.Network;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class HomePageInfo {
    /**
     * Launch ad read from the "adv" object; an empty image with zero times is the fallback when
     * the block is absent or fails to parse.
     */
    public static class AdvSetting {
        public String m_image;
        public String m_url;
        public int m_duration;
        public long m_begTime;
        public long m_endTime;

        public AdvSetting(String image, String url, int duration, long begTime, long endTime) {
            m_image = image;
            m_url = url;
            m_duration = duration;
            m_begTime = begTime;
            m_endTime = endTime;
        }
    }

    /**
     * Launch icon key with its time window from "launch_icon"; an empty key with zero times is the
     * fallback.
     */
    public static class IconSetting {
        public String m_key;
        public long m_begTime;
        public long m_endTime;

        public IconSetting(String key, long begTime, long endTime) {
            m_key = key;
            m_begTime = begTime;
            m_endTime = endTime;
        }
    }

    /**
     * Every field is non-null, whether the setting was parsed or built as the default.
     */
    public static class Setting {
        public AdvSetting m_advSetting;
        public List<String> m_domainWhiteListSetting;
        public int m_phoneStateRate;
        public IconSetting m_iconSetting;

        public Setting(AdvSetting advSetting, List<String> domainWhiteListSetting, int phoneStateRate, IconSetting iconSetting) {
            m_advSetting = advSetting;
            m_domainWhiteListSetting = domainWhiteListSetting;
            m_phoneStateRate = phoneStateRate;
            m_iconSetting = iconSetting;
        }
    }

    /**
     * Stays null until init or requestSetting assigns it; each successful parse replaces it whole.
     */
    private static Setting ms_setting;

    /**
     * Warms the image cache for url and reports only a status. An empty url succeeds at once, a
     * failed download passes its code on, and data is always null. url must not be null, since
     * equals is called on it.
     */
    private static void requestImage(Context context, String url, final FinishListener<Object> listener) {
        if (url.equals("")) {
            listener.onFinish(0, "", null);
        } else {
            Image.getCacheFromUrlAsync(context, url, new FinishListener<String>() {
                @Override
                public void onFinish(int code, String msg, String data) {
                    if (code != 0) {
                        listener.onFinish(code, msg, null);
                    } else {
                        listener.onFinish(0, "", null);
                    }
                }
            });
        }
    }

    /**
     * Throws if the reply is not an object, its code is not 0 (carrying the server msg), or data
     * is missing. A bad adv or launch_icon block alone only degrades to its empty default.
     */
    private static Setting getSettingFromString(String jsonString) throws Exception {
        JSONTokener jsonTokener = new JSONTokener(jsonString);
        JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
        if (jsonObject.getInt("code") != 0) {
            throw new Exception(jsonObject.getString("msg"));
        }

        jsonObject = jsonObject.getJSONObject("data");

        // adv设置
        AdvSetting advSetting;
        JSONObject advJsonObject = jsonObject.optJSONObject("adv");
        if (advJsonObject == null) {
            advSetting = new AdvSetting("", "", 0, 0, 0);
        } else {
            try {
                long begTime;
                try {
                    // Reads a number from beg_ime, else parses the string under beg_time. Example:
                    // {"beg_time":"100","end_time":200} has no beg_ime, so begTime is 100 and
                    // endTime 200.
                    begTime = advJsonObject.getLong("beg_ime");
                } catch (JSONException e) {
                    begTime = Long.parseLong(advJsonObject.getString("beg_time"));
                }
                long endTime;
                try {
                    endTime = advJsonObject.getLong("end_time");
                } catch (JSONException e) {
                    endTime = Long.parseLong(advJsonObject.getString("end_time"));
                }
                // A missing image, url or duration, or an unparseable time, makes the catch below
                // discard the whole ad, so no half-filled AdvSetting is built.
                advSetting = new AdvSetting(advJsonObject.getString("image"),
                        advJsonObject.getString("url"),
                        advJsonObject.getInt("duration"),
                        begTime,
                        endTime);
            } catch (Exception e) {
                advSetting = new AdvSetting("", "", 0, 0, 0);
            }
        }

        // 域名
        List<String> domainWhiteListSetting = new ArrayList<>();
        if (jsonObject.has("domainWhiteList")) {
            // A domainWhiteList that is not an array throws out of this method and fails the whole
            // parse.
            JSONArray array = jsonObject.getJSONArray("domainWhiteList");
            for (int i = 0; i != array.length(); ++i) {
                domainWhiteListSetting.add(array.getString(i));
            }
        }
        int phoneStateRate = 0;
        if (jsonObject.has("phoneStateRate")) {
            // A present but non-numeric value also yields 0.
            phoneStateRate = jsonObject.optInt("phoneStateRate", 0);
        }

        // 启动图标
        IconSetting iconSetting;
        JSONObject iconJsonObject = jsonObject.optJSONObject("launch_icon");
        if (iconJsonObject == null) {
            iconSetting = new IconSetting("", 0, 0);
        } else {
            try {
                long begTime;
                try {
                    // Uses the same two-key time reading as the ad, with the same rule: any
                    // failure gives the empty icon.
                    begTime = iconJsonObject.getLong("beg_ime");
                } catch (JSONException e) {
                    begTime = Long.parseLong(iconJsonObject.getString("beg_time"));
                }
                long endTime;
                try {
                    endTime = iconJsonObject.getLong("end_time");
                } catch (JSONException e) {
                    endTime = Long.parseLong(iconJsonObject.getString("end_time"));
                }
                iconSetting = new IconSetting(iconJsonObject.getString("key"),
                        begTime,
                        endTime);
            } catch (Exception e) {
                iconSetting = new IconSetting("", 0, 0);
            }
        }

        return new Setting(advSetting,
                domainWhiteListSetting,
                phoneStateRate,
                iconSetting);
    }

    private static Setting getDefaultSetting() {
        AdvSetting advSetting = new AdvSetting("", "", 0, 0, 0);
        List<String> domainWhiteListSetting = new ArrayList<>();
        IconSetting iconSetting = new IconSetting("", 0, 0);
        return new Setting(advSetting,
                domainWhiteListSetting,
                0,
                iconSetting);
    }

    /**
     * Runs synchronously so getSetting has a value before the network answers. A missing or
     * unparseable cache gives the defaults, so ms_setting is never null after this.
     */
    public static void init(final Context context) {
        String setting = Store.get(context, Constant.STORE_HOME_PAGE_SETTING_CACHE);
        try {
            if (setting == null || setting.isEmpty()) {
                ms_setting = getDefaultSetting();
            } else {
                ms_setting = getSettingFromString(setting);
                if (ms_setting.m_advSetting != null
                        && ms_setting.m_advSetting.m_image != null
                        && !ms_setting.m_advSetting.m_image.isEmpty()) {
                    // Prefetch only: the outcome is ignored and the parsed setting is kept even if
                    // the image fails.
                    requestImage(context, ms_setting.m_advSetting.m_image, new FinishListener<Object>() {
                        @Override
                        public void onFinish(int code, String msg, Object data) {}
                    });
                }
            }
        } catch (Exception e) {
            ms_setting = getDefaultSetting();
        }
    }

    public static void requestSetting(final Context context, final FinishListener<Object> listener) {
        final String url = Config.get("home_page_url");
        // On a non-empty reply, the new setting replaces ms_setting before the image fetch starts.
        // The listener then gets the image result, or 0 when there is no image.
        Network.getAsync(context, url, null, new FinishListener<String>() {
            @Override
            public void onFinish(int code, String msg, String data) {
                try {
                    if (data != null && !data.isEmpty()) {
                        ms_setting = getSettingFromString(data);

                        if (ms_setting.m_advSetting != null
                                && ms_setting.m_advSetting.m_image != null
                                && !ms_setting.m_advSetting.m_image.isEmpty()) {
                            requestImage(context, ms_setting.m_advSetting.m_image, listener);
                        } else {
                            listener.onFinish(0, "", null);
                        }

                        // Reached only after parsing succeeded, so an unparseable reply never
                        // overwrites the cache that init reads.
                        Store.set(context, Constant.STORE_HOME_PAGE_SETTING_CACHE, data);
                    } else {
                        // A failed request passes its code on; an empty answer reports code 0 like
                        // a parse error.
                        listener.onFinish(code, msg, null);
                    }
                } catch (Exception e) {
                    // A parse failure reports code 0, like success, and leaves ms_setting
                    // unchanged because the assignment above never ran.
                    listener.onFinish(0, "", null);
                }
            }
        });
    }

    public static Setting getSetting() {
        return ms_setting;
    }
}
