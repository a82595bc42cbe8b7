/*
 * Counts successful nod detections for the will-expression page and drives a two-nod flow through
 * the page's shared nodMode counter. A result of 1 cancels any answer countdown. The first nod
 * asks the finish callback to play a success animation, and the end of that animation starts the
 * nod confirmation. The second nod starts the will upload, and failures are only logged.
 */
package com.tencent.cloud.huiyansdkface.wbwillexpressionsdk.fragment;

import com.tencent.cloud.huiyansdkface.facelight.provider.WbWillActAniFinishCallback;
import com.tencent.cloud.huiyansdkface.facelight.provider.WbWillActDetectListener;
import com.tencent.cloud.huiyansdkface.facelivesdk.R;
import com.tencent.cloud.huiyansdkface.normal.tools.WLogger;

public class WillActDetectHandler implements WbWillActDetectListener {

	public final WillExpressionFragment page;

	@Override
	public void onSuccess(int result) {
		WLogger.d(WillExpressionFragment.TAG, "will act detect result:" + result);

		//点头成功
		if (result == 1) {
			// nodMode is not reset here: from 0, one success gives 1 (the confirm step) and a
			// second gives 2 (upload). Any later success raises it to 3 or more and returns
			// without doing anything.
			page.nodMode = page.nodMode + 1;
			WLogger.d(WillExpressionFragment.TAG, "will act detect success:" + page.nodMode);

			//取消定时器
			if (page.answerCountDownTimer != null) {
				page.answerCountDownTimer.cancel();
				// Nulling the field after cancelling makes a repeated success skip this block.
				page.answerCountDownTimer = null;
			}

			if (page.nodMode == 1) {
				//1次点头验证，需要再次点头校验
				if (page.finishCallback != null) {
					//回调上层，展示点头成功动画
					page.finishCallback.onEnterNodConfirm(
							page.tips.kyc_will_answer_nod_again,
							R.drawable.wbcf_will_nod_success_ani,
							new WbWillActAniFinishCallback() {
								@Override
								public void onFinish() {
									//动画播放结束
									WLogger.i(WillExpressionFragment.TAG, "nod success ani done,start nod confirm");
									//开始再次点头确认
									page.startNodConfirm(page.nodConfirmConfig, false);
								}
							});
				}

				//显示点头再次验证提示
				page.faceView.onUpdateTip(page.tips.kyc_will_answer_nod_again_please);
				//重置进度条
				page.answerProgressBar.setProgress(0);
				return;
			}

			if (page.nodMode != 2) {
				return;
			}

			//2次点头验证，结束
			WillExpressionFragment.startWillUpload(page);
		}
	}

	@Override
	public void onFailed(int what, String errorCode, String errorMsg) {
		WLogger.d(WillExpressionFragment.TAG, "will act detect nod failed:" + what + "," + errorCode + "," + errorMsg);
	}

	public WillActDetectHandler(WillExpressionFragment page) {
		this.page = page;
	}
}
