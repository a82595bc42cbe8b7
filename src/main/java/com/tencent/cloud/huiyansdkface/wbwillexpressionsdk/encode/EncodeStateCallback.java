/*
 * Declares an empty interface with no methods, adding no behavior.
 */
package com.tencent.cloud.huiyansdkface.wbwillexpressionsdk.encode;

public interface EncodeStateCallback {
}
