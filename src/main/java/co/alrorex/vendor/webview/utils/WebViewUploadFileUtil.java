/*
 * Lets a WebView file chooser be answered with a camera photo, an image picked from the library or
 * a recorded video. The host stores one of the two chooser callbacks, then calls showDialog or one
 * of the launch methods. Each launcher checks the camera, the current activity and the
 * permissions, then starts an activity with a request code. The host then hands the activity
 * result to handleCallBack, which finds the uri and, for images, reads EXIF data and may resize
 * the file through MediaUtils. It then hands the uri to whichever callback is set. Launches, the
 * permission listener and results share cameraCaptureURI, imageConfig and permissionsRequested,
 * and doCancel answers the page with an empty value on most failures.
 */
package co.alrorex.vendor.webview.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Gravity;
import android.webkit.ValueCallback;
import android.widget.Toast;

import co.alrorex.vendor.webview.media.ImageConfig;

import com.facebook.react.ReactActivity;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.PermissionListener;
import com.facebook.react.uimanager.ThemedReactContext;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class WebViewUploadFileUtil {

  /**
   * Request codes for startActivityForResult. Only the three launch codes are accepted by
   * passResult and handleCallBack, and the permission listener maps each of the three permission
   * codes back to the launcher it re-runs.
   */
  public static final int REQUEST_LAUNCH_IMAGE_CAPTURE = 13001;
  public static final int REQUEST_LAUNCH_IMAGE_LIBRARY = 13002;
  public static final int REQUEST_LAUNCH_VIDEO_CAPTURE = 13003;
  public static final int REQUEST_PERMISSIONS_FOR_CAMERA = 14001;
  public static final int REQUEST_PERMISSIONS_FOR_LIBRARY = 14002;
  public static final int REQUEST_PERMISSIONS_FOR_VIDEO = 14003;
  /**
   * At most one of the two callbacks is expected to be set. Whichever is non-null gets the answer,
   * and both are nulled after each answer, so a second answer reaches no one.
   */
  public ValueCallback<Uri> mUploadMessage;
  public  ValueCallback<Uri[]> mUploadMessageForAndroid5;

  /**
   * Starts with no files. launchCamera and handleCallBack replace it with copies that carry the
   * original file, which the EXIF, resize and camera-roll steps then read.
   */
  private ImageConfig imageConfig = new ImageConfig(null, null, 0, 0, 100, 0, false);

  /**
   * Runs after a prompt started in permissionsCheck. Every permission in the result must be
   * granted, and an empty result counts as granted; any denial answers the page empty. On success
   * it re-enters the matching launcher, whose own permissionsCheck now passes and lets it
   * continue.
   */
  private PermissionListener listener = new PermissionListener() {
    @Override
    public boolean onRequestPermissionsResult(int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
      boolean permissionsGranted = true;
      for (int i = 0; i < permissions.length; i++) {
        final boolean granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
        permissionsGranted = permissionsGranted && granted;
      }
      if (!permissionsGranted) {
        doCancel();
        return false;
      }
      switch (requestCode) {
        case REQUEST_PERMISSIONS_FOR_CAMERA:
          launchCamera();
          break;
        case REQUEST_PERMISSIONS_FOR_LIBRARY:
          launchImageLibrary();
          break;
        case REQUEST_PERMISSIONS_FOR_VIDEO:
          openRecordVideo();
          break;
      }
      return true;
    }
  };
  ThemedReactContext themedReactContext;
  ReactApplicationContext reactApplicationContext;
  /**
   * Output uri of the latest photo or video capture. It is set before the camera starts and read
   * back in handleCallBack.
   */
  protected Uri cameraCaptureURI;
  /**
   * Becomes true on the first prompt and never resets. Before any prompt,
   * shouldShowRequestPermissionRationale is also false, so this flag is what tells "never asked"
   * apart from "don't ask again".
   */
  private boolean permissionsRequested;

  public WebViewUploadFileUtil(ThemedReactContext reactContext, ReactApplicationContext reactApplicationContext) {
    this.themedReactContext = reactContext;
    this.reactApplicationContext = reactApplicationContext;
  }

  // true when the result is not one of ours, or a camera capture has no target uri
  private boolean passResult(int requestCode) {
    // For example, request code 1 from the settings screen gives true and the page is answered
    // empty. Code 13002 gives false whatever cameraCaptureURI holds.
    return (cameraCaptureURI == null && requestCode == REQUEST_LAUNCH_IMAGE_CAPTURE) ||
        (requestCode != REQUEST_LAUNCH_IMAGE_CAPTURE && requestCode != REQUEST_LAUNCH_IMAGE_LIBRARY && requestCode != REQUEST_LAUNCH_VIDEO_CAPTURE);
  }

  public void showDialog() {

    // Without external storage no chooser is shown and the page is answered empty at once.
    if (FileUtil.existSDCard()) {
      AlertDialog.Builder builder = new AlertDialog.Builder(themedReactContext);

      // Item index 0 launches the camera and index 1 the library, so this array's order must match
      // the switch below.
      String[] selectPicTypeStr = {"拍照", "相册"};
      builder.setItems(selectPicTypeStr, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          switch (which) {
            case 0:
              launchCamera();
              break;
            case 1:
              launchImageLibrary();
              break;
          }
        }
      });
      builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          dialog.dismiss();
          doCancel();
        }
      });
      AlertDialog alertDialog = builder.create();
      // With outside touches ignored, the user must pick an item, press cancel or go back, which
      // answers the page as cancel does.
      alertDialog.setCanceledOnTouchOutside(false);
      alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dialog) {
          doCancel();
        }
      });
      alertDialog.show();
    } else {
      doCancel();
    }


  }

  /**
   * Checks run in order: camera feature, current activity, permissions, temp file, its uri, and a
   * camera app that resolves the intent. Every failure after the permission step shows a toast and
   * answers the page empty. A pending permission prompt returns silently, and the listener calls
   * this method again later.
   */
  public void launchCamera() {
    if (!isCameraAvailable()) {
      showMessage("无法使用相机，请重新尝试");

      doCancel();
      return;
    }

    final Activity activity = reactApplicationContext.getCurrentActivity();
    if (activity == null) {
      showMessage("内部异常：can't find current Activity");

      doCancel();
      return;
    }

    if (!permissionsCheck(activity, REQUEST_PERMISSIONS_FOR_CAMERA)) {
      return;
    }
    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    // we create a tmp file to save the result
    File original = MediaUtils.createNewFile(reactApplicationContext, false);
    // withOriginalFile returns a new config, so it must be reassigned. handleCallBack later reads
    // the photo from this file.
    imageConfig = imageConfig.withOriginalFile(original);
    if (imageConfig.original != null) {
      cameraCaptureURI = RealPathUtil.compatUriFromFile(reactApplicationContext, imageConfig.original);
      if (cameraCaptureURI == null) {
        showMessage("图片处理失败，请重新尝试.");

        doCancel();
        return;
      }

      // The camera writes the photo to this uri instead of returning it, so handleCallBack takes
      // the photo uri from cameraCaptureURI rather than from the result intent.
      cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraCaptureURI);

      if (cameraIntent.resolveActivity(reactApplicationContext.getPackageManager()) == null) {
        showMessage("无法打开相机，请重新尝试.");

        doCancel();
        return;
      }

      // On KitKat and lower, read and write access to the output uri is granted to each package
      // that can handle the intent, so whichever camera app runs can write the photo.
      if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
        List<ResolveInfo> resInfoList =
            reactApplicationContext.getPackageManager()
                .queryIntentActivities(cameraIntent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
          String packageName = resolveInfo.activityInfo.packageName;
          reactApplicationContext.grantUriPermission(packageName, cameraCaptureURI,
              Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
      }

      try {
        activity.startActivityForResult(cameraIntent, REQUEST_LAUNCH_IMAGE_CAPTURE);
      } catch (ActivityNotFoundException e) {
        e.printStackTrace();
        showMessage("无法打开相机，请重新尝试.");

        doCancel();
      }
    } else {
      showMessage("图片处理失败，请重新尝试.");

      doCancel();
    }

  }

  /**
   * Returns true only when both storage-write and camera are granted, for the library as well.
   * Otherwise it returns false after doing one of three things: showing a settings dialog,
   * starting a prompt, or answering the page empty. Callers must stop on false.
   */
  private boolean permissionsCheck(@NonNull final Activity activity, @NonNull final int requestCode) {
    int writePermission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    int cameraPermission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);

    boolean permissionsGranted =
        writePermission == PackageManager.PERMISSION_GRANTED && cameraPermission == PackageManager.PERMISSION_GRANTED;

    if (!permissionsGranted) {

      // Once asked, no rationale to show means "don't ask again": only the settings can grant it.
      boolean dontAskAgain = permissionsRequested &&
          !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
              !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA);

      // The dialog cannot be dismissed by back or an outside touch. Cancel answers the page empty.
      // The settings button opens the app's details screen with request code 1, and if that result
      // is passed to handleCallBack, passResult makes it answer empty.
      if (dontAskAgain) {
        String cancelText = "取消";
        String btnReTryTitle = "去设置";
        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(activity);
        builder
            .setTitle("")
            .setMessage("应用需要 \"相机\" 与 \"存储空间读、写\" 权限，请设置后重试尝试.")
            .setCancelable(false)
            .setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialogInterface, int i) {
                doCancel();
              }
            }).setPositiveButton(btnReTryTitle, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", reactApplicationContext.getPackageName(), null);
            intent.setData(uri);
            final Activity innerActivity = reactApplicationContext.getCurrentActivity();
            if (innerActivity == null) {
              doCancel();
            } else {
              innerActivity.startActivityForResult(intent, 1);
            }
          }
        });

        android.support.v7.app.AlertDialog dialog = builder.create();

        if (dialog != null) {
          dialog.show();
        }

      } else {

        // Both permissions are asked for together. The request code comes back to the listener,
        // which uses it to pick the launcher to re-run.
        String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
        // Only a ReactActivity can take the listener, which answers the page. Other activities get
        // no request, and the page is answered empty here.
        if (activity instanceof ReactActivity) {
          permissionsRequested = true;
          ((ReactActivity) activity).requestPermissions(PERMISSIONS, requestCode, listener);
        } else {
          doCancel();
        }
      }
      return false;
    }
    return true;
  }

  /**
   * Runs the same checks as launchCamera, but does not check whether the intent resolves. Any
   * exception from building the file uri or starting the recorder is shown and the page is
   * answered empty.
   */
  public void openRecordVideo() {
    if (!isCameraAvailable()) {
      showMessage("无法使用相机，请重新尝试");

      doCancel();
      return;
    }
    final Activity activity = reactApplicationContext.getCurrentActivity();
    if (activity == null) {
      showMessage("内部异常：can't find current Activity");

      doCancel();
      return;
    }
    if (!permissionsCheck(activity, REQUEST_PERMISSIONS_FOR_VIDEO)) {
      return;
    }

    try{
      Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
      File f=new File(Environment.getExternalStorageDirectory(),"txxyVideo"+FileUtil.getTime()+".3gp");
      Uri u = RealPathUtil.compatUriFromFile(reactApplicationContext, f);
      intent.putExtra(MediaStore.EXTRA_OUTPUT,u);
      // Kept so that handleCallBack can fall back to this uri when the recorder returns no uri in
      // its result.
      cameraCaptureURI = u;
      intent.putExtra("android.intent.extras.CAMERA_FACING", 1);
      intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
      activity.startActivityForResult(intent, REQUEST_LAUNCH_VIDEO_CAPTURE);
    } catch (Exception e) {
      e.printStackTrace();
      showMessage("无法打开摄像功能，请重新尝试.");
      doCancel();
    }
  }

  /**
   * There is no camera-feature check here, but permissionsCheck still needs both camera and
   * storage. The picked image's uri comes back in the result intent.
   */
  public void launchImageLibrary() {
    final Activity activity = reactApplicationContext.getCurrentActivity();
    if (activity == null) {
      showMessage("无法打开相册，请重新尝试.");
      doCancel();
      return;
    }
    if (!permissionsCheck(activity, REQUEST_PERMISSIONS_FOR_LIBRARY)) {
      return;
    }

    Intent libraryIntent = new Intent(Intent.ACTION_PICK,
        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

    if (libraryIntent.resolveActivity(reactApplicationContext.getPackageManager()) == null) {
      showMessage("无法打开相册，请重新尝试.");
      doCancel();
      return;
    }

    try {
      activity.startActivityForResult(libraryIntent, REQUEST_LAUNCH_IMAGE_LIBRARY);
    } catch (ActivityNotFoundException e) {
      e.printStackTrace();
      showMessage("无法打开相册，请重新尝试.");
      doCancel();
    }
  }

  @NonNull
  private String getRealPathFromURI(@NonNull final Uri uri) {
    return RealPathUtil.getRealPathFromURI(reactApplicationContext, uri);
  }

  /**
   * Either the rear camera feature or any camera is enough.
   */
  private boolean isCameraAvailable() {
    return reactApplicationContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)
        || reactApplicationContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
  }

  /**
   * Answers Uri.EMPTY to the single callback and an empty array to the array callback, so the
   * chooser is not left waiting. Both are then cleared, so a second call answers nothing.
   */
  public  void doCancel() {
    if (mUploadMessage != null) {
      mUploadMessage.onReceiveValue(Uri.EMPTY);
    }
    if (mUploadMessageForAndroid5 != null) {
      mUploadMessageForAndroid5.onReceiveValue(new Uri[]{});
    }
    mUploadMessage = null;
    mUploadMessageForAndroid5 = null;
  }

  /**
   * Copies the uri's content into the external cache directory as "photo-" plus the uri's last
   * path segment. For example, segment "1234" gives "photo-1234", and a file with that name is
   * overwritten. If the output cannot be opened, the input is closed before rethrowing.
   */
  private File createFileFromURI(Uri uri) throws Exception {
    String fileName = new File("photo-" + uri.getLastPathSegment()).getName();
    File file = new File(reactApplicationContext.getExternalCacheDir(), fileName);
    InputStream input = reactApplicationContext.getContentResolver().openInputStream(uri);
    OutputStream output;
    try {
      output = new FileOutputStream(file);
    } catch (FileNotFoundException e) {
      input.close();
      throw e;
    }
    try {
      byte[] buffer = new byte[4 * 1024]; // or other buffer size
      int read;

      // Copies in chunks of up to 4 KB until read returns -1.
      while ((read = input.read(buffer)) != -1) {
        output.write(buffer, 0, read);
      }

      output.flush();
    } finally {
      output.close();
      input.close();
    }

    return file;
  }

  /**
   * The host must pass activity results here. A foreign request code, or a photo result with no
   * capture uri, is answered empty, and so is any result that is not RESULT_OK. After that the uri
   * is resolved, images go through EXIF, resize and camera-roll steps, and the result is handed to
   * the page.
   */
  public void handleCallBack(int requestCode, int resultCode, Intent data) {
    if (passResult(requestCode)) {
      doCancel();
      return;
    }
    if (resultCode != Activity.RESULT_OK) {
      doCancel();
      return;
    }

    Uri uri = null;
    String realPath = null;
    switch (requestCode) {
      case REQUEST_LAUNCH_IMAGE_CAPTURE: {
        // launchCamera already pointed imageConfig.original at the file behind this uri.
        uri = cameraCaptureURI;
        break;
      }
      case REQUEST_LAUNCH_IMAGE_LIBRARY:
      case REQUEST_LAUNCH_VIDEO_CAPTURE:{
        // Library picks and video captures return their uri in the result intent, unlike photo
        // capture; a video camera may return none and leave the video at its output uri.
        uri = data != null ? data.getData() : null;
        if (uri == null && requestCode == REQUEST_LAUNCH_VIDEO_CAPTURE) {
          uri = cameraCaptureURI;
        }
        realPath = getRealPathFromURI(uri);
        // A path that matches WEB_URL is treated like a missing path. The content is copied to a
        // cache file, and the uri becomes that file's file uri.
        boolean isUrl = !TextUtils.isEmpty(realPath) && Patterns.WEB_URL.matcher(realPath).matches();
        if (realPath == null || isUrl) {
          try {
            File file = createFileFromURI(uri);
            realPath = file.getAbsolutePath();
            uri = Uri.fromFile(file);
          } catch (Exception e) {
            showMessage("Could not read photo");

            doCancel();
            return;
          }
        }
        break;
      }
    }

    if (requestCode == REQUEST_LAUNCH_IMAGE_LIBRARY) {//相册获取图片
      // This makes the EXIF and resize steps read the picked file instead of a leftover capture
      // file.
      imageConfig = imageConfig.withOriginalFile(new File(realPath));
    }

    // Videos skip EXIF reading and resizing and are returned at the uri found above.
    if (requestCode == REQUEST_LAUNCH_VIDEO_CAPTURE){//不去处理直接放回结果地址
    }else {//图片处理
      // image resize
      MediaUtils.ReadExifResult result = MediaUtils.readExifInterface(imageConfig);
      // On an EXIF error, removeUselessFiles is called with this request code, the error text is
      // shown and the page is answered empty.
      if (result.error != null) {
        MediaUtils.removeUselessFiles(requestCode, imageConfig);
        showMessage(result.error.getMessage());
        doCancel();
        return;
      }

      final BitmapFactory.Options options = new BitmapFactory.Options();
      // Reads only the dimensions, without loading pixels. For example, a 4000x3000 photo sets
      // outWidth 4000 and outHeight 3000 and allocates no bitmap.
      options.inJustDecodeBounds = true;
      BitmapFactory.decodeFile(imageConfig.original.getAbsolutePath(), options);
      int initialWidth = options.outWidth;
      int initialHeight = options.outHeight;

      // When useOriginal accepts the size and rotation, the uri stays as resolved above and the
      // file is only scanned. Otherwise the resized file's uri replaces it.
      if (imageConfig.useOriginal(initialWidth, initialHeight, result.currentRotation)) {
        MediaUtils.fileScan(reactApplicationContext, imageConfig.original.getAbsolutePath());
      } else {
        imageConfig = MediaUtils.getResizedImage(reactApplicationContext, imageConfig, initialWidth, initialHeight, requestCode);
        if (imageConfig.resized == null) {
          MediaUtils.removeUselessFiles(requestCode, imageConfig);
          showMessage("图片处理失败，请重新尝试.");
          doCancel();
          return;
        }
        uri = Uri.fromFile(imageConfig.resized);
        BitmapFactory.decodeFile(imageConfig.resized.getAbsolutePath(), options);
        MediaUtils.fileScan(reactApplicationContext, imageConfig.resized.getAbsolutePath());
      }

      // Move the captured photo to the camera roll when requested
      if (imageConfig.saveToCameraRoll && requestCode == REQUEST_LAUNCH_IMAGE_CAPTURE) {
        // After the move, getActualFile gives the file the photo now lives in, and the uri is
        // rebuilt from it.
        MediaUtils.RolloutPhotoResult rolloutResult = MediaUtils.rolloutPhotoFromCamera(imageConfig);
        if (rolloutResult.error != null) {
          MediaUtils.removeUselessFiles(requestCode, imageConfig);
          showMessage("图片处理失败，请重新尝试.");
          doCancel();
          return;
        }
        imageConfig = rolloutResult.imageConfig;
        uri = Uri.fromFile(imageConfig.getActualFile());
      }
    }


    // The single callback gets the uri and the array callback gets a one-element array.
    if (mUploadMessage != null) {
      mUploadMessage.onReceiveValue(uri);
    }
    if (mUploadMessageForAndroid5 != null) {
      mUploadMessageForAndroid5.onReceiveValue(new Uri[]{uri});
    }
    // answered: a later activity result must not reach the page again
    mUploadMessage = null;
    mUploadMessageForAndroid5 = null;
  }


  /**
   * A null message shows nothing. Otherwise a long toast is shown, centred vertically and offset
   * 10 pixels.
   */
  public void showMessage(String msg) {
    if (msg != null) {
      Toast toast = Toast.makeText(themedReactContext, msg, Toast.LENGTH_LONG);
      toast.setGravity(Gravity.CENTER_VERTICAL, 0, 10);
      toast.show();
    }
  }

  public ValueCallback<Uri> getmUploadMessage() {
    return mUploadMessage;
  }

  /**
   * The host sets a callback here before launching. Once answered, handleCallBack or doCancel
   * nulls it.
   */
  public void setmUploadMessage(ValueCallback<Uri> mUploadMessage) {
    this.mUploadMessage = mUploadMessage;
  }

  public ValueCallback<Uri[]> getmUploadMessageForAndroid5() {
    return mUploadMessageForAndroid5;
  }

  public void setmUploadMessageForAndroid5(ValueCallback<Uri[]> mUploadMessageForAndroid5) {
    this.mUploadMessageForAndroid5 = mUploadMessageForAndroid5;
  }
}
