/*
 * Turns audio player failures on the will-expression page into page-level errors. Each callback
 * logs the title and reason and records a custom tracking event. When the page has a finish
 * callback, it also passes it a WbFaceInnerError in the native-process domain, whose reason joins
 * title and reason with a comma. The two callbacks differ only in event name, error code and
 * description, and a play error also clears the page's answer flag.
 */
package com.tencent.cloud.huiyansdkface.wbwillexpressionsdk.fragment;

import com.tencent.cloud.huiyansdkface.facelight.common.KycWaSDK;
import com.tencent.cloud.huiyansdkface.facelight.provider.WbFaceInnerError;
import com.tencent.cloud.huiyansdkface.normal.tools.WLogger;
import com.tencent.cloud.huiyansdkface.wbwillexpressionsdk.recorder.AudioPlayer;

public class PlayErrorListener implements AudioPlayer.PlayCallback {

	public final WillExpressionFragment page;

	@Override
	public void onPlayError(String title, String reason) {
		WLogger.e(WillExpressionFragment.TAG, "onPlayError:" + title +
				"," + reason);
		// Within this listener only playback errors clear the answer flag; a prepare failure
		// leaves it as it is.
		WillExpressionFragment.setAnswerFlag(page, false);

		KycWaSDK.getInstance()
				.trackCustomKVEvent(
						page.appContext,
						"willpage_play_error",
						title + ";" + reason,
						null);

		if (page.finishCallback != null) {
			WbFaceInnerError error = new WbFaceInnerError();
			error.domain = "WBFaceErrorDomainNativeProcess";
			error.code = "41104";
			error.desc = "麦克风被占用，音频播报失败";
			error.reason = title + "," + reason;
			page.finishCallback.onNativeException(error);
		}
	}

	@Override
	public void onPrepareError(String title, String reason) {
		WLogger.e(WillExpressionFragment.TAG, "onPrepareError:" + title +
				"," + reason);

		KycWaSDK.getInstance()
				.trackCustomKVEvent(
						page.appContext,
						"willpage_play_prepare_exception",
						title + ";" + reason,
						null);

		if (page.finishCallback != null) {
			WbFaceInnerError error = new WbFaceInnerError();
			error.domain = "WBFaceErrorDomainNativeProcess";
			error.code = "41103";
			error.desc = "播报音频文件加载失败";
			error.reason = title + "," + reason;
			page.finishCallback.onNativeException(error);
		}
	}

	public PlayErrorListener(WillExpressionFragment page) {
		this.page = page;
	}
}
