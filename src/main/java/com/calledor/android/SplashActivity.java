/*
 * Runs the launch screen. It shows a splash image and holds all app and SDK startup behind a
 * privacy-protocol consent dialog. Once consent is known, it routes to a first-run guide, a timed
 * ad, or straight to HomeActivity. Control flows onCreate → goSplash → initReview →
 * startPrivacyDialog. goSplash only stores the routing step in listener, and either the
 * already-accepted branch or agreePrivacy runs it after initRN, initSDK and upReportData. For two
 * channels, a review-info response sets the "gl" flag in mLaunchOptions, which initSDK passes to
 * the React Native preload. Declining opens BrowseActivity, and a RESULT_OK return restarts the
 * consent check.
 */
package com.calledor.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jiguang.api.utils.JCollectionAuth;
import cn.jiguang.verifysdk.api.JVerificationInterface;
import cn.jpush.android.api.JPushInterface;
import cn.reactnative.modules.update.UpdateContext;
import cn.reactnative.modules.update.UpdatePackage;

import com.BV.LinearGradient.LinearGradientPackage;
import com.RNFetchBlob.RNFetchBlobPackage;
import com.airbnb.android.react.lottie.LottiePackage;
import com.baidu.mobstat.StatService;
import com.beefe.picker.PickerViewPackage;
import com.bumptech.glide.Glide;
import com.meldara.support.permission.PmManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.horcrux.svg.SvgPackage;
import com.lmy.smartrefreshlayout.SmartRefreshLayoutPackage;
import com.reactnativecommunity.asyncstorage.AsyncStoragePackage;
import com.reactnativecommunity.netinfo.NetInfoPackage;
import com.swmansion.gesturehandler.react.RNGestureHandlerPackage;
import com.swmansion.reanimated.ReanimatedPackage;
import com.tencent.bugly.crashreport.CrashReport;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;
import com.calledor.android.api.WeixinApi;
import com.calledor.android.lib_common.Constant;
import com.calledor.android.lib_common.utils.GsonUtils;
import com.calledor.android.lib_common.utils.LogUtil;
import com.calledor.android.lib_common.utils.SharedUtils;
import com.calledor.android.lib_common.utils.Store;
import com.calledor.android.lib_common.utils.SystemInfo;
import com.calledor.android.net.AgreementDetailEntity;
import com.calledor.android.net.ReviewInfo;
import com.calledor.android.rn.RNCApiPackage;
import com.calledor.android.rn.RNCWebViewPackage;
import com.calledor.android.rn.RNRootViewPreLoader;
import com.calledor.android.server.AdStatisticsInfo;
import com.calledor.android.server.HomePageInfo;
import com.calledor.android.server.ReportAppData;
import com.calledor.android.tracking.logger.Logger;
import com.calledor.android.ui.Banner;
import com.calledor.android.util.DensityUtil;
import com.calledor.android.util.FinishListener;
import com.calledor.android.util.Image;
import com.calledor.android.util.Network;
import com.calledor.android.util.Timer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class SplashActivity extends Activity implements EasyPermissions.PermissionCallbacks {

    /**
     * Request code for BrowseActivity, which is started when the user declines the privacy terms;
     * onActivityResult matches it to re-run the consent check.
     */
    private static final int BROWSE_ACTIVITY_RESULT = 10001;

    /**
     * Ad countdown length in seconds. goAdv replaces it with a positive server-provided duration,
     * and the countdown decrements it to zero.
     */
    private int duration = 3;
    /**
     * Single dialog slot shared by the retry and privacy dialogs; each show method dismisses a
     * still-showing one first, so two never stack.
     */
    private AlertDialog dialog = null;

    /**
     * Guards getResources so the configuration reset runs only on the first call for this activity
     * instance.
     */
    private boolean mHasResetResource = false;
    /**
     * Process-wide React Native host, built lazily by getReactNativeHost and reused afterwards
     * because the field is static.
     */
    private static ReactNativeHost mReactNativeHost;
    /**
     * Launch options handed to the React Native preload in initSDK; initReview may put the "gl"
     * boolean here before consent finishes.
     */
    private Bundle mLaunchOptions = new Bundle();

    /**
     * Fade from full to 0.8 opacity used on the ad image; kept as a field so onDestroy can cancel
     * it and drop its listener.
     */
    private AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.8f);

    /**
     * Routing step (guide or ad) built in goSplash; it is invoked only after consent is confirmed
     * and the SDKs are initialized.
     */
    private PrivacyFinishListener listener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Portrait is requested before any layout is set; setRequestedOrientation below ignores
        // this request on one API level.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        goSplash();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public Resources getResources() {
        Resources resources = super.getResources();
        // On the first call, the resources' configuration is overwritten with a default
        // Configuration, which sets font scale to 1.0, so an enlarged system font does not change
        // this screen's layouts.
        if (!mHasResetResource) {
            Configuration configuration = new Configuration();
            configuration.setToDefaults();
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
            mHasResetResource = true;
        }
        return resources;
    }

    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        // On API level 26 (Android 8.0) the orientation request is dropped entirely, so the
        // portrait lock from onCreate applies only on other versions.
        if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.O) {
            return;
        }
        super.setRequestedOrientation(requestedOrientation);
    }

    private void goNext(boolean withLogin) {
        // Delegates with an empty url, which HomeActivity receives as the "url" extra.
        goNext(withLogin, "");
    }

    private String createUrl(String urlPath) {
        // Plain concatenation onto a fixed host ending in a slash, so urlPath must not start with
        // one; "appbase/getReviewInfo" becomes host followed by that path.
        return "https://www.app-host.example/" + urlPath;
    }

    /**
     * The review info is fetched only for two store channels. Every path, including a thrown
     * exception, ends in startPrivacyDialog, so launch never stalls here.
     */
    private void initReview() {
        try {
            String reqUrl = createUrl("appbase/getReviewInfo");
            String version = SystemInfo.getVersion(this);
            String channel = SystemInfo.getChannel(this);
            ReviewInfo.BodyBean body = new ReviewInfo.BodyBean(version, channel);
            HashMap data = body.parameter();

            if (TextUtils.equals(channel, "HuaweiMarket") || TextUtils.equals(channel, "XiaomiMarket")) {
                // Uses the time-out variant of the request with a limit argument of 1; the
                // callback both records the flag and continues to the consent step.
                Network.getAsyncTimeOut(this, 1, reqUrl, data, (code, message, response) -> {
                    boolean isSwitchOn = false;

                    // "gl" stays false when the response is empty, not JSON, without data or gl, or
                    // the server code is non-zero, and it travels in mLaunchOptions to the React
                    // Native preload in initSDK.
                    if (response != null && !response.isEmpty()) {
                        ReviewInfo.ResponseBean reviewInfo = null;
                        try {
                            // A malformed body leaves reviewInfo null, which the next check treats
                            // like a failed request.
                            reviewInfo = GsonUtils.fromJson(response, ReviewInfo.ResponseBean.class);
                        } catch (JsonParseException e) {
                            Log.d("DevTag_2504", "审核信息解析失败");
                        }
                        if (reviewInfo != null && reviewInfo.getCode() == 0 && reviewInfo.data != null) {
                            // Boolean.TRUE.equals also accepts a null getGl() and maps it to
                            // false.
                            isSwitchOn = Boolean.TRUE.equals(reviewInfo.data.getGl());
                        }
                    }
                    mLaunchOptions.putBoolean("gl", isSwitchOn);
                    startPrivacyDialog();
                });
            } else {
                startPrivacyDialog();
            }
        } catch (Exception e) {
            Log.d("DevTag_2504", "请求异常");
            startPrivacyDialog();
        }
    }

    private void goNext(boolean withLogin, String url) {
        Intent intent = new Intent(this, HomeActivity.class);
        // withLogin travels as the string "1" or "0", not as a boolean extra, so the receiver must
        // read it as a string.
        intent.putExtra("withLogin", withLogin ? "1" : "0");
        intent.putExtra("url", url);
        startActivity(intent);
        // finish removes the splash from the back stack, so Back from HomeActivity does not return
        // here.
        finish();
    }

    private void goGuide() {
        Banner banner = new Banner(this);
        List<String> data = new ArrayList<String>();
        data.add("file:///android_asset/guide1.jpg");
        data.add("file:///android_asset/guide2.jpg");
        data.add("file:///android_asset/guide3.jpg");
        String version = "";
        // If the version cannot be read, it stays empty and the guide flag is stored under the key
        // plus "_" alone; goSplash builds its lookup key the same way, so the two still match.
        try {
            version = SystemInfo.getVersion(this);
        } catch (Exception e) {
            CrashReport.postCatchedException(e);
            e.printStackTrace();
        }
        final String finalVersionName = version;
        banner.setOnClickListener(new Banner.OnClickListener() {
            @Override
            public void onSkipClick() {
                // Both buttons mark the guide as seen for this exact app version, so the guide
                // appears again after an update; they differ only in asking HomeActivity to start
                // with login.
                Store.set(SplashActivity.this, Constant.STORE_HASGUIDE + "_" + finalVersionName, "true");
                goNext(false);
            }

            @Override
            public void onLoginClick() {
                Store.set(SplashActivity.this, Constant.STORE_HASGUIDE + "_" + finalVersionName, "true");
                goNext(true);
            }
        });
        banner.setData(data);
        setContentView(banner);
    }

    private void goAdv() {
        // now is in seconds, so m_begTime and m_endTime are compared as epoch seconds; the ad
        // shows only when begTime <= now <= endTime and an image URL is set.
        final HomePageInfo.Setting setting = HomePageInfo.getSetting();
        long now = System.currentTimeMillis() / 1000;
        if (setting == null ||
                setting.m_advSetting == null ||
                setting.m_advSetting.m_image.isEmpty() ||
                setting.m_advSetting.m_begTime > now ||
                setting.m_advSetting.m_endTime < now) {
            goNext(false);
        } else {
            final ImageView imageView = findViewById(R.id.splash_image);
            final TextView skipBtn = findViewById(R.id.skip);
            final RelativeLayout rlGoDetail = findViewById(R.id.rl_go_detail);
            // The ad image is fetched or read from cache asynchronously; any non-zero error code
            // skips the ad and goes straight to home.
            Image.getCacheFromUrlAsync(this, setting.m_advSetting.m_image, new FinishListener<String>() {
                @Override
                public void onFinish(int errorCode, String errorMsg, final String imgFileUrl) {
                    if (errorCode != 0) {
                        goNext(false);
                    } else {
                        skipBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                goNext(false);
                            }
                        });
                        if (!setting.m_advSetting.m_url.isEmpty()) {
                            // A tap on the detail area opens HomeActivity with the ad's target
                            // url. It is wired only when a url exists, and the area is made
                            // visible later under the same condition.
                            rlGoDetail.setOnClickListener(view -> goNext(false, setting.m_advSetting.m_url));
                        }
                        // A zero or negative server duration keeps the default of 3 seconds.
                        if (setting.m_advSetting.m_duration > 0) {
                            duration = setting.m_advSetting.m_duration;
                        }
                        // The splash image fades to 80% opacity over 500 ms and stays there
                        // because of fill-after; the ad image is swapped in only when this fade
                        // ends.
                        alpha.setDuration(500);
                        alpha.setFillAfter(true);
                        imageView.startAnimation(alpha);
                        alpha.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // Skips the swap when the fade ends after the activity is
                                // finishing or destroyed, since Glide.with on a destroyed activity
                                // throws.
                                if (!isDestroyed() && !isFinishing()) {
                                    Glide.with(SplashActivity.this).load(imgFileUrl).into(imageView);
                                    if (!setting.m_advSetting.m_url.isEmpty()) {
                                        rlGoDetail.setVisibility(View.VISIBLE);
                                    }
                                    skipBtn.setText("跳过" + duration);
                                    skipBtn.setVisibility(View.VISIBLE);
                                    // The countdown re-schedules itself. With duration 3 the label
                                    // shows 3, becomes 2 after 500 ms and 1 after another second;
                                    // one second later duration reaches 0 and goNext runs, about
                                    // 2.5 s after the fade.
                                    FinishListener<Object> countdown = new FinishListener<Object>() {
                                        @Override
                                        public void onFinish(int errorCode, String errorMsg, Object data) {
                                            duration--;
                                            if (duration > 0) {
                                                skipBtn.setText("跳过" + duration);
                                                // Passing this re-arms the same listener instead of
                                                // creating a new one on each tick.
                                                Timer.sleepNoDestroy(SplashActivity.this, 1000, this);
                                            } else {
                                                goNext(false);
                                            }
                                        }
                                    };
                                    Timer.sleepNoDestroy(SplashActivity.this, 500, countdown);
                                }
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });
                    }
                }
            });
        }
    }

    private void goSplash() {
        // The splash layout holds the image, skip button and detail area that goAdv later looks
        // up, so goAdv relies on this content view still being set.
        setContentView(R.layout.activity_splash);
        ImageView imageView = findViewById(R.id.splash_image);
        imageView.setBackgroundColor(0xFFFFFFFF);
        Glide.with(this).load(R.mipmap.splash).into(imageView);
        String version = "";
        try {
            version = SystemInfo.getVersion(this);
        } catch (Exception e) {
            CrashReport.postCatchedException(e);
            e.printStackTrace();
        }
        // An empty value means no guide was completed for this version, as on the first start
        // after install or update.
        String hasGuide = Store.get(SplashActivity.this, Constant.STORE_HASGUIDE + "_" + version);
        // Routing is only stored here, not run. startPrivacyDialog or agreePrivacy calls it after
        // consent, and it then waits 500 ms before showing the guide or the ad.
        listener = () -> {
            Timer.sleepNoDestroy(SplashActivity.this, 500, new FinishListener<Object>() {
                @Override
                public void onFinish(int errorCode, String errorMsg, Object data) {
                    if (hasGuide.isEmpty()) {
                        //首次安装启动
                        goGuide();
                    } else {
                        goAdv();
                    }
                }
            });
        };
        // Starts the chain: review info, then protocol fetch, consent, SDK init, and routing.
        initReview();
    }

    public static boolean isAgreePrivacy() {
        // True only when the stored privacy state is exactly "1", which agreePrivacy writes;
        // declining never writes it.
        String privacyState = Store.get(MainApplication.getApplication(), Constant.APP_PRIVICY_STATE);
        if (!privacyState.isEmpty() && privacyState.equals("1")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reports through finishListener: 0 with the parsed bean on success, the server's own code and
     * message for a non-zero server code, 9998 for an empty body, 9997 when parsing or the success
     * callback throws, and 9999 when the request cannot be started.
     */
    private void getUserProtocol(Context context, FinishListener<AgreementDetailEntity.ResponseBean> finishListener) {
        final String url = "https://www.app-host.example/Appbase/getLatestUserProtocol";
        try {
            Network.getAsync(context, url, null, (code, message, response) -> {
                LogUtil.e("DevTag", "code=" + code + ", message=" + message);
                if (response == null || response.isEmpty()) {
                    finishListener.onFinish(9998, "获取数据失败", null);
                } else {
                    try {
                        Gson gson = new Gson();
                        AgreementDetailEntity.ResponseBean responseBean = gson.fromJson(response, AgreementDetailEntity.ResponseBean.class);
                        if (responseBean.getCode() == 0) {
                            finishListener.onFinish(0, "获取数据成功", responseBean);
                        } else {
                            finishListener.onFinish(responseBean.getCode(), responseBean.getErrorMsg(), null);
                        }
                    } catch (Exception ex) {
                        Log.e(SplashActivity.class.getSimpleName(), ex.getLocalizedMessage());
                        finishListener.onFinish(9997, "获取数据失败", null);
                    }
                }
            });
        } catch (Exception ex) {
            Log.e(SplashActivity.class.getSimpleName(), ex.getLocalizedMessage());
            finishListener.onFinish(9999, "获取数据失败", null);
        }
    }

    private void startPrivacyDialog(){
        // Consent counts as current only when the stored accepted version id equals the server's
        // latest one, so a new protocol version on the server brings the dialog back.
        getUserProtocol(this, (errorCode, errorMsg, responseBean) -> {
            // A successful fetch with no version id or an empty protocol list is treated as a
            // failure and leads to the retry dialog.
            if (errorCode == 0 && responseBean != null && responseBean.data != null
                    && !TextUtils.isEmpty(responseBean.data.getVersionId())
                    && !responseBean.data.getProtocolList().isEmpty()) {
                // 是否已弹窗过协议
                String agreePrivacyId = Store.get(MainApplication.getApplication(), Constant.USER_PROTOCOL_VERSION);
                if (TextUtils.equals(agreePrivacyId, responseBean.data.getVersionId())) {
                    // Same init-and-route order as agreePrivacy: density setup, SDK init with the
                    // launch options, the delayed open report, then the stored routing step.
                    initRN(this);
                    initSDK(this, mLaunchOptions);
                    upReportData();
                    if (listener != null) {
                        listener.onFinish();
                    }
                } else {
                    // 提示隐私协议
                    showPrivacyDialog(responseBean.data.getVersionId(), responseBean.data.getProtocolList());
                }
            } else {
                // 错误提示，刷新协议信息
                showRetryDialog();
            }
        });
    }

    private void showRetryDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // Not cancelable, so the only ways out are retrying the whole protocol fetch or finishing
        // the activity.
        dialog = new AlertDialog.Builder(this)
                .setMessage("网络异常，隐私协议获取失败，请重试")
                .setCancelable(false)
                .setPositiveButton("重试", (dialogInterface, i) -> {
                    startPrivacyDialog();
                })
                .setNegativeButton("退出", (dialogInterface, i) -> {
                    finish();
                })
                .create();
        dialog.show();
    }


    private void showPrivacyDialog(String dataId, ArrayList<AgreementDetailEntity.ResponseBean.AgreementDetail> protocol) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // The dialog is shown before its window content is set because an AlertDialog installs its
        // own layout when shown; setting view_privacy afterwards replaces that layout.
        dialog = new AlertDialog.Builder(this).create();
        dialog.show();
        dialog.setCancelable(false);

        Window window = dialog.getWindow();
        if (null != window) {
            window.setContentView(R.layout.view_privacy);
            window.setGravity(Gravity.CENTER);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams attributes = window.getAttributes();

            attributes.width = ViewGroup.LayoutParams.MATCH_PARENT;
            // Assigning flags replaces every existing window flag with dim-behind alone, and
            // dimAmount 0.5 darkens the background by half.
            attributes.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            attributes.dimAmount = 0.5f;
            window.setAttributes(attributes);

            TextView tvContent = window.findViewById(R.id.tv_1);
            TextView tvCancel = window.findViewById(R.id.tv_cancel);
            TextView tvAgree = window.findViewById(R.id.tv_agree);
            tvCancel.setOnClickListener(v -> {
                disAgreePrivacy();
            });
            tvAgree.setOnClickListener(v -> {
                agreePrivacy(dataId);
            });
            String text1 = "亲爱的用户，为了您能更好的使用" + SystemInfo.getAppName(this) + "相关服务，我们会"
                    + "根据协议内容收集和使用您的个人信息。我们非常重视"
                    + "您的个人信息和隐私保护，您在使用示例应用的产品或服"
                    + "务前，请务必认真阅读并充分理解相关平台规则及用户"
                    + "隐私条款（亦可在“我的>设置>隐私条款”中查找并阅"
                    + "读）。 请您点击查看";

            SpannableStringBuilder content = new SpannableStringBuilder();
            content.append(text1);

            // Each protocol becomes a clickable title in book-title brackets, joined by an
            // enumeration comma; two protocols A and B give the intro followed by 《A》、《B》.
            for (int position = 0; position < protocol.size(); position++) {
                AgreementDetailEntity.ResponseBean.AgreementDetail detail = protocol.get(position);
                String text = "《" + detail.getProtocolName() + "》";

                SpannableStringBuilder textContent = new SpannableStringBuilder();
                textContent.append(text);
                // start is always 0 because text begins with the opening bracket; end is the first
                // closing bracket plus one, so 《AB》 gives 0..4, the whole title, unless the name
                // itself contains a closing bracket.
                int start = text.indexOf("《");
                int end = text.indexOf("》") + 1;

                ClickableSpan clickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        // Tries the stock browser package first, then any app handling
                        // ACTION_VIEW, then the in-app WebActivity with the url extra; each step
                        // runs only if the previous startActivity threw.
                        String url = detail.getProtocol();
                        Uri uri = Uri.parse(url);
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW).setPackage("com.android.browser").setData(uri));
                        } catch (Exception e) {
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW).setData(uri));
                            } catch (Exception e1) {
                                Intent openBrowser = new Intent(SplashActivity.this, WebActivity.class);
                                openBrowser.putExtra("url", url);
                                startActivity(openBrowser);
                            }
                        }
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        // Link color comes from R.color.colorPrivicy, and the underline is
                        // removed, overriding ClickableSpan's default link look.
                        ds.setColor(getResources().getColor(R.color.colorPrivicy));
                        ds.setUnderlineText(false);
                    }
                };
                textContent.setSpan(clickableSpan, start, end, 0);
                if (position != 0) {
                    content.append("、");
                }
                content.append(textContent);
            }
            // LinkMovementMethod is what lets the ClickableSpans receive taps.
            tvContent.setMovementMethod(LinkMovementMethod.getInstance());
            tvContent.setText(content, TextView.BufferType.SPANNABLE);
        }
    }

    private void agreePrivacy(String dataId) {
        // The accepted version id is stored so startPrivacyDialog can skip the dialog on later
        // launches until the server version changes.
        Store.set(SplashActivity.this, Constant.USER_PROTOCOL_VERSION, dataId);
        Store.set(SplashActivity.this, Constant.APP_PRIVICY_STATE, "1");
        // dialog here is the privacy dialog that was just shown; the rest mirrors the
        // already-accepted branch of startPrivacyDialog.
        dialog.cancel();
        initRN(this);
        initSDK(this, mLaunchOptions);
        upReportData();
        if (listener != null) {
            listener.onFinish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == BROWSE_ACTIVITY_RESULT && resultCode == Activity.RESULT_OK) {
            startPrivacyDialog();
        }
        // Every activity result, not only the browse one, is also forwarded to the permission
        // manager by request code.
        PmManager.Companion.single().permissionsResult(requestCode);
    }

    private void disAgreePrivacy(){
        // Declining still runs the density setup but skips SDK init and routing; the browse screen
        // takes over, and a RESULT_OK return restarts the consent check.
        dialog.cancel();
        initRN(this);
        startActivityForResult(new Intent(this, BrowseActivity.class), BROWSE_ACTIVITY_RESULT);
    }

    public static ReactNativeHost getReactNativeHost(final MainApplication application) {
        // Created on the first call and returned for every later call, whichever application is
        // passed then.
        if (mReactNativeHost == null) {
            mReactNativeHost = new ReactNativeHost(application) {
                @Override
                protected String getJSBundleFile() {
                    // The JS bundle location is resolved by the update module's UpdateContext
                    // rather than a fixed packaged path.
                    return UpdateContext.getBundleUrl(application);
                }

                @Override
                protected List<ReactPackage> getPackages() {
                    // Native modules exposed to JS; a JS feature that needs another native module
                    // requires adding its package to this list.
                    return Arrays.<ReactPackage>asList(
                            new MainReactPackage(),
                            new ReanimatedPackage(),
                            new AsyncStoragePackage(),
                            new LottiePackage(),
                            new PickerViewPackage(),
                            new SvgPackage(),
                            new LinearGradientPackage(),
                            new SmartRefreshLayoutPackage(),
                            new UpdatePackage(),
                            new RNGestureHandlerPackage(),
                            new RNFetchBlobPackage(),
                            new NetInfoPackage(),
                            new RNCApiPackage(),
                            new RNCWebViewPackage()
                    );
                }

                @Override
                protected String getJSMainModuleName() {
                    return "index";
                }

                @Override
                public boolean getUseDeveloperSupport() {
                    // Developer support is off, so the packager server and dev menu are not used.
                    return false;
                }
            };
        }
        return mReactNativeHost;
    }

    public static void initRN(Context context) {
        // Only the density utilities are initialized here, always with the application object.
        DensityUtil.init(MainApplication.getApplication());
    }

    public static void initSDK(final Context context, Bundle launchOptions) {
        // The React Native root view is preloaded first with the launch options, which may carry
        // the "gl" flag from initReview.
        RNRootViewPreLoader.preLoad(context, launchOptions, Constant.REACT_NATIVE_BUNDLE_MODULE);

        initCrashReport(MainApplication.getApplication());

        startJPush(context);

        WeixinApi.initWxSdk(MainApplication.getApplication());

        String channel = SystemInfo.getMarket(context);
        UMConfigure.setLogEnabled(true);
        // Analytics is initialized with the market channel, and page collection is set to manual,
        // so page views are not collected automatically.
        UMConfigure.init(MainApplication.getApplication(), Constant.UMENG_APPKEY, channel, UMConfigure.DEVICE_TYPE_PHONE, "");
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.MANUAL);

        StatService.setAuthorizedState(context, true);
        MainApplication.getApplication().riskSdk.getRiskApp(Constant.FINGER_APP_ID)
                .setAllowPrivacyList(-1L);

        Logger.init(context);

        // The channel cookie is set on a separate plain thread so the caller does not wait for it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                AdStatisticsInfo.setHmsChannel2Cookie(context);
            }
        }).start();
    }

    private static void startJPush(final Context context) {
        //JPush
        JPushInterface.setDebugMode(false);
        JVerificationInterface.setDebugMode(false);
        // Collection consent is granted and automatic wake-up is disabled before push init; in
        // this activity, initSDK runs only after privacy consent.
        JCollectionAuth.setAuth(context, true);
        JCollectionAuth.enableAutoWakeup(context, false);
        JPushInterface.init(context);
        // The verification init result is only logged; a failure does not stop the launch.
        JVerificationInterface.init(context, (code, message) -> {
            Log.e("JVerification", "code = " + code + " msg = " + message);
        });
    }

    private static void initCrashReport(final Context context) {
        //bugly
        CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(context);
        CrashReport.initCrashReport(context, Constant.BUGLY_APPID, true, strategy);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d(SplashActivity.class.getSimpleName(), "onRequestPermissionsResult requestCode:" + requestCode);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Results go to the permission manager after the framework call; the EasyPermissions
        // callbacks below only log.
        PmManager.Companion.single().permissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        Log.d(SplashActivity.class.getSimpleName(), "onPermissionsGranted requestCode:" + requestCode);
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        Log.d(SplashActivity.class.getSimpleName(), "onPermissionsDenied requestCode:" + requestCode);
    }

    @Override
    protected void onDestroy() {
        // Cancelling the fade and clearing its listener keeps onAnimationEnd from loading the ad
        // or starting the countdown after destruction.
        alpha.cancel();
        alpha.setAnimationListener(null);
        super.onDestroy();
    }

    // 埋点接口
    private void upReportData() {
        // The Handler binds to the calling thread's looper, and the report fires 1 s after the
        // init steps.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The open event is reported once per install: the shared flag is written only on
                // errorCode 0, so a failed report is retried on the next launch that reaches this
                // point.
                if (!SharedUtils.contains(ReportAppData.SharedKey)) {
                    ReportAppData.upReportAppData(SplashActivity.this, "", ReportAppData.REPORT_OPEN, new FinishListener<String>() {
                        @Override
                        public void onFinish(int errorCode, String errorMsg, String data) {
                            Log.d("DevTag", "onFinish：" + errorMsg);
                            if (errorCode == 0) {
                                SharedUtils.putBoolean(true, ReportAppData.SharedKey);
                            }
                        }
                    });
                }
            }
        }, 1000);
    }

    /**
     * No-argument callback holding the deferred routing step that goSplash builds.
     */
    interface PrivacyFinishListener {
        void onFinish();
    }
}
