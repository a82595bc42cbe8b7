/* Stand-in for Megvii liveness V5 (com.megvii.lv5), an identity-verification service with its own licence, not served: its licence check always refuses. */
package com.megvii.lv5.sdk.manager;

public class MegLiveDetectConfig {
    public String bizToken;
    public String host;
    public String modelPath;
    public int uploadTimeout;
    public String language;
    public boolean isLandscape;
    public boolean isMute;
    public boolean isShowLogo;
    public boolean isAutoAdjustVolume;
    public int suggestVolume;
    public boolean showExitPopup;
    public boolean isHiddenActionTime;
    public boolean isDistanceTipsDown;
    public boolean fontFollow;
    public boolean splitScreenLivenessExited;
    public boolean isEnterLoadingPage;
    public int customTimeout;
    public int config_re_request;
    public int config_max_time;
    public int verticalDetection;
    public boolean isLivenessVideoSeparate;

    public void setHost(String host) {
        this.host = host;
    }

    public void setFontFollow(boolean fontFollow) {
        this.fontFollow = fontFollow;
    }

    public void setSplitScreenLivenessExited(boolean exited) {
        this.splitScreenLivenessExited = exited;
    }
}
