/*
 * Downloads a file named by a path into the app's external files directory and opens it in a
 * spreadsheet viewer, answering the JavaScript caller through its ApiContext. When the storage
 * permission is missing, showExcel stores the context in m_lastPreviewContext and asks for the
 * permission. onActivityResult or onPermissionsGranted later takes that context, clears the field
 * and runs showExcel again, while onPermissionsDenied answers it with code 1. The constructor
 * registers an activity listener so that activity results reach onActivityResult.
 */
package com.calledor.android.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.RNFetchBlob.Utils.FileProvider;
import com.meldara.support.permission.PmManager;
import com.meldara.support.permission.common.PermissionData;
import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.calledor.android.bridge.ApiContext;
import com.calledor.android.bridge.ApiJsInterface;
import com.calledor.android.lib_common.Constant;
import com.calledor.android.tracking.logger.Logger;
import com.calledor.android.util.FinishListener;
import com.calledor.android.util.Network;

import java.io.File;
import java.util.List;

public class FileApi {
    private ReactContext m_context = null;

    /**
     * Holds the call waiting for the storage permission; a later call that also lacks the
     * permission replaces it.
     */
    private ApiContext m_lastPreviewContext = null;

    public FileApi(ReactContext context) {
        this.m_context = context;

        m_context.addActivityEventListener(new ActivityEventListener() {
            @Override
            public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {
                FileApi.this.onActivityResult(requestCode, resultCode, intent);
            }

            @Override
            public void onNewIntent(Intent intent) {

            }
        });
    }

    /**
     * Only the Excel permission request code triggers a retry; other codes are ignored, and the
     * retry runs the permission check again.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == Constant.INTENT_REQUEST_EXTERNAL_STORAGE_PERMISSION_EXCEL) {
            if (m_lastPreviewContext != null) {
                // Cleared first, because a retry still without the permission parks the call again.
                ApiContext lastContext = m_lastPreviewContext;
                m_lastPreviewContext = null;
                showExcel(lastContext);
            }
        }
    }

    public void onPermissionsGranted(int tag, List<String> perms) {
        if (tag == Constant.INTENT_REQUEST_EXTERNAL_STORAGE_PERMISSION_EXCEL) {
            if (m_lastPreviewContext != null) {
                ApiContext lastContext = m_lastPreviewContext;
                m_lastPreviewContext = null;
                showExcel(lastContext);
            }
        }
    }

    /**
     * A denial for either the Excel or the general storage request code shows a toast and answers
     * the stored call with code 1; with no stored call nothing happens.
     */
    public void onPermissionsDenied(int tag, List<String> perms) {
        if (tag == Constant.INTENT_REQUEST_EXTERNAL_STORAGE_PERMISSION_EXCEL) {
            if (m_lastPreviewContext != null) {
                Toast.makeText(m_context.getApplicationContext(), "查看文件需要读取存储权限", Toast.LENGTH_SHORT).show();
                m_lastPreviewContext.setReturn(1, "上传图片需要读取存储权限");
                m_lastPreviewContext = null;
            }
        } else if (tag == Constant.INTENT_REQUEST_EXTERNAL_STORAGE_PERMISSION && m_lastPreviewContext != null) {
            Toast.makeText(m_context.getApplicationContext(), "分享文件需要读取存储权限", Toast.LENGTH_SHORT).show();
            m_lastPreviewContext.setReturn(1, "分享文件需要读取存储权限");
            m_lastPreviewContext = null;
        }
    }

    @ApiJsInterface
    public void showExcel(ApiContext context) {
        String path = context.getStringParameter("path");

        if (path.equals("")) {
            context.setReturn(1, "缺少目标地址");
            Logger.Companion.e("file_showExcel 缺少目标地址");
            return;
        }

        // 引导用户提供存储权限
        if (!PmManager.Companion.single().hasPermissions(m_context.getCurrentActivity(), new PermissionData[]{PermissionData.EXTERNAL})) {
            // No reply is sent yet; the permission callbacks later resume or answer this stored
            // context.
            m_lastPreviewContext = context;
            PmManager.Companion.single().permissionApply(m_context.getCurrentActivity(), "", Constant.INTENT_REQUEST_EXTERNAL_STORAGE_PERMISSION_EXCEL, new PermissionData[]{PermissionData.EXTERNAL});
            Logger.Companion.w("file_showExcel 用户未提供存储权限");
            return;
        }

        try {
            // The name is the text after the last slash, so a path ending in /docs/report.xls
            // gives report.xls. A path with no slash gives the whole path, because lastIndexOf
            // returns -1 and substring then starts at 0.
            String name = path.substring(path.lastIndexOf("/") + 1);
            Log.e("Dragon", "name = " + name + "  path = " + path);
            // The target depends only on the name, so two paths ending in the same name map to the
            // same file.
            File target = getDownloadFile(m_context, name);
            Network.downloadFile(m_context, path, target.getAbsolutePath(), new FinishListener<Object>() {
                @Override
                public void onFinish(int errorCode, String message, Object data) {
                    // The same empty map is returned on every outcome of the download callback.
                    WritableMap map = Arguments.createMap();
                    Log.e("Dragon", "文件下载完毕 = " + target.getAbsolutePath());
                    if (errorCode == 0) {
                        try {
                            openXlsx(m_context, target);
                            context.setReturn(0, "", map);
                        } catch (Exception e) {
                            // No viewer, or no activity to start it from.
                            context.setReturn(1, "异常报错", map);
                            Logger.Companion.e("file_showExcel 异常报错：" + e.getMessage());
                        }
                    } else {
                        context.setReturn(1, "", map);
                        Logger.Companion.e("file_showExcel 执行失败： code:" + errorCode + " msg:" + message);
                        // On a failed download the target file is deleted; the boolean from delete
                        // is ignored.
                        target.delete();
                    }
                }
            }, (writeByte, totalSize, extraData) -> {
                // Percent is writeByte over totalSize, times 100. For example, 512 of 2048
                // gives 25.
                Log.e("Dragon", "下载进度 = " + (int) (((double) writeByte / totalSize) * 100.0));
            });

        } catch (Exception e) {
            context.setReturn(1, "异常报错");
            Log.e("Dragon", "异常报错 = " + e.getMessage());
            Logger.Companion.e("file_showExcel 异常报错：" + e.getMessage());
        }
    }

    private void openXlsx(Context context, File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The read grant lets the viewer app open the content URI built below.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The URI comes from the FileProvider authority formed as the package name plus
        // .fileprovider, and the MIME type is the Excel one whatever the file's extension.
        intent.setDataAndType(FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".fileprovider", file), "application/vnd.ms-excel");
        m_context.getCurrentActivity().startActivity(intent);
    }

    private File getDownloadFile(Context context, String fileName) {
        // Passing null selects the root of the app-specific external files directory.
        return new File(m_context.getExternalFilesDir(null), fileName);
    }
}
