/*
 * Carries the state of a web view whose load of a url was stopped and delivers it to JS as one
 * event: the constructor captures the title, loading flag, url, back and forward availability and
 * the intercept value, and dispatch puts them into a map sent under EVENT_NAME to the view with
 * the given tag.
 */
package co.alrorex.vendor.webview;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;

/**
 * Sent to JS (onShouldStartLoadWithRequest) when the loading of a url matching one of the
 * injectFilterInterceptArray entries has been stopped.
 */
public class ShouldStartLoadWithRequestEvent extends Event<ShouldStartLoadWithRequestEvent> {

  /**
   * The name JS listens on; getEventName returns it, so dispatch and the event dispatcher use the
   * same key.
   */
  public static final String EVENT_NAME = "shouldStartLoadWithRequestEvent";

  private final String mTitle;
  private final boolean mLoading;
  private final String mUrl;
  private final boolean mCanGoBack;
  private final boolean mCanGoForward;
  private final String mInterceptValue;

  public ShouldStartLoadWithRequestEvent(int viewId, String title, boolean loading, String url,
                                         boolean canGoBack, boolean canGoForward, String interceptValue) {
    super(viewId);
    mTitle = title;
    mLoading = loading;
    mUrl = url;
    mCanGoBack = canGoBack;
    mCanGoForward = canGoForward;
    mInterceptValue = interceptValue;
  }

  @Override
  public String getEventName() {
    return EVENT_NAME;
  }

  @Override
  public void dispatch(RCTEventEmitter rctEventEmitter) {
    WritableMap data = Arguments.createMap();
    data.putString("title", mTitle);
    data.putBoolean("loading", mLoading);
    data.putString("url", mUrl);
    data.putBoolean("canGoBack", mCanGoBack);
    data.putBoolean("canGoForward", mCanGoForward);
    data.putString("interceptValue", mInterceptValue);
    // Goes to the view tag given to the constructor; the map keys set above are the field names JS
    // reads.
    rctEventEmitter.receiveEvent(getViewTag(), getEventName(), data);
  }
}
