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

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;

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
     * WX 支付请求信息配置，映射微信开放平台申请的账户信息APP_ID、APP_KEY，需以此一致
     */
    public static final String APP_ID = "YOUR_WX_APP_ID";
    public static final String APP_KEY = "YOUR_WX_APP_KEY";


    private static IWXAPI api;

    /**
     * 初始化WX
     */
    @ReactMethod
    public void initWXPI(){
        if (api==null){
            api = WXAPIFactory.createWXAPI(getCurrentActivity(), APP_ID);
            api.registerApp(APP_ID);
        }
    }

    /**
     * 获取IWX对象，腾讯支付需在回调页面注册的依赖
     */
    public static IWXAPI getApi(){
        return api;
    }

    /**
     * 跳转 WXPayEntryActivity 页面，响应支付返回结果
     */
    @ReactMethod
    public void startctivity(){
        Intent intent1 = new Intent();
        intent1.setClass(getCurrentActivity(), WXPayEntryActivity.class);
        getCurrentActivity().startActivity(intent1);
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




        boolean result = api.sendReq(request);//发送支付请求到微信
        Log.d("---- result:", String.valueOf(result));
    }

    private String genNonceStr() {
        Random random = new Random(System.currentTimeMillis());
        return MD5.getMessageDigest((APP_ID +random.nextInt(10000)+ System.currentTimeMillis()).getBytes());
    }

    private String genTimestamp() {
        return System.currentTimeMillis()+"";
    }

    private String getWXSign(PayReq payReq){
        String sign = "";
        try {
            JSONObject signParams = new JSONObject();
            signParams.put("appid",payReq.appId);
            signParams.put("noncestr",payReq.nonceStr);
            signParams.put("package",payReq.packageValue);
            signParams.put("prepayid",payReq.prepayId);
            signParams.put("partnerid",payReq.partnerId);
            signParams.put("timestamp",payReq.timeStamp);
            sign = getWXSign(signParams);
        } catch (Exception e) {
            e.printStackTrace();
            sign = "签名错误";
        }

        return sign;
    }

    private String getWXSign(JSONObject json){
        //获取json对象中的所有键值对，并转为list
        List<String> strList = new ArrayList<>();
        Iterator it = json.keys();
        while(it.hasNext()){
            String key = (String) it.next();
            strList.add(key);
        }

        //字典排列
        Collections.sort(strList);
        //拼接签名串
        String signStr = "";
        for (int i = 0; i < strList.size(); i++) {
            String key = strList.get(i);
            String v = json.optString(key);
            signStr += key + "=" + v + "&";
        }

        signStr += "key=" + APP_KEY;
        return MD5.getMessageDigest(signStr.getBytes()).toUpperCase();
    }



    public static void sendEvent(ReactContext reactContext,
                                 String eventName,
                                 @Nullable WritableMap paramss) {
        if (reactContext == null) {
            Log.w(TAG, "reactContext is null");
            return;
        }
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, paramss);
    }
}
