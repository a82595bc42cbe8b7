/*
 * Mutable video settings whose bitrate is fixed at construction from the default 640x480 size.
 */
package com.tencent.cloud.huiyansdkface.wbwillexpressionsdk.encode;

public class VideoConfig {

    public int width = 640;
    public int height = 480;
    public int bitrate = (int) (width * height * 2.1f);
    public int fps = 1;

    public int frameCount;
}
