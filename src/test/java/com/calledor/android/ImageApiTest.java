/*
 * Exercises the /image/preview and /image/storage routes inside Robolectric. Each test posts a
 * message through the shared ApiModule and lets HomeActivity start whatever it starts: the picker,
 * the camera, a permission request or the settings screen. The test then hands back the result the
 * way Android would and checks the answer map. Each test gets a fresh HomeActivity, an empty media
 * store and mounted storage with free space, so answers depend only on what the test adds. Answers
 * arrive through a callback into a one-element array, and tests poll that array with waitFor when
 * the work may finish later.
 */
package com.calledor.android;

import static com.calledor.android.AppTest.call;
import static com.calledor.android.AppTest.server;
import static com.calledor.android.AppTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.PictureSelectorActivity;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.config.PictureSelectionConfig;
import com.luck.picture.lib.entity.LocalMedia;
import com.calledor.android.lib_common.Constant;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** /image through ApiModule.postMessage on HomeActivity; the picker's result comes back as Android delivers it. */
@RunWith(RobolectricTestRunner.class)
public class ImageApiTest {
    /**
     * Used to deliver activity results through the React bridge, the route the app receives them
     * by.
     */
    private ReactApplicationContext m_reactContext;
    /**
     * Built in openHome and torn down in closeHome, so each test has its own HomeActivity.
     */
    private ActivityController<HomeActivity> m_home;

    /**
     * The local server is started once for the whole class; the storage test downloads an image
     * from it.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        AppTest.startServer();
    }

    @Before
    public void openHome() {
        m_reactContext = AppTest.reactContext();
        m_home = Robolectric.buildActivity(HomeActivity.class).setup();
        // Installed after the activity is set up, so each test starts with an empty store whose
        // ids count from 1.
        MediaStoreProvider.install();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Total, free and available block counts are 100000, 50000 and 50000, enough for saving to
        // pass a space check; savingWithoutPermissionOrSpaceIsRefused later registers 1 free block
        // to fail it.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
    }

    @After
    public void closeHome() {
        // Drives the activity through pause, stop and destroy, in the order Android would, before
        // the next test builds its own.
        m_home.pause().stop().destroy();
    }

    private void grant(String... permissions) {
        // Granted on the application, so both the app and the picker see them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /**
     * The returned array stays null until the route answers; tests read it after delivering a
     * result, or poll it.
     */
    private ReadableMap[] preview(Map<String, Object> args) throws InterruptedException {
        Thread.sleep(800); // the picker ignores a start within 800 ms of the last one (a double-tap guard)
        ReadableMap[] answer = new ReadableMap[1];
        AppTest.apiModule().postMessage("/image/preview", Arguments.makeNativeMap(args), values -> answer[0] = (ReadableMap) values[0]);
        // Idling runs the posted work, so the picker start or permission request is visible when
        // this returns.
        shadowOf(Looper.getMainLooper()).idle();
        return answer;
    }

    /**
     * Skips the picker screen by delivering RESULT_OK with these media under the image request
     * code, as a finished picker would.
     */
    private void picked(LocalMedia... medias) {
        m_reactContext.onActivityResult(m_home.get(), Constant.INTENT_REQUEST_IMAGE, Activity.RESULT_OK,
                PictureSelector.putIntentResult(new ArrayList<>(List.of(medias))));
    }

    @Test
    public void theAlbumScreenOpensAndBothChosenPhotosComeBackAsPathsWhileAnotherPickWaits() throws Exception {
        // With activity checking on, the picker's start fails unless the activity resolves, so the
        // manifest entry is tested too.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The 40x30 photo is added first, so the picker lists it after the newer 20x20 one.
        LocalMedia first = MediaStoreProvider.addPhoto(40, 30), second = MediaStoreProvider.addPhoto(20, 20);
        ReadableMap[] answer = preview(Map.of("count", "2", "type", "image", "format", "url"));
        ShadowActivity.IntentForResult started = shadowOf(m_home.get()).getNextStartedActivityForResult();
        assertEquals(Constant.INTENT_REQUEST_IMAGE, started.requestCode);
        // A second preview while the picker is still open is answered at once and starts nothing.
        assertEquals("正在查看图片中", call("/image/preview", Map.of("sourceType", List.of("album"))).getString("msg"));

        // Built from the very intent HomeActivity started, so the picker runs with the selection
        // this request set up.
        ActivityController<PictureSelectorActivity> picker = Robolectric.buildActivity(PictureSelectorActivity.class, started.intent).setup();
        RecyclerView grid = picker.get().findViewById(com.luck.picture.lib.R.id.picture_recycler);
        waitFor(() -> grid.getChildCount() == 3); // the camera tile, then the photos newest first
        // Tile 1 is the newer 20x20 photo and tile 2 the 40x30 one; the click order becomes the
        // order of the answer.
        grid.getChildAt(1).findViewById(com.luck.picture.lib.R.id.btnCheck).performClick();
        grid.getChildAt(2).findViewById(com.luck.picture.lib.R.id.btnCheck).performClick();
        picker.get().findViewById(com.luck.picture.lib.R.id.picture_tv_ok).performClick();
        // Confirming finishes the picker with its result already set.
        assertTrue(picker.get().isFinishing());

        // The picker's result code and intent are routed back to the home activity, as happens
        // when it returns.
        shadowOf(m_home.get()).receiveResult(started.intent, shadowOf(picker.get()).getResultCode(), shadowOf(picker.get()).getResultIntent());
        waitFor(() -> answer[0] != null);
        assertEquals(0, answer[0].getInt("code"));
        // The order is the click order, second then first, not the order the photos were added.
        assertEquals(List.of(second.getRealPath(), first.getRealPath()), answer[0].getArray("data").toArrayList());
    }

