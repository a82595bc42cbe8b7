/* Stand-in for the cloud face SDK front end (com.tencent.cloud.huiyansdkface.facelight), an identity-verification service with its own licence, not served: its login always refuses. */
package com.tencent.cloud.huiyansdkface.facelight.process;

public class FaceVerifyStatus {
    public enum Mode { GRADE, REFLECTION, ACT }
}
