/*
 * Reports storage space and picks a cache directory. The size methods query StatFs on the data
 * directory or external storage and multiply block count by block size. The external ones return
 * -1 when external storage is not mounted. formatSize turns a byte count into comma-grouped text
 * with a binary unit, and getDiskCacheDir chooses the external or internal cache path that Store
 * builds its file cache under.
 */
package com.calledor.android.lib_common.utils;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class DiskStatus {
    /**
     * Sentinel from the external size methods when storage is not mounted. Passed to formatSize it
     * comes back as "-1", so callers should check for it first.
     */
    static final int ERROR = -1;

    /**
     * 检查外部存储是否可读写
     */
    public static boolean externalMemoryAvailable() {
        // Only the fully mounted state matches. A read-only mount counts as unavailable.
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
    }

    /**
     * 获取内部存储的可用空间大小
     */
    public static long getAvailableInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        // Both values are already long, so the product is computed in long and large volumes do
        // not overflow int.
        return availableBlocks * blockSize;
    }

    /**
     * 获取内部存储的总大小
     */
    public static long getTotalInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();
        return totalBlocks * blockSize;
    }

    /**
     * 获取外部存储的可用空间大小
     */
    public static long getAvailableExternalMemorySize() {
        // The state is checked first because StatFs on an unmounted path cannot give a meaningful
        // size.
        if (externalMemoryAvailable()) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            return availableBlocks * blockSize;
        } else {
            return ERROR;
        }
    }

    /**
     * 获取外部存储的总大小
     */
    public static long getTotalExternalMemorySize() {
        if (externalMemoryAvailable()) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long totalBlocks = stat.getBlockCount();
            return totalBlocks * blockSize;
        } else {
            return ERROR;
        }
    }

    /**
     * 把字节int型换成human易读性的文字
     */
    public static String formatSize(long size) {

        String suffix = null;

        // Integer division truncates, and the largest unit is MiB. For example, 3,000,000,000
        // becomes 2929687 KiB, then 2861 MiB.
        if (size >= 1024) {
            suffix = "KiB";
            size /= 1024;
            if (size >= 1024) {
                suffix = "MiB";
                size /= 1024;
            }
        }

        // Sizes under 1024 get no suffix, so a plain number means bytes.
        StringBuilder resultBuffer = new StringBuilder(Long.toString(size));

        // Commas are inserted from right to left every three digits, so earlier inserts never
        // shift positions still to be handled. For "2861" the offset is 1, giving "2,861", then -2
        // stops the loop, and the result is "2,861MiB".
        int commaOffset = resultBuffer.length() - 3;
        while (commaOffset > 0) {
            resultBuffer.insert(commaOffset, ',');
            commaOffset -= 3;
        }

        if (suffix != null) resultBuffer.append(suffix);
        return resultBuffer.toString();
    }

    /**
     * 取得程序缓存路径
     * 外存或者data/data中
     *
     * @param context
     * @return cachePath
     */

    public static String getDiskCacheDir(Context context) {
        String cachePath;
        // Uses the external cache when storage is mounted or is built in and its cache directory
        // is available, and the internal cache otherwise.
        if ((Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                || !Environment.isExternalStorageRemovable()) && context.getExternalCacheDir() != null) {
            // Returns a path string rather than a File, and the result can differ between calls if
            // the storage state changes.
            cachePath = context.getExternalCacheDir().getPath();
        } else {
            cachePath = context.getCacheDir().getPath();
        }
        return cachePath;
    }
}
