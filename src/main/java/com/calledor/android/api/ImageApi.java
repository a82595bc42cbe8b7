/*
 * Serves two JavaScript bridge calls: preview lets the user pick media from a gallery or capture a
 * photo or video, then returns file paths or base64 JPEG strings, and storage saves an image from
 * an http(s) URL or a base64 data URI into the device pictures. Each call may stop to ask for a
 * permission or open another screen. The pending call is kept in m_lastPreviewContext or
 * m_lastStorageContext until onPermissionsGranted, onPermissionsDenied or onActivityResult resumes
 * or answers it, and then that field is set to null. takePicture and takeVideo record the capture
 * target in mFilePath for onActivityResult to read. Only onActivityResult is wired up by the
 * constructor, so the host must forward permission results to the two public permission methods.
 */
package com.calledor.android.api;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.meldara.support.permission.PmManager;
import com.meldara.support.permission.common.PermissionData;
import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableArray;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.calledor.android.R;
import com.calledor.android.bridge.ApiContext;
import com.calledor.android.bridge.ApiJsInterface;
import com.calledor.android.lib_common.Constant;
import com.calledor.android.lib_common.utils.DiskStatus;
import com.calledor.android.lib_common.utils.SystemInfo;
import com.calledor.android.tracking.logger.Logger;
import com.calledor.android.util.FinishListener;
import com.calledor.android.util.GlideEngine;
import com.calledor.android.util.Image;
import com.calledor.android.util.VersionUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * One instance per ReactContext, holding at most one pending preview and one pending storage call
 * at a time.
 */
