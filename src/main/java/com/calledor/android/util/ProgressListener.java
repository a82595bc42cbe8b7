/*
 * Receives download progress as bytes received, total bytes and optional extra data.
 */
package com.calledor.android.util;

public interface ProgressListener<T>{
    void onProgress(int progress,int maxProgress,T t);//当前完成进度,最大进度,附加数据

}
