/*
 * Exposes a React Native module that starts an Alipay payment from an order string supplied by
 * JavaScript and reports the outcome back as an event. The payment call runs on a new thread,
 * wraps the SDK result map in PayResult and emits its status under the code key of an
 * AliPayCallBack event. The static context set in the constructor is the one that event is sent
 * through.
 */
package com.jalrenia.www.alipay;

import android.support.annotation.Nullable;
import android.util.Log;

import com.alipay.sdk.app.PayTask;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.Map;

public class AliPayUtil extends ReactContextBaseJavaModule {

    private static final int          SDK_PAY_FLAG = 1;
    private static final String       TAG          = AliPayUtil.class
            .getSimpleName();
    /**
     * Static and overwritten by each constructor call; the payment thread reads it to emit the
     * result event.
     */
    public static ReactApplicationContext reactApplicationContext;

    public AliPayUtil(ReactApplicationContext reactContext) {
        super(reactContext);
        reactApplicationContext = reactContext;
    }

    @Override
    public String getName() {
        return "AliPayUtil";
    }

    /**
     * 唤起alipay  请求
     */

    @ReactMethod
    public void sendPayResuqest(final String orderInfo,final String sign,final String out_trade_no) {
        /**
         * orderInfo的获取必须来自服务端；
         */
        final Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(getCurrentActivity());
                // payV2 blocks until the payment flow ends, which is why this work runs on its own
                // thread rather than the calling one.
                Map<String, String> result = alipay.payV2(orderInfo, true);
                Log.i("msp", result.toString());

                PayResult payResult = new PayResult(result);
                /**
                 * 对于支付结果，请商户依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知。
                 */
                String resultStatus = payResult.getResultStatus();
                WritableMap params = Arguments.createMap();
                params.putString("code",resultStatus);
                // Only the status string is forwarded, and the method itself returns nothing, so
                // JS must listen for AliPayCallBack to learn the outcome.
                sendEvent(reactApplicationContext, "AliPayCallBack", params);
            }
        };

        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    public static void sendEvent(ReactContext reactContext,
                                 String eventName,
                                 @Nullable WritableMap params) {
        // A missing bridge context drops the result event with a warning.
        if (reactContext == null) {
            Log.w(TAG, "reactContext is null");
            return;
        }
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
    }

}