    @Test
    public void aPhotoTakenFromTheAlbumScreensCameraTileComesBackAsItsPath() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // A camera app is registered for ACTION_IMAGE_CAPTURE with the default category, so the
        // picker's capture intent resolves while activity checking is on.
        ComponentName cameraApp = new ComponentName("com.example.camera", "com.example.camera.Capture");
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(cameraApp);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(cameraApp, capture);
        MediaStoreProvider.addPhoto(40, 30);
        ReadableMap[] answer = preview(Map.of("sourceType", List.of("album", "camera"), "accept", "image/*", "count", "1", "format", "url"));
        ShadowActivity.IntentForResult started = shadowOf(m_home.get()).getNextStartedActivityForResult();
        ActivityController<PictureSelectorActivity> picker = Robolectric.buildActivity(PictureSelectorActivity.class, started.intent).setup();
        RecyclerView grid = picker.get().findViewById(com.luck.picture.lib.R.id.picture_recycler);
        waitFor(() -> grid.getChildCount() == 2); // the camera tile and the photo
        Thread.sleep(800); // the double-tap guard again
        grid.getChildAt(0).performClick();

        ShadowActivity.IntentForResult camera = shadowOf(picker.get()).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The picker asks the camera to write into a uri of the app's own provider; the test
        // writes a 16x12 JPEG there, as the camera app would.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.calledor.android.luckProvider", output.getAuthority());
        try (OutputStream photo = RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(output)) {
            Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, photo);
        }
        // The camera answers RESULT_OK with no data, so the picker has to read the file it asked
        // for.
        shadowOf(picker.get()).receiveResult(camera.intent, Activity.RESULT_OK, null);
        picker.get().findViewById(com.luck.picture.lib.R.id.picture_tv_ok).performClick();

        shadowOf(m_home.get()).receiveResult(started.intent, shadowOf(picker.get()).getResultCode(), shadowOf(picker.get()).getResultIntent());
        waitFor(() -> answer[0] != null);
        String path = answer[0].getArray("data").getString(0);
        // The answer is a path in the app's folder on external storage, and a width of 16 shows it
        // holds the captured image.
        assertTrue(path.startsWith(Environment.getExternalStorageDirectory() + "/小雨伞/"));
        assertEquals(16, BitmapFactory.decodeFile(path).getWidth());
    }

    @Test
    public void photosOfDifferentSizesComeBackAsBase64EachWithinTheLimits() throws Exception {
        grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // No format is given, and the answers are checked as base64 data URIs; both sides are
        // limited to 100.
        ReadableMap[] answer = preview(Map.of("sourceType", List.of("album"), "count", "2", "maxWidth", "100", "maxHeight", "100"));
        // The 3000x2000 photo scales by 100/3000 to 100x66.7, giving 100x67; the 60x120 one scales
        // by 100/120 to 50x100.
        picked(MediaStoreProvider.addPhoto(3000, 2000), MediaStoreProvider.addPhoto(60, 120));
        waitFor(() -> answer[0] != null);
        List<String> sizes = new ArrayList<>();
        for (Object dataUri : answer[0].getArray("data").toArrayList()) {
            assertTrue(((String) dataUri).startsWith("data:image/jpg;base64,"));
            byte[] jpeg = Base64.decode(((String) dataUri).substring("data:image/jpg;base64,".length()), Base64.DEFAULT);
            Bitmap image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
            sizes.add(image.getWidth() + "x" + image.getHeight());
        }
        // Sorted so the check doesn't depend on which photo's answer comes first.
        sizes.sort(null);
        assertEquals(List.of("100x67", "50x100"), sizes);
    }

    @Test
    public void cancellingThePickerAnswersOne() throws Exception {
        grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ReadableMap[] answer = preview(Map.of("sourceType", List.of("album"), "accept", "image/*,video/*"));
        // Accepting both images and videos sets the picker to its all-media mode.
        assertEquals(PictureMimeType.ofAll(), PictureSelectionConfig.getInstance().chooseMode);
        // A cancel carries no data and is answered immediately, with no waiting needed.
        m_reactContext.onActivityResult(m_home.get(), Constant.INTENT_REQUEST_IMAGE, Activity.RESULT_CANCELED, null);
        assertEquals("用户取消查看图片", answer[0].getString("msg"));
    }

    @Test
    public void aSourceOfNeitherAlbumNorCameraIsAnsweredAndHoldsUpNoLaterPreview() {
        grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals("sourceType参数错误", call("/image/preview", Map.of("sourceType", List.of("scan"))).getString("msg"));
        // The same call twice shows a bad source leaves no pending preview; otherwise the second
        // call would get the still-viewing message.
        assertEquals("sourceType参数错误", call("/image/preview", Map.of("sourceType", List.of("scan"))).getString("msg"));
    }

    @Test
    public void theCameraOpensOnceItsPermissionIsGrantedAndADenialAnswers() throws Exception {
        grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without the camera permission the route asks for it; the denial is answered with code 1.
        ReadableMap[] denied = preview(Map.of("sourceType", List.of("camera")));
        m_home.get().onRequestPermissionsResult(Constant.INTENT_REQUEST_IMAGE_PERMISSION,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(1, denied[0].getInt("code"));

        ReadableMap[] answer = preview(Map.of("sourceType", List.of("camera"), "format", "url"));
        // Granted before the result is delivered, so the app's own check then finds it.
        grant(Manifest.permission.CAMERA);
        m_home.get().onRequestPermissionsResult(Constant.INTENT_REQUEST_IMAGE_PERMISSION,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent camera = shadowOf(m_home.get()).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera result comes under its own request code with no data; the answer is the path
        // of the .jpg the app asked the camera to write.
        m_reactContext.onActivityResult(m_home.get(), Constant.INTENT_REQUEST_IMAGE_CAMERA, Activity.RESULT_OK, null);
        assertTrue(answer[0].getArray("data").getString(0).endsWith(".jpg"));
    }

    private static String dataUri() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // NO_WRAP keeps line breaks out of the base64 part of the URI.
        return "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
    }

    @Test
    public void imagesAreSavedToTheGalleryFromADataUriOrALink() {
        grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ByteArrayOutputStream gallery = new ByteArrayOutputStream();
        // The fresh store hands out ids 1 and 2 to the two saves, and both ids write into one
        // buffer.
        for (long id = 1; id <= 2; id++) {
            shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerOutputStreamSupplier(
                    ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id), () -> gallery);
        }
        ReadableMap saved = call("/image/storage", Map.of("src", dataUri()));
        assertEquals("保存成功", saved.getString("msg"));
        assertTrue(gallery.size() > 0);
        // A link on the local server is downloaded and saved like a data URI.
        assertEquals(0, call("/image/storage", Map.of("src", server.baseUrl() + "static/adv.png")).getInt("code"));
        // An ftp link is refused with 1001, and a missing src with 1.
        assertEquals(1001, call("/image/storage", Map.of("src", "ftp://example/a.png")).getInt("code"));
        assertEquals(1, call("/image/storage", Map.of()).getInt("code"));
    }

    @Test
    public void savingWithoutPermissionOrSpaceIsRefused() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ReadableMap[] answer = new ReadableMap[1];
        AppTest.apiModule().postMessage("/image/storage", Arguments.makeNativeMap(Map.of("src", dataUri())), values -> answer[0] = (ReadableMap) values[0]);
        // The request is posted without idling, so the test waits until the permission request has
        // been made before answering it.
        waitFor(() -> shadowOf(m_home.get()).getLastRequestedPermission() != null);
        m_home.get().onRequestPermissionsResult(Constant.INTENT_REQUEST_STORAGE_PERMISSION,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        waitFor(() -> answer[0] != null);
        // A refused storage permission is answered with 5354.
        assertEquals(5354, answer[0].getInt("code"));

        // Total, free and available blocks become 1000, 1 and 1, and the next save is answered
        // with code 1.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1, 1);
        assertEquals(1, call("/image/storage", Map.of("src", dataUri())).getInt("code"));
    }

    @Test
    public void withoutMountedStorageTheWriteSettingsScreenIsAskedAndItsAnswerCounts() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        AppOpsManager appOps = (AppOpsManager) RuntimeEnvironment.getApplication().getSystemService(Context.APP_OPS_SERVICE);
        // The write-settings operation is set to errored, so the app reports no write-settings
        // access.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), RuntimeEnvironment.getApplication().getPackageName(), AppOpsManager.MODE_ERRORED);
        ReadableMap[] answer = new ReadableMap[1];
        AppTest.apiModule().postMessage("/image/storage", Arguments.makeNativeMap(Map.of("src", dataUri())), values -> answer[0] = (ReadableMap) values[0]);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(m_home.get()).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

        // The settings screen is answered under the request code it was started with, and a cancel
        // gives 5354.
        m_reactContext.onActivityResult(m_home.get(), settings.requestCode, Activity.RESULT_CANCELED, null);
        assertEquals(5354, answer[0].getInt("code"));
    }
}
