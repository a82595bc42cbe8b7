/*
 * Reads per-SIM-slot telephony, subscription and network values through reflection on shared
 * static objects, with method and class names taken from an encoded string table. Whenever a guard
 * fails, it falls back to the decoded table entry at offset 0. On Lollipop and later, most getters
 * share one chain. They check table entry 529 with StringChecks, ask isSubscriptionActive about
 * the slot, turn the slot into a subscription ID with getSubscriptionId, and then call a
 * table-named method through invokeMethodWithInt. The static telephonyManager and telephonyObject
 * fields are read here but never assigned, so they must be set before any getter runs.
 */
package com.dx.mobile.risk.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.dx.mobile.risk.core.protect.com.security.shell._sre_.StringDecoder;

import java.lang.reflect.Constructor;

public class DeviceInfo {

    /**
     * Target of most reflective calls and of the direct getNetworkType call; while it is null,
     * every reflective call on it yields null.
     */
    public static TelephonyManager telephonyManager;
    public static Object subscriptionObject;
    /**
     * Target only for getSubscriberIdForSlot and getDeviceIdForSlot; while it is null, both return
     * null for active slots.
     */
    public static Object telephonyObject;

    // Encoded string table; entries are read by offset through StringDecoder.
    private static final String STRING_TABLE;

    static {
        STRING_TABLE = "~NDYwMDY=~55S15L+h~56e75Yqo~QUNDRVNTX05FVFdPUktfU1RBVEUgZGVueQ==~NDYwMDc=~NDYwMDU=~Z2V0RGF0YU5ldHdvcmtUeXBl~dW5hdmFpbGFibGU=~NDYwMDI=~Z2V0U2ltU3RhdGU=~NDYwMDM=~Z2V0RGV2aWNlSWRHZW1pbmk=~dW5rbm93bg==~NEc=~Y29ubmVjdGl2aXR5~YW5kcm9pZC50ZWxlcGhvbnkuU3Vic2NyaXB0aW9uTWFuYWdlcg==~Mkc=~6IGU6YCa~Z2V0U3Vic2NyaWJlcklkR2VtaW5p~YW5kcm9pZC5wZXJtaXNzaW9uLkFDQ0VTU19ORVRXT1JLX1NUQVRF~NDYwMDA=~NDYwMDE=~cGVybWlzc2lvbjo=~NDYwMjA=~Z2V0U2ltU2VyaWFsTnVtYmVy~V2ktRmk=~Z2V0U3Vic2NyaWJlcklk~Z2V0RGVmYXVsdA==~6ZOB6YCa~Z2V0U3ViSWQ=~Z2V0RGV2aWNlSWQ=~M0c=~YW5kcm9pZC5wZXJtaXNzaW9uLlJFQURfUEhPTkVfU1RBVEU=~Z2V0SW1laQ==~";
    }