public class ImageApi {
  /**
   * Default maxSize passed to Image.compressImages when the caller gives none; it is static, so it
   * is shared by every instance.
   */
  private static int s_maxImageSize = 300;
  /**
   * Set to true when preview starts a permission prompt and cleared by either permission callback;
   * while it is true, the duplicate guard in preview lets a new call through even if one is still
   * pending.
   */
  private boolean m_hasLaunchPermission = false;
  /**
   * Set only when the camera-only prompt is denied; after that, camera-only previews launch
   * capture without checking the camera permission.
   */
  private boolean m_hasCanceledImagePermission = false;
  /**
   * The preview call awaiting a result; every path that answers it sets this back to null, which
   * re-opens preview for new calls.
   */
  private ApiContext m_lastPreviewContext;
  /**
   * The storage call awaiting a permission or settings result, kept so the callbacks can run
   * storage() again with the same parameters.
   */
  private ApiContext m_lastStorageContext;
  public int random = (int)(Math.random() * 10000000);
  private ReactContext m_context;
  /**
   * Set by takePicture (with a .jpg name) or takeVideo (no extension) just before the capture
   * activity starts; onActivityResult returns or compresses the file at this path.
   */
  private String mFilePath; // 相机拍摄路径
    /**
     * The listener forwards results of activities started from the current activity to
     * onActivityResult; new intents are ignored.
     */
    public ImageApi(ReactContext context) {
      m_context = context;

      context.addActivityEventListener(new ActivityEventListener() {
        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
          ImageApi.this.onActivityResult(requestCode, resultCode, data);
        }

        @Override
        public void onNewIntent(Intent intent) {

        }
      });
    }
    /**
     * Checks for a duplicate call, then storage permission, then routes to camera-only capture or
     * to the gallery picker; the result arrives later through the callbacks, not as a return
     * value.
     */
    @ApiJsInterface
    public void preview(final ApiContext context)
    {
      // 避免重复调用
      if (!m_hasLaunchPermission && m_lastPreviewContext != null) {
        // The new call is answered with 1, and the earlier pending context stays in place so its
        // answer still arrives.
        context.setReturn(1, "正在查看图片中");
        Logger.Companion.getInstance().e("image_preview 正在查看图片中");
        return;
      }
      m_lastPreviewContext = context;

      // A missing or empty sourceType means both album and camera.
      List<String> list = context.getStringParameters("sourceType");
      if (list == null || list.size() == 0) {
        list = new ArrayList<>();
        list.add("album");
        list.add("camera");
      }
      boolean canAlbum = list.contains("album");
      boolean canCamera = list.contains("camera");
      String accept = context.getStringParameter("accept");
      // A value such as "video/mp4" makes camera-only mode record video; a null accept gives
      // false.
      boolean preview_video =  accept != null && accept.contains("video/");

      String[] permissionArr = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
      // The chosen code tells onPermissionsGranted whether the gallery opens with its camera entry
      // (the camera variant) or without it.
      int requestCode = canCamera ? Constant.INTENT_REQUEST_EXTERNAL_STORAGE_AND_CAMERA_PERMISSION : Constant.INTENT_REQUEST_EXTERNAL_STORAGE_PERMISSION;

      // Storage permission is checked only when external storage is mounted; if it is missing, the
      // prompt starts and the context stays pending until a permission callback arrives with this
      // requestCode.
      if (DiskStatus.externalMemoryAvailable() && !EasyPermissions.hasPermissions(m_context, permissionArr)) {
        m_hasLaunchPermission = true;
        PmManager.Companion.single().permissionApply(m_context.getCurrentActivity(), "上传图片需要存储权限", requestCode,
                new PermissionData[]{PermissionData.EXTERNAL});
        Logger.Companion.getInstance().e("image_preview 上传图片需要存储权限");
        return;
      }

      // Camera-only, e.g. sourceType ["camera"]; with ["album","camera"] the album branch runs
      // instead.
      if (canCamera && !canAlbum) {
        // After an earlier denial, capture launches without asking again.
        if (m_hasCanceledImagePermission) {
          if (preview_video) {
            takeVideo();
          } else {
            takePicture();
          }
        } else {
          // 仅相机权限
          permissionArr = new String[]{Manifest.permission.CAMERA};
          if (EasyPermissions.hasPermissions(m_context, permissionArr)) {
            if (preview_video) {
              takeVideo();
            } else {
              takePicture();
            }
          } else {
            Log.d("ImageApi", "request permission");
            // Granting leads onPermissionsGranted to start capture; denying makes
            // onPermissionsDenied answer the call and set m_hasCanceledImagePermission.
            m_hasLaunchPermission = true;

            PmManager.Companion.single().permissionApply(m_context.getCurrentActivity(), "上传图片需要拍照权限", Constant.INTENT_REQUEST_IMAGE_PERMISSION,
                    new PermissionData[]{PermissionData.CAMERA});
            Logger.Companion.getInstance().e("image_preview 上传图片需要拍照权限");
          }
        }
        return;
      }
      else if (canAlbum) {
        // The album branch runs whenever album is allowed; canCamera only adds the camera entry
        // inside the picker.
        previewInner(canCamera);
        return;
      }
      // Neither album nor camera was asked for, so nothing opens; the call is answered and cleared.
      context.setReturn(1, "sourceType参数错误");
      Logger.Companion.getInstance().e("image_preview sourceType参数错误");
      m_lastPreviewContext = null;
    }

  /**
   * Checks free space and src, then saves through the permission route that fits the device; the
   * answer code and message come from storageImage.
   */
  @ApiJsInterface
  public void storage(final ApiContext context) {
    boolean enough_space = true;
    // Stored before any check so the permission and settings callbacks can call storage() again;
    // that rerun re-reads src and referer and repeats every check.
    m_lastStorageContext = context;

    // External free space is measured when external storage is mounted, otherwise internal.
    long availableSize = DiskStatus.externalMemoryAvailable() ? DiskStatus.getAvailableExternalMemorySize() : DiskStatus.getAvailableInternalMemorySize();
    // The threshold is 10 x 1024 x 1024 bytes; at or below it a toast shows and the call answers 1.
    if (availableSize <= 10485760L){
      Toast.makeText(m_context.getApplicationContext(), "空间不足，无法保存图片，请及时清理空间", Toast.LENGTH_LONG).show();
      context.setReturn(1, "空间不足，无法保存图片");
      enough_space = false;
    }

    if (enough_space) {
      String src = context.getStringParameter("src");
      String referer = context.getStringParameter("referer");
      // A null or empty src is answered with 1 before any permission work.
      if (src == null || src.isEmpty()) {
        context.setReturn(1, "参数错误");
        Logger.Companion.getInstance().e("image_storage 参数错误");
        return;
      }

      if (DiskStatus.externalMemoryAvailable()) {
        // If storage permission is missing, the prompt uses INTENT_REQUEST_STORAGE_PERMISSION;
        // granting reruns storage(), and denying answers 5354.
        if (PmManager.Companion.single().hasPermissions(m_context.getCurrentActivity(), new PermissionData[]{PermissionData.EXTERNAL})) {
          storageImage(src, referer, new FinishListener<String>() {
            @Override
            public void onFinish(int code, String msg, String data) {
              context.setReturn(code, msg, data);
              if (code != 0) {
                Logger.Companion.getInstance().e("image_storage 执行异常： code:" + code + " msg:" + msg);
              }
            }
          });
        } else {
          Log.d("ImageApi", "request permission");
          PmManager.Companion.single().permissionApply(m_context.getCurrentActivity(), "保存图片需要存储权限", Constant.INTENT_REQUEST_STORAGE_PERMISSION,
                  new PermissionData[]{PermissionData.EXTERNAL});
          Logger.Companion.getInstance().e("image_storage 保存图片需要存储权限");
        }
      } else {
        // Without external storage, API 23 and up needs the write-settings grant, and the system
        // settings screen for this package is opened; onActivityResult with the same code resumes.
        // Lower API levels save directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
          if (!Settings.System.canWrite(m_context)) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + m_context.getPackageName()));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            m_context.getCurrentActivity().startActivityForResult(intent, Constant.INTENT_REQUEST_STORAGE_PERMISSION);
          } else {
            storageImage(src, referer,  new FinishListener<String>() {
              @Override
              public void onFinish(int code, String msg, String data) {
                context.setReturn(code, msg, data);
                if (code != 0) {
                  Logger.Companion.getInstance().e("image_storage 1执行异常： code:" + code + " msg:" + msg);
                }
              }
            });
          }
        }
        else
        {
          storageImage(src, referer,  new FinishListener<String>() {
            @Override
            public void onFinish(int code, String msg, String data) {
              context.setReturn(code, msg, data);
              if (code != 0) {
                Logger.Companion.getInstance().e("image_storage 2执行异常： code:" + code + " msg:" + msg);
              }
            }
          });
        }
      }
    }
  }

  /**
   * Starts the system camera, telling it to write to a new file named by the current millis, e.g.
   * "<dir>/<millis>.jpg", and records that path in mFilePath.
   */
  private void takePicture() {
    Intent intentCamera = new Intent();
    intentCamera.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
    File file;
    // Uses the app-specific external pictures directory when VersionUtil.isPrivateDirectory() says
    // so, otherwise a subfolder of the cache directory; mkdir creates only that last level.
    if (VersionUtil.isPrivateDirectory()) {
      file = m_context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
    } else {
      file = new File(m_context.getCacheDir(), "小雨伞");
    }
    if (!file.exists()) {
      file.mkdir();
    }
    mFilePath = file + "/" + System.currentTimeMillis() + ".jpg";
    File imgFile = new File(mFilePath);
    // On Android N and up, the camera app writes through the content Uri from SystemInfo.parseUri,
    // so read and write grants go with the intent.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      intentCamera.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    }
    Uri uri = SystemInfo.parseUri(m_context, imgFile);
    intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, uri);
    // The result comes back to onActivityResult with INTENT_REQUEST_IMAGE_CAMERA.
    m_context.getCurrentActivity().startActivityForResult(intentCamera, Constant.INTENT_REQUEST_IMAGE_CAMERA);
  }

  /**
   * Same flow as takePicture but records video; EXTRA_VIDEO_QUALITY 1 asks for high quality, and
   * the target path has no extension. The result returns with INTENT_REQUEST_VIDEO_CAMERA.
   */
  private void takeVideo() {
    Intent intentCamera = new Intent();
    intentCamera.setAction(MediaStore.ACTION_VIDEO_CAPTURE);
    intentCamera.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
    File file;
    if (VersionUtil.isPrivateDirectory()) {
      file = m_context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
    } else {
      file = new File(m_context.getCacheDir(), "小雨伞");
    }
    if (!file.exists()) {
      file.mkdir();
    }
    mFilePath = file + "/" + System.currentTimeMillis();
    File imgFile = new File(mFilePath);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      intentCamera.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    }
    Uri uri = SystemInfo.parseUri(m_context, imgFile);
    intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, uri);
    m_context.getCurrentActivity().startActivityForResult(intentCamera, Constant.INTENT_REQUEST_VIDEO_CAMERA);
  }

  /**
   * Picks the source by the form of src: an http(s) URL is downloaded asynchronously with the
   * referer, a base64 data URI is decoded in place, and anything else is answered with 1001.
   */
  public void storageImage(String src, String referer, final FinishListener<String> listener) {

    if (src.matches("^(http|https)://.+$")) {
      // 网址图片链接，直接下载
      Log.d("koma", "网络图片链接,src:" + src);
      // Width and height 0 with SCALE_FITCENTER are passed to the download helper; a non-zero code
      // is passed on to the listener unchanged.
      Image.getBitmapFromUrlAsync(m_context, src, referer, 0, 0, Image.SCALE_FITCENTER, new FinishListener<Bitmap>() {
        @Override
        public void onFinish(int code, String msg, Bitmap data) {
          if (code != 0) {
            listener.onFinish(code, msg, null);
            return;
          }

          storageImageToGallery(data, listener);
        }
      });
    } else if (src.matches("^data:image/.+;base64,(.+)$")) {
      Log.d("koma", "图片链接,src: base64");
      // replaceAll keeps capture group 1, everything after "base64,", e.g.
      // "data:image/png;base64,AAAA" gives "AAAA".
      String encodedImage = src.replaceAll("^data:image/.+;base64,(.+)$", "$1");
      byte[] decodeString = Base64.decode(encodedImage, Base64.DEFAULT);
      // decodeByteArray returns null for bytes it can't decode; storageImageToGallery then reports
      // code 1.
      Bitmap bitmap = BitmapFactory.decodeByteArray(decodeString, 0, decodeString.length);
      storageImageToGallery(bitmap, listener);
    } else {
      Log.d("koma", "图片链接非法,src:" + src);
      listener.onFinish(1001, "图片链接非法", null);
    }
  }

  /**
   * Writes the bitmap as a JPEG at quality 100, through MediaStore on Android R and up or to a
   * file below R, then broadcasts a media scan for the resulting Uri and reports 0. Failures
   * report 1 (null bitmap, any MediaStore error, file not found), 2 (IOException) or 3 (other),
   * and the outer catch reports 1 with the exception message.
   */
  private void storageImageToGallery(Bitmap bitmap, final FinishListener<String> listener) {
    Uri uri;
    try {
      if (bitmap == null) {
        listener.onFinish(1, "保存出错", null);
        return;
      }
      // On R and up, the row is inserted under Pictures with display name "image.jpg"; any
      // exception in this block is answered with 1.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        try {
          ContentValues values = new ContentValues();
          values.put(MediaStore.Images.Media.DISPLAY_NAME, "image.jpg");
          values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
          values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);

          uri = m_context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
          OutputStream outputStream = m_context.getContentResolver().openOutputStream(uri);
          bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
          outputStream.close();
        } catch (Exception e) {
          listener.onFinish(1, "保存出错", null);
          e.printStackTrace();
          return;
        }
      } else {
        // Uses the same directory choice as takePicture, with a millis-based .jpg name.
        File file;
        if (VersionUtil.isPrivateDirectory()) {
          file = m_context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        } else {
          file = new File(m_context.getCacheDir(), "小雨伞");
        }
        if (!file.exists()) {
          file.mkdir();// 如果目录不存在，则创建目录
        }
        String fileName = System.currentTimeMillis() + ".jpg";
        File destFile = new File(file, fileName);

        FileOutputStream out;
        try {
          out = new FileOutputStream(destFile);
          bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
          out.flush();
          out.close();
        } catch (FileNotFoundException e) {
          listener.onFinish(1, "保存出错", null);
          e.printStackTrace();
          return;
        } catch (IOException e) {
          listener.onFinish(2, "保存出错", null);
          e.printStackTrace();
          return;
        } catch (Exception e) {
          listener.onFinish(3, "保存出错", null);
          e.printStackTrace();
          return;
        }

        // The file Uri feeds the scan broadcast below, as the MediaStore Uri does on R and up.
        uri = Uri.fromFile(destFile);
      }

      Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
      intent.setData(uri);
      m_context.sendBroadcast(intent);
      listener.onFinish(0, "保存成功", null);
    }
    catch(Exception e) {
      listener.onFinish(1, e.getMessage(), null);
    }
  }

  /**
   * Opens the gallery picker for the pending preview; its result returns to onActivityResult with
   * INTENT_REQUEST_IMAGE. Does nothing when no preview is pending.
   */
  private void previewInner(boolean canCamera) {
    if (m_lastPreviewContext == null) {
      return;
    }

    String count_str = m_lastPreviewContext.getStringParameter("count");
    String accept = m_lastPreviewContext.getStringParameter("accept");
    // 默认最多9张
    int selectCount = 9;
    if (count_str == null || count_str.isEmpty()) {
      if (m_lastPreviewContext.getStringParameter("multi").equals("0")) {
        selectCount = 1;
      }
    } else {
      try {
        selectCount = Integer.parseInt(count_str);
      } catch (NumberFormatException e) {
      }
    }

    boolean preview_image = true, preview_video = false, preview_audio = false;
    if (accept != null) {
      preview_image = accept.isEmpty() || accept.contains("image/");
      preview_video = accept.isEmpty() || accept.contains("video/");
      preview_audio = accept.isEmpty() || accept.contains("audio/");
    }
    Log.e("imageApi", "accept: " + accept + " previewImage：" + preview_image +  " previewVideo:" + preview_video + " previewAudio:" + preview_audio);

    int type = PictureMimeType.ofAll();
    // ofAll offers images and videos together; audio has its own mode.
    if (preview_image && preview_video) {
      type = PictureMimeType.ofAll();
    } else if (preview_video) {
      type = PictureMimeType.ofVideo();
    } else if(preview_audio) {
      type = PictureMimeType.ofAudio();
    } else {
      type = PictureMimeType.ofImage();
    }

    // Multiple selection only when more than one item is allowed, e.g. count "1" gives single
    // mode.
    int mode = PictureConfig.SINGLE;
    if (selectCount > 1) {
      mode = PictureConfig.MULTIPLE;
    }

    // 进入相册
    PictureSelector.create(m_context.getCurrentActivity())
            .openGallery(type)
            .theme(R.style.picture_xys_style)
            .imageEngine(GlideEngine.getInstance())
            .maxSelectNum(selectCount)
            .minSelectNum(1)
            .selectionMode(mode)
            .previewImage(preview_image)
            .previewVideo(preview_video)
            .enablePreviewAudio(preview_audio)
            .isCamera(canCamera && preview_image) // 视频不能显示相机类型
            .isZoomAnim(true)
            .setOutputCameraPath(Environment.getExternalStorageDirectory().getAbsolutePath() + "/小雨伞") // 设置自定义相机在内存卡保存路径
            .enableCrop(false)// 是否裁剪 true or false
            .compress(false)// 是否压缩 true or false
            .isGif(false)// 是否显示gif图片 true or false
            .selectionMedia(null)// 是否传入已选图片 List<LocalMedia> list
            .previewEggs(true)
            .forResult(Constant.INTENT_REQUEST_IMAGE);
  }

  /**
   * Resumes the pending call after a grant, dispatched on requestCode; it returns at once if
   * nothing is pending and clears m_hasLaunchPermission first.
   */
  public void onPermissionsGranted(int requestCode, List<String> perms) {
    Log.d("ImageApi", "onPermissionsGranted：" + requestCode);

    if (m_lastPreviewContext == null && m_lastStorageContext == null) {
      return;
    }
    m_hasLaunchPermission = false;

    // For these three codes the grant is checked again through PmManager; if it is still missing,
    // the pending preview is answered with 1 and cleared, otherwise the gallery opens with its
    // camera entry.
    if (requestCode == Constant.INTENT_REQUEST_IMAGE_EXTERNAL_CAMERA) {
      if (!PmManager.Companion.single().hasPermissions(m_context.getCurrentActivity(), new PermissionData[]{PermissionData.EXTERNAL, PermissionData.CAMERA})) {
        m_lastPreviewContext.setReturn(1, "上传图片需要读取存储权限和相机权限");
        Logger.Companion.getInstance().e("image_onPermissionsGranted 上传图片需要读取存储权限和相机权限");
        m_lastPreviewContext = null;
        return;
      }

      previewInner(true);
    }
    else if (requestCode == Constant.INTENT_REQUEST_IMAGE_CAMERA_SELECT) {
      // This branch checks only the storage permission.
      if (!PmManager.Companion.single().hasPermissions(m_context.getCurrentActivity(), new PermissionData[]{PermissionData.EXTERNAL})) {
        m_lastPreviewContext.setReturn(1, "上传图片需要相机权限");
        Logger.Companion.getInstance().e("image_onPermissionsGranted 上传图片需要相机权限");
        m_lastPreviewContext = null;
        return;
      }

      previewInner(true);
    }
    else if (requestCode == Constant.INTENT_REQUEST_IMAGE_EXTERNAL) {
      if (!PmManager.Companion.single().hasPermissions(m_context.getCurrentActivity(), new PermissionData[]{PermissionData.EXTERNAL})) {
        m_lastPreviewContext.setReturn(1, "上传图片需要读取存储权限");
        Logger.Companion.getInstance().e("image_onPermissionsGranted 上传图片需要读取存储权限");
        m_lastPreviewContext = null;
        return;
      }

      previewInner(true);
    }
    else if (requestCode == Constant.INTENT_REQUEST_EXTERNAL_STORAGE_PERMISSION) {
      // The storage-only code opens the gallery without the camera entry, matching the code that
      // preview chose.
      previewInner(false);
    }
    else if (requestCode == Constant.INTENT_REQUEST_EXTERNAL_STORAGE_AND_CAMERA_PERMISSION) {
      previewInner(true);
    }
    else if (requestCode == Constant.INTENT_REQUEST_IMAGE_PERMISSION && m_lastPreviewContext != null) {
      // The camera-only preview asked for the camera alone; now it can open.
      if (m_lastPreviewContext.getStringParameter("accept").contains("video/")) {
        takeVideo();
      } else {
        takePicture();
      }
    }
    else if (requestCode == Constant.INTENT_REQUEST_STORAGE_PERMISSION) {
      // Reruns storage with the saved context, which repeats the space, src and permission checks
      // before saving.
      storage(m_lastStorageContext);
    }
  }

  /**
   * Answers or resumes the pending call after a denial, dispatched on requestCode; for the three
   * image codes a recheck still opens the gallery if the permission turns out to be held.
   */
  public void onPermissionsDenied(int requestCode, List<String> perms) {
    Log.d("ImageApi", "onPermissionsDenied" + requestCode);

    if (m_lastPreviewContext == null && m_lastStorageContext == null) {
      return;
    }
    m_hasLaunchPermission = false;

    if (requestCode == Constant.INTENT_REQUEST_IMAGE_EXTERNAL_CAMERA) {
      if (!PmManager.Companion.single().hasPermissions(m_context.getCurrentActivity(), new PermissionData[]{PermissionData.EXTERNAL, PermissionData.CAMERA})) {
        if (m_lastPreviewContext != null) {
          m_lastPreviewContext.setReturn(1, "上传图片需要读取存储权限和相机权限");
          Logger.Companion.getInstance().e("image_onPermissionsDenied 上传图片需要读取存储权限和相机权限");
          m_lastPreviewContext = null;
        }
        return;
      }

      previewInner(true);
    }
    else if (requestCode == Constant.INTENT_REQUEST_IMAGE_CAMERA_SELECT) {
      if (!PmManager.Companion.single().hasPermissions(m_context.getCurrentActivity(), new PermissionData[]{PermissionData.EXTERNAL})) {
        m_lastPreviewContext.setReturn(1, "上传图片需要相机权限");
        Logger.Companion.getInstance().e("image_onPermissionsDenied 上传图片需要相机权限");
        m_lastPreviewContext = null;
        return;
      }

      previewInner(true);
    }
    else if (requestCode == Constant.INTENT_REQUEST_IMAGE_EXTERNAL) {
      if (!PmManager.Companion.single().hasPermissions(m_context.getCurrentActivity(), new PermissionData[]{PermissionData.EXTERNAL})) {
        m_lastPreviewContext.setReturn(1, "上传图片需要读取存储权限");
        Logger.Companion.getInstance().e("image_onPermissionsDenied 上传图片需要读取存储权限");
        m_lastPreviewContext = null;
        return;
      }

      previewInner(true);
    }
    else if (requestCode == Constant.INTENT_REQUEST_EXTERNAL_STORAGE_PERMISSION) {
      // Storage denial for a preview shows a toast and answers 1.
      Toast.makeText(m_context.getApplicationContext(), "上传图片需要读取存储权限", Toast.LENGTH_SHORT).show();

      m_lastPreviewContext.setReturn(1, "上传图片需要读取存储权限");
      Logger.Companion.getInstance().e("image_preview 上传图片需要读取存储权限");
      m_lastPreviewContext = null;
    }
    else if (requestCode == Constant.INTENT_REQUEST_EXTERNAL_STORAGE_AND_CAMERA_PERMISSION) {
      Toast.makeText(m_context.getApplicationContext(), "上传图片需要读取存储权限", Toast.LENGTH_SHORT).show();

      m_lastPreviewContext.setReturn(1, "上传图片需要读取存储权限");
      Logger.Companion.getInstance().e("image_preview 上传图片需要读取存储权限");
      m_lastPreviewContext = null;
    }
    else if (requestCode == Constant.INTENT_REQUEST_IMAGE_PERMISSION) {
      // The denial is remembered so the next camera-only preview launches the camera directly
      // without asking again. The waiting preview is answered.
      m_hasCanceledImagePermission = true;
      if (m_lastPreviewContext != null) {
        m_lastPreviewContext.setReturn(1, "上传图片需要拍照权限");
        m_lastPreviewContext = null;
      }
    }
    else if (requestCode == Constant.INTENT_REQUEST_STORAGE_PERMISSION) {
      // 5354 is the code this class uses for a missing save permission, the same one
      // onActivityResult uses.
      m_lastStorageContext.setReturn(5354, "保存图片需要存储权限");
      Logger.Companion.getInstance().e("image_storage 保存图片需要存储权限");
      m_lastStorageContext = null;
    }
  }

  /**
   * First handles the return from the write-settings screen, then only the gallery, photo and
   * video results. A cancel is answered with 1; otherwise size limits are read and the result is
   * delivered according to requestCode.
   */
  public void onActivityResult(int requestCode, int resultCode, final Intent data) {
    // Back from the write-settings screen that storage() opened: save now, or answer the refusal.
    if (requestCode == Constant.INTENT_REQUEST_STORAGE_PERMISSION && m_lastStorageContext != null) {
      if (Settings.System.canWrite(m_context)) {
        storage(m_lastStorageContext);
      } else {
        m_lastStorageContext.setReturn(5354, "保存图片需要存储权限");
        m_lastStorageContext = null;
      }
      return;
    }
    // Other request codes belong to other listeners on the same context and are ignored.
    if (requestCode != Constant.INTENT_REQUEST_IMAGE
            && requestCode != Constant.INTENT_REQUEST_IMAGE_CAMERA
            && requestCode != Constant.INTENT_REQUEST_VIDEO_CAMERA) {
      return;
    }


    if (m_lastPreviewContext == null) {
      return;
    }

    if (resultCode == Activity.RESULT_CANCELED) {
      m_lastPreviewContext.setReturn(1, "用户取消查看图片");
      Logger.Companion.getInstance().e("image_preview 用户取消查看图片");
      m_lastPreviewContext = null;
      return;
    }

    String maxwidth_str = m_lastPreviewContext.getStringParameter("maxWidth");
    String maxheight_str = m_lastPreviewContext.getStringParameter("maxHeight");
    String maxsize_str = m_lastPreviewContext.getStringParameter("maxSize");

    // Defaults are 1920 by 1920 and s_maxImageSize. For example, maxWidth "800", maxHeight "" and
    // maxSize "x" give 800, 1920 and 300; an unparsable value leaves its default.
    int maxsize = s_maxImageSize;
    int maxwidth = 1920;
    int maxheight = 1920;

    if (maxwidth_str != null && !maxwidth_str.isEmpty()) {
      try {
        maxwidth = Integer.parseInt(maxwidth_str);
      } catch (NumberFormatException e) {
        maxwidth = 1920;
      }
    }
    if (maxheight_str != null && !maxheight_str.isEmpty()) {
      try {
        maxheight = Integer.parseInt(maxheight_str);
      } catch (NumberFormatException e) {
      }
    }
    if (maxsize_str != null && !maxsize_str.isEmpty()) {
      try {
        maxsize = Integer.parseInt(maxsize_str);
      } catch (NumberFormatException e) {
      }
    }

    // Photo capture: with format "url", a one-element array holding the path is returned;
    // otherwise the file is compressed, re-encoded as JPEG at quality 80 and returned as a
    // "data:image/jpg;base64," string, with 10001 on failure.
    if (requestCode == Constant.INTENT_REQUEST_IMAGE_CAMERA) {
      if (mFilePath == null || mFilePath.isEmpty()) {
        m_lastPreviewContext.setReturn(1, "用户取消查看图片");
        Logger.Companion.getInstance().e("image_preview 用户没有选择图片");
        m_lastPreviewContext = null;
        return;
      } else {
        if (m_lastPreviewContext.getStringParameter("format").equals("url")) {
          WritableArray resData = Arguments.createArray();
          resData.pushString(mFilePath);
          m_lastPreviewContext.setReturn(0 ,"", resData);
          m_lastPreviewContext = null;
          return;
        }
        Image.compressImages(m_context, mFilePath, maxwidth, maxheight, maxsize, new FinishListener<Bitmap>() {
          @Override
          public void onFinish(int code, String msg, Bitmap data) {
            if (code == 0) {
              ByteArrayOutputStream baos = new ByteArrayOutputStream();
              data.compress(Bitmap.CompressFormat.JPEG, 80, baos);
              try {
                baos.flush();
                baos.close();
                String newImgBase64 = "data:image/jpg;base64," + Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
                WritableArray resData = Arguments.createArray();
                resData.pushString(newImgBase64);
                m_lastPreviewContext.setReturn(0, "", resData);
              } catch (IOException e) {
                e.printStackTrace();
                m_lastPreviewContext.setReturn(10001, "加载图片失败");
                Logger.Companion.getInstance().e("image_preview 加载图片异常:" + e.getMessage());
              } finally {
                m_lastPreviewContext = null;
              }
            } else {
              m_lastPreviewContext.setReturn(10001, "加载图片失败");
              Logger.Companion.getInstance().e("image_preview 加载图片失败：code:" + code + " msg:" + msg);
              m_lastPreviewContext = null;
            }
          }

        });
      }
    }
    else if (requestCode == Constant.INTENT_REQUEST_VIDEO_CAMERA) {
      // Video capture returns the recorded path directly, without reading format or compressing.
      if (mFilePath == null || mFilePath.isEmpty()) {
        m_lastPreviewContext.setReturn(1, "用户取消录制视频");
        Logger.Companion.getInstance().e("image_preview 用户取消录制视频");
        m_lastPreviewContext = null;
        return;
      } else {
        WritableArray resData = Arguments.createArray();
        resData.pushString(mFilePath);
        m_lastPreviewContext.setReturn(0 ,"", resData);
        m_lastPreviewContext = null;
        return;
      }
    } else if (requestCode == Constant.INTENT_REQUEST_IMAGE) {
      // Picker result: the real paths of the chosen items are collected and returned as they are
      // when format is "url".
      List<LocalMedia> medias = PictureSelector.obtainMultipleResult(data);
      if (medias.isEmpty()) {
        m_lastPreviewContext.setReturn(1, "用户取消查看图片");
        Logger.Companion.getInstance().e("image_preview 用户取消查看图片");
        m_lastPreviewContext = null;
        return;
      }

      final WritableArray results = Arguments.createArray();
      for (int i = 0, l = medias.size(); i < l; i++) {
        LocalMedia media = medias.get(i);
        results.pushString(media.getRealPath());
      }

      if (m_lastPreviewContext.getStringParameter("format").equals("url")) {
        m_lastPreviewContext.setReturn(0 ,"", results);
        m_lastPreviewContext = null;
        return;
      }

      // resResults counts callbacks, and the answer goes out when the count reaches the number of
      // selected items. Items that fail are left out of dataList, and the code and message of the
      // last callback decide the returned code; e.g. with 3 items where one fails, 2 strings come
      // back.
      final List<Integer> resResults = new ArrayList<>();
      final WritableArray dataList = Arguments.createArray();

      FinishListener<Bitmap> bitmapFinishListener = new FinishListener<Bitmap>() {
        @Override
        public void onFinish(int code, String msg, Bitmap data) {
          resResults.add(1);
          if(code == 0) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            data.compress(Bitmap.CompressFormat.JPEG, 80, baos);
            try {
              baos.flush();
              baos.close();
              String newImgBase64 = "data:image/jpg;base64," + Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
              // Strings are added in the order the callbacks arrive.
              dataList.pushString(newImgBase64);
            } catch (IOException e) {
              e.printStackTrace();
              Logger.Companion.getInstance().e("image_preview 图片压缩异常：" + e.getMessage());
            }
          }

          if (resResults.size() == results.size()) {
            m_lastPreviewContext.setReturn(code, msg, dataList);
            if(code != 0) {
              Logger.Companion.getInstance().e("image_preview 执行异常：code:" + code + " msg:" + msg);
            }

            m_lastPreviewContext = null;
          }
        }

      };

      // One compression per selected item, all sharing the single listener above.
      for (int i = 0, len = medias.size(); i < len; i++) {
        Image.compressImages(m_context, medias.get(i), maxwidth, maxheight, maxsize, bitmapFinishListener);
      }
    }
  }
}
