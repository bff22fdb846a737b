/*
 * Checks the AppUtil native module as JS would call it: each method answers through a Callback,
 * and receive appends that answer to received in call order. setUp opens MainActivity from a
 * jalrenia link, so the launching intent carries a query. The map-sheet tests read the dialog that
 * goOtherMap shows, find its rows by their exact text, click them, and check the intent started or
 * the toast shown.
 */
package com.jalrenia.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.react.bridge.ReadableMap;
import com.jalrenia.www.Utils.AppUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppUtilTest {
    private Activity activity;
    private JsBridge js;
    private AppUtil appUtil;
    /**
     * Holds the first argument of each callback call; index 0 is the first answer.
     */
    private final List<ReadableMap> received = new ArrayList<>();

    /**
     * Builds the activity from a VIEW intent for link, then a bridge on it, and takes AppUtil from
     * the bridge's module map by name.
     */
    private void open(String link) throws Exception {
        activity = JsBridge.start(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).get();
        js = new JsBridge(activity);
        appUtil = js.module("AppUtil");
    }

    @Before
    public void setUp() throws Exception {
        open("jalrenia://open?page=home&id=7");
    }

    private void receive(Object... args) {
        // Only args[0] is kept and cast; an answer with no arguments or with a non-map first
        // argument fails here.
        received.add((ReadableMap) args[0]);
    }

    @Test
    public void schemeGivesTheQueryOfAJalreniaLinkOnly() throws Exception {
        appUtil.getJalreniaScheme(this::receive);
        // Resuming the context with a second activity, opened from an https link, makes it the
        // current activity, so the second call reads that activity's intent.
        js.context.onHostResume(JsBridge.start(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.example.test/?page=home"))).get());
        appUtil.getJalreniaScheme(this::receive);
        // The jalrenia link gives its raw query, page=home&id=7; the https link gives an empty
        // string, not null.
        assertEquals("page=home&id=7", received.get(0).getString("jalreniaScheme"));
        assertEquals("", received.get(1).getString("jalreniaScheme"));
    }

    @Test
    public void notificationMessageIsGivenOnceThenCleared() {
        // commit writes synchronously, so the value is stored before the module reads it.
        activity.getSharedPreferences("UMENG_NOFI", Context.MODE_PRIVATE).edit()
                .putString("umNotificationMsg", "{\"page\":\"order\"}").commit();
        appUtil.getUmNotificationMsg(this::receive);
        appUtil.getUmNotificationMsg(this::receive);
        assertEquals("{\"page\":\"order\"}", received.get(0).getString("umNotificationMsg"));
        // The second read gets an empty string, so the first read must clear the stored message.
        assertEquals("", received.get(1).getString("umNotificationMsg"));
    }

    @Test
    public void initAppGivesTheVersion() {
        appUtil.initApp(this::receive);
        assertEquals("1.0", received.get(0).getString("appVersion"));
    }

    /**
     * The sheet's content view holds one ViewGroup whose children are all expected to be
     * TextViews; a non-TextView child would fail the cast. Null means no row has that text, and
     * the tests use that to assert that a row is absent.
     */
    private static TextView row(String text) {
        Dialog sheet = ShadowDialog.getLatestDialog();
        ViewGroup rows = (ViewGroup) ((ViewGroup) sheet.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView row = (TextView) rows.getChildAt(i);
            if (row.getText().toString().equals(text)) {
                return row;
            }
        }
        return null;
    }

    @Test
    public void mapSheetStartsBaiduNavigationWhenInstalled() {
        PackageInfo baidu = new PackageInfo();
        baidu.packageName = "com.baidu.BaiduMap";
        // Registering the package makes the module's installed-app check find com.baidu.BaiduMap.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(baidu);
        appUtil.goOtherMap("39.9", "116.4", "天安门");
        // With only that package installed, the sheet offers no 高德地图 row.
        assertNull(row("高德地图"));
        row("百度地图").performClick();

        // Clicking a row dismisses the sheet before navigation starts.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        Intent navigation = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.baidu.BaiduMap", navigation.getPackage());
        assertEquals("bdapp", navigation.getScheme());
        // The destination parameter is built from the three arguments in order: latlng:39.9,116.4
        // then name:天安门, joined by "|".
        assertEquals("latlng:39.9,116.4|name:天安门", navigation.getData().getQueryParameter("destination"));
    }

    @Test
    public void mapSheetWithoutMapAppsHintsAndStartsGaode() {
        // No map package is installed, so the hint row replaces the app rows; clicking it still
        // targets com.autonavi.minimap, with dlat and dlon taken from the arguments.
        appUtil.goOtherMap("39.9", "116.4", "天安门");
        assertNull(row("百度地图"));
        row("请安装高德地图 或 者百度地图").performClick();

        Intent navigation = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.autonavi.minimap", navigation.getPackage());
        assertEquals("39.9", navigation.getData().getQueryParameter("dlat"));
        assertEquals("116.4", navigation.getData().getQueryParameter("dlon"));

        // Gaode isn't there to take it: a message, not a crash
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With checkActivities on, Robolectric throws ActivityNotFoundException when no activity
        // resolves, so the expected toast shows that the module catches it.
        appUtil.goOtherMap("39.9", "116.4", "天安门");
        row("请安装高德地图 或 者百度地图").performClick();
        assertEquals("高德地图启动失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelClosesTheMapSheet() {
        appUtil.goOtherMap("39.9", "116.4", "天安门");
        row("取消").performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // getNextStartedActivity gives null, so cancelling starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
