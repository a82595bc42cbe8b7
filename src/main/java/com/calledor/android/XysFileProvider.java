/*
 * Subclasses the AndroidX FileProvider without adding anything of its own.
 */
package com.calledor.android;

import androidx.core.content.FileProvider;

public class XysFileProvider extends FileProvider {
}
