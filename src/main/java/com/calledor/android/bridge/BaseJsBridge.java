/*
 * Keeps a registry from paths such as "/meta/has" to reflected API methods and dispatches calls to
 * them. The constructor creates the API objects, routes permission results to three of them and
 * registers each object under its path prefix. Subclasses add their own entries after super
 * returns and implement invokeBridge to pick the thread. From there they call invokeInnerBridge,
 * which sets the async flag on the ApiContext and invokes the method. A failure inside the call is
 * answered with code 1 through that same ApiContext.
 */
package com.calledor.android.bridge;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.ReactContext;
import com.tencent.bugly.crashreport.CrashReport;
import com.calledor.android.HomeActivity;
import com.calledor.android.api.AlipayApi;
import com.calledor.android.api.DeviceApi;
import com.calledor.android.api.FaceVerifyApi;
import com.calledor.android.api.FastLoginApi;
import com.calledor.android.api.FileApi;
import com.calledor.android.api.ImageApi;
import com.calledor.android.api.JpushApi;
import com.calledor.android.api.SystemApi;
import com.calledor.android.api.UiDialogApi;
import com.calledor.android.api.UmengApi;
import com.calledor.android.api.VisitApi;
import com.calledor.android.api.WeiboApi;
import com.calledor.android.api.WeixinApi;
import com.calledor.android.tracking.logger.Logger;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pub.devrel.easypermissions.EasyPermissions;

public abstract class BaseJsBridge {

    /**
     * The key is the prefix plus the method name; put replaces an earlier entry with the same key,
     * so the last registration wins.
     */
    protected Map<String, InterfaceMethod> m_interface = new HashMap<>();

    protected Map<String, InterfaceMethod> getInterface() {
        return m_interface;
    }

    protected abstract void invokeBridge(InterfaceMethod method, ApiContext bridge);

    /**
     * On success the API method must call setReturn itself; this method only answers when the
     * reflective call throws.
     */
    protected void invokeInnerBridge(InterfaceMethod method, ApiContext bridge) {
        try {
            bridge.setIsAsync(method.m_isAsyncInterface);
            method.m_method.invoke(method.m_target, bridge);
        } catch (InvocationTargetException e) {

            // The API method threw, so its own exception's message becomes the reply; unlike the
            // branch below, it is logged but not posted to crash reporting.
            bridge.setReturn(1, e.getCause().getMessage());
            Logger.Companion.e("invokeInnerBridge InvocationTargetException异常：" + e.getMessage());
            e.printStackTrace();

        } catch (Exception e) {

            // The reflective call itself failed, e.g. a wrong argument or access error; this case
            // is posted to crash reporting before the reply.
            CrashReport.postCatchedException(e);
            bridge.setReturn(1, e.getMessage());
            Logger.Companion.e("invokeInnerBridge Exception异常：" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Runs before the subclass constructor body, so subclass fields such as the web view are still
     * unset while the API objects register.
     */
    public BaseJsBridge(ReactContext reactContext) {
        importMetaJavascript(reactContext);
    }

    private void importMetaJavascript(ReactContext reactContext) {
        UiDialogApi uiDialogApi = new UiDialogApi(reactContext);
        WeixinApi weixinApi = new WeixinApi(reactContext);
        AlipayApi alipayApi = new AlipayApi(reactContext);
        WeiboApi weiboApi = new WeiboApi(reactContext);
        JpushApi jpushApi = new JpushApi(reactContext);
        FaceVerifyApi faceVerifyApi = new FaceVerifyApi(reactContext);
        DeviceApi deviceApi = new DeviceApi(reactContext);
        FileApi fileApi = new FileApi(reactContext);
        ImageApi imageApi = new ImageApi(reactContext);
        SystemApi systemApi = new SystemApi(reactContext);
        VisitApi visitApi = new VisitApi(reactContext);
        FastLoginApi fastLoginApi = new FastLoginApi(reactContext);
        UmengApi umengApi = new UmengApi(reactContext);

        // React Native is preloaded before any HomeActivity exists, so the listener is kept for
        // every HomeActivity to come.
        {
            // Only the image, face-verify and file APIs receive grant and deny results; the raw
            // result callback is only logged.
            HomeActivity.addOnPermissionsListener(new EasyPermissions.PermissionCallbacks() {
                @Override
                public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                    Log.d("BaseJsBridge","onRequestPermissionsResult");
                }

                @Override
                public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {

                    imageApi.onPermissionsGranted(requestCode, perms);
                    faceVerifyApi.onPermissionsGranted(requestCode, perms);
                    fileApi.onPermissionsGranted(requestCode, perms);
                }

                @Override
                public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
                    imageApi.onPermissionsDenied(requestCode, perms);
                    faceVerifyApi.onPermissionsDenied(requestCode, perms);
                    fileApi.onPermissionsDenied(requestCode, perms);
                }
            });
        }

        importJavascriptInterface("/ui/dialog", uiDialogApi);
        importJavascriptInterface("/weixin", weixinApi);
        importJavascriptInterface("/alipay", alipayApi);
        importJavascriptInterface("/weibo", weiboApi);
        importJavascriptInterface("/file", fileApi);
        importJavascriptInterface("/jpush", jpushApi);
        importJavascriptInterface("/image", imageApi);
        importJavascriptInterface("/system", systemApi);
        importJavascriptInterface("/visit", visitApi);
        importJavascriptInterface("/fastLoginV2", fastLoginApi);
        importJavascriptInterface("/faceVerify", faceVerifyApi);
        importJavascriptInterface("/device", deviceApi);
        importJavascriptInterface("/umeng", umengApi);
    }

    /**
     * Scans public methods, inherited ones included. A method is registered when it carries either
     * bridge annotation and takes exactly one parameter that accepts an ApiContext; any other
     * method is skipped silently.
     */
    protected void importJavascriptInterface(String path, Object target) {

        // 通过反射收集带注解的方法
        Method[] methods = target.getClass().getMethods();

        for(Method method : methods) {

            boolean isJsInterface = false;
            boolean isAsyncInterface = false;
            // Stops at the first matching annotation, so a method with both is classed by
            // whichever one getAnnotations returns first.
            for(Annotation annotation : method.getAnnotations()) {

                if (annotation.annotationType().isAssignableFrom(ApiJsInterface.class)) {
                    isJsInterface = true;
                    break;
                }

                if (annotation.annotationType().isAssignableFrom(ApiJsAsyncInterface.class)) {
                    isAsyncInterface = true;
                    break;
                }
            }

            // 合法检查
            if (!isJsInterface && !isAsyncInterface) {
                continue;
            }

            Class<?>[] parameterTypes = method.getParameterTypes();
            if (parameterTypes.length != 1) {
                continue;
            }
            // Accepts ApiContext or a supertype such as Object, because the invoker passes an
            // ApiContext subclass.
            if (!parameterTypes[0].isAssignableFrom(ApiContext.class)) {
                continue;
            }

            // E.g. path "/meta" and method has give "/meta/has"; overloads with the same name
            // share one key, and only one of them survives.
            String interfaceUrl = path + "/" + method.getName();
            m_interface.put(interfaceUrl, new InterfaceMethod(target, method, isAsyncInterface));
        }
    }
}
