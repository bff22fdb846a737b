/*
 * Provides the React Native view manager for "RCTAlrorexWebView", built on the stock WebView
 * manager. Each view gets a chrome client for geolocation prompts and file choosers, a download
 * listener and fixed settings. File picks go to an upload helper, and their results come back
 * through this manager's onActivityResult. The view's client cancels navigations whose URL
 * contains any entry of the injectFilterInterceptArray prop and reports them to JS as
 * shouldStartLoadWithRequestEvent. URLs with non-web schemes are handed to the system as
 * ACTION_VIEW intents.
 */
package co.alrorex.vendor.webview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import co.alrorex.vendor.webview.utils.WebViewDownloadListener;
import co.alrorex.vendor.webview.utils.WebViewUploadFileUtil;

import com.facebook.common.logging.FLog;
import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.EventDispatcher;
import com.facebook.react.views.webview.ReactWebViewManager;
import com.facebook.react.views.webview.WebViewConfig;

import java.util.Arrays;
import java.util.Map;

import javax.annotation.Nullable;

public class RCTAlrorexWebViewManager extends ReactWebViewManager implements ActivityEventListener {

  private static final String REACT_CLASS = "RCTAlrorexWebView";
  /**
   * Used to register this manager for activity results and passed to the upload and download
   * helpers.
   */
  private ReactApplicationContext reactApplicationContext;
  private WebViewConfig mWebViewConfig;
  /**
   * Null until the first view is created, then replaced on every createViewInstance; chrome
   * clients of earlier views read this field, so they also use the newest helper.
   */
  private WebViewUploadFileUtil webViewUploadFileUtil;
  /**
   * An accept type with this value makes uploads record video instead of showing the picker
   * dialog.
   */
  private static final String MIME_TYPE_VIDEO = "video/*";

  @Override
  public String getName() {
    return REACT_CLASS;
  }

  public RCTAlrorexWebViewManager(ReactApplicationContext reactContext) {
    reactApplicationContext = reactContext;
    // Without this registration, picker results would never reach onActivityResult and upload
    // callbacks would stay pending.
    reactApplicationContext.addActivityEventListener(this);
    // A no-op hook; configWebView is still called for each new view.
    mWebViewConfig = new WebViewConfig() {
      public void configWebView(WebView webView) {
      }
    };
  }

