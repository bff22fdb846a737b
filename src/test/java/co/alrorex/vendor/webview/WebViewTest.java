/*
 * Drives the RCTAlrorexWebView view manager from the app's own package inside Robolectric and
 * checks what the created WebView does: its settings and clients, what its prop setters change,
 * URL interception and the event JS receives, hand-off of non-web schemes to other apps, and
 * downloads. setUp gives each test a fresh activity, JsBridge and view, so events recorded in one
 * test never reach another. The WebView's clients and download listener are read back through
 * Robolectric's shadow and called directly, as a loaded page would call them.
 */
package co.alrorex.vendor.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableNativeArray;
import com.facebook.react.uimanager.ThemedReactContext;
import com.jalrenia.www.JsBridge;
import com.jalrenia.www.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowDownloadManager.ShadowRequest;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest {
    private Activity activity;
    private JsBridge js;
    private RCTAlrorexWebViewManager manager;
    private RCTAlrorexWebViewManager.AlrorexReactWebView view;

    @Before
    public void setUp() throws Exception {
        activity = JsBridge.start(MainActivity.class, new Intent()).get();
        js = new JsBridge(activity);
        // The manager is looked up by its getName value; an unknown name gives null here, and
        // setUp then fails at createView.
        manager = (RCTAlrorexWebViewManager) js.viewManagers.get("RCTAlrorexWebView");
        // ThemedReactContext ties the bridge's context to the activity; the second createView
        // argument is passed as null.
        view = (RCTAlrorexWebViewManager.AlrorexReactWebView) manager.createView(new ThemedReactContext(js.context, activity), null);
    }

    @Test
    public void createdViewIsConfiguredAndTakesItsProps() {
        WebSettings settings = view.getSettings();
        assertTrue(settings.getDomStorageEnabled());
        assertTrue(settings.getBuiltInZoomControls());
        assertFalse(settings.getDisplayZoomControls());
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, settings.getMixedContentMode());
        assertTrue(shadowOf(view).getWebViewClient() instanceof RCTAlrorexWebViewManager.AlrorexReactWebViewClient);

        WebChromeClient chrome = shadowOf(view).getWebChromeClient();
        GeolocationPermissions.Callback geolocation = mock(GeolocationPermissions.Callback.class);
        chrome.onGeolocationPermissionsShowPrompt("https://m.example.test", geolocation);
        // Showing the prompt must not answer it; the callback stays untouched until a dialog
        // button is pressed.
        verifyNoInteractions(geolocation);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // AlertDialog button clicks are delivered as main-looper messages, so the looper is idled
        // before the callback is verified.
        shadowOf(Looper.getMainLooper()).idle();
        // The negative button denies the origin that asked: allow is false and retain is false.
        verify(geolocation).invoke("https://m.example.test", false, false);
        // A true return marks the console message as handled.
        assertTrue(chrome.onConsoleMessage(new ConsoleMessage("hi", "page.js", 1, ConsoleMessage.MessageLevel.LOG)));

        manager.setSavePasswordDisabled(view, true);
        manager.setWebContentsDebuggingEnabled(view, true);
        manager.setScalesPageToFit(view, true);
        // The settings object fetched before the setters is read again, so the setters must change
        // this same WebSettings.
        assertFalse(settings.getSavePassword());
        assertTrue(settings.getUseWideViewPort());
        assertTrue(settings.getLoadWithOverviewMode());
    }

    @Test
    public void interceptedUrlIsStoppedAndReachesJs() {
        // The mock answers only size() and getString(i); any other call on it returns a Mockito
        // default.
        ReadableNativeArray intercept = mock(ReadableNativeArray.class);
        when(intercept.size()).thenReturn(2);
        when(intercept.getString(0)).thenReturn("pay/return");
        when(intercept.getString(1)).thenReturn("close");
        manager.setInjectFilterInterceptArray(view, intercept);
        WebViewClient client = shadowOf(view).getWebViewClient();

        // The URL contains the first pattern, "pay/return", so loading is stopped (true) and one
        // shouldStartLoadWithRequestEvent carries the full URL and the matched pattern.
        assertTrue(client.shouldOverrideUrlLoading(view, "https://m.example.test/pay/return?id=3"));
        assertEquals(1, js.events.size());
        assertEquals("shouldStartLoadWithRequestEvent", js.events.get(0).getKey());
        ReadableMap data = js.events.get(0).getValue();
        assertEquals("https://m.example.test/pay/return?id=3", data.getString("url"));
        assertEquals("pay/return", data.getString("interceptValue"));

        // A URL that matches no pattern, and about:blank, load normally and send no event, so the
        // count stays at 1.
        assertFalse(client.shouldOverrideUrlLoading(view, "https://m.example.test/list"));
        assertFalse(client.shouldOverrideUrlLoading(view, "about:blank"));
        assertEquals(1, js.events.size());
        // A non-web scheme is consumed and handed to another app as an ACTION_VIEW intent with the
        // same URL.
        assertTrue(client.shouldOverrideUrlLoading(view, "weixin://dl/business"));
        Intent app = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, app.getAction());
        assertEquals("weixin://dl/business", app.getDataString());
    }

    @Test
    public void downloadIsHandedToDownloadManager() {
        // The arguments are URL, user agent, content disposition (null), MIME type and length of
        // 1024 bytes.
        shadowOf(view).getDownloadListener().onDownloadStart("https://files.example.test/a/report.pdf",
                "Mozilla/5.0", null, "application/pdf", 1024);

        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadow = shadowOf(downloads);
        // Exactly one request must be enqueued for one download.
        assertEquals(1, shadow.getRequestCount());
        ShadowRequest request = shadowOf(shadow.getRequest(0));
        assertEquals("https://files.example.test/a/report.pdf", request.getUri().toString());
        assertEquals("application/pdf", request.getMimeType());
        // With no content disposition, the file name expected is the URL's last segment,
        // report.pdf, under the Downloads directory.
        assertTrue(request.getDestination().getPath().endsWith(Environment.DIRECTORY_DOWNLOADS + "/report.pdf"));
    }
}
