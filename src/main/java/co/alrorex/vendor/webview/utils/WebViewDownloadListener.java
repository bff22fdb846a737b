/*
 * Turns a download started in a web page into a system DownloadManager request: it derives a file
 * name, copies the page's mime type and user agent onto the request, enqueues it and shows a long
 * toast naming the file.
 */
package co.alrorex.vendor.webview.utils;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ThemedReactContext;

/**
 * Hands a page's downloads to the system DownloadManager, saved in the public Downloads folder.
 */
public class WebViewDownloadListener implements DownloadListener {

  private final ThemedReactContext themedReactContext;
  private final ReactApplicationContext reactApplicationContext;

  public WebViewDownloadListener(ThemedReactContext themedReactContext, ReactApplicationContext reactApplicationContext) {
    this.themedReactContext = themedReactContext;
    this.reactApplicationContext = reactApplicationContext;
  }

  @Override
  public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
    // guessFileName prefers the name in Content-Disposition and otherwise builds one from the url
    // and mime type.
    String fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);
    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
    request.setMimeType(mimetype);
    // Sends the web view's user agent so the server sees the same client as the page did.
    request.addRequestHeader("User-Agent", userAgent);
    request.setTitle(fileName);
    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

    // The service comes from the application context, while the toast is shown on the themed view
    // context.
    DownloadManager downloadManager = (DownloadManager) reactApplicationContext.getSystemService(Context.DOWNLOAD_SERVICE);
    downloadManager.enqueue(request);
    Toast.makeText(themedReactContext, "开始下载文件：" + fileName, Toast.LENGTH_LONG).show();
  }
}