    /**
     * Calls a public no-argument method by name on the object's runtime class, since getMethod
     * only finds public methods. It returns null for a null object and for any reflection failure
     * or exception thrown by the target, so callers cannot tell a missing method from a null
     * result.
     */
    public static Object invokeMethod(Object object, String methodName) {
        if (object == null) {
            return null;
        }
        try {
            return Class.forName(object.getClass().getName())
                    .getMethod(methodName)
                    .invoke(object);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Same as invokeMethod but matches a method whose single parameter is a primitive int, so an
     * overload taking Integer would not be found.
     */
    public static Object invokeMethodWithInt(Object object, String methodName, int i) {
        if (object == null) {
            return null;
        }
        try {
            return Class.forName(object.getClass().getName())
                    .getMethod(methodName, int.class)
                    .invoke(object, i);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Below Lollipop only slot 0 can be queried; any other slot gets code 0 and counts as
     * inactive. From Lollipop up to before O, the slot index is passed to the method at offset
     * 134; from O on, the no-argument form is used, so every slot gets the same answer.
     */
    public static boolean isSubscriptionActive(int simIndex) {
        Integer subscriptionCode;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            switch (simIndex) {
                case 0:
                    subscriptionCode = (Integer) invokeMethod(telephonyManager, StringDecoder.decode(STRING_TABLE, 134).toString());
                    break;
                default:
                    subscriptionCode = 0;
                    break;
            }
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            subscriptionCode = (Integer) invokeMethodWithInt(telephonyManager, StringDecoder.decode(STRING_TABLE, 134).toString(), simIndex);
        } else {
            subscriptionCode = (Integer) invokeMethod(telephonyManager, StringDecoder.decode(STRING_TABLE, 134).toString());
        }
        // Only codes 0 and 1 mean inactive, and no code (a failed call) counts as inactive. For
        // example, 5 gives true and 1 gives false.
        return (subscriptionCode != null && subscriptionCode != 1 && subscriptionCode != 0);
    }

    public static String getSimOperator(int simIndex) {
        // Every string getter opens with this guard on table entry 529 and returns entry 0 when
        // StringChecks rejects it.
        if (!StringChecks.isNotEmpty(StringDecoder.decode(STRING_TABLE, 529).toString())) {
            return StringDecoder.decode(STRING_TABLE, 0).toString();
        }
        String defaultValue = StringDecoder.decode(STRING_TABLE, 0).toString();
        if (isSubscriptionActive(simIndex)) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                switch (simIndex) {
                    case 0:
                        // Below Lollipop only slot 0 is read with the no-argument form; other
                        // slots keep the entry-0 fallback.
                        defaultValue = (String) invokeMethod(telephonyManager, StringDecoder.decode(STRING_TABLE, 447).toString());
                        break;
                    default:
                        break;
                }
            } else {
                String methodName = StringDecoder.decode(STRING_TABLE, 447).toString();
                // Later releases look the value up by subscription ID, not slot index; an ID of -1
                // from a failed lookup is passed through unchanged.
                int subscriptionId = getSubscriptionId(simIndex);
                defaultValue = (String) invokeMethodWithInt(telephonyManager, methodName, subscriptionId);
            }

        }
        return defaultValue;
    }

    /**
     * Builds an instance of the class named at offset 220 through its public Context constructor
     * and calls the method at offset 494 with the slot index. It expects an int[] and returns its
     * first element. A null result, a non-array result or an empty array all end in -1, because
     * the class cast and the index error are caught by the outer handler.
     */
    public static int getSubscriptionId(int simIndex) {
        try {
            int[] subscriptionIds;
            Object subscriptionIdsRaw;

            String methodName = StringDecoder.decode(STRING_TABLE, 494).toString();
            // Needs RiskSdkImpl.instance to be initialised; otherwise the exception here is caught
            // and the result is -1.
            Context context = RiskSdkImpl.instance.context;

            subscriptionIdsRaw = null;
            try {
                Class<?> subscriptionManagerClass = Class.forName(StringDecoder.decode(STRING_TABLE, 220).toString());
                Constructor<?> subscriptionManagerClassConstructor = subscriptionManagerClass.getConstructor(Context.class);
                Object subscriptionManagerObject = subscriptionManagerClassConstructor.newInstance(context);
                subscriptionIdsRaw = invokeMethodWithInt(subscriptionManagerObject, methodName, simIndex);
            } catch (Exception ignore) {
            }

            if (subscriptionIdsRaw != null) {
                subscriptionIds = (int[]) subscriptionIdsRaw;
                return subscriptionIds[0];
            }
        } catch (Exception ignore) {
        }
        return (-1);
    }


    public static String getNetworkOperator(int simIndex) {
        if (!StringChecks.isNotEmpty(StringDecoder.decode(STRING_TABLE, 529).toString())) {
            return StringDecoder.decode(STRING_TABLE, 0).toString();
        }
        String defaultValue = StringDecoder.decode(STRING_TABLE, 0).toString();
        if (isSubscriptionActive(simIndex)) {
            // Passes the subscription ID, not the slot, to the method at offset 287; if the call
            // fails, the result is null rather than the fallback.
            defaultValue = (String) invokeMethodWithInt(telephonyManager, StringDecoder.decode(STRING_TABLE, 287).toString(), getSubscriptionId(simIndex));
        }
        return defaultValue;
    }

    public static String getSubscriberId(int simIndex) {
        if (!StringChecks.isNotEmpty(StringDecoder.decode(STRING_TABLE, 529).toString())) {
            return StringDecoder.decode(STRING_TABLE, 0).toString();
        }
        String defaultValue = StringDecoder.decode(STRING_TABLE, 0).toString();
        // Unlike the other getters, this one does not check isSubscriptionActive; it is gated by
        // FeatureFlags instead, with bit 128 before O and bit 1 from O on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (!FeatureFlags.isEnabled(128L)) {
                return defaultValue;
            }
            switch (simIndex) {
                case 0:
                    defaultValue = (String) invokeMethod(telephonyManager, StringDecoder.decode(STRING_TABLE, 507).toString());
                    break;
                default:
                    defaultValue = StringDecoder.decode(STRING_TABLE, 0).toString();
                    break;
            }
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if (!FeatureFlags.isEnabled(128L)) {
                return defaultValue;
            }
            // Before O the raw slot index is passed, not a subscription ID.
            defaultValue = (String) invokeMethodWithInt(telephonyManager, StringDecoder.decode(STRING_TABLE, 507).toString(), simIndex);
        } else {
            if (!FeatureFlags.isEnabled(1L)) {
                return defaultValue;
            }
            // From O on, a different method name, at offset 578, is called, still with the slot
            // index.
            defaultValue = (String) invokeMethodWithInt(telephonyManager, StringDecoder.decode(STRING_TABLE, 578).toString(), simIndex);
        }
        return defaultValue;
    }

    public static String getSubscriberIdForSlot(int simIndex) {
        if (!StringChecks.isNotEmpty(StringDecoder.decode(STRING_TABLE, 529).toString())) {
            return StringDecoder.decode(STRING_TABLE, 0).toString();
        }
        String defaultValue = StringDecoder.decode(STRING_TABLE, 0).toString();
        if (isSubscriptionActive(simIndex)) {
            int subscriptionId = getSubscriptionId(simIndex);
            // Uses telephonyObject rather than telephonyManager, with the same method name as
            // getSubscriberId before O but with a subscription ID as the argument.
            defaultValue = (String) invokeMethodWithInt(telephonyObject, StringDecoder.decode(STRING_TABLE, 507).toString(), subscriptionId);
        }
        return defaultValue;
    }

    public static String getDeviceIdForSlot(int simIndex) {
        if (!StringChecks.isNotEmpty(StringDecoder.decode(STRING_TABLE, 529).toString())) {
            return StringDecoder.decode(STRING_TABLE, 0).toString();
        }
        String defaultValue = StringDecoder.decode(STRING_TABLE, 0).toString();
        if (isSubscriptionActive(simIndex)) {
            int subscriptionId = getSubscriptionId(simIndex);
            // Calls the same method name, at offset 447, that getSimOperator uses, but on
            // telephonyObject.
            defaultValue = (String) invokeMethodWithInt(telephonyObject, StringDecoder.decode(STRING_TABLE, 447).toString(), subscriptionId);
        }
        return defaultValue;
    }

    public static String getSimSerialNumber(int simIndex) {
        if (!StringChecks.isNotEmpty(StringDecoder.decode(STRING_TABLE, 529).toString())) {
            return StringDecoder.decode(STRING_TABLE, 0).toString();
        }
        String defaultValue = StringDecoder.decode(STRING_TABLE, 0).toString();
        if (isSubscriptionActive(simIndex)) {
            // The method at offset 160 is called with the subscription ID; a failed call yields
            // null.
            String methodName = StringDecoder.decode(STRING_TABLE, 160).toString();
            int subscriptionId = getSubscriptionId(simIndex);
            defaultValue = (String) invokeMethodWithInt(telephonyManager, methodName, subscriptionId);
        }
        return defaultValue;
    }

    public static String getImsi(int simIndex) {
        if (!StringChecks.isNotEmpty(StringDecoder.decode(STRING_TABLE, 529).toString())) {
            return StringDecoder.decode(STRING_TABLE, 0).toString();
        }
        String defaultValue = StringDecoder.decode(STRING_TABLE, 0).toString();
        if (isSubscriptionActive(simIndex)) {
            // The method at offset 468 is called with the subscription ID; a failed call yields
            // null.
            String methodName = StringDecoder.decode(STRING_TABLE, 468).toString();
            int subscriptionId = getSubscriptionId(simIndex);
            defaultValue = (String) invokeMethodWithInt(telephonyManager, methodName, subscriptionId);
        }
        return defaultValue;
    }

    public static String getPhoneNumber(int simIndex) {
        if (!StringChecks.isNotEmpty(StringDecoder.decode(STRING_TABLE, 529).toString())) {
            return StringDecoder.decode(STRING_TABLE, 0).toString();
        }
        String defaultValue = StringDecoder.decode(STRING_TABLE, 0).toString();
        if (isSubscriptionActive(simIndex)) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                switch (simIndex) {
                    case 0:
                        // Below Lollipop only slot 0 is read; other slots get entry 0 even when
                        // active.
                        defaultValue = (String) invokeMethod(telephonyManager, StringDecoder.decode(STRING_TABLE, 413).toString());
                        break;
                    default:
                        defaultValue = StringDecoder.decode(STRING_TABLE, 0).toString();
                        break;
                }
            } else {
                defaultValue = (String) invokeMethodWithInt(telephonyManager, StringDecoder.decode(STRING_TABLE, 413).toString(), getSubscriptionId(simIndex));
            }
        }
        return defaultValue;
    }

    public static String getNetworkTypeName(int simIndex) {
        // Logs with tag entry 387 and returns entry 0 when StringChecks.areNotEmpty rejects the
        // one-element array holding entry 316.
        String[] required = new String[] { StringDecoder.decode(STRING_TABLE, 316).toString() };
        if (!StringChecks.areNotEmpty(required)) {
            Log.d(StringDecoder.decode(STRING_TABLE, 387).toString(), StringDecoder.decode(STRING_TABLE, 28).toString());
            return StringDecoder.decode(STRING_TABLE, 0).toString();
        }
        String networkName = StringDecoder.decode(STRING_TABLE, 185).toString();

        Context context = RiskSdkImpl.instance.context;

        // -1: no usable connection, -101: Wi-Fi, otherwise the mobile network type
        int networkType = 0;

        try {
            if (!StringChecks.isNotEmpty(StringDecoder.decode(STRING_TABLE, 316).toString())) {
                networkType = -1;
            } else {
                ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(StringDecoder.decode(STRING_TABLE, 203).toString());
                NetworkInfo networkInfo = cm.getActiveNetworkInfo();

                if (networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected()) {
                    if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        networkType = -101;
                    } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                        boolean hasSubscription = isSubscriptionActive(simIndex);

                        if (hasSubscription) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                String methodName = StringDecoder.decode(STRING_TABLE, 83).toString();
                                int subscriptionId = getSubscriptionId(simIndex);
                                // If the reflective call returns null, unboxing throws, the catch
                                // leaves networkType at 0, and the name becomes entry 185.
                                networkType = (Integer) invokeMethodWithInt(telephonyManager, methodName, subscriptionId);
                            } else {
                                // Below Lollipop the slot is ignored and the default
                                // subscription's type is read directly; a null telephonyManager
                                // throws here, and the catch leaves 0.
                                networkType = telephonyManager.getNetworkType();
                            }
                        }
                    }
                } else {
                    networkType = -1;
                }
            }
        } catch (Exception ignore) {

        }
        // Maps the code to a name. For example, NETWORK_TYPE_LTE (13) gives entry 198 and HSPA
        // (10) gives entry 524. A mobile link with an inactive subscription stays at 0 and gives
        // entry 185. An unlisted type keeps the initial entry 185.
        switch (networkType) {
            case -1:
                networkName = StringDecoder.decode(STRING_TABLE, 108).toString();
                break;
            case -101:
                networkName = StringDecoder.decode(STRING_TABLE, 438).toString();
                break;
            case 0:
                networkName = StringDecoder.decode(STRING_TABLE, 185).toString();
                break;
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                networkName = StringDecoder.decode(STRING_TABLE, 273).toString();
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                networkName = StringDecoder.decode(STRING_TABLE, 524).toString();
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                networkName = StringDecoder.decode(STRING_TABLE, 198).toString();
                break;
            default:
                break;
        }
        return networkName;

    }

    /**
     * Maps the prefix of the getSimOperator value to a name offset, where the first matching
     * branch wins. For example, a value starting with entry 378 gives the name at offset 278. An
     * empty operator or a value with no matching prefix returns entry 0, and a null result from
     * the reflective call counts as empty.
     */
    public static String getOperatorName(int simIndex) {

        String operator = getSimOperator(simIndex);
        if (StringUtils2.isEmpty(operator)) {
            return StringDecoder.decode(STRING_TABLE, 0).toString();
        }
        String carrierName = StringDecoder.decode(STRING_TABLE, 0).toString();
        if (!StringUtils2.isEmpty(operator)) {
            int nameOffset;
            if (operator.startsWith(StringDecoder.decode(STRING_TABLE, 369).toString())
                    || operator.startsWith(StringDecoder.decode(STRING_TABLE, 125).toString())
                    || operator.startsWith(StringDecoder.decode(STRING_TABLE, 65).toString())) {
                nameOffset = 19;
            } else if (operator.startsWith(StringDecoder.decode(STRING_TABLE, 378).toString())
                    || operator.startsWith(StringDecoder.decode(STRING_TABLE, 1).toString())) {
                nameOffset = 278;
            } else if (operator.startsWith(StringDecoder.decode(STRING_TABLE, 151).toString())
                    || operator.startsWith(StringDecoder.decode(STRING_TABLE, 74).toString())) {
                nameOffset = 10;
            } else if (operator.startsWith(StringDecoder.decode(STRING_TABLE, 404).toString())) {
                nameOffset = 485;
            } else {
                return carrierName;
            }
            carrierName = StringDecoder.decode(STRING_TABLE, nameOffset).toString();
        }
        return carrierName;
    }

}
