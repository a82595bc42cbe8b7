/* Stand-in for the one-tap phone sign-in SDK (cn.jiguang.verifysdk), which is not served. */
package cn.jiguang.verifysdk.api;

import org.json.JSONObject;

public interface VerifyListener {
    void onResult(int code, String content, String operator, JSONObject data);
}
