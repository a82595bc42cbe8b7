/*
 * Configures the window's system bars for the activities built on it, picking flags by API level
 * in setStatusBarStyle. On Lollipop and later it draws content behind a transparent status bar and
 * hides the navigation bar. From Marshmallow on it also switches to dark status-bar icons unless
 * the mode is "black". Older releases only get the navigation bar hidden. A reflective
 * system-property read decides whether the translucent-status flag is cleared first.
 */
package com.tencent.cloud.huiyansdkface.facelight.ui.base;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

import java.lang.reflect.Method;

/**
 * 状态栏控制基类
 */
public abstract class StatusBarActivity extends Activity {

    /**
     * Calls the hidden SystemProperties.get through reflection; any failure, such as a missing
     * class or method, returns an empty string, so isEmotionUi then answers false.
     */
    private String getEmuiVersion(){
        try {
            Class<?> clz = Class.forName("android.os.SystemProperties");
            Method method = clz.getDeclaredMethod("get", String.class);
            return (String) method.invoke(clz, "ro.build.version.emui");
        } catch (Exception e) {
            return "";
        }
    }

    private boolean isEmotionUi(){
        return "EmotionUI_3.1".equals(getEmuiVersion());
    }

    /**
     * 设置状态栏样式，6.0以上非black模式使用黑色字体图标
     * @param mode black 或其他
     */
    public void setStatusBarStyle(String mode) {
        // Covers SDK 12 to 18 only: SDK 11 and below, and 19 and 20, fall through to the final
        // branch.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {//5.0及以上
            View decorView = getWindow().getDecorView();
            // On a device reporting exactly that version the translucent-status flag stays set.
            if (!isEmotionUi()) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }

            int vis = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            //6.0以上修改状态栏字体颜色
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !"black".equals(mode)) {
                // Replaces vis rather than adding to it, so LAYOUT_STABLE is dropped when
                // LIGHT_STATUS_BAR is added.
                vis = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            decorView.setSystemUiVisibility(vis);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(Color.TRANSPARENT);//设置透明
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);//隐藏导航栏
        }
    }

}
