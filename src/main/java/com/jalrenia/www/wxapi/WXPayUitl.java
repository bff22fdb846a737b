/*
 * Exposes a React Native module that sets up the WeChat Open SDK handle and sends app payment
 * requests built from fields JavaScript passes in. The handle lives in a static field shared with
 * other classes through getApi, so initWXPI must run before sendPayResuqest, and before getApi
 * returns a usable object. startctivity opens WXPayEntryActivity from the current activity. The
 * payment method only logs whether the request was handed off, and a static sendEvent helper can
 * push events to JavaScript through the stored context.
 */
package com.jalrenia.www.wxapi;

import android.content.Intent;
import android.support.annotation.Nullable;
import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;


public class WXPayUitl extends ReactContextBaseJavaModule {
    private static final String       TAG          = WXPayUitl.class
            .getSimpleName();
    public static ReactApplicationContext reactApplicationContext;

    public WXPayUitl(ReactApplicationContext reactContext) {
        super(reactContext);
        reactApplicationContext = reactContext;
    }

    @Override
    public String getName() {
        return "WXPayUitl";
    }

    /**
     * WX 支付请求信息配置，映射微信开放平台申请的账户信息APP_ID，需以此一致
     */
    public static final String APP_ID = "YOUR_WX_APP_ID";


    /**
     * Created once and reused; stays null until initWXPI runs.
     */
    private static IWXAPI api;

    /**
     * 初始化WX
     */
    @ReactMethod
    public void initWXPI(){
        // The null check makes repeat calls no-ops, so creation and registration happen once per
        // process.
        if (api==null){
            api = WXAPIFactory.createWXAPI(getCurrentActivity(), APP_ID);
            api.registerApp(APP_ID);
        }
    }

    /**
     * 获取IWX对象，腾讯支付需在回调页面注册的依赖
     */
    public static IWXAPI getApi(){
        // Returns null when called before initWXPI.
        return api;
    }

    /**
     * 跳转 WXPayEntryActivity 页面，响应支付返回结果
     */
    @ReactMethod
    public void startctivity(){
        Intent intent = new Intent();
        // Needs a current activity both as the launch context and to start the new screen.
        intent.setClass(getCurrentActivity(), WXPayEntryActivity.class);
        getCurrentActivity().startActivity(intent);
    }

    /**
     * 唤起微信支付
     */
    @ReactMethod
    public void sendPayResuqest(String str, String signature,String noncestr,String timeStamp){

        Log.i("----",str);
        PayReq request = new PayReq();    //调起微信APP的对象
        request.appId = APP_ID;   //APP_ID
        request.partnerId = "YOUR_WX_PARTNER_ID";    //商家ID
        request.prepayId= str;    //预支付订单
        request.packageValue ="Sign=WXPay";//商家根据财付通文档填写的数据和签名
        request.nonceStr= noncestr;    //随机串、时间戳与签名由服务端生成，商户密钥不在客户端
        request.timeStamp= timeStamp;
        request.sign = signature;
        Log.i("---- timeStamp:",request.timeStamp);
        Log.i("---- nonceStr:",request.nonceStr);
        Log.i("---- sign:",request.sign);




        // sendReq reports only whether the request was handed to WeChat, not the payment outcome;
        // the boolean is logged and not returned to JS.
        boolean result = api.sendReq(request);//发送支付请求到微信
        Log.d("---- result:", String.valueOf(result));
    }

    public static void sendEvent(ReactContext reactContext,
                                 String eventName,
                                 @Nullable WritableMap params) {
        // Without a bridge context the event is dropped after a warning.
        if (reactContext == null) {
            Log.w(TAG, "reactContext is null");
            return;
        }
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
    }
}
