/* Stand-in for the one-tap phone sign-in SDK (cn.jiguang.verifysdk), which is not served. */
package cn.jiguang.verifysdk.api;

public interface RequestCallback<T> {
    void onResult(int code, T message);
}
