package com.calledor.android.jpush;

/**
 * The push SDK matches each alias or tags request to its result by this sequence number.
 */
public class XysJPushHelper {
    public static int sequence = 0;
}
