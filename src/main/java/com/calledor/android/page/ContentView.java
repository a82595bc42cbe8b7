/*
 * Builds the screen for one web page: a top menu, a web view inside a pull-to-refresh frame, a
 * progress view and an error view, all inflated from one layout. Web view callbacks drive which of
 * these is visible. Navigation events show progress and reset per-page state, finishing hides
 * progress and error, and an error shows the error view with a message. Tapping the error view
 * reloads. The native APIs are created once and registered on the web view under path names; two
 * of them act back on this view, the pull-refresh flag and the top menu. Activity results and tab
 * activation are passed on to the navigation and image APIs.
 */
package com.calledor.android.page;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calledor.android.R;
import com.calledor.android.api.AlipayApi;
import com.calledor.android.api.ImageApi;
import com.calledor.android.api.JpushApi;
import com.calledor.android.api.NavigationApi;
import com.calledor.android.api.SystemApi;
import com.calledor.android.api.UiDialogApi;
import com.calledor.android.api.UiPullrefreshApi;
import com.calledor.android.api.UiTopMenuApi;
import com.calledor.android.api.WeiboApi;
import com.calledor.android.api.WeixinApi;
import com.calledor.android.ui.CrossWebView;
import com.calledor.android.ui.CrossWebViewJsContextStub;
import com.calledor.android.ui.TopMenuView;
import com.calledor.android.util.Constant;
import com.calledor.android.util.FinishListener;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import org.json.JSONObject;

public class ContentView extends LinearLayout {
    CrossWebView m_crossWebView;
    PtrClassicFrameLayout m_pullRefreshView;
    View m_progressView;
    View m_errorView;
    TopMenuView m_topMenuView;

    AlipayApi m_alipayApi;
    NavigationApi m_navigationApi;
    UiPullrefreshApi m_uiPullRefreshApi;
    UiTopMenuApi m_uiTopMenuApi;
    UiDialogApi m_uiDialogApi;
    WeixinApi m_wxSdkApi;
    WeiboApi m_weiboApi;
    JpushApi m_jpushApi;
    ImageApi m_imageApi;
    SystemApi m_systemApi;

    /**
     * Script can switch this off through UiPullrefreshApi, and refreshConfig turns it back on at
     * each navigation, so a page's choice lasts only until the next load.
     */
    boolean m_canPullRefresh;
    /**
     * Optional and null by default; OtherPage sets it to react to history changes.
     */
    OnHistoryChangeListener m_listener;

    public interface OnHistoryChangeListener {
        public void onChange();
    }

    public ContentView(Context context) {
        super(context);
        init();
    }

