/*
 * Closes a countdown on the will-expression page: on finish it stops video recording if the page
 * records will video, then posts a WillFinishRunnable so the finish callback runs on the UI
 * thread; ticks do nothing.
 */
package com.tencent.cloud.huiyansdkface.wbwillexpressionsdk.fragment;

import com.tencent.cloud.huiyansdkface.facelight.common.CloudFaceCountDownTimer;
import com.tencent.cloud.huiyansdkface.normal.thread.ThreadOperate;

public class WillCountDownTimer extends CloudFaceCountDownTimer {

	public final WillExpressionFragment page;

	@Override
	public void onFinish() {
		if (page.recordWillVideo) {
			page.videoRecorder.stopRecord();
		}
		//在主线程回调录制结束
		ThreadOperate.runOnUiThread(new WillFinishRunnable(page));
	}

	@Override
	public void onTick(long millisUntilFinished) {
	}

	public WillCountDownTimer(
			WillExpressionFragment page,
			long millisInFuture, long countDownInterval) {
		super(millisInFuture, countDownInterval);
		this.page = page;
	}
}
