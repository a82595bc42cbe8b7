/*
 * Hands the page's finish callback the current ASR count as a string and the merged bitmap Base64,
 * passing null for the other two arguments.
 */
package com.tencent.cloud.huiyansdkface.wbwillexpressionsdk.fragment;

public class WillFinishRunnable implements Runnable {

	@Override
	public void run() {
		if (page.finishCallback != null) {
			page.finishCallback.onFinish(
					null,
					String.valueOf(page.asrCurCount), null,
					page.mergedBitmapBase64);
		}
	}

	public final WillExpressionFragment page;

	public WillFinishRunnable(WillExpressionFragment page) {
		this.page = page;
	}
}