  @Override
  protected WebView createViewInstance(ThemedReactContext reactContext) {
    AlrorexReactWebView webView = new AlrorexReactWebView(reactContext);

    // `setWebChromeClient` 是非常重要，关乎html页面接入的问题
    WebChromeClient webChromeClient = new WebChromeClient() {
      /**
       * Swallows all console messages from the page.
       */
      @Override
      public boolean onConsoleMessage(ConsoleMessage consoleMessage) {



        // Returning true marks the message as handled, so the WebView does not log it itself.
        return true;
      }

      @Override
      public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
        // Ask the user before granting geolocation to the origin, without remembering the decision
        DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            // The positive button grants access; passing false for retain means the answer applies
            // to this request only and the page is asked again next time.
            callback.invoke(origin, which == DialogInterface.BUTTON_POSITIVE, false);
          }
        };
        // Not cancelable, so the prompt closes only through one of the two buttons, and each
        // button answers the callback.
        new AlertDialog.Builder(reactContext)
            .setMessage(origin + " 请求获取您的位置")
            .setCancelable(false)
            .setNegativeButton("拒绝", answer)
            .setPositiveButton("允许", answer)
            .show();
      }

      // Forwards to the three-argument variant with an empty capture value.
      public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {

        this.openFileChooser(uploadMsg, acceptType, "");
      }

      public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        if (webViewUploadFileUtil != null) {
          // A callback still pending means a chooser is already open, so a new request is ignored.
          if (webViewUploadFileUtil.getmUploadMessage() == null) {
            webViewUploadFileUtil.setmUploadMessage(uploadMsg);
            if (acceptType.contains(MIME_TYPE_VIDEO)) {
              webViewUploadFileUtil.openRecordVideo();
            } else {
              // open media
              webViewUploadFileUtil.showDialog();
            }
          }

        }
      }

      /**
       * Handles html5 file uploads in android 5.0+.
       */
      @Override
      public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {

        // Any earlier callback is replaced here. The helper is assigned in createViewInstance
        // before the view is returned, so it exists before a page can ask.
        webViewUploadFileUtil.setmUploadMessageForAndroid5(filePathCallback);
        String[] acceptTypes = new String[]{};
        // FileChooserParams.getAcceptTypes exists only from Lollipop; on older versions the list
        // stays empty and the dialog is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
          acceptTypes = fileChooserParams.getAcceptTypes();
        }
        if (Arrays.asList(acceptTypes).contains(MIME_TYPE_VIDEO)) {
          webViewUploadFileUtil.openRecordVideo();
        } else {
          webViewUploadFileUtil.showDialog();
        }
        // True tells the WebView that this client owns filePathCallback; the upload helper must
        // invoke it once the picker result arrives.
        return true;
      }
    };
    webView.setWebChromeClient(webChromeClient);
    // addEventEmitters sets the same client type again.
    webView.setWebViewClient(new AlrorexReactWebViewClient());

    // 上传文件工具类
    webViewUploadFileUtil = new WebViewUploadFileUtil(reactContext, reactApplicationContext);

    // 下载文件
    webView.setDownloadListener(new WebViewDownloadListener(reactContext, reactApplicationContext));

    // registers the webView to receive Activity Lifecycle events
    reactContext.addLifecycleEventListener(webView);

    mWebViewConfig.configWebView(webView);
    // Pinch zoom stays on while the on-screen zoom buttons are hidden.
    webView.getSettings().setBuiltInZoomControls(true);
    webView.getSettings().setDisplayZoomControls(false);
    webView.getSettings().setDomStorageEnabled(true);
    webView.getSettings().setBlockNetworkImage(false);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      // Compatibility mode lets a secure page load some insecure subresources.
      webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
    }

    webView.setLayoutParams(
      new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));


    return webView;
  }

  @Override
  public Map getExportedCustomDirectEventTypeConstants() {
    // Maps the native event name to the JS prop onShouldStartLoadWithRequest, which receives
    // intercepted URLs.
    return MapBuilder.of("shouldStartLoadWithRequestEvent", MapBuilder.of("registrationName", "onShouldStartLoadWithRequest"));
  }

  @ReactProp(name = "injectFilterInterceptArray")
  public void setInjectFilterInterceptArray(ReactWebView view, @Nullable ReadableArray injectFilterInterceptArray) {
    // The cast holds because createViewInstance only builds AlrorexReactWebView instances.
    AlrorexReactWebView webview = (AlrorexReactWebView) view;
    webview.setInjectFilterInterceptArray(injectFilterInterceptArray);
  }

  @ReactProp(name = "savePasswordDisabled")
  public void setSavePasswordDisabled(ReactWebView view, boolean disable) {
    // The prop is negated: true turns password saving off.
    if (disable) {
      view.getSettings().setSavePassword(false);
    } else {
      view.getSettings().setSavePassword(true);
    }

  }

  @ReactProp(name = "webContentsDebuggingEnabled")
  public void setWebContentsDebuggingEnabled(ReactWebView view, boolean enabled) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      // This call is static, so it affects every WebView in the process, not just this view.
      WebView.setWebContentsDebuggingEnabled(enabled);
    }
  }

  @ReactProp(name = "scalesPageToFit")
  @Override
  public void setScalesPageToFit(WebView view, boolean scalesPageToFit) {
    // Wide viewport and overview mode both follow the same flag.
    view.getSettings().setUseWideViewPort(scalesPageToFit);
    view.getSettings().setLoadWithOverviewMode(scalesPageToFit);
  }

  @Override
  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    // Null only before the first view exists; otherwise every activity result goes to the newest
    // helper.
    if (webViewUploadFileUtil != null) {
      webViewUploadFileUtil.handleCallBack(requestCode, resultCode, data);
    }
  }

  @Override
  public void onNewIntent(Intent intent) {
  }

  /**
   * {@link ReactWebView} that keeps the list of url fragments whose loading is intercepted.
   */
  protected static class AlrorexReactWebView extends ReactWebView {

    /**
     * Null or empty disables interception in shouldOverrideUrlLoading.
     */
    private ReadableArray mInjectFilterInterceptArray;

    public ReadableArray getInjectFilterInterceptArray() {
      return mInjectFilterInterceptArray;
    }

    public void setInjectFilterInterceptArray(ReadableArray mInjectFilterInterceptArray) {
      this.mInjectFilterInterceptArray = mInjectFilterInterceptArray;
    }

    public AlrorexReactWebView(ThemedReactContext reactContext) {
      super(reactContext);
    }
  }

  @Override
  protected void addEventEmitters(ThemedReactContext reactContext, WebView view) {
    // Use the intercepting client instead of the default one
    view.setWebViewClient(new AlrorexReactWebViewClient());
  }

  protected static class AlrorexReactWebViewClient extends ReactWebViewClient {

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      boolean isOverRideUrl = false;
      AlrorexReactWebView rnWebView = (AlrorexReactWebView) view;
      ReadableArray injectFilterInterceptArray = rnWebView.getInjectFilterInterceptArray();
      // Interception needs a non-empty list and a non-empty URL; otherwise only the scheme check
      // below runs.
      if (injectFilterInterceptArray != null && injectFilterInterceptArray.size() > 0 && !TextUtils.isEmpty(url)) {
        String interceptValue = "";
        boolean isIntercept = false;
        for (int i = 0; i < injectFilterInterceptArray.size(); i++) {
          String value = injectFilterInterceptArray.getString(i);
          interceptValue = value;
          // Empty entries are skipped, since an empty string is contained in every URL.
          if (!TextUtils.isEmpty(value) && url.indexOf(value) >= 0) {
            isIntercept = true;
            break;
          }
        }
        if (isIntercept) {
          isOverRideUrl = true;
          // The event carries the view id, the title, a loading flag of false, the URL, the
          // history flags and the matched entry.
          ShouldStartLoadWithRequestEvent event = new ShouldStartLoadWithRequestEvent(
            rnWebView.getId(), view.getTitle(), false, url, view.canGoBack(), view.canGoForward(), interceptValue);
          dispatchEvent(rnWebView, event);
          // Returning true cancels the load, so JS decides what to do with the URL.
          return true;
        }
      }

      // A URL such as "tel:123" is none of these, so it is opened by another app through
      // ACTION_VIEW.
      if (!url.startsWith("http://") && !url.startsWith("https://") &&
        !url.startsWith("file://") &&
        !url.equals("about:blank")) {
        isOverRideUrl = true;
        try {
          Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
          // The view's context is a React context rather than an Activity, so starting an activity
          // from it needs NEW_TASK.
          intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          view.getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
          // A failure is only logged; the load still counts as overridden, so the WebView does not
          // try to load the URL.
          FLog.w("ReactNative", "activity not found to handle uri scheme for: " + url, e);
        }
      }
      // False lets the WebView itself load http, https, file and about:blank URLs.
      return isOverRideUrl;
    }
  }


  protected static void dispatchEvent(WebView webView, Event event) {
    // The cast holds because views are built with a ThemedReactContext, which is a ReactContext.
    ReactContext reactContext = (ReactContext) webView.getContext();
    EventDispatcher eventDispatcher = reactContext.getNativeModule(UIManagerModule.class).getEventDispatcher();
    // Events go through the UIManager's dispatcher and reach JS under the registration name
    // exported above.
    eventDispatcher.dispatchEvent(event);
  }
}
