/*
 * Takes each callback intent from WeChat and hands it to the SDK for decoding. The SDK reports the
 * decoded response back through onResp, which passes it on to WeixinApi. The activity finishes
 * right after, whichever way it was reached.
 */
package com.calledor.android.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.calledor.android.api.WeixinApi;

/**
 * WeChat answers here: the intent goes to the SDK, and its response to the pending call in
 * WeixinApi.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handle(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent current when an existing instance is reused.
        setIntent(intent);
        handle(intent);
    }

    private void handle(Intent intent) {
        // The SDK is set up before it is used, because this activity can run before anything else
        // in the process.
        WeixinApi.initWxSdk(getApplicationContext());
        WeixinApi.getWxSdk().handleIntent(intent, this);
        // The activity finishes whether or not the SDK recognised the intent.
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        WeixinApi.onResp(resp);
    }
}
