/*
 * Exposes a React Native native module that lets JavaScript read the query of the URI the app was
 * launched with, take a one-time stored notification message, get the installed version name, and
 * open a driving route in one of two external map apps. The map method checks which map packages
 * are installed with isAppAvailable and builds a sheet whose entries call goToBaidu or goToGaode.
 * The constructor stores the bridge context in a static field that initApp reads. sendEvent is a
 * static helper that pushes named events to JavaScript.
 */
package com.jalrenia.www.Utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.ArrayList;
import java.util.List;

public class AppUtil extends ReactContextBaseJavaModule {
    private static final String TAG = AppUtil.class.getSimpleName();
    /**
     * Set by each constructor call, so the context of the most recently created instance wins;
     * initApp reads it instead of the inherited context.
     */
    public static ReactApplicationContext reactContext;
    public AppUtil(ReactApplicationContext reactContext) {
        super(reactContext);
        AppUtil.reactContext = reactContext;
    }

    @Override
    public String getName() {
        // JavaScript finds this module under this name among the native modules.
        return "AppUtil";
    }

    /**
     * 获取APP scheme 具体的内容，以此来判断跳转的位置
     */
    @ReactMethod
    public void getJalreniaScheme(final Callback successBack) {
        // Without a current activity there is no launch intent to read, and the callback is never
        // invoked, so the JS side gets no answer.
        if (getCurrentActivity() != null) {
            Intent intent = getCurrentActivity().getIntent();
            String scheme = intent.getScheme();
            String schemeResult = "";
            if (!TextUtils.isEmpty(scheme)) {
                if (scheme.contains("jalrenia")) {
                    Uri uri = intent.getData();
                    if (null != uri) {
                        // getQuery returns null when the URI has no query part, so the value sent
                        // can be null rather than an empty string.
                        schemeResult = uri.getQuery();
                    }
                }
            }
            //拼接结果返回
            WritableMap wmap = Arguments.createMap();
            wmap.putString("jalreniaScheme", schemeResult);
            successBack.invoke(wmap);
        }
    }

    /**
     * 获取友盟通知栏传递过来的消息内容
     */
    @ReactMethod
    public void getUmNotificationMsg(final Callback successBack) {
        if(getCurrentActivity() != null){
            // An absent key yields an empty string, which is what JS receives when there is no
            // stored message.
            SharedPreferences sharedPreferences = getCurrentActivity().getSharedPreferences("UMENG_NOFI", Context.MODE_PRIVATE);
            String umNotificationMsg = sharedPreferences.getString("umNotificationMsg", "");
            WritableMap wmap = Arguments.createMap();
            wmap.putString("umNotificationMsg", umNotificationMsg);
            successBack.invoke(wmap);

            //取出之后，清除本地存储的消息
            SharedPreferences.Editor edit = sharedPreferences.edit();
            edit.remove("umNotificationMsg");
            edit.commit();
        }
    }

