/* Stand-in for the cloud face SDK front end (com.tencent.cloud.huiyansdkface.facelight), an identity-verification service with its own licence, not served: its login always refuses. */
package com.tencent.cloud.huiyansdkface.facelight.api.result;

import java.io.Serializable;

public class WbFaceVerifyResult implements Serializable {
    private boolean isSuccess;
    private String sign;
    private String liveRate;
    private String similarity;
    private String orderNo;
    private WbFaceError error;

    public boolean isSuccess() { return isSuccess; }
    public String getSign() { return sign; }
    public String getLiveRate() { return liveRate; }
    public String getSimilarity() { return similarity; }
    public String getOrderNo() { return orderNo; }
    public WbFaceError getError() { return error; }
}
