/*
 * Sends the final will-check comparison request as a multipart form. requestExec opens a form post
 * with the order number, app id and version in the query and attaches each non-empty video as a
 * file part. It fills a FaceWillResultParam with detection, light, ASR and screenshot data and
 * encrypts its JSON with the network key. It then tracks the approximate request size and adds the
 * encrypted envelope as the form body before executing with the given timeout. The result reaches
 * the WeReq callback as a GetWillFaceResultResponse.
 */
package com.tencent.cloud.huiyansdkface.wbwillexpressionsdk.net;

import com.tencent.cloud.huiyansdkface.facelight.common.KycWaSDK;
import com.tencent.cloud.huiyansdkface.facelight.common.WbCloudNetGjSecurityManger;
import com.tencent.cloud.huiyansdkface.facelight.common.WeOkHttpProvider;
import com.tencent.cloud.huiyansdkface.facelight.net.model.Param;
import com.tencent.cloud.huiyansdkface.facelight.net.model.request.actlight.FlashReq;
import com.tencent.cloud.huiyansdkface.normal.tools.WLogger;
import com.tencent.cloud.huiyansdkface.wbwillexpressionsdk.net.model.request.FaceWillResultParam;
import com.tencent.cloud.huiyansdkface.wehttp2.BodyReq;
import com.tencent.cloud.huiyansdkface.wehttp2.WeOkHttp;
import com.tencent.cloud.huiyansdkface.wehttp2.WeReq;
import com.tencent.cloud.huiyansdkface.wejson.WeJson;

import java.io.Serializable;

public class GetWillFaceCompareResult {

	private static final String TAG = "GetWillFaceCompareResult";

	public static class GetWillFaceResultResponse implements Serializable {

		public String code;
		//成功或其他错误码描述信息
		public String msg;
		//成功或其他错误码英文描述信息
		public String enMsg;
		//加密的响应内容
		public String encryptBody;
		//返回的调试信息
		public String debugMsg;
	}

	//加密上传的数据封装
	public static class EnRequestParam {

		public String encryptedAESKey;
		public String requestBody;
		public String encryptKey;
		public String encryptBody;
		public String csrfToken = Param.getCsrfToken();
		public String version = Param.getVersion(false);
		public String orderNo = Param.getOrderNo();

		@Override
		public String toString() {
			return "EnRequestParam{" +
					"csrfToken='" + csrfToken + '\'' +
					", version='" + version + '\'' +
					", orderNo='" + orderNo + '\'' +
					", encryptedAESKey='" + encryptedAESKey + '\'' +
					", requestBody='" + requestBody + '\'' +
					'}';
		}
	}

	public static void requestExec(
			WeOkHttp weOkHttp,
			String bioJavaAesNetworkKey,
			String encryptedNetworkKey,
			boolean intlVersion,
			int callTimeoutInMillis,
			byte[] ytVideo,
			byte[] wbVideo,
			String lightDataFileMd5,
			String lightDataFrameRate,
			String activeType,
			String luxJudge,
			FlashReq flashReqDTO,
			String willType,
			String noNeedAsr,
			String asrRetryNum,
			String willRandom,
			String scrnShotImage,
			WeReq.Callback<GetWillFaceResultResponse> callback
	) {

		// The order number key here is Tag_orderNo, unlike order_no in the other will requests.
		BodyReq bodyReq = weOkHttp.post(WeOkHttpProvider.getPathEnv()
				+ WeOkHttpProvider.getWillComparePath(intlVersion) +
				"?Tag_orderNo=" + Param.getOrderNo() +
				"&app_id=" + Param.getAppId() +
				"&version=" + Param.getVersion(intlVersion))
				.callTimeoutInMillis(callTimeoutInMillis)
				.formData();

		FaceWillResultParam faceResultParam = new FaceWillResultParam();
		faceResultParam.activeType = activeType;
		faceResultParam.luxJudge = luxJudge;
		faceResultParam.flashReqDTO = flashReqDTO;
		faceResultParam.videoMd5 = lightDataFileMd5;
		faceResultParam.ytFrameRate = lightDataFrameRate;
		faceResultParam.willType = willType;
		faceResultParam.noNeedAsr = noNeedAsr;
		faceResultParam.asrRetryNum = asrRetryNum;
		faceResultParam.answerAudio = willRandom;
		faceResultParam.scrnShotImage = scrnShotImage;
		// fileLength sums the raw bytes of every attached video and feeds the size report below.
		int fileLength = 0;

		//判断是否有ytVideo
		if (ytVideo != null && ytVideo.length != 0) {
			WLogger.d(TAG, "has ytVideo");
			fileLength += ytVideo.length;
			bodyReq.addPart("videoFile", "videoFile", ytVideo, null);
		} else {
			WLogger.d(TAG, "null ytVideo");
		}
		//判断是否有wbVideo
		if (wbVideo != null && wbVideo.length != 0) {
			// Rotation info is filled only when wbVideo is attached; otherwise rotate keeps
			// whatever FaceWillResultParam defaults to.
			faceResultParam.rotate = Param.getRolateInfo();
			fileLength += wbVideo.length;
			bodyReq.addPart("wbVideo", "wbVideo", wbVideo, null);
			WLogger.d(TAG, "has wbVideo:" + faceResultParam.rotate);
		} else {
			WLogger.d(TAG, "null wbVideo");
		}

		WLogger.d(TAG, "param=" + faceResultParam.toString());

		//加密上传
		WeJson json = new WeJson();
		String paramStr = json.toJson(faceResultParam);
		// If encryption throws, request stays null; the failure is logged and tracked and the
		// upload continues.
		String request = null;
		try {
			request = WbCloudNetGjSecurityManger.base64Encry(paramStr, bioJavaAesNetworkKey);
		} catch (Exception e) {
			e.printStackTrace();
			WLogger.w("GetWillFaceCompareResult", "encry request failed:" + e.toString());

			KycWaSDK.getInstance()
					.trackCustomKVEvent(
							null,
							"faceservice_data_serialize_encry_fail",
							"encry GetFaceResult failed!" + e.toString(),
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
		// The total mixes video bytes with the character count of toString. For example, a
		// 300000-byte ytVideo, a 200000-byte wbVideo and a 600-character toString give 500600. For
		// the international version the encrypted body is not in toString, so it is not counted.
		int totalRequestLength = fileLength + enRequestParam.toString().length();

		KycWaSDK.getInstance()
				.trackCustomKVEvent(
						null,
						"willservice_compare_size",
						totalRequestLength + "",
						null);

		bodyReq.body(enRequestParam)
				.execute(callback);
	}
}
