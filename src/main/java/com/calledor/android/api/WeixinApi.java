/*
 * Connects calls from the JavaScript side (marked @ApiJsInterface) to the WeChat OpenSDK through
 * one static IWXAPI handle, which initWxSdk creates once and every instance shares. Each call
 * reads parameters from an ApiContext, checks them, builds an SDK request and sends it. The SDK
 * answers later, so each request kind stores its calling context in a static slot. onResp takes a
 * response, picks a handler by its class, and that handler reports through the stored context and
 * clears the slot. Sharing first builds a WXMediaMessage through getMediaMessage, which may load
 * images asynchronously before anything is sent.
 */
package com.calledor.android.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.OpenWebview;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.calledor.android.bridge.ApiContext;
import com.calledor.android.bridge.ApiJsInterface;
import com.calledor.android.lib_common.Constant;
import com.calledor.android.tracking.logger.Logger;
import com.calledor.android.util.FinishListener;
import com.calledor.android.util.Image;

import org.json.JSONException;
import org.json.JSONObject;

public class WeixinApi {
    /**
     * Shared SDK handle, null until initWxSdk first runs; every instance method except isInstall
     * dereferences it directly.
     */
    private static IWXAPI m_iwxapi;
    /**
     * Context waiting for a login answer; set in auth just before sendReq and cleared by
     * onAuthResp after it reports.
     */
    private static ApiContext m_lastAuthBridge;
    /**
     * One slot shared by share, openWeb and openMiniProgram, read by onSendMessageResp,
     * onOpenWebResp and the non-payment branch of onOpenMiniProgramResp; a later call of any of
     * these replaces the context an earlier one is waiting on.
     */
    private static ApiContext m_lastShareBridge;
    /**
     * Context waiting for a payment answer; set in pay and cleared by onPayResp.
     */
    private static ApiContext m_lastPayBridge;
    /**
     * Context of miniProgramPay, answered only when the mini program's extMsg JSON has type
     * "payment".
     */
    private static ApiContext m_miniProgramPay;

    /**
     * Used by getBitmap to load images.
     */
    private Context m_context;

    /**
     * Creates and registers the handle only on the first call; later calls do nothing even with
     * another context. The handle keeps the application context, not the given one, so the static
     * field outlives any single Activity.
     */
    public static void initWxSdk(Context context){
        if (m_iwxapi == null){
            String appId = Constant.SDK_WEIXIN_APPID;
            m_iwxapi = WXAPIFactory.createWXAPI (context.getApplicationContext (), appId, true);
            m_iwxapi.registerApp(appId);
        }
    }

    /**
     * Returns null if no WeixinApi was constructed and initWxSdk was never called.
     */
    public static IWXAPI getWxSdk(){
        return m_iwxapi;
    }

    /**
     * Constructing ensures the shared handle exists, which the instance methods rely on.
     */
    public WeixinApi(Context context) {
        super();
        m_context = context;
        WeixinApi.initWxSdk(m_context);
    }

    @ApiJsInterface
    public void isInstall(final ApiContext bridge) {
        bridge.setReturn(0, "",this.isInstall());
    }

    /**
     * Gives false instead of failing when the SDK was never initialized.
     */
    public static boolean isInstall() {
        if (m_iwxapi == null) {
            return false;
        }
        return m_iwxapi.isWXAppInstalled();
    }

    @ApiJsInterface
    public void openApp(final ApiContext bridge) throws Exception{
        if (!m_iwxapi.isWXAppInstalled()) {
            Logger.Companion.e("weixin_openApp 微信未安装");
            throw new Exception("微信未安装");
        }
        m_iwxapi.openWXApp();
        bridge.setReturn(0,"");
    }

