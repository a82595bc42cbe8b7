/*
 * Declares asynchronous one-tap login operations. Instead of returning a value, each reports an
 * int code, a message string and a typed result through a FinishListener.
 */
package com.calledor.android.fastlogin;

import android.content.Context;

import com.facebook.react.bridge.WritableMap;
import com.calledor.android.util.FinishListener;

public interface IFastLogin {

  void preLogin(Context context, final FinishListener<WritableMap> finishListener);

  void login(Context context, boolean isCurrentView, final FinishListener<String> finishListener);
  
  void clear(Context context, final FinishListener<WritableMap> finishListener);
  
  void state(Context context, final FinishListener<Integer> finishListener);
}
