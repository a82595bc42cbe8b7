/*
 * Runnable that reports the end of the flow to the fragment's finish callback, passing type,
 * count, extra and the fragment's merged bitmap Base64. It does nothing if no callback is set.
 */
package com.tencent.cloud.huiyansdkface.wbwillexpressionsdk.fragment;

public class FinishTask implements Runnable {

    public final WillExpressionFragment owner;

    public final String type;

    public final String count;
    public final String extra;

    public FinishTask(WillExpressionFragment owner,String type, String count, String extra) {
        this.owner = owner;
        this.type = type;
        this.count = count;
        this.extra = extra;
    }

    @Override
    public void run() {
        if (owner.finishCallback != null) {
            // mergedBitmapBase64 is read when the task runs, not when it is created, so a
            // screenshot encoded in between is included.
            owner.finishCallback.onFinish(type, count, extra,
                    owner.mergedBitmapBase64);
        }
    }
}
