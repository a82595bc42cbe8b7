/*
 * Forwards a map from native code to the React Native JavaScript side as a device event, under the
 * single event name defined by the nested enum.
 */
package com.calledor.android.rn.util;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class NotificationUtil {
    public static void sendMessage(ReactContext context, WritableMap data) {
        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(NativeEventName.NATIVE_MESSAGE.name, data);
    }

    public enum NativeEventName {
        /**
         * The string, not the enum constant, is the event name that JavaScript listeners must
         * subscribe to.
         */
        NATIVE_MESSAGE(1, "nativeMessage"),
        ;

        private String name;
        private int index;

        NativeEventName(int index, String name) {
            this.name = name;
            this.index = index;
        }
    }
}