    @ApiJsInterface
    public void auth(final ApiContext bridge) throws Exception {
        if (!m_iwxapi.isWXAppInstalled()) {
            Logger.Companion.e("weixin_auth 微信未安装");
            throw new Exception("微信未安装");
        }
        String scope = bridge.getStringParameter("scope");
        // An empty scope falls back to snsapi_userinfo.
        if (scope.equals("")) {
            scope = "snsapi_userinfo";
        }
        SendAuth.Req authReq = new SendAuth.Req();
        authReq.scope = scope;
        // The fixed state is echoed back by WeChat and passed on as "state" in onAuthResp's map.
        authReq.state = "wechat";
        // Stored before sendReq so the pending context is in place by the time a response reaches
        // onAuthResp.
        m_lastAuthBridge = bridge;
        m_iwxapi.sendReq(authReq);
    }

    @ApiJsInterface
    public void share(final ApiContext bridge) throws Exception {
        if (!m_iwxapi.isWXAppInstalled()) {
            Logger.Companion.e("weixin_share 微信未安装");
            throw new Exception("微信未安装");
        }
        String scene = bridge.getStringParameter("scene");
        if (scene.equals("")) {
            Logger.Companion.e("weixin_share 缺少scene参数");
            throw new Exception("缺少scene参数");
        }
        final int intScene;
        // Only "friend" (chat session) and "timeline" are accepted; any other value, like an empty
        // one, throws.
        if (scene.equals("friend")) {
            intScene = SendMessageToWX.Req.WXSceneSession;
        } else if (scene.equals("timeline")) {
            intScene = SendMessageToWX.Req.WXSceneTimeline;
        } else {
            Logger.Companion.e("weixin_share 不合法的scene参数" + scene);
            throw new Exception("不合法的scene参数" + scene);
        }
        // Taken before message building starts, so the id reflects when share was called, not when
        // image loading finishes.
        final String transaction = String.valueOf(System.currentTimeMillis());

        this.getMediaMessage(bridge, new FinishListener<WXMediaMessage>() {
            @Override
            public void onFinish(int code, String msg, WXMediaMessage mediaMessage) {
                // A failed build is reported with the builder's code and message, and nothing is
                // sent to WeChat.
                if (code!=0) {
                    bridge.setReturn(code, msg);
                    Logger.Companion.e("weixin_share 分享异常： code:" + code + " msg:" + msg);
                    return;
                }

                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.scene = intScene;
                req.transaction = transaction;
                req.message = mediaMessage;
                // Stored only when a request is actually sent, so failed builds leave the slot
                // untouched.
                m_lastShareBridge = bridge;
                m_iwxapi.sendReq(req);
            }
        });
    }

    @ApiJsInterface
    public void pay(final ApiContext bridge) throws Exception {
        if (!m_iwxapi.isWXAppInstalled()) {
            Logger.Companion.e("weixin_pay 微信未安装");
            throw new Exception("微信未安装");
        }
        PayReq req = new PayReq();
        req.appId = bridge.getStringParameter("appId");
        req.partnerId = bridge.getStringParameter("partnerId");
        req.prepayId = bridge.getStringParameter("prepayId");
        req.packageValue = bridge.getStringParameter("packageValue");
        req.nonceStr = bridge.getStringParameter("nonceStr");
        req.timeStamp = bridge.getStringParameter("timeStamp");
        req.sign = bridge.getStringParameter("sign");
        m_lastPayBridge = bridge;
        m_iwxapi.sendReq(req);
    }

