/*
 * Shows a share sheet over the current activity and answers the page call that opened it once the
 * user picks a platform or cancels. showShareDialog stores its ApiContext in m_lastShareContext
 * without answering, and onShare or onCancel later calls setReturn on it. A non-null
 * m_shareDialogView marks a sheet as open, so only one can be open at a time.
 */
package com.calledor.android.api;

import android.view.ViewGroup;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.calledor.android.bridge.ApiContext;
import com.calledor.android.bridge.ApiJsInterface;
import com.calledor.android.lib_common.Constant;
import com.calledor.android.tracking.logger.Logger;
import com.calledor.android.ui.ShareDialogView;

public class UiDialogApi implements ShareDialogView.OnCancelListener, ShareDialogView.OnShareListener {
    private ReactContext m_context = null;
    private ShareDialogView m_shareDialogView = null;
    /**
     * Context of the showShareDialog call that is still waiting for its answer; it is cleared only
     * when showing fails.
     */
    private ApiContext m_lastShareContext = null;
    public UiDialogApi(ReactContext context) {
        m_context = context;
    }

    @ApiJsInterface
    public void showShareDialog(ApiContext context) throws Exception {
        // Rejects a second sheet while one is already open.
        if (m_shareDialogView != null) {
            Logger.Companion.e("uidialog_showShareDialog 正在分享中");
            throw new Exception("正在分享中");
        }

        m_lastShareContext = context;

        m_shareDialogView = new ShareDialogView(m_context);
        m_shareDialogView.setOnShareListener(this);
        m_shareDialogView.setOnCancelListener(this);

        // Both Weixin share targets are disabled when WeixinApi reports it is not installed.
        if (!WeixinApi.isInstall()) {
            m_shareDialogView.disableShare(Constant.SHARE_WEIXIN_FRIEND);
            m_shareDialogView.disableShare(Constant.SHARE_WEIXIN_TIMELINE);
        }

        try {
            m_context.getCurrentActivity().addContentView(m_shareDialogView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            ));
        } catch (RuntimeException e) {
            // Not shown (no current activity), so a later call may show it.
            m_shareDialogView = null;
            // Both fields are reset so that the open-sheet check does not block later calls.
            m_lastShareContext = null;
            throw e;
        }
    }

    @ApiJsInterface
    public void hideShareDialog(ApiContext context) throws Exception {
        if (m_shareDialogView == null) {
            Logger.Companion.e("uidialog_showShareDialog 正在分享中");
            throw new Exception("不在分享中");
        }

        // Hidden from the page counts as cancelled: the open sheet's call answers {result:false}.
        onCancel();
        context.setReturn(0, "");
    }

    /**
     * Private helper, separate from the page-facing method of the same name. If no sheet is open,
     * getParent throws; onShare and onCancel catch that and answer code 1.
     */
    private void hideShareDialog() {
        // 隐藏
        ((ViewGroup)m_shareDialogView.getParent()).removeView(m_shareDialogView);
        m_shareDialogView = null;
    }

    @Override
    public void onShare(String shareType) {
        try {
            hideShareDialog();

            WritableMap map = Arguments.createMap();
            // The page receives result true along with the chosen platform string.
            map.putBoolean("result", true);
            map.putString("platform", shareType);

            m_lastShareContext.setReturn(0, "", map);
        } catch (Exception e) {
            e.printStackTrace();
            // On failure the pending call is answered with code 1 and the exception message.
            m_lastShareContext.setReturn(1, e.getMessage());
            Logger.Companion.e("uidialog_showShareDialog 分享异常：" + e.getMessage());
        }
    }

    @Override
    public void onCancel() {
        try {
            hideShareDialog();

            WritableMap map = Arguments.createMap();
            // A cancel answers result false with no platform.
            map.putBoolean("result", false);
            m_lastShareContext.setReturn(0, "", map);
        } catch (Exception e) {
            e.printStackTrace();
            m_lastShareContext.setReturn(1, e.getMessage());
            Logger.Companion.e("uidialog_onCancel 取消异常：" + e.getMessage());
        }
    }
}
