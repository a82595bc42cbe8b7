package com.calledor.android.util;

import android.content.Context;

import java.io.File;

public class FileUtil {
    /**
     * 返回app目录下的文件
     * @param context context
     * @param fileURL 文件名称
     * @return File
     */
    public static File getDownloadFile(Context context, String fileURL) {
        // Resolves fileURL as a name relative to the app-specific external files directory.
        return new File(context.getExternalFilesDir(null), fileURL);
    }
}
