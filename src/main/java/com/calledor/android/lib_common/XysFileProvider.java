package com.calledor.android.lib_common;

import androidx.core.content.FileProvider;

/**
 * 文件提供者
 */
public class XysFileProvider extends FileProvider {
}
