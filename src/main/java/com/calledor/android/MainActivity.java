/*
 * Shows one web-backed page per activity and forwards the activity's lifecycle events to it and to
 * the analytics and push SDKs. onCreate registers the activity with NavigationApi, shows a
 * progress layout and colors the status bar. On the first onResume only, a 100 ms timer reads the
 * "url" extra and builds the page: a HomePage for "/", or an OtherPage for any other url. It then
 * replaces the progress layout with that page and opens "nextUrl" if one was passed. Results, new
 * intents and the back key go to the page once it exists; cookies are saved on every pause.
 */
package com.calledor.android;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import cn.jpush.android.api.JPushInterface;

import com.jaeger.library.StatusBarUtil;
import com.tencent.smtt.sdk.CookieManager;
import com.umeng.analytics.MobclickAgent;
import com.calledor.android.api.NavigationApi;
import com.calledor.android.page.HomePage;
import com.calledor.android.page.OtherPage;
import com.calledor.android.page.Page;
import com.calledor.android.util.CookieStore;
import com.calledor.android.util.FinishListener;
import com.calledor.android.util.Timer;

public class MainActivity extends Activity {
    /**
     * Stays null until the delayed callback in onResume builds it, so every forwarding method
     * checks for null first.
     */
    Page m_page;
    /**
     * Guards page creation so that later resumes, such as returning from another activity, keep
     * the existing page instead of building a new one.
     */
    boolean m_hasAppear;

    public MainActivity() {
        m_hasAppear = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Paired with onActivityDestroy in onDestroy; NavigationApi.getActivityCount below depends
        // on this registration.
        NavigationApi.onActivityCreate(this);

        // The progress layout stays on screen until setContentView swaps in the page inside the
        // timer callback.
        setContentView(R.layout.view_progress);

        StatusBarUtil.setColor(this, 0xff8c7fee ,0);
    }

    @Override
    public void onResume() {
        super.onResume();

        MobclickAgent.onResume(this);
        JPushInterface.onResume(this);

        Log.d("app_trace", "onResume " + CookieManager.getInstance().getCookie("http://dev.example/"));
        if(!m_hasAppear) {
            // The page is built 100 ms later on the timer's callback rather than here, with the
            // activity as its context.
            Timer.sleep(MainActivity.this, 100, new FinishListener<Object>() {
                @Override
                public void onFinish(int code, String msg, Object data) {
                    String url = getIntent().getStringExtra("url");
                    Log.d("app_trace", "onCreate " + url);

                    if(url.equals("/")) {
                        //the home page is only shown when this is the sole activity
                        if (NavigationApi.getActivityCount() != 1) {
                            // The activity closes without setting a page, so m_page stays null
                            // until the activity is gone.
                            finish();
                            return;
                        }

                        m_page = new HomePage(MainActivity.this);
                    } else {
                        m_page = new OtherPage(MainActivity.this, url);
                    }

                    setContentView((View) m_page);

                    // Read after the page is in place, so navigation to nextUrl starts from a
                    // screen that already exists.
                    String nextUrl = getIntent().getStringExtra("nextUrl");
                    if(nextUrl != null) {
                        NavigationApi.go(nextUrl);
                    }
                }
            });
        }

        // Set before the timer fires, so a second resume within the 100 ms cannot schedule a
        // second page build.
        m_hasAppear = true;
    }

    @Override
    public void onPause() {
        super.onPause();

        MobclickAgent.onPause(this);
        JPushInterface.onPause(this);

        Log.d("app_trace", "onPause ");
        // Runs on every pause, so cookies are written each time the activity leaves the
        // foreground.
        CookieStore.store(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Log.d("app_trace", "onDestroy ");
        NavigationApi.onActivityDestroy(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if(m_page != null) {
            m_page.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if(m_page != null) {
            m_page.onNewIntent(intent);
        }
    }

    @Override
    public void onBackPressed() {
        // Super is not called, so the back key never closes the activity by itself; the page
        // decides, and nothing happens while m_page is null.
        if(m_page != null) {
            m_page.onBackPressed();
        }
    }

    //reset configuration to defaults so the font scale stays at 1.0
    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        Configuration config = new Configuration();
        config.setToDefaults();

        // Runs on every resource lookup, so each call replaces this Resources object's
        // configuration with default values before returning it.
        res.updateConfiguration(config, res.getDisplayMetrics());
        return res;
    }
}
