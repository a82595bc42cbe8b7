/* Stand-in for the Weibo SDK (com.sina.weibo.sdk): the served SDK loads a native library at registerApp, which does not load on the JVM. No Weibo app is here; a share result comes back as an activity result. */
package com.sina.weibo.sdk.common;

public class UiError {
    public int errorCode;
    public String errorMessage;
    public String errorDetail;

    public UiError(int errorCode, String errorMessage, String errorDetail) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.errorDetail = errorDetail;
    }
}
