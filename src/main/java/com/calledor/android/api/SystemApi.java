/*
 * Exposes device and app operations to the JavaScript side: each @ApiJsInterface method reads
 * parameters from an ApiContext and answers through setReturn, with code 0 meaning success. The
 * update path runs from the page-facing checkUpdate through the listener-based checkUpdate
 * overload, which lays a VersionUpdateView over the current activity, to goDownload. goDownload
 * fetches the package into the cache directory while a Notify entry shows progress, and once the
 * download is done a tap on that entry launches the installer. The static ms_isDownload flag is
 * shared by all instances and stops a second download from starting while one is running. Several
 * methods start intents or add views through m_context.getCurrentActivity(), so they need a
 * current activity.
 */
package com.calledor.android.api;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.ViewGroup;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.calledor.android.BrowseActivity;
import com.calledor.android.SplashActivity;
import com.calledor.android.asm.PrivateInfoHandler;
import com.calledor.android.bridge.ApiContext;
import com.calledor.android.bridge.ApiJsInterface;
import com.calledor.android.lib_common.Constant;
import com.calledor.android.lib_common.utils.LogUtil;
import com.calledor.android.lib_common.utils.Store;
import com.calledor.android.lib_common.utils.SystemInfo;
import com.calledor.android.server.VersionUpdateInfo;
import com.calledor.android.tracking.logger.Logger;
import com.calledor.android.ui.Notify;
import com.calledor.android.ui.VersionUpdateView;
import com.calledor.android.util.Dialog;
import com.calledor.android.util.FinishListener;
import com.calledor.android.util.Network;
import com.calledor.android.util.ProgressListener;

import java.io.File;
import java.io.IOException;

public class SystemApi {
    /**
     * Result passed to checkUpdate listeners: the update type, which checkUpdate sets to
     * SERVER_UPDATE_NO, SERVER_UPDATE_NORMAL or SERVER_UPDATE_FORCE, and whether the user
     * confirmed the download. The flag is false both when there is no update and when a normal
     * update was declined.
     */
    public static class CheckUpdateInfo {
        private int m_type;
        private boolean m_isConfirm;

        public CheckUpdateInfo(int type, boolean isConfirm) {
            m_type = type;
            m_isConfirm = isConfirm;
        }

        public int getType() {
            return m_type;
        }

        public boolean getIsConfirm() {
            return m_isConfirm;
        }
    }

    private ReactContext m_context = null;
    /**
     * Static, so every SystemApi instance sees the same value; goDownload sets it before fetching,
     * and only the Network.getFile finish callback clears it, on success and on failure alike.
     */
    private static boolean ms_isDownload = false;

    public SystemApi(ReactContext context) {
        m_context = context;
    }

    @ApiJsInterface
    public void setEnv(ApiContext context) throws Exception {
        // Switching environment is not supported, so every call answers code 10001 with a message
        // and logs it.
        context.setReturn(10001, "当前环境不支持切换");
        Logger.Companion.e("system_setEnv 当前环境不支持切换");
    }

    @ApiJsInterface
    public void getSystemInfo(ApiContext context) throws Exception {
        WritableMap map = Arguments.createMap();
        try {
            map.putString("brand", Build.BRAND);
            map.putString("model", Build.MODEL);
            String ip = SystemInfo.getIPAddress(m_context);
            // A null or empty address becomes an empty string, so the page always receives a
            // string under ip.
            map.putString("ip", ip == null || ip.isEmpty() ? "" : ip);
            map.putString("deviceid", SystemInfo.getMachineImei(m_context));

            context.setReturn(0, "", map);
        }
        catch (Exception e) {
            // A failure while collecting values, such as from the SystemInfo lookups, is answered
            // as code 10001 with the exception message instead of propagating.
            context.setReturn(10001, e.getMessage());
            Logger.Companion.e("system_getSystemInfo 执行异常：" + e.getMessage());
        }
    }