    /**
     * 提供android 端 唤起第三方地图（高德地图，百度地图）导航到指定位置
     */
    @ReactMethod
    public void goOtherMap(final String endLat, final String endLng, final String endName) {
        // Sheet entries depend on which map packages are installed at call time, and the dialog is
        // built on the current activity.
        final ActionSheet.DialogBuilder dialogBuilder = new ActionSheet.DialogBuilder(getCurrentActivity())
                .setTitle("选择地图")
                .setCancel("取消")
                .setTitleTextColor(Color.parseColor("#aaaaaa"))
                .setCancelTextColor(Color.parseColor("#468AFB"))
                .setSheetTextColor(Color.parseColor("#468AFB"));
        boolean isBaidu = isAppAvailable(getCurrentActivity(), "com.baidu.BaiduMap");
        if (isBaidu) {
            dialogBuilder.addSheet("百度地图", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goToBaidu(endLat, endLng, endName);
                }
            });
        }
        boolean isGaoDe = isAppAvailable(getCurrentActivity(), "com.autonavi.minimap");
        if (isGaoDe) {
            dialogBuilder.addSheet("高德地图", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goToGaode(endLat, endLng, endName);
                }
            });
        }
        // With neither package found, the only sheet entry is a prompt that still tries the second
        // map app; the launch then fails and goToGaode shows its failure toast.
        if (!isBaidu && !isGaoDe) {
            dialogBuilder.addSheet("请安装高德地图 或 者百度地图", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goToGaode(endLat, endLng, endName);
                }
            });
        }
        // Cancel only dismisses the dialog, and no map is launched.
        dialogBuilder.addCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogBuilder.dismiss();
            }
        });
        dialogBuilder.create();
    }




    /**
     * 初始化APP,目前主要是给RN端传递一些信息
     */
    @ReactMethod
    public void initApp(final Callback successBack) {
        //拼接结果返回
        WritableMap wmap = Arguments.createMap();
        String appVersion = "";
        try {
            // versionName comes from this app's own package; if the lookup fails the empty default
            // is sent, and the callback runs in both cases.
            appVersion = reactContext.getPackageManager().getPackageInfo(reactContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        wmap.putString("appVersion", appVersion);
        successBack.invoke(wmap);
    }


    /**
     * 检测APP是否安装信息
     */
    public static boolean isAppAvailable(Context context, String packageName) {
        //获取包管理器
        PackageManager packageManager = context.getPackageManager();
        //获取所有已安装程序的包信息
        List<PackageInfo> pinfos = packageManager.getInstalledPackages(0);
        //用于存储所有已安装程序的包名
        List<String> pNames = new ArrayList<String>();
        //从packageinfo中获取所有程序的包名
        if (pinfos != null) {
            // Collects every installed package name, then checks membership; a null list leaves
            // the name list empty, so the result is false.
            for (int i = 0; i < pinfos.size(); i++) {
                String pn = pinfos.get(i).packageName;
                pNames.add(pn);
            }
        }
        //判断pNames中是否有目标程序的包名，有T，没有F
        return pNames.contains(packageName);
    }

    private void goToBaidu(String endLat, String endLng, String endName) {
        try {
            // Intent.getIntent parses the intent: URI, taking the scheme and target package from
            // the #Intent fragment; only the name is URI-encoded, while latitude and longitude go
            // in as given, and a parse error or missing app lands in the catch and shows a toast.
            Intent pBaidu = Intent.getIntent("intent://map/direction?" +
                    "destination=latlng:"+ endLat +","+ endLng +"|name:"+
                    Uri.encode(endName) +        //终点
                    "&mode=driving&" +          //导航路线方式
                    "region=北京" +
                    "&src="+ Uri.encode(endName) +
                    "#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end");
            getCurrentActivity().startActivity(pBaidu);
        } catch (Exception e) {
            Toast.makeText(getCurrentActivity(), "百度地图启动失败", Toast.LENGTH_LONG).show();
        }
    }

    private void goToGaode(String endLat, String endLng, String endName) {
        StringBuffer stringBuffer = new StringBuffer("androidamap://route?sourceApplication=").append("amap");
        stringBuffer.append("&dlat=").append(endLat).append("&dlon=").append(endLng).append("&dname=").append(Uri.encode(endName))
                .append("&dev=").append(0).append("&t=").append(0);

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(stringBuffer.toString()));
        // setPackage pins the intent to that one app, so when it is not installed startActivity
        // throws and the toast shows instead of a chooser.
        intent.setPackage("com.autonavi.minimap");
        try {
            getCurrentActivity().startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(getCurrentActivity(), "高德地图启动失败", Toast.LENGTH_LONG).show();
        }
    }


    public static void sendEvent(ReactContext reactContext,
                                 String eventName,
                                 @Nullable WritableMap params) {
        // Before the bridge context exists the event is dropped with a warning instead of
        // throwing.
        if (reactContext == null) {
            Log.w(TAG, "reactContext is null");
            return;
        }
        // JS receives the event through the device event emitter under eventName, with params
        // possibly null.
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
    }
}
