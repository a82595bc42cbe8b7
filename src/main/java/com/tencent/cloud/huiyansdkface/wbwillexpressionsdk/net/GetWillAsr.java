/*
 * Uploads one answer audio for speech recognition. requestExec puts the audio, turn number and ASR
 * retry count into a FaceWillAsrParam and encrypts its JSON with the network key. It posts that
 * with the encrypted key, with the retry count in the URL and a per-call timeout. It returns the
 * WeReq from execute and delivers a GetFaceWillAsrResponse, whose result is in encryptBody, to the
 * callback.
 */
package com.tencent.cloud.huiyansdkface.wbwillexpressionsdk.net;

import com.tencent.cloud.huiyansdkface.facelight.common.KycWaSDK;
import com.tencent.cloud.huiyansdkface.facelight.common.WbCloudNetGjSecurityManger;
import com.tencent.cloud.huiyansdkface.facelight.common.WeOkHttpProvider;
import com.tencent.cloud.huiyansdkface.facelight.net.model.Param;
import com.tencent.cloud.huiyansdkface.normal.tools.WLogger;
import com.tencent.cloud.huiyansdkface.wbwillexpressionsdk.net.model.request.FaceWillAsrParam;
import com.tencent.cloud.huiyansdkface.wehttp2.BaseCallback;
import com.tencent.cloud.huiyansdkface.wehttp2.WeOkHttp;
import com.tencent.cloud.huiyansdkface.wehttp2.WeReq;
import com.tencent.cloud.huiyansdkface.wejson.WeJson;

import java.io.Serializable;

public class GetWillAsr {

	private static final String TAG = "GetWillAsr";

	public static class GetFaceWillAsrResponse implements Serializable {
		public String code;
		//成功或其他错误码描述信息
		public String msg;
		//成功或其他错误码英文描述信息
		public String enMsg;
		//加密的响应内容
		public String encryptBody;
	}

	//加密上传的数据封装
	public static class EnRequestParam {
		public String encryptedAESKey;
		public String requestBody;
		public String encryptKey;
		public String encryptBody;
		/**
		 * These initialisers read Param whenever an EnRequestParam is built, so each request
		 * carries the current CSRF token, order number and the non-international version, whatever
		 * intlVersion is.
		 */
		public String csrfToken = Param.getCsrfToken();
		public String version = Param.getVersion(false);
		public String orderNo = Param.getOrderNo();
	}

	public static WeReq requestExec(
			WeOkHttp weOkHttp,
			String bioJavaAesNetworkKey,
			String encryptedNetworkKey,
			boolean intlVersion,
			int callTimeoutInMillis,
			String answerAudio,
			String nextTurnNo,
			String nextAsrRetryNum,
			int retry,
			BaseCallback<GetFaceWillAsrResponse> callback
	) {

		// retry goes only into the query string, while nextAsrRetryNum travels inside the
		// encrypted body; for example retry 1 with nextAsrRetryNum "2" sends retry=1 in the URL
		// and asrRetryNum 2 encrypted.
		String url = WeOkHttpProvider.getPathEnv()
				+ WeOkHttpProvider.getWillAsrPath() +
				"?app_id=" + Param.getAppId() +
				"&version=" + Param.getVersion(intlVersion) +
				"&order_no=" + Param.getOrderNo() +
				"&retry=" + retry;
		FaceWillAsrParam faceWillResParam = new FaceWillAsrParam();
		faceWillResParam.answerAudio = answerAudio;
		faceWillResParam.asrRetryNum = nextAsrRetryNum;
		faceWillResParam.turnNo = nextTurnNo;
		String paramStr = new WeJson().toJson(faceWillResParam);
		WLogger.d(TAG, "paramStr=" + nextTurnNo);

		// On encryption failure request stays null; the error is logged and tracked and the post
		// still proceeds.
		String request = null;
		try {
			request = WbCloudNetGjSecurityManger.base64Encry(
					paramStr, bioJavaAesNetworkKey);
		} catch (Exception e) {
			e.printStackTrace();
			WLogger.w("GetFaceWillAsr", "encry request failed:" + e.toString());

			KycWaSDK.getInstance()
					.trackCustomKVEvent(
							null,
							"faceservice_data_serialize_encry_fail",
							"encry GetFaceWillAsr failed!" + e.toString(),
							null);
		}

		//加密后发起请求
		EnRequestParam enRequestParam = new EnRequestParam();
		if (intlVersion) {
			enRequestParam.encryptKey = encryptedNetworkKey;
			enRequestParam.encryptBody = request;
		} else {
			enRequestParam.encryptedAESKey = encryptedNetworkKey;
			enRequestParam.requestBody = request;
		}
		return weOkHttp.post(url)
				.callTimeoutInMillis(callTimeoutInMillis)
				.bodyJson(enRequestParam)
				.execute(callback);
	}
}
