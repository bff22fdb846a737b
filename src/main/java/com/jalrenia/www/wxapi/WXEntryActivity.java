/*
 * Handles WeChat SDK callbacks by first delegating each request and response to the Umeng callback
 * activity, then logging the response error code or the request.
 */
package com.jalrenia.www.wxapi;

import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {

    @Override
    public void onResp(BaseResp resp) {
        super.onResp(resp);
        Log.d("---- wx ", resp.errCode+" ");
    }

    @Override
    public void onReq(BaseReq baseReq) {
        super.onReq(baseReq);
        Log.d("---- wx ", "onReq ");
    }
}
