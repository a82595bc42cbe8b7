/* Stand-in for Huawei's ad channel client (com.huawei.hms.pps), an ad service: this install came through no ad channel. */
package com.huawei.hms.pps;

import android.content.Context;

public class AdChannelInfoClient {

    public static class Info {
        private final String m_channelInfo;
        private final long m_installTimestamp;

        Info(String channelInfo, long installTimestamp) {
            m_channelInfo = channelInfo;
            m_installTimestamp = installTimestamp;
        }

        public String getChannelInfo() {
            return m_channelInfo;
        }

        public long getInstallTimestamp() {
            return m_installTimestamp;
        }
    }

    public static Info getAdChannelInfo(Context context, boolean isSupportIdentify) {
        return new Info("", 0);
    }
}
