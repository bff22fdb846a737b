/*
 * Drives the web view's file chooser end to end on Robolectric: setUp starts the main activity,
 * builds the RCTAlrorexWebView view and keeps its WebChromeClient, then fakes mounted storage, a
 * camera, apps for the capture and pick intents, and granted permissions. Each test opens the
 * chooser, taps a dialog item or answers the launched intent through onActivityResult, and checks
 * what the page's callback collected in page. The tests cover camera, library and video paths,
 * cancellations and failures, and the permission flow up to the settings dialog.
 */
package co.alrorex.vendor.webview;

import static co.alrorex.vendor.webview.utils.WebViewUploadFileUtil.REQUEST_LAUNCH_IMAGE_CAPTURE;
import static co.alrorex.vendor.webview.utils.WebViewUploadFileUtil.REQUEST_LAUNCH_IMAGE_LIBRARY;
import static co.alrorex.vendor.webview.utils.WebViewUploadFileUtil.REQUEST_LAUNCH_VIDEO_CAPTURE;
import static co.alrorex.vendor.webview.utils.WebViewUploadFileUtil.REQUEST_PERMISSIONS_FOR_CAMERA;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebChromeClient.FileChooserParams;

import com.facebook.react.uimanager.ThemedReactContext;
import com.jalrenia.www.JsBridge;
import com.jalrenia.www.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    /**
     * Storage write and camera permissions, granted in setUp and denied by the permission test.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
    /**
     * Kept to pause and resume the activity in the permission test.
     */
    private ActivityController<MainActivity> controller;
    private Activity activity;
    private JsBridge js;
    private WebChromeClient chrome;
    private ShadowPackageManager packages;
    /** What the page's file chooser callback received. */
    private final List<Uri[]> page = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps its roots in a static cache, and each test has new storage dirs
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // The activity and the bridge context come from JsBridge; the web view manager is looked
        // up by its JS name, and the chrome client is read from the shadow of the view it creates.
        controller = JsBridge.start(MainActivity.class, new Intent());
        activity = controller.get();
        js = new JsBridge(activity);
        RCTAlrorexWebViewManager manager = (RCTAlrorexWebViewManager) js.viewManagers.get("RCTAlrorexWebView");
        chrome = shadowOf(manager.createView(new ThemedReactContext(js.context, activity), null)).getWebChromeClient();
        // Mounted storage, a camera feature and resolvable capture and pick intents make both
        // dialog options work; tests undo these to reach failure paths.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        packages = shadowOf(activity.getPackageManager());
        packages.setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        installApp(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
        installApp(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
        // Permissions start granted, so the camera is launched straight away unless a test denies
        // them.
        shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
    }

    /**
     * Registers an app that resolves the given intent, so a lookup for that intent finds a
     * handler.
     */
    private void installApp(Intent handles) {
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new android.content.pm.ActivityInfo();
        app.activityInfo.packageName = "com.example.app";
        app.activityInfo.name = "com.example.app.Main";
        packages.addResolveInfoForIntent(handles, app);
    }

    /**
     * Opens the chooser with one accept type; each answer the page gets is appended to page, and
     * the chooser must report that it handled the request.
     */
    private void choose(String acceptType) {
        FileChooserParams params = mock(FileChooserParams.class);
        when(params.getAcceptTypes()).thenReturn(new String[]{acceptType});
        ValueCallback<Uri[]> callback = page::add;
        assertTrue(chrome.onShowFileChooser(null, callback, params));
    }

    /**
     * Opens an image chooser and taps a dialog item: in these tests 0 leads to the camera and 1 to
     * the library. Idling the main looper runs what the click posted.
     */
    private void pick(int item) {
        choose("image/*");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertArrayEquals(new CharSequence[]{"拍照", "相册"}, shadowOf(dialog).getItems());
        shadowOf(dialog).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Writes an 8x6 black RGB jpeg with ImageIO so the image code has a real file to decode.
     */
    private static File jpeg(File file) throws Exception {
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    /** The camera app that was started writes the content to the uri it was given. */
    private Uri cameraWrites(File content) throws Exception {
        // Reads the EXTRA_OUTPUT uri from the most recently started intent and removes that intent
        // from the started-activity queue.
        Uri output = shadowOf(activity).getNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
            out.write(Files.readAllBytes(content.toPath()));
        }
        return output;
    }

    @Test
    public void backOrCancelInTheDialogGivesThePageNothingOnce() {
        choose("image/*");
        // Canceling the dialog answers the page with an empty array.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, page.size());
        choose("image/*");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A result with an unknown request code must not answer the page again.
        js.context.onActivityResult(activity, 4242, Activity.RESULT_OK, null);
        // Each dismissal yields exactly one empty answer.
        assertEquals(2, page.size());
        assertEquals(0, page.get(0).length);
        assertEquals(0, page.get(1).length);
    }

    @Test
    public void cameraCaptureReachesThePage() throws Exception {
        pick(0);
        // peek leaves the intent queued for cameraWrites to read.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(activity).peekNextStartedActivityForResult().intent.getAction());
        Uri output = cameraWrites(jpeg(File.createTempFile("shot", ".jpg")));
        // The camera gets a content uri, not a file uri.
        assertEquals("content", output.getScheme());
        // A capture result comes with no intent, yet the page still receives the output uri.
        js.context.onActivityResult(activity, REQUEST_LAUNCH_IMAGE_CAPTURE, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{output}, page.get(0));
    }

    @Test
    public void libraryPickReachesThePageAndContentIsCopied() throws Exception {
        pick(1);
        assertEquals(Intent.ACTION_PICK, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        Uri picked = Uri.fromFile(jpeg(File.createTempFile("picked", ".jpg")));
        // A file uri from the library is passed on unchanged.
        js.context.onActivityResult(activity, REQUEST_LAUNCH_IMAGE_LIBRARY, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, page.get(0));
        // Once the page has its answer, a stray result adds nothing.
        js.context.onActivityResult(activity, 4242, Activity.RESULT_OK, null);
        assertEquals(1, page.size());

        Uri content = Uri.parse("content://com.example.gallery/images/42");
        File source = jpeg(File.createTempFile("gallery", ".jpg"));
        // The resolver serves the jpeg's bytes for the content uri.
        shadowOf(activity.getContentResolver()).registerInputStream(content, Files.newInputStream(source.toPath()));
        pick(1);
        js.context.onActivityResult(activity, REQUEST_LAUNCH_IMAGE_LIBRARY, Activity.RESULT_OK, new Intent().setData(content));
        // A content pick is expected to be copied into the external cache as photo-42, for a uri
        // ending in 42, and the page gets the copy's file uri with identical bytes.
        File copy = new File(activity.getExternalCacheDir(), "photo-42");
        assertArrayEquals(new Uri[]{Uri.fromFile(copy)}, page.get(1));
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void videoCaptureReachesThePage() throws Exception {
        // Only with an app for the video capture intent does a video chooser launch the camera;
        // without one, the failure test expects an empty answer.
        installApp(new Intent(MediaStore.ACTION_VIDEO_CAPTURE));
        choose("video/*");
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.getAction());
        Uri video = Uri.fromFile(File.createTempFile("video", ".3gp"));
        // When the result intent carries data, that uri goes to the page as is.
        js.context.onActivityResult(activity, REQUEST_LAUNCH_VIDEO_CAPTURE, Activity.RESULT_OK, new Intent().setData(video));
        assertArrayEquals(new Uri[]{video}, page.get(0));

        // a camera that answers with no intent leaves the video at its output uri
        choose("video/*");
        File clip = File.createTempFile("clip", ".3gp");
        Files.write(clip.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        cameraWrites(clip);
        // With no result intent, the test expects a file uri whose file holds the bytes written to
        // the output uri.
        js.context.onActivityResult(activity, REQUEST_LAUNCH_VIDEO_CAPTURE, Activity.RESULT_OK, null);
        assertArrayEquals(Files.readAllBytes(clip.toPath()), Files.readAllBytes(new File(page.get(1)[0].getPath()).toPath()));
    }

    @Test
    public void failuresGiveThePageAnEmptyAnswer() {
        pick(1);
        js.context.onActivityResult(activity, REQUEST_LAUNCH_IMAGE_LIBRARY, Activity.RESULT_CANCELED, null);
        pick(1);
        js.context.onActivityResult(activity, 4242, Activity.RESULT_OK, null);
        // From here on, starting an intent that no activity resolves fails, as on a real device.
        shadowOf(activity.getApplication()).checkActivities(true);
        choose("video/*"); // no app records video
        // Turning off both camera features makes the camera option fail.
        packages.setSystemFeature(PackageManager.FEATURE_CAMERA, false);
        packages.setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, false);
        pick(0);
        assertEquals(4, page.size());
        for (Uri[] answer : page) {
            assertEquals(0, answer.length);
        }
    }

    @Test
    public void deniedPermissionsAreRequestedThroughTheReactActivity() throws Exception {
        // With permissions denied, the camera option asks for them instead of launching, and the
        // page gets no answer yet.
        shadowOf(activity.getApplication()).denyPermissions(PERMISSIONS);
        pick(0);
        assertTrue(page.isEmpty());
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // Robolectric records the permission request as an activity started for result with this
        // code.
        assertEquals(REQUEST_PERMISSIONS_FOR_CAMERA, request.requestCode);

        // granted: the listener launches the camera once the activity resumes, and the photo reaches the page
        shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
        // Answers the request the way the system's permission activity does, with the permission
        // names and one grant result per name.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", PERMISSIONS)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                        new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED}));
        controller.pause().resume();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(activity).peekNextStartedActivityForResult().intent.getAction());
        Uri output = cameraWrites(jpeg(File.createTempFile("shot", ".jpg")));
        js.context.onActivityResult(activity, REQUEST_LAUNCH_IMAGE_CAPTURE, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{output}, page.get(0));

        // denied once: asked again
        shadowOf(activity.getApplication()).denyPermissions(PERMISSIONS);
        // A rationale for both permissions means they were denied before, and a new pick is
        // expected to request them again.
        packages.setShouldShowRequestPermissionRationale(PERMISSIONS[0], true);
        packages.setShouldShowRequestPermissionRationale(PERMISSIONS[1], true);
        pick(0);
        assertEquals(REQUEST_PERMISSIONS_FOR_CAMERA, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        // don't ask again: the settings dialog leads to the app's settings
        packages.setShouldShowRequestPermissionRationale(PERMISSIONS[0], false);
        packages.setShouldShowRequestPermissionRationale(PERMISSIONS[1], false);
        // Without a rationale, the test expects a settings dialog instead of a request, and its
        // positive button must open the app's details settings.
        pick(0);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }
}