    public ContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ContentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Every constructor calls this once, so each ContentView gets its own views and its own set of
     * API objects.
     */
    private void init() {
        Context context = getContext();

        LayoutInflater.from(context).inflate(R.layout.view_content, this, true);
        setOrientation(LinearLayout.VERTICAL);

        //find and init view
        m_topMenuView = (TopMenuView) findViewById(R.id.topMenuView);
        m_crossWebView = (CrossWebView) findViewById(R.id.crossWebView);
        m_errorView = (View) findViewById(R.id.errorView);
        m_progressView = (View) findViewById(R.id.progressView);
        m_pullRefreshView = (PtrClassicFrameLayout) findViewById(R.id.pullRefreshView);

        //pull refresh
        m_pullRefreshView.setOffsetToRefresh(40);
        m_pullRefreshView.setResistance(1.7f);
        m_pullRefreshView.setRatioOfHeaderHeightToRefresh(1.2f);
        m_pullRefreshView.setDurationToClose(200);
        m_pullRefreshView.setDurationToCloseHeader(1000);
        m_pullRefreshView.setPullToRefresh(false);
        // Keeping the header means it stays shown until refreshComplete is called from the finish
        // or error handler.
        m_pullRefreshView.setKeepHeaderWhenRefresh(true);
        m_pullRefreshView.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Refresh is allowed only when all three hold: no error is showing, script has not
                // disabled it, and the web view's own shouldPullRefresh agrees.
                return m_errorView.getVisibility() != View.VISIBLE && m_canPullRefresh && m_crossWebView.shouldPullRefresh();
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // refresh() calls autoRefresh, which also raises this callback; skipping the auto
                // case stops that path from calling refresh again and reloading twice.
                if(!m_pullRefreshView.isAutoRefresh()) {
                    refresh(Constant.REFRESH_STYLE_PULL_AND_CIRCLE);
                }
            }
        });

        m_crossWebView.setOnFinishListener(new CrossWebView.onFinishListener() {
            @Override
            public void onFinish() {
                // Closes the pull header and shows only the web view, whether the load began from
                // a pull, a reload or a navigation.
                m_pullRefreshView.refreshComplete();
                m_progressView.setVisibility(View.INVISIBLE);
                m_errorView.setVisibility(View.INVISIBLE);
                m_crossWebView.setVisibility(View.VISIBLE);
            }
        });

        m_crossWebView.setOnErrorListener(new CrossWebView.onErrorListener() {
            @Override
            public void onError(int errCode) {
                String errMsg;
                // A fixed set of codes gets the network message, and every other code gets the
                // generic busy message.
                if(errCode == -6 ||errCode == -2 || errCode == -8 || errCode == -7 || errCode == -1){
                    errMsg = "您的网络好像不太给力，请稍后再试";
                } else {
                    errMsg = "系统繁忙，请稍后再试";
                }

                // The header is closed on error too, so a failed pull-refresh does not leave it
                // stuck open.
                m_pullRefreshView.refreshComplete();
                m_progressView.setVisibility(View.INVISIBLE);
                m_errorView.setVisibility(View.VISIBLE);
                TextView errorText = (TextView) m_errorView.findViewById(R.id.errorDesc);
                errorText.setText(errMsg);
                m_crossWebView.setVisibility(View.INVISIBLE);
            }
        });

        // File choosing goes through ImageApi.preview with a stub context asking for a "url"
        // result. On code 0 the string result is parsed into a Uri; other codes pass through with
        // null data; an exception reports code 1 with its message.
        m_crossWebView.setOnFileChooserListener(new CrossWebView.OnFileChooserListener() {
            @Override
            public void onChoose(final FinishListener<Uri> callback, String accept) {
                try {
                    JSONObject args = new JSONObject();
                    args.put("format", "url");

                    FinishListener<Object> argsCallback = new FinishListener<Object>() {
                        @Override
                        public void onFinish(int code, String msg, Object data) {
                            if(code == 0) {
                                String dataStr = (String)data;
                                Uri uri = Uri.parse(dataStr);

                                callback.onFinish(0, "", uri);

                            } else {
                                callback.onFinish(code, msg, null);
                            }
                        }
                    };

                    m_imageApi.preview(new CrossWebViewJsContextStub(args, argsCallback));
                } catch (Exception e) {
                    callback.onFinish(1, e.getMessage(), null);
                }
            }
        });

        //inner navigation
        m_crossWebView.setOnHistoryChangeListener(new CrossWebView.OnHistoryChangeListener() {
            // Load, forward and back show the progress view; onReload leaves it alone because
            // refresh() has already set progress according to its style.
            @Override
            public void onLoad() {
                m_crossWebView.setVisibility(View.VISIBLE);
                m_progressView.setVisibility(View.VISIBLE);
                m_errorView.setVisibility(View.INVISIBLE);
                refreshConfig();
            }

            @Override
            public void onForward() {
                m_crossWebView.setVisibility(View.VISIBLE);
                m_progressView.setVisibility(View.VISIBLE);
                m_errorView.setVisibility(View.INVISIBLE);
                refreshConfig();
            }

            @Override
            public void onBack() {
                m_crossWebView.setVisibility(View.VISIBLE);
                m_progressView.setVisibility(View.VISIBLE);
                m_errorView.setVisibility(View.INVISIBLE);
                refreshConfig();
            }

            @Override
            public void onReload() {
                m_crossWebView.setVisibility(View.VISIBLE);
                m_errorView.setVisibility(View.INVISIBLE);
                refreshConfig();
            }

            // Forwards to the outer listener only; visibility and refreshConfig are not touched
            // here.
            @Override
            public void onChange() {
                if(m_listener != null) {
                    m_listener.onChange();
                }
            }
        });
        m_crossWebView.setOnTitleChangeListener(new CrossWebView.OnTitleChangeListener() {
            @Override
            public void onChange(String title) {
                m_topMenuView.setTitle(title);
            }
        });

        //error view
        m_errorView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                refresh(Constant.REFRESH_STYLE_PULL_AND_CIRCLE);
            }
        });

        //can refresh
        m_canPullRefresh = true;

        //inject js
        injectJs();
    }

    private void injectJs() {

        //prepair apis
        m_navigationApi = new NavigationApi(this);
        m_uiPullRefreshApi = new UiPullrefreshApi(this);
        // The top-menu API works on the view itself, while the pull-refresh API gets this
        // ContentView so it can toggle m_canPullRefresh.
        m_uiTopMenuApi = new UiTopMenuApi(m_topMenuView);
        m_uiDialogApi = new UiDialogApi(getContext());
        m_wxSdkApi = new WeixinApi(getContext());
        m_alipayApi = new AlipayApi(getContext());
        m_weiboApi = new WeiboApi(getContext());
        m_jpushApi = new JpushApi(getContext());
        m_imageApi = new ImageApi(getContext());
        m_systemApi = new SystemApi(getContext());

        //import
        m_crossWebView.importJavascriptInterface("/navigation", m_navigationApi);
        m_crossWebView.importJavascriptInterface("/ui/topMenu", m_uiTopMenuApi);
        m_crossWebView.importJavascriptInterface("/ui/dialog", m_uiDialogApi);
        m_crossWebView.importJavascriptInterface("/ui/pullRefresh", m_uiPullRefreshApi);
        m_crossWebView.importJavascriptInterface("/weixin", m_wxSdkApi);
        m_crossWebView.importJavascriptInterface("/alipay", m_alipayApi);
        m_crossWebView.importJavascriptInterface("/weibo", m_weiboApi);
        m_crossWebView.importJavascriptInterface("/jpush", m_jpushApi);
        m_crossWebView.importJavascriptInterface("/image", m_imageApi);
        m_crossWebView.importJavascriptInterface("/system", m_systemApi);

    }

    public void setOnHistoryChangeListener(OnHistoryChangeListener listener) {
        m_listener = listener;
    }

    public void loadUrl(String url) {
        m_crossWebView.loadUrl(url);
    }

    /**
     * In-page history is used first; only when the web view cannot go back does the whole screen
     * leave through NavigationApi.
     */
    public void back() {
        if(m_crossWebView.canGoBack()) {
            m_crossWebView.goBack();
        } else {
            NavigationApi.back();
        }
    }

    /**
     * A pull style shows only the header and a circle style only the progress view; any other
     * value, such as REFRESH_STYLE_PULL_AND_CIRCLE, shows both. The web view reloads in all three
     * cases.
     */
    public void refresh(String style) {
        if(style.equals(Constant.REFRESH_STYLE_PULL)) {
            m_pullRefreshView.autoRefresh();
        } else if(style.equals(Constant.REFRESH_STYLE_CIRCLE)) {
            m_progressView.setVisibility(View.VISIBLE);
        } else {
            m_pullRefreshView.autoRefresh();
            m_progressView.setVisibility(View.VISIBLE);
        }

        m_crossWebView.reload();
    }

    /**
     * Runs on each navigation: buttons added by the previous page's script are removed and
     * pull-refresh is enabled again.
     */
    private void refreshConfig() {
        m_uiTopMenuApi.clearButton();
        m_canPullRefresh = true;
    }

    public void setTitle(String title) {
        m_topMenuView.setTitle(title);
    }

    public void enablePullRefresh() {
        m_canPullRefresh = true;
    }

    public void disablePullRefresh() {
        m_canPullRefresh = false;
    }

    public TopMenuView getTopMenuView() {
        return m_topMenuView;
    }

    public CrossWebView getCrossWebView() {
        return m_crossWebView;
    }

    /**
     * Both APIs receive every result, navigation first and then image.
     */
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        m_navigationApi.onActivityResult(requestCode, resultCode, data);
        m_imageApi.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Intents reaching this view are ignored.
     */
    public void onNewIntent(Intent intent) {

    }

    /**
     * Called by HomePage each time this tab becomes the visible one.
     */
    public void onActiveTab() {
        m_navigationApi.onActiveTab();

    }
}
