/*
 * Asks the app host whether the installed version should update and gives the answer to a
 * listener, either as an UpdateInfo or as an error status. The request carries the platform, the
 * current version and whether the check runs at launch. The reply's data object supplies type, tip
 * and androidDownloadUrl.
 */
package com.calledor.android.server;

import android.content.Context;

import com.calledor.android.lib_common.utils.SystemInfo;
import com.calledor.android.util.FinishListener;
import com.calledor.android.util.Network;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionUpdateInfo {
    /**
     * Values are fixed at construction; only getters are exposed.
     */
    public static class UpdateInfo {
        private int m_type;
        private String m_tip;
        private String m_downloadUrl;

        public UpdateInfo(int type, String tip, String downloadUrl) {
            m_type = type;
            m_tip = tip;
            m_downloadUrl = downloadUrl;
        }

        public int getType() {
            return m_type;
        }

        public String getTip() {
            return m_tip;
        }

        public String getDownloadUrl() {
            return m_downloadUrl;
        }
    }

    public static void checkShouldUpdate(Context ctx, boolean launch,
                                         final FinishListener<UpdateInfo> listener) {
        try {
            // 版本
            String version = SystemInfo.getVersion(ctx);

            HashMap<String, String> params = new HashMap<>();
            params.put("platform", "android");
            params.put("version", version);
            // The flag is sent as the string "1" or "0".
            if (launch) {
                params.put("launch", "1");
            } else {
                params.put("launch", "0");
            }

            Network.getJsonAsync(ctx, "https://www.app-host.example/appbase/getversion", params,
                    new FinishListener<JSONObject>() {
                @Override
                public void onFinish(int code, String msg, JSONObject data) {
                    try {
                        // A transport failure passes its code and message on unchanged, with null
                        // data.
                        if (code != 0) {
                            listener.onFinish(code, msg, null);
                        } else {
                            // A non-zero server code throws a plain Exception that lands in the
                            // second catch, so the caller gets code 1 and the fixed parse-error
                            // message rather than the server msg.
                            if (data.getInt("code") != 0) {
                                throw new Exception(data.getString("msg"));
                            }
                            data = data.getJSONObject("data");
                            int type = data.getInt("type");
                            String tip = data.getString("tip");
                            // If any of the three fields is missing, a JSONException is thrown,
                            // which is also reported as code 1 with null data.
                            String downloadUrl = data.getString("androidDownloadUrl");

                            UpdateInfo updateInfo = new UpdateInfo(type, tip, downloadUrl);
                            listener.onFinish(0, "", updateInfo);
                        }
                    } catch (JSONException e) {
                        listener.onFinish(1, "解析版本更新接口数据失败", null);
                    } catch (Exception e) {
                        e.printStackTrace();
                        listener.onFinish(1, "解析版本更新接口数据失败", null);
                    }
                }
            });
        } catch (Exception e) {
            // Synchronous failures, such as reading the version, report code 1 with the exception
            // message.
            e.printStackTrace();
            listener.onFinish(1, e.getMessage(), null);
        }
    }
}
