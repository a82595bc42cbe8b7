package com.calledor.android.lib_common.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * sp管理类
 */
public class SharedUtils {
  private static final String FILE_NAME = "JsLibrary";

  /**
   * Null until init runs, so init must be called before any other method.
   */
  private static SharedPreferences sp;

  /**
   * 初始化SP管理类
   *
   * @param context 初始化上下文
   */
  public static void init(Context context) {
    sp = context.getApplicationContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
  }

  /**
   * 存入boolean类型的数据
   *
   * @param value 布尔值
   * @param key keys
   */
  public static void putBoolean(Boolean value, String... key) {
    // Each key gets its own edit and asynchronous apply. Passing no keys writes nothing.
    for (String k : key) {
      sp.edit().putBoolean(k, value).apply();
    }
  }

  /**
   * 存入String类型的数据
   *
   * @param key key
   * @param str str
   */
  public static void putString(String key, String str) {
    sp.edit().putString(key, str).apply();
  }

  /**
   * 读取boolean
   *
   * @param key          key
   * @param defaultQuest 默认值
   * @return 读取到的返回值
   */
  public static Boolean getBoolean(String key, Boolean defaultQuest) {
    return sp.getBoolean(key, defaultQuest);
  }

  /**
   * 读取String
   *
   * @param key key
   * @return 读取到的字符串
   */
  public static String getString(String key) {
    // A missing key reads as "", the same as a stored empty string. Use contains to tell them
    // apart.
    return sp.getString(key, "");
  }

  /**
   * 检测key是否存在
   *
   * @param key key
   * @return 是否存在
   */
  public static Boolean contains(String key) {
    return sp.contains(key);
  }
}