    /**
     * 微信小程序支付
     * @param bridge
     */
    @ApiJsInterface
    public void miniProgramPay(final ApiContext bridge) throws Exception {
        if (!m_iwxapi.isWXAppInstalled()) {
            Logger.Companion.e("weixin_miniProgramPay 微信未安装");
            throw new Exception("微信未安装");
        }
        String userName = bridge.getStringParameter("userName");
        if (userName.equals("")) {
            bridge.setReturn(1, "缺少userName参数");
            Logger.Companion.e("weixin_miniProgramPay 缺少userName参数");
            return;
        }
        String pagePath = bridge.getStringParameter("path");
        if (pagePath.equals("")) {
            bridge.setReturn(1, "缺少pagePath参数");
            Logger.Companion.e("weixin_miniProgramPay 缺少pagePath参数");
            return;
        }
        int intMiniProgramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
        // Here type is read as a number: 1 gives test, 2 gives preview, anything else stays
        // release.
        int type = bridge.getParameter("type").asInt();
        if (type==1) {
            intMiniProgramType = WXMiniProgramObject.MINIPROGRAM_TYPE_TEST;
        } else if(type==2) {
            intMiniProgramType = WXMiniProgramObject.MINIPROGRAM_TYPE_PREVIEW;
        }
        String data = bridge.getStringParameter("data");
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req ();
        req.userName = userName;
        req.path = pagePath;
        // A null or empty data parameter becomes an empty extData.
        req.extData = !TextUtils.isEmpty(data) ? data : "";
        req.miniprogramType = intMiniProgramType;
        // The context is stored after sendReq and answered by the payment branch of
        // onOpenMiniProgramResp.
        m_iwxapi.sendReq(req);
        m_miniProgramPay = bridge;
    }

    @ApiJsInterface
    public void openWeb(final ApiContext bridge) throws Exception {
        if (!m_iwxapi.isWXAppInstalled()) {
            Logger.Companion.e("weixin_openWeb 微信未安装");
            throw new Exception("微信未安装");
        }

        String url = bridge.getStringParameter("url");
        if (url.equals("")) {
            // A missing url answers with code 10001, not the code 1 used by the mini program
            // calls.
            bridge.setReturn(10001, "缺少url参数");
            Logger.Companion.e("weixin_openWeb 缺少url参数");
            return;
        }

        OpenWebview.Req req = new OpenWebview.Req();
        req.url = url;
        m_lastShareBridge = bridge;
        // WeChat's response answers the call, in onOpenWebResp.
        m_iwxapi.sendReq(req);
    }

    @ApiJsInterface
    public void openMiniProgram(final ApiContext bridge) throws Exception {
        if (!m_iwxapi.isWXAppInstalled()) {
            Logger.Companion.e("weixin_openMiniProgram 微信未安装");
            throw new Exception("微信未安装");
        }
        String userName = bridge.getStringParameter("userName");
        if (userName.equals("")) {
            bridge.setReturn(1, "缺少userName参数");
            Logger.Companion.e("weixin_openMiniProgram 缺少userName参数");
            return;
        }

        String pagePath = bridge.getStringParameter("pagePath");
        if (pagePath.equals("")) {
            bridge.setReturn(1, "缺少pagePath参数");
            Logger.Companion.e("weixin_openMiniProgram 缺少pagePath参数");
            return;
        }

        int miniProgramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
        String type = bridge.getStringParameter("type");
        // Only the strings "1" (test) and "2" (preview) change the type; any other value, empty
        // included, keeps release.
        if (type != null) {
            if (type.equals("1")) {
                miniProgramType = WXLaunchMiniProgram.Req.MINIPROGRAM_TYPE_TEST;
            } else if (type.equals("2")) {
                miniProgramType = WXLaunchMiniProgram.Req.MINIPROGRAM_TYPE_PREVIEW;
            }
        }

        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = userName;
        req.path = pagePath;
        req.miniprogramType = miniProgramType;
        m_iwxapi.sendReq(req);
        m_lastShareBridge = bridge;
    }

    /**
     * Delegates to Image with center-crop scaling; the result or error code arrives through the
     * listener.
     */
    private void getBitmap(String url, int maxWidth, int maxHeight, final FinishListener<Bitmap> listener) {
        Image.getBitmapFromUrlAsync(m_context,url, "", maxWidth, maxHeight, Image.SCALE_CENTERCROP, listener);
    }

