/*
 * Receives the WeChat SDK's callbacks: each intent, at creation or when the activity is reused,
 * goes to the shared API, which calls onResp; a pay response is forwarded to JS as a WXPayCallBack
 * event with its error code, and the activity finishes either way.
 */
package com.jalrenia.www.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * 微信支付结果回调页面，将支付结果传递给 RN 端后关闭
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the newest callback intent.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        IWXAPI api = WXPayUitl.getApi();
        //不是微信的回调，直接关闭页面
        if (api == null || !api.handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq baseReq) {
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            WritableMap params = Arguments.createMap();
            // The error code goes to JS as a string under code.
            params.putString("code", String.valueOf(resp.errCode));
            WXPayUitl.sendEvent(WXPayUitl.reactApplicationContext, "WXPayCallBack", params);
        }
        // Finishes for every response type, so the activity does not stay on screen.
        finish();
    }
}
