/*
 * Exercises the payment and login paths through the bridge: AliPayUtil's answer arriving from
 * another thread, the values WXPayUitl logs for a pay request, and the WXPayEntryActivity and
 * WXEntryActivity pages receiving an answer intent built by the WeChat SDK's own sender. setUp
 * clears WXPayUitl's static api by reflection before each test, so initWXPI starts from null every
 * time. Logged values are read back from ShadowLog by tag.
 */
package com.jalrenia.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.bridge.WritableMap;
import com.jalrenia.www.alipay.AliPayUtil;
import com.jalrenia.www.wxapi.WXEntryActivity;
import com.jalrenia.www.wxapi.WXPayEntryActivity;
import com.jalrenia.www.wxapi.WXPayUitl;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PayTest {
    private Activity activity;
    private JsBridge js;

    @Before
    public void setUp() throws Exception {
        Field api = WXPayUitl.class.getDeclaredField("api");
        api.setAccessible(true);
        // The field is static, so the receiver is null; without this reset, a value left by an
        // earlier test would remain.
        api.set(null, null);
        activity = JsBridge.start(MainActivity.class, new Intent()).get();
        js = new JsBridge(activity);
    }

    private static String log(String tag) {
        // Gives the first message logged under the tag; with nothing logged, get(0) throws and the
        // test fails.
        return ShadowLog.getLogsForTag(tag).get(0).msg;
    }

    @Test
    public void aliPayAnswerReachesJs() throws Exception {
        AliPayUtil aliPay = js.module("AliPayUtil");
        aliPay.sendPayResuqest("app_id=2016&biz_content=%7B%7D&method=alipay.trade.app.pay&sign=x", "x", "T1");
        // The answer comes from another thread, so the test waits up to 60 s; if none arrives,
        // event is null and getKey fails.
        Map.Entry<String, WritableMap> event = js.awaitEvent(60_000);
        assertEquals("AliPayCallBack", event.getKey());
        assertNotNull(event.getValue().getString("code"));
        // The test only requires that some code arrives and that it differs from "9000".
        assertNotEquals("9000", event.getValue().getString("code"));
    }

    @Test
    public void weChatPayRequestCarriesTheServersSignature() {
        WXPayUitl wxPay = js.module("WXPayUitl");
        wxPay.initWXPI();
        // The arguments are the prepay id, the sign, the nonce string and the timestamp, in that
        // order.
        wxPay.sendPayResuqest("wx-prepay-1", "C380BEC2BFD727A4B6845133519F3AD6", "5K7164CGHBXV84DD", "1700000000");

        assertEquals("C380BEC2BFD727A4B6845133519F3AD6", log("---- sign:"));
        assertEquals("5K7164CGHBXV84DD", log("---- nonceStr:"));
        assertEquals("1700000000", log("---- timeStamp:"));
        // The send is expected to report false in this environment.
        assertEquals("false", log("---- result:"));
    }

    /** The intent that WeChat sends back: made by the WeChat SDK's own sender, with WeChat's token. */
    private static Intent fromWeChat(Class<?> page, Bundle answer) {
        // Args name this package's page as the target; send starts it, and Robolectric records the
        // intent.
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = "com.jalrenia.www";
        args.targetClassName = page.getName();
        args.bundle = answer;
        MMessageActV2.send(RuntimeEnvironment.getApplication(), args);
        // The token extra is added to the recorded intent, which is then used to build the page.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token");
    }

    @Test
    public void weChatPayAnswerReachesJsAndClosesThePage() {
        WXPayUitl wxPay = js.module("WXPayUitl");
        wxPay.initWXPI();
        // startctivity is expected to start WXPayEntryActivity from the current activity.
        wxPay.startctivity();
        assertEquals(WXPayEntryActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        PayResp answer = new PayResp();
        answer.errCode = -2;
        Bundle bundle = new Bundle();
        answer.toBundle(bundle);
        // setup() runs onCreate, which is expected to handle the answer intent while the page is
        // built.
        Activity page = Robolectric.buildActivity(WXPayEntryActivity.class, fromWeChat(WXPayEntryActivity.class, bundle)).setup().get();

        assertEquals("WXPayCallBack", js.events.get(0).getKey());
        // errCode -2 reaches JS as the string "-2" under WXPayCallBack, already recorded when
        // setup returns, so no wait is needed.
        assertEquals("-2", js.events.get(0).getValue().getString("code"));
        assertTrue(page.isFinishing());
    }

    @Test
    public void weChatLoginAnswerIsLoggedAndClosesThePage() {
        SendAuth.Resp answer = new SendAuth.Resp();
        answer.errCode = -4;
        Bundle bundle = new Bundle();
        answer.toBundle(bundle);
        Activity page = Robolectric.buildActivity(WXEntryActivity.class, fromWeChat(WXEntryActivity.class, bundle)).setup().get();

        // The login answer is only logged: its code plus a trailing space, under the tag "---- wx
        // ".
        assertEquals("-4 ", log("---- wx "));
        assertTrue(page.isFinishing());
    }
}
