/*
 * Registers the app's native modules and its web view component with React Native, which calls
 * each method to get the modules and view managers it exposes to JS.
 */
package com.jalrenia.www;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.jalrenia.www.Utils.AppUtil;
import com.jalrenia.www.alipay.AliPayUtil;
import com.jalrenia.www.wxapi.WXPayUitl;

import java.util.Arrays;
import java.util.List;

import co.alrorex.vendor.webview.RCTAlrorexWebViewManager;

/**
 * 注册给 JS 端的原生模块与 WebView 组件
 */
public class JalreniaPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Each call builds new module instances bound to the given context.
        return Arrays.<NativeModule>asList(
                new AppUtil(reactContext),
                new AliPayUtil(reactContext),
                new WXPayUitl(reactContext)
        );
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // A single view manager, for the custom web view.
        return Arrays.<ViewManager>asList(new RCTAlrorexWebViewManager(reactContext));
    }
}
