/*
 * Exposes Weibo sharing to the JavaScript bridge: each method marked as a JS interface receives an
 * ApiContext, reads its string parameters and answers through setReturn. A single IWBAPI instance
 * is held statically; initWeiboSdk creates it, and the constructor calls initWeiboSdk. Sharing is
 * asynchronous. share asks getMediaMessage to build a media object, and only type "webpage" is
 * accepted, with its thumbnail fetched from a URL. It then attaches the text, sends the message
 * and stores the context, so ShareCallback can later report completion, error or cancel and then
 * clear it.
 */
package com.calledor.android.api;

import android.content.Context;
import android.graphics.Bitmap;

import com.facebook.react.bridge.ReactContext;
import com.sina.weibo.sdk.api.MediaObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.common.UiError;
import com.sina.weibo.sdk.openapi.IWBAPI;
import com.sina.weibo.sdk.openapi.WBAPIFactory;
import com.sina.weibo.sdk.share.WbShareCallback;
import com.calledor.android.bridge.ApiContext;
import com.calledor.android.bridge.ApiJsInterface;
import com.calledor.android.lib_common.Constant;
import com.calledor.android.tracking.logger.Logger;
import com.calledor.android.util.FinishListener;
import com.calledor.android.util.Image;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.UUID;

public class WeiboApi {
    /**
     * Shared by every instance and exposed through getWeiboSdk; it stays null until initWeiboSdk
     * first runs.
     */
    private static IWBAPI ms_weiboapi = null;
    public static IWBAPI getWeiboSdk() {
        return ms_weiboapi;
    }
    private ReactContext m_context;
    /**
     * Constructing an instance registers the SDK, so isInstall and share can use ms_weiboapi
     * afterwards.
     */
    public WeiboApi(ReactContext context) {
        super();
        m_context = context;
        WeiboApi.initWeiboSdk(m_context);
    }
    @ApiJsInterface
    public void isInstall(final ApiContext context) {
        // Answers with code 0 in both branches; the third value carries whether the Weibo app is
        // installed.
        if(ms_weiboapi.isWBAppInstalled()) {
            context.setReturn(0, "", true);
        }
        else {
            context.setReturn(0, "", false);
        }
    }

    /**
     * Static so the static nested ShareCallback can reach it. It holds at most one pending share,
     * so a second share before any callback replaces the first context and only the latest caller
     * gets a result.
     */
    private static ApiContext m_lastShareContext;
    @ApiJsInterface
    public void share(final ApiContext context) throws Exception {
        // Errors from building the media object are returned at once; a successful send is
        // answered only later, through ShareCallback.
        getMediaMessage(context, new FinishListener<MediaObject>() {
            @Override
            public void onFinish(int error, String errMsg, MediaObject mediaObject) {
                if (error != 0) {
                    context.setReturn(error, errMsg);
                    Logger.Companion.e("weibo_" + "share 分享异常： code:"+error+" msg:"+errMsg);
                    return;
                }

                WeiboMultiMessage weiboMessage = new WeiboMultiMessage();

                TextObject textObject = new TextObject();
                String url = context.getStringParameter("url");
                String text = context.getStringParameter("text");
                textObject.text = (url == null || url.isEmpty()? text : text + " " + url);
                weiboMessage.textObject = textObject;

                weiboMessage.mediaObject = mediaObject;

                // 发送请求消息到微博，唤起微博分享界面
                ms_weiboapi.shareMessage(m_context.getCurrentActivity(), weiboMessage, false);

                // ShareCallback reads this context to answer the JS caller once Weibo reports the
                // outcome.
                m_lastShareContext = context;
            }
        });
    }

    /**
     * Weibo's share result handler. Each callback answers the stored context once and then clears
     * it, and it does nothing when no share is pending, so repeated callbacks are ignored.
     */
    public static class ShareCallback implements WbShareCallback {
        @Override
        public void onComplete() {
            if(m_lastShareContext == null){
                return;
            }
            m_lastShareContext.setReturn(0, "");
	        m_lastShareContext = null;
        }

        @Override
        public void onError(UiError error) {
            if(m_lastShareContext == null){
                return;
            }
            m_lastShareContext.setReturn(error.errorCode, error.errorMessage);
            Logger.Companion.e("weibo_" + "ShareCallback onError： code:"+error.errorCode+" msg:"+error.errorMessage);
            m_lastShareContext = null;
        }

        @Override
        public void onCancel() {
            if(m_lastShareContext == null){
                return;
            }
	        // User cancellation is reported with the app-wide cancel code and message rather than
	        // a Weibo error code.
	        m_lastShareContext.setReturn(Constant.ERROR_USER_CANCEL_CODE, Constant.ERROR_USER_CANCEL_MSG);
            Logger.Companion.e("weibo_" + "ShareCallback onCancel");
	        m_lastShareContext = null;
        }
    }

    /**
     * Only the first call creates and registers the API with the app key, redirect URL and scope
     * list; later calls keep the existing instance.
     */
    public static void initWeiboSdk(Context context) {
        if (ms_weiboapi == null) {
            AuthInfo authInfo = new AuthInfo(context, Constant.SDK_WEIBO_APPID, "https://api.weibo.com/oauth2/default.html", "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
            ms_weiboapi = WBAPIFactory.createWBAPI(context);
            ms_weiboapi.registerApp(context, authInfo);
        }
    }

    private void getBitmap(String url, final FinishListener <Bitmap> cb) {
        // The thumbnail is loaded asynchronously and center-cropped to 200 by 200 before being
        // handed to cb.
        Image.getBitmapFromUrlAsync(m_context, url, "", 200, 200, Image.SCALE_CENTERCROP, cb);
    }

    /**
     * Fails with code 1 when title or url is empty; description and thumb are passed on even when
     * empty.
     */
    private void getMediaWebpageMessage(final ApiContext context, final FinishListener<MediaObject> cb) {
        final String title = context.getStringParameter("title");
        if (title.equals("")) {
            cb.onFinish(1, "缺少title参数", null);
            return;
        }
        final String description = context.getStringParameter("description");
        final String url = context.getStringParameter("url");
        if (url.equals("")) {
            cb.onFinish(1, "缺少url参数", null);
            return;
        }
        getBitmap(context.getStringParameter("thumb"), new FinishListener<Bitmap>() {
            @Override
            public void onFinish(int error, String errMsg, Bitmap bitmap) {
                WebpageObject webpage = new WebpageObject();
                // A random UUID gives each shared webpage a fresh identifier.
                webpage.identify = UUID.randomUUID().toString();
                webpage.title = title;
                webpage.description = description;

                if (bitmap != null) {
                    ByteArrayOutputStream thumbStream = null;
                    try {
                        thumbStream = new ByteArrayOutputStream();
                        // Compressed as JPEG at quality 85; a compression failure is only printed
                        // and leaves thumbData unset.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, thumbStream);
                        webpage.thumbData = thumbStream.toByteArray();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            if (thumbStream != null) {
                                thumbStream.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                webpage.actionUrl = url;
                cb.onFinish(0, "", webpage);
            }
        });
    }

    /**
     * Dispatches on the "type" parameter; any value other than "webpage" fails with code 1, and
     * the message includes the rejected type.
     */
    private void getMediaMessage(final ApiContext context, final FinishListener<MediaObject> cb) {
        String type = context.getStringParameter("type");

        if (type.equals("webpage")) {
            getMediaWebpageMessage(context, cb);
        }
        else {
            cb.onFinish(1, "不合法的type参数: " + type, null);
        }
    }
}
