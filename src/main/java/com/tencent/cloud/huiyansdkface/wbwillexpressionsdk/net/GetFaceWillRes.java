/*
 * Requests the will resource from the server. requestExec builds a URL that carries the app id,
 * version and order number, serialises a fresh FaceWillResParam to JSON and encrypts it with the
 * given network key. It then posts the result inside an EnRequestParam together with the already
 * encrypted key. The response reaches the BaseCallback as a GetFaceWillResResponse whose payload
 * is in encryptBody.
 */
package com.tencent.cloud.huiyansdkface.wbwillexpressionsdk.net;

import com.tencent.cloud.huiyansdkface.facelight.common.KycWaSDK;
import com.tencent.cloud.huiyansdkface.facelight.common.WbCloudNetGjSecurityManger;
import com.tencent.cloud.huiyansdkface.facelight.common.WeOkHttpProvider;
import com.tencent.cloud.huiyansdkface.facelight.net.model.Param;
import com.tencent.cloud.huiyansdkface.normal.tools.WLogger;
import com.tencent.cloud.huiyansdkface.wbwillexpressionsdk.net.model.request.FaceWillResParam;
import com.tencent.cloud.huiyansdkface.wehttp2.BaseCallback;
import com.tencent.cloud.huiyansdkface.wehttp2.WeOkHttp;
import com.tencent.cloud.huiyansdkface.wejson.WeJson;

import java.io.Serializable;

public class GetFaceWillRes {

	public static class GetFaceWillResResponse implements Serializable {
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
		/**
		 * The field pairs are used by region: encryptedAESKey and requestBody for the domestic
		 * version, encryptKey and encryptBody for the international one; the unused pair stays
		 * null.
		 */
		public String encryptedAESKey;
		public String requestBody;
		public String encryptKey;
		public String encryptBody;
	}

	public static void requestExec(
			WeOkHttp weOkHttp,
			String bioJavaAesNetworkKey,
			String encryptedNetworkKey,
			boolean intlVersion,
			BaseCallback<GetFaceWillResResponse> callback
	) {

		String url = WeOkHttpProvider.getPathEnv()
				+ WeOkHttpProvider.getWillResPath(intlVersion) +
				"?app_id=" + Param.getAppId() +
				"&version=" + Param.getVersion(intlVersion) +
				"&order_no=" + Param.getOrderNo();
		// No fields are set on the parameter object here, so whatever it serialises to comes from
		// its own defaults.
		FaceWillResParam faceWillResParam = new FaceWillResParam();
		String paramStr = new WeJson().toJson(faceWillResParam);

		// If encryption throws, the failure is logged and tracked and request stays null, yet the
		// post below still goes out.
		String request = null;
		try {
			request = WbCloudNetGjSecurityManger.base64Encry(
					paramStr, bioJavaAesNetworkKey);
		} catch (Exception e) {
			e.printStackTrace();
			WLogger.w("GetFaceWillRes", "encry request failed:" + e.toString());

			KycWaSDK.getInstance()
					.trackCustomKVEvent(
							null,
							"faceservice_data_serialize_encry_fail",
							"encry GetFaceWillRes failed!" + e.toString(),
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
		weOkHttp.post(url)
				.bodyJson(enRequestParam)
				.execute(callback);
	}
}