    @ApiJsInterface
    public void sendSms(ApiContext context) throws Exception {
        String to = context.getStringParameter("to");
        String text = context.getStringParameter("text");
        // Only the body is checked; an empty recipient still opens the composer with a bare smsto:
        // URI. An empty body throws instead of calling setReturn.
        if (text.equals("")) {
            throw new Exception("发送短信的内容为空");
        }

        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + to));
        intent.putExtra("sms_body", text);
        // Success is reported as soon as the composer is launched, not when a message is actually
        // sent.
        m_context.getCurrentActivity().startActivity(intent);

        context.setReturn(0, "");
    }

    @ApiJsInterface
    public void setPermission(ApiContext context) throws Exception {
        // Opens the system details page for this app's own package, where the user can change its
        // permissions; the call reports success right after launching.
        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.setData(Uri.parse("package:" + m_context.getPackageName()));  // 当前包名
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        m_context.getCurrentActivity().startActivity(intent);

        context.setReturn(0, "");
    }

    @ApiJsInterface
    public void resetPrivacy(ApiContext context) throws Exception {

        LogUtil.d("appdebug", "resetPrivacy 1");

        // Both stored values are set to empty strings and PrivateInfoHandler's cache is reset
        // before the restart, so the restarted app reads the cleared state.
        Store.set(m_context, Constant.APP_PRIVICY_STATE, "");
        Store.set(m_context, Constant.USER_PROTOCOL_VERSION, "");

        PrivateInfoHandler.resetCache();

        Intent intent = new Intent(m_context, SplashActivity.class);
        // CLEAR_TASK together with NEW_TASK discards the existing task. startActivities builds the
        // back stack in array order, so BrowseActivity ends up above SplashActivity in the fresh
        // task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        Intent intentMain = new Intent(m_context, BrowseActivity.class);
        intentMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        m_context.startActivities(new Intent[] { intent, intentMain });
        // 重启App

        android.os.Process.killProcess(android.os.Process.myPid());   //获取PID

        context.setReturn(0, "");
    }

    @ApiJsInterface
    public void setClipboard(ApiContext context) throws Exception {
        ClipboardManager clipboard = (ClipboardManager) m_context.getSystemService(Context.CLIPBOARD_SERVICE);

        String type = context.getStringParameter("type");
        // Only the type "text" is accepted, and any other value throws before the clipboard is
        // touched; the data is stored as a plain-text clip.
        if (!type.equals("text")) {
            throw new Exception("不合法的type" + type);
        } else {
            ClipData clip = ClipData.newPlainText("text", context.getStringParameter("data"));
            clipboard.setPrimaryClip(clip);
            context.setReturn(0, "");
        }
    }

    @ApiJsInterface
    public void getClipboard(ApiContext context) throws Exception {
        ClipboardManager clipboardManager = (ClipboardManager) m_context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData.Item item = null;
        ClipData primaryClip;
        // getPrimaryClip is read only when hasPrimaryClip is true and the clip has at least one
        // item, and only the first item is used.
        if (clipboardManager.hasPrimaryClip() && (primaryClip = clipboardManager.getPrimaryClip()).getItemCount() >= 1) {
            item = primaryClip.getItemAt(0);
        }

        // An empty clipboard, or a first item without text (for example a URI-only item), still
        // answers success but without a data map, so the page must treat a missing map as an empty
        // clipboard.
        if (item == null) {
            context.setReturn(0, "");
        } else {
            if (item.getText() != null) {
                WritableMap map = Arguments.createMap();
                map.putString("type", "text");
                map.putString("data", item.getText().toString());
                context.setReturn(0, "", map);
            } else {
                context.setReturn(0, "");
            }
        }
    }

    @ApiJsInterface
    public void checkUpdate(ApiContext context) throws Exception {
        Dialog.tip(m_context, "检查更新中");
        checkUpdate(false,  new FinishListener<CheckUpdateInfo>() {
            @Override
            public void onFinish(int result, String msg, CheckUpdateInfo info) {
                // A non-zero result means the version check failed, and msg carries the reason. A
                // normal update shows the downloading tip only if the user confirmed. Any other
                // type, which from checkUpdate is a forced update, always shows it, because the
                // only button on a forced update starts the download.
                if (result != 0) {
                    // 失败
                    Dialog.tip(m_context, "检查更新失败：" + msg);
                } else {
                    // 成功
                    if (info.getType() == Constant.SERVER_UPDATE_NO) {
                        // 当前是最新
                        Dialog.tip(m_context, "当前是最新版本");
                    } else if (info.getType() == Constant.SERVER_UPDATE_NORMAL) {
                        if (info.getIsConfirm()) {
                            Dialog.tip(m_context, "正在下载apk中");
                        }
                    } else {
                        Dialog.tip(m_context, "正在下载apk中");
                    }
                }
            }
        });
        // The page gets its answer right after the check starts; the outcome reaches the user only
        // through the Dialog.tip calls in the listener.
        context.setReturn(0, "");
    }

    /**
     * Every download uses the same fixed file in the app cache directory, so goDownload and the
     * install step agree on the path, and each new download replaces the last one.
     */
    private File getDownloadFile(Context context) {
        String dir = context.getCacheDir().getAbsolutePath();
        String filename = dir + "/xys.apk";

        return new File(filename);
    }

    public void goDownload(final String url) {
        // A second call while a download is in progress only shows an alert. The flag is cleared
        // in the getFile finish callback.
        if (ms_isDownload) {
            Dialog.alert(m_context, "版本更新", "正在下载apk中", null);
            return;
        }

        ms_isDownload = true;
        final Notify notify = new Notify(m_context);
        final FinishListener<Object> notifyListener = new FinishListener<Object>() {
            @Override
            public void onFinish(int result, String msg, Object data) {
                // A tap on the notification while the download is still running does nothing; once
                // the flag is cleared, a tap launches the installer for the cached file.
                if (ms_isDownload) {
                    return;
                }
                File file = getDownloadFile(m_context);

                 //下载完成后，通知栏点击安装
                Intent installIntent = new Intent(Intent.ACTION_VIEW);
                //修改文件权限    chmod 644 file
                try {
                    // Makes the cached file readable by the installer, which runs as another app.
                    // A chmod failure is ignored and the install intent is still sent.
                    ProcessBuilder processBuilder = new ProcessBuilder("chmod", "644", file.getAbsolutePath());
                    // Waited for and destroyed, which closes its pipes.
                    Process process = processBuilder.start();
                    // Waiting first ensures chmod has finished before the file's URI is given to
                    // the installer.
                    process.waitFor();
                    process.destroy();
                } catch (IOException | InterruptedException e) {
                }

                // 赋予临时读取这个content的权限
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // setFlags replaces all flags, so it has to come before the addFlags below, or
                    // NEW_TASK would be lost. On Android N and later the grant lets the installer
                    // read the URI built by SystemInfo.parseUri.
                    installIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                installIntent.setDataAndType(
                        SystemInfo.parseUri(m_context, file),
                        "application/vnd.android.package-archive"
                );
                installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                m_context.getCurrentActivity().startActivity(installIntent);
            }
        };
        // The returned id is reused by every later mod call, so all updates change this one
        // notification. Progress -1 is passed in every state except onProgress.
        int notifyId = notify.add("版本更新", "准备下载中", -1, notifyListener);

        File downloadFile = getDownloadFile(m_context);
        // Any file left from an earlier download is removed before fetching, so a stale package is
        // not installed.
        if (downloadFile.exists()) {
            downloadFile.delete();
        }

        Network.getFile(m_context, url, downloadFile.getAbsolutePath(), new FinishListener<Object>() {
            @Override
            public void onFinish(int result, String msg, Object data) {
                // The flag is cleared on both outcomes, which allows a new download and lets the
                // tap listener install.
                if (result != 0) {
                    notify.mod(notifyId, "版本更新", "更新失败：" + msg, -1, notifyListener);
                    ms_isDownload = false;
                } else {
                    notify.mod(notifyId, "版本更新", "下载成功，点击安装", -1, notifyListener);
                    ms_isDownload = false;
                }
            }
        }, new ProgressListener<Object>() {
            @Override
            public void onProgress(int current, int total, Object data) {
                // Computed in doubles so that large byte counts cannot overflow int and integer
                // division cannot truncate to 0. For example, current 3,000,000 of total
                // 12,000,000 gives 0.25 × 100 = 25.
                int percent = (int)((double)current / (double)total * 100);
                notify.mod(notifyId, "版本更新", "已下载" + percent + "%", percent, notifyListener);
            }
        });
    }

    /**
     * Asks VersionUpdateInfo whether an update is needed, passing isForce through. It reports to
     * finishListener at once on an error or when there is no update; otherwise it reports when the
     * user presses a button on the update view.
     */
    public void checkUpdate(boolean isForce, final FinishListener<CheckUpdateInfo> finishListener) {
        VersionUpdateInfo.checkShouldUpdate(m_context, isForce, new FinishListener<VersionUpdateInfo.UpdateInfo>() {
            @Override
            public void onFinish(int result, String msg, VersionUpdateInfo.UpdateInfo info) {
                if (result != 0) {
                    // On failure the info argument is null, so listeners must check result before
                    // reading it.
                    finishListener.onFinish(result,msg, null);
                } else {
                    // 成功
                    if (info.getType() == Constant.SERVER_UPDATE_NORMAL) {
                        // 普通更新
                        final VersionUpdateView view = new VersionUpdateView(m_context);

                        // A normal update gets two handlers. Confirm starts goDownload and reports
                        // confirmed; decline reports not confirmed. Both then remove the view from
                        // its parent.
                        view.setNormalUpdate(info.getTip(), new VersionUpdateView.OnClickListener() {
                            @Override
                            public void onClick() {
                                // confirm
                                goDownload(info.getDownloadUrl());
                                finishListener.onFinish(0, "", new CheckUpdateInfo(Constant.SERVER_UPDATE_NORMAL, true));
                                ((ViewGroup)view.getParent()).removeView(view);
                            }
                        }, new VersionUpdateView.OnClickListener() {
                            @Override
                            public void onClick() {
                                finishListener.onFinish(0, "", new CheckUpdateInfo(Constant.SERVER_UPDATE_NORMAL, false));
                                ((ViewGroup)view.getParent()).removeView(view);
                            }
                        });
                        // The view fills the current activity through addContentView and stays
                        // until one of its handlers removes it.
                        m_context.getCurrentActivity().addContentView(view, new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT
                        ));
                    } else if (info.getType() == Constant.SERVER_UPDATE_FORCE) {
                        final VersionUpdateView view = new VersionUpdateView(m_context);
                        // A forced update registers only a confirm handler, so finishListener is
                        // called only when the user confirms and the download starts.
                        view.setForceUpdate(info.getTip(), new VersionUpdateView.OnClickListener() {
                            @Override
                            public void onClick() {
                                goDownload(info.getDownloadUrl());
                                finishListener.onFinish(0, "", new CheckUpdateInfo(Constant.SERVER_UPDATE_FORCE, true));
                                ((ViewGroup)view.getParent()).removeView(view);
                            }
                        });
                        m_context.getCurrentActivity().addContentView(view, new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT
                        ));
                    } else {
                        // 当前是最新
                        finishListener.onFinish(0,"", new CheckUpdateInfo(Constant.SERVER_UPDATE_NO, false));
                    }
                }
            }
        });
    }
}
