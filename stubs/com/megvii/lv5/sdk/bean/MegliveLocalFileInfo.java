/* Stand-in for Megvii liveness V5 (com.megvii.lv5), an identity-verification service with its own licence, not served: its licence check always refuses. */
package com.megvii.lv5.sdk.bean;

public class MegliveLocalFileInfo {
}
