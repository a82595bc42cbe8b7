/*
 * Bridges JPush controls to JavaScript: stopping and resuming push, reporting whether push is
 * stopped, returning the registration ID, and setting an alias or tags. Each method answers its
 * ApiContext before returning, with code 0 on success or 1 on failure.
 */
package com.calledor.android.api;

import android.content.Context;

import cn.jpush.android.api.JPushInterface;

import com.calledor.android.bridge.ApiContext;
import com.calledor.android.bridge.ApiJsInterface;
import com.calledor.android.jpush.XysJPushHelper;
import com.calledor.android.tracking.logger.Logger;

import java.util.HashSet;
import java.util.List;

public class JpushApi {
    private Context m_context = null;

    public JpushApi(Context context) {
        this.m_context = context;
    }

    @ApiJsInterface
    public void enablePush(ApiContext context) {
        JPushInterface.resumePush(m_context);
        context.setReturn(0, "");
    }

    @ApiJsInterface
    public void disablePush(ApiContext context) {
        JPushInterface.stopPush(m_context);
        context.setReturn(0, "");
    }

    @ApiJsInterface
    public void isPushEnabled(ApiContext context) {
        // Reports the inverse of isPushStopped, so true means push is running.
        if (JPushInterface.isPushStopped(m_context)) {
            context.setReturn(0, "", false);
        } else {
            context.setReturn(0, "", true);
        }
    }

    @ApiJsInterface
    public void getRegistrationId(ApiContext context) {
        String registrationId = JPushInterface.getRegistrationID(m_context);
        // A null ID and an empty ID both count as not yet registered and give code 1.
        if (registrationId != null && !registrationId.isEmpty()) {
            context.setReturn(0, "", registrationId);
        } else {
            context.setReturn(1, "仍未注册到JPush的服务器");
            Logger.Companion.e("jpush_getRegistrationId 仍未注册到JPush的服务器");
        }
    }

    @ApiJsInterface
    public void setAlias(ApiContext context) throws Exception {
        // A stopped push is resumed here, but the call still fails with code 1, so the caller must
        // call again.
        if (JPushInterface.isPushStopped(m_context)) {
            JPushInterface.resumePush(m_context);

            context.setReturn(1, "请先开启推送服务");
            Logger.Companion.e("jpush_setAlias 请先开启推送服务");
            return;
        }

        String alias = context.getStringParameter("alias");
        // Incrementing the shared counter gives each alias or tag request a sequence number
        // different from the previous one.
        XysJPushHelper.sequence++;
        JPushInterface.setAlias(m_context, XysJPushHelper.sequence, alias);
        // Code 0 only means the request was handed to JPush; its outcome is not reported through
        // this context.
        context.setReturn(0, "", "");
    }

    @ApiJsInterface
    public void setTags(ApiContext context) throws Exception {
        if (JPushInterface.isPushStopped(m_context)) {
            JPushInterface.resumePush(m_context);

            context.setReturn(1, "请先开启推送服务");
            Logger.Companion.e("jpush_setTags 请先开启推送服务");
            return;
        }

        List<String> tagList = context.getStringParameters("tags");
        // Copying into a HashSet drops duplicate tags, so [a, b, a] becomes {a, b}.
        HashSet<String> tags = new HashSet<String>();
        for (String tag : tagList) {
            tags.add(tag);
        }
        XysJPushHelper.sequence++;
        JPushInterface.setTags(m_context, XysJPushHelper.sequence, tags);
        context.setReturn(0, "", "");
    }
}