    /**
     * Builds a text message synchronously, using the text as title, description and body; an empty
     * text fails with code 1.
     */
    private void getMediaTextMessage(ApiContext bridge, FinishListener<WXMediaMessage> listener) {
        String text = bridge.getStringParameter("text");
        if (text.equals("")) {
            listener.onFinish(1, "缺少text参数",null);
            return;
        }

        WXTextObject textObj = new WXTextObject();
        WXMediaMessage msg = new WXMediaMessage();
        textObj.text = text;
        msg.title = text;
        msg.description = text;
        msg.mediaObject = textObj;
        listener.onFinish(0,"",msg);
    }
    private void getMediaImageMessage(ApiContext bridge, final FinishListener<WXMediaMessage> listener) {
        final String url = bridge.getStringParameter("url");
        // The size limits come as text; missing or non-numeric values such as "abc" fall back to
        // 0.
        String str_maxWidth = bridge.getStringParameter("maxWidth");
        String str_maxHeight = bridge.getStringParameter("maxHeight");
        int maxWidth = 0;
        int maxHeight = 0;

        if (str_maxWidth != null && !str_maxWidth.isEmpty()) {
            try {
                maxWidth = Integer.parseInt(str_maxWidth);
            } catch (NumberFormatException e) {
                maxWidth = 0;
            }
        }

        if (str_maxHeight != null && !str_maxHeight.isEmpty()) {
            try {
                maxHeight = Integer.parseInt(str_maxHeight);
            } catch (NumberFormatException e) {
                maxHeight = 0;
            }
        }
        if (url == null || url.equals("")) {
            listener.onFinish(1, "缺少url参数", null);
            return;
        }

        // Accepts only an http(s) URL or a base64 data URI such as data:image/png;base64,AAAA;
        // anything else fails with code 2.
        if (url.matches("^(http|https)://.+$") || url.matches("^data:image/.+;base64,(.+)$")) {
            // ok
        } else {
            listener.onFinish(2, "不是有效的图片URL", null);
            return;
        }
        if (url.matches("^(http|https)://.+$")) {
            Log.d("koma","网络图片链接,src:"+url);
            // Network images load asynchronously, and a load error is forwarded with its own code
            // and message.
            getBitmap(url, maxWidth, maxHeight, new FinishListener<Bitmap>() {
                @Override
                public void onFinish(int code, String msg, Bitmap bitmap) {
                    if (code != 0) {
                        listener.onFinish(code, msg, null);
                        return;
                    }
                    WXImageObject imgObj = new WXImageObject(bitmap);
                    WXMediaMessage mediaMsg = new WXMediaMessage();
                    mediaMsg.mediaObject = imgObj;
                    listener.onFinish(0,"",mediaMsg);
                }
            });
        } else if (url.matches("^data:image/.+;base64,(.+)$")) {
            Log.d("koma","图片链接,src: base64");
            // The replacement keeps only the capture group, the payload after "base64,"; for
            // data:image/png;base64,AAAA that leaves AAAA.
            String base64 = url.replaceAll("^data:image/.+;base64,(.+)$","$1");
            byte[] data = Base64.decode(base64, Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            WXImageObject imgObj = new WXImageObject(bitmap);
            WXMediaMessage msg = new WXMediaMessage();
            msg.mediaObject = imgObj;
            listener.onFinish(0, "", msg);
            // In this branch the listener runs synchronously, so the bitmap is recycled only after
            // onFinish has returned.
            if (bitmap != null) {
                bitmap.recycle();
            }
        } else {
            Log.d("koma","图片链接非法,src:"+url);
            //不是有效的图片地址
            listener.onFinish(1001,"不是有效的图片URL",null);
        }
    }

    /**
     * Builds a link message; title and url are required and description is optional.
     */
    private void getMediaWebpageMessage(ApiContext bridge, final FinishListener<WXMediaMessage> listener) {
        final String title = bridge.getStringParameter("title");
        if (title.equals("")) {
            listener.onFinish(1,"缺少title参数",null);
            return;
        }
        final String url = bridge.getStringParameter("url");
        if (url.equals("")) {
            listener.onFinish(1,"缺少url参数",null);
            return;
        }

        final String description = bridge.getStringParameter("description");
        final String thumb = bridge.getStringParameter("thumb");
        // A thumbnail is fetched only for http or https thumbs, scaled to 200 by 200; other values
        // give a message without one.
        if (!thumb.equals("") && (thumb.startsWith("http://") || thumb.startsWith("https://"))) {
            getBitmap(thumb, 200, 200, new FinishListener<Bitmap>() {
                @Override
                public void onFinish(int code, String msg, Bitmap bitmap) {
                    WXWebpageObject webObj = new WXWebpageObject();
                    webObj.webpageUrl = url;
                    WXMediaMessage pageMsg = new WXMediaMessage();
                    pageMsg.title = title;
                    if (!description.equals("")) {
                        pageMsg.description = description;
                    }
                    if (bitmap!=null) {
                        pageMsg.setThumbImage(bitmap);
                    }
                    pageMsg.mediaObject = webObj;
                    listener.onFinish(0, "", pageMsg);
                }
            });
        } else {
            WXWebpageObject webObj = new WXWebpageObject();
            webObj.webpageUrl = url;
            WXMediaMessage msg = new WXMediaMessage();
            msg.title = title;
            if (!description.equals("")) {
                msg.description = description;
            }
            msg.mediaObject = webObj;
            listener.onFinish(0,"",msg);
        }
    }

    /**
     * Builds a mini program card; title, url, userName, pagePath and thumb are required and each
     * missing one fails with code 1.
     */
    private void getMediaMiniProgramMessage(ApiContext bridge, final FinishListener<WXMediaMessage> listener) {
        final String title = bridge.getStringParameter("title");
        if (title.equals("")) {
            listener.onFinish(1, "缺少title参数", null);
            return;
        }
        final String url = bridge.getStringParameter("url");
        if (url.equals("")) {
            listener.onFinish(1, "缺少url参数", null);
            return;
        }
        final String desc = bridge.getStringParameter("description");

        final String userName = bridge.getStringParameter("userName");
        if (userName.equals("")) {
            listener.onFinish(1, "缺少userName参数", null);
            return;
        }
        final String pagePath = bridge.getStringParameter("pagePath");
        if (pagePath.equals("")) {
            listener.onFinish(1, "缺少pagePath参数", null);
            return;
        }

        // Only the exact string "1" turns withShareTicket on.
        boolean withShareTicket = bridge.getStringParameter("withShareTicket").equals("1");
        final WXMiniProgramObject miniProgramObj = new WXMiniProgramObject();
        miniProgramObj.webpageUrl = url;
        miniProgramObj.userName = userName;
        miniProgramObj.path = pagePath;
        miniProgramObj.withShareTicket = withShareTicket;

        int miniProgramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
        // Same mapping as openMiniProgram but from the "miniProgramType" parameter: "1" test, "2"
        // preview, otherwise release.
        String typeParam = bridge.getStringParameter("miniProgramType");
        if (typeParam != null) {
            if (typeParam.equals("1")) {
                miniProgramType = WXLaunchMiniProgram.Req.MINIPROGRAM_TYPE_TEST;
            } else if (typeParam.equals("2")) {
                miniProgramType = WXLaunchMiniProgram.Req.MINIPROGRAM_TYPE_PREVIEW;
            }
        }
        miniProgramObj.miniprogramType = miniProgramType;
        final WXMediaMessage msg = new WXMediaMessage(miniProgramObj);
        msg.title = title;
        msg.description = desc;

        // The thumb check runs after the message is built, so an empty thumb still fails the whole
        // build.
        String thumb = bridge.getStringParameter("thumb");
        if (thumb.equals("")) {
            listener.onFinish(1, "缺少thumb参数", null);
            return;
        }

        // A base64 thumb is decoded straight into thumbData bytes, with no bitmap step or scaling.
        if (thumb.matches("^data:image/.+;base64,(.+)$")) {
            String base64 = thumb.replaceAll("^data:image/.+;base64,(.+)$","$1");
            msg.thumbData = Base64.decode(base64, Base64.DEFAULT);
            listener.onFinish(0,"", msg);
        } else if (thumb.matches("^(http|https)://.+$")) {
            // A network thumb is loaded at 500 by 400; as with web pages, a failed load still
            // sends the card without a thumbnail.
            getBitmap(thumb, 500, 400, new FinishListener<Bitmap>() {
                @Override
                public void onFinish(int code, String msgText, Bitmap bitmap) {
                    if (bitmap != null) {
                        msg.setThumbImage(bitmap);
                    }
                    listener.onFinish(0, "", msg);
                }
            });
        } else {
            // A thumb that is neither a data URI nor http(s) is ignored and the card is sent
            // without one.
            listener.onFinish(0, "", msg);
        }
    }

    /**
     * Picks a builder from "type". The mini program builder is also chosen when a non-empty
     * "miniprogram" parameter is present, for example type "" with miniprogram "1", but only after
     * image, text and webpage have been ruled out.
     */
    private void getMediaMessage(ApiContext bridge, FinishListener<WXMediaMessage> listener) {
        String type = bridge.getStringParameter("type");
        if (type.equals("image")) {
            this.getMediaImageMessage(bridge, listener);
        } else if (type.equals("text")) {
            this.getMediaTextMessage(bridge, listener);
        } else if (type.equals("webpage")) {
            this.getMediaWebpageMessage(bridge, listener);
        } else if (type.equals("miniprogram") || !bridge.getStringParameter("miniprogram").equals("")) {
            this.getMediaMiniProgramMessage(bridge, listener);
        } else {
            listener.onFinish(1,"不合法的type参数: " + type, null);
        }
    }

    /**
     * Does nothing when no auth call is pending, so a second response for the same call is ignored
     * after the slot is cleared.
     */
    public static void onAuthResp(SendAuth.Resp response) throws Exception {
        if (m_lastAuthBridge == null) {
            return;
        }

        if (response.errCode != 0) {
            // A failure passes WeChat's own code and errStr through, with an empty value.
            m_lastAuthBridge.setReturn(response.errCode, response.errStr, "");
            Logger.Companion.e("weixin_onAuthResp 失败： code:" + response.errCode + " msg:" + response.errStr);
            m_lastAuthBridge = null;
            return;
        }

        // On success the login code, country, echoed state and url go back as a map with code 0.
        WritableMap map = Arguments.createMap();
        map.putString("code", response.code);
        map.putString("country", response.country);
        map.putString("state", response.state);
        map.putString("url", response.url);

        m_lastAuthBridge.setReturn(0, "", map);
        m_lastAuthBridge = null;
    }

    /**
     * A user cancel is mapped to the constant cancel code and message, other failures pass
     * WeChat's code through, and success answers code 0 with no value.
     */
    public static void onSendMessageResp(SendMessageToWX.Resp response) {
        if (m_lastShareBridge == null) {
            return;
        }

        if (response.errCode != 0) {
            if (response.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                m_lastShareBridge.setReturn(Constant.ERROR_USER_CANCEL_CODE, Constant.ERROR_USER_CANCEL_MSG, "");
            } else {
                m_lastShareBridge.setReturn(response.errCode, response.errStr, "");
            }
            Logger.Companion.e("weixin_onSendMessageResp 失败： code:" + response.errCode + " msg:" + response.errStr);
            m_lastShareBridge = null;
            return;
        }

        m_lastShareBridge.setReturn(0, "");
        m_lastShareBridge = null;
    }

    /**
     * Follows the same pattern as onSendMessageResp, on the same shared slot.
     */
    public static void onOpenWebResp(OpenWebview.Resp response) {
        if (m_lastShareBridge == null) {
            return;
        }

        if (response.errCode != 0) {
            if (response.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                m_lastShareBridge.setReturn(Constant.ERROR_USER_CANCEL_CODE, Constant.ERROR_USER_CANCEL_MSG, "");
            } else {
                m_lastShareBridge.setReturn(response.errCode, response.errStr, "");
            }
            Logger.Companion.e("weixin_onOpenWebResp 失败： code:" + response.errCode + " msg:" + response.errStr);
            m_lastShareBridge = null;
            return;
        }
        m_lastShareBridge.setReturn(0, "");
        m_lastShareBridge = null;
    }

    /**
     * The SDK result and the mini program's own extMsg JSON both count here. Fields are read in
     * order, so a missing key leaves that field and later ones at their defaults; for example,
     * JSON with type and errmsg but no code leaves code at -1 and msg and data empty.
     */
    public static void onOpenMiniProgramResp(WXLaunchMiniProgram.Resp response) {
        String msg = "";
        int code = -1;
        String data = "";
        String type = "";
        try {
            JSONObject obj = new JSONObject(response.extMsg);
            type = obj.getString("type");
            code = obj.getInt("code");
            msg = obj.getString("errmsg");
            data = obj.getString("data");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // extMsg type "payment" routes to the miniProgramPay context; every other case, including
        // unparsable JSON, routes to the shared slot.
        if (TextUtils.equals(type, "payment")) {
            if (m_miniProgramPay == null) { return; }
            if (response.errCode != 0) {
                if (response.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                    m_miniProgramPay.setReturn(Constant.ERROR_USER_CANCEL_CODE, Constant.ERROR_USER_CANCEL_MSG, "");
                } else {
                    // Non-cancel failures report code, message and data from extMsg, not
                    // response.errCode.
                    m_miniProgramPay.setReturn(code, msg, data);
                }
                Logger.Companion.e("weixin_onOpenMiniProgramResp 失败： code:" + response.errCode + " msg:" + response.errStr);
                m_miniProgramPay = null;
                return;
            }
            // Success also reports the code from extMsg, so a result without "code" is answered
            // with -1.
            m_miniProgramPay.setReturn(code, msg, data);
            m_miniProgramPay = null;
            return;
        }


        if (m_lastShareBridge == null) {
            return;
        }

        if (response.errCode != 0) {
            if (response.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                m_lastShareBridge.setReturn(Constant.ERROR_USER_CANCEL_CODE, Constant.ERROR_USER_CANCEL_MSG, "");
            } else {
                m_lastShareBridge.setReturn(response.errCode, response.errStr, "");
            }
            Logger.Companion.e("weixin_onOpenMiniProgramResp 失败： code:" + response.errCode + " msg:" + response.errStr);
            m_lastShareBridge = null;
            return;
        }

        // Success on the shared slot returns the raw extMsg text as "extraData".
        WritableMap map = Arguments.createMap();
        try {
            map.putString("extraData", response.extMsg);
        } catch (Exception e) {
            e.printStackTrace();
        }

        m_lastShareBridge.setReturn(0, "", map);
        m_lastShareBridge = null;
    }

    /**
     * Passes WeChat's code and errStr through unchanged, with no cancel mapping, and logs every
     * answer, success included, at error level.
     */
    public static void onPayResp(PayResp response) {
        ApiContext bridge = m_lastPayBridge;
        if (bridge == null) {
            return;
        }
        bridge.setReturn(response.errCode, response.errStr, "");
        Logger.Companion.e("weixin_onPayResp 执行： code:" + response.errCode + " msg:" + response.errStr);
        m_lastPayBridge = null;
    }

    /**
     * Routes a response by its class to the matching handler; other response types are ignored,
     * and any exception a handler throws is printed and not rethrown.
     */
    public static void onResp(BaseResp response) {
        try {
            if (response instanceof SendAuth.Resp) {
                onAuthResp((SendAuth.Resp) response);
            } else if (response instanceof SendMessageToWX.Resp) {
                onSendMessageResp((SendMessageToWX.Resp) response);
            } else if (response instanceof OpenWebview.Resp) {
                onOpenWebResp((OpenWebview.Resp) response);
            } else if (response instanceof PayResp) {
                onPayResp((PayResp) response);
            } else if (response instanceof WXLaunchMiniProgram.Resp) {
                onOpenMiniProgramResp((WXLaunchMiniProgram.Resp) response);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
