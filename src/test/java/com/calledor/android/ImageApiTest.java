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
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.provider.MediaStore;
import android.util.Base64;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.luck.picture.lib.PictureSelector;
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
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** /image through ApiModule.postMessage on HomeActivity; the picker's result comes back as Android delivers it. */
@RunWith(RobolectricTestRunner.class)
public class ImageApiTest {
    private ReactApplicationContext m_reactContext;
    private ActivityController<HomeActivity> m_home;

    @BeforeClass
    public static void startServer() throws Exception {
        AppTest.startServer();
    }

    @Before
    public void openHome() {
        m_reactContext = AppTest.reactContext();
        m_home = Robolectric.buildActivity(HomeActivity.class).setup();
        MediaStoreProvider.install();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
    }

    @After
    public void closeHome() {
        m_home.pause().stop().destroy();
    }

    private void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    private ReadableMap[] preview(Map<String, Object> args) {
        ReadableMap[] answer = new ReadableMap[1];
        AppTest.apiModule().postMessage("/image/preview", Arguments.makeNativeMap(args), values -> answer[0] = (ReadableMap) values[0]);
        shadowOf(Looper.getMainLooper()).idle();
        return answer;
    }

    private void picked(LocalMedia... medias) {
        m_reactContext.onActivityResult(m_home.get(), Constant.INTENT_REQUEST_IMAGE, Activity.RESULT_OK,
                PictureSelector.putIntentResult(new ArrayList<>(List.of(medias))));
    }

    @Test
    public void pickedPhotosComeBackAsPathsAndAnotherPickWaits() throws Exception {
        grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ReadableMap[] answer = preview(Map.of("sourceType", List.of("album"), "accept", "image/*", "format", "url", "count", "2"));
        assertEquals(Constant.INTENT_REQUEST_IMAGE, shadowOf(m_home.get()).getNextStartedActivityForResult().requestCode);
        assertEquals("正在查看图片中", call("/image/preview", Map.of("sourceType", List.of("album"))).getString("msg"));

        LocalMedia first = MediaStoreProvider.addPhoto(40, 30), second = MediaStoreProvider.addPhoto(20, 20);
        picked(first, second);
        waitFor(() -> answer[0] != null);
        assertEquals(0, answer[0].getInt("code"));
        assertEquals(List.of(first.getRealPath(), second.getRealPath()), answer[0].getArray("data").toArrayList());
    }

    @Test
    public void aPhotoWithoutUrlFormatComesBackCompressedWithinTheLimits() throws Exception {
        grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ReadableMap[] answer = preview(Map.of("sourceType", List.of("album"), "maxWidth", "100", "maxHeight", "100"));
        picked(MediaStoreProvider.addPhoto(400, 200));
        waitFor(() -> answer[0] != null);
        String dataUri = answer[0].getArray("data").getString(0);
        assertTrue(dataUri.startsWith("data:image/jpg;base64,"));
        byte[] jpeg = Base64.decode(dataUri.substring("data:image/jpg;base64,".length()), Base64.DEFAULT);
        Bitmap image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(100, image.getWidth());
        assertEquals(50, image.getHeight());
    }

    @Test
    public void cancellingThePickerAnswersOne() {
        grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ReadableMap[] answer = preview(Map.of("sourceType", List.of("album")));
        m_reactContext.onActivityResult(m_home.get(), Constant.INTENT_REQUEST_IMAGE, Activity.RESULT_CANCELED, null);
        assertEquals("用户取消查看图片", answer[0].getString("msg"));
    }

    @Test
    public void theCameraOpensOnceItsPermissionIsGrantedAndADenialAnswers() {
        grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ReadableMap[] denied = preview(Map.of("sourceType", List.of("camera")));
        m_home.get().onRequestPermissionsResult(Constant.INTENT_REQUEST_IMAGE_PERMISSION,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(1, denied[0].getInt("code"));

        ReadableMap[] answer = preview(Map.of("sourceType", List.of("camera"), "format", "url"));
        grant(Manifest.permission.CAMERA);
        m_home.get().onRequestPermissionsResult(Constant.INTENT_REQUEST_IMAGE_PERMISSION,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent camera = shadowOf(m_home.get()).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        m_reactContext.onActivityResult(m_home.get(), Constant.INTENT_REQUEST_IMAGE_CAMERA, Activity.RESULT_OK, null);
        assertTrue(answer[0].getArray("data").getString(0).endsWith(".jpg"));
    }

    private static String dataUri() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        return "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
    }

    @Test
    public void imagesAreSavedToTheGalleryFromADataUriOrALink() {
        grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ByteArrayOutputStream gallery = new ByteArrayOutputStream();
        for (long id = 1; id <= 2; id++) {
            shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerOutputStreamSupplier(
                    ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id), () -> gallery);
        }
        ReadableMap saved = call("/image/storage", Map.of("src", dataUri()));
        assertEquals("保存成功", saved.getString("msg"));
        assertTrue(gallery.size() > 0);
        assertEquals(0, call("/image/storage", Map.of("src", server.baseUrl() + "static/adv.png")).getInt("code"));
        assertEquals(1001, call("/image/storage", Map.of("src", "ftp://example/a.png")).getInt("code"));
        assertEquals(1, call("/image/storage", Map.of()).getInt("code"));
    }

    @Test
    public void savingWithoutPermissionOrSpaceIsRefused() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ReadableMap[] answer = new ReadableMap[1];
        AppTest.apiModule().postMessage("/image/storage", Arguments.makeNativeMap(Map.of("src", dataUri())), values -> answer[0] = (ReadableMap) values[0]);
        waitFor(() -> shadowOf(m_home.get()).getLastRequestedPermission() != null);
        m_home.get().onRequestPermissionsResult(Constant.INTENT_REQUEST_STORAGE_PERMISSION,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        waitFor(() -> answer[0] != null);
        assertEquals(5354, answer[0].getInt("code"));

        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1, 1);
        assertEquals(1, call("/image/storage", Map.of("src", dataUri())).getInt("code"));
    }

    @Test
    public void withoutMountedStorageTheWriteSettingsScreenIsAskedAndItsAnswerCounts() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        AppOpsManager appOps = (AppOpsManager) RuntimeEnvironment.getApplication().getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), RuntimeEnvironment.getApplication().getPackageName(), AppOpsManager.MODE_ERRORED);
        ReadableMap[] answer = new ReadableMap[1];
        AppTest.apiModule().postMessage("/image/storage", Arguments.makeNativeMap(Map.of("src", dataUri())), values -> answer[0] = (ReadableMap) values[0]);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(m_home.get()).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

        m_reactContext.onActivityResult(m_home.get(), settings.requestCode, Activity.RESULT_CANCELED, null);
        assertEquals(5354, answer[0].getInt("code"));
    }
}
