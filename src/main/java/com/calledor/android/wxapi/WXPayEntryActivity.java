package com.calledor.android.wxapi;

/**
 * WeChat answers payments here, in the same way as WXEntryActivity.
 */
public class WXPayEntryActivity extends WXEntryActivity {
}
