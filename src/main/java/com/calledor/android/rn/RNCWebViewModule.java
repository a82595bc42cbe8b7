/*
 * Bridges web-view file picking and file downloads to native Android screens for React Native,
 * under the module name "RNCWebView". A picker request enters through onFileChooserListener, which
 * routes image, video and audio requests to the in-app media picker of ImageApi and everything
 * else to the system content chooser. The chooser path parks its callback in mFileChooserCallback
 * until the host activity reports back through onActivityResult, which the constructor subscribes
 * to. Downloads are a two-step flow: a request is stored with setDownloadRequest, then
 * grantFileDownloaderPermissions either allows an immediate downloadFile call or asks for storage
 * permission and enqueues the download from the permission callback.
 */
package com.calledor.android.rn;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Dynamic;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.PermissionAwareActivity;
import com.facebook.react.modules.core.PermissionListener;
import com.calledor.android.HomeActivity;
import com.calledor.android.api.ImageApi;
import com.calledor.android.bridge.ApiContextStub;
import com.calledor.android.lib_common.Constant;
import com.calledor.android.lib_common.utils.SystemInfo;
import com.calledor.android.util.FinishListener;
import com.calledor.android.util.Timer;

import java.io.File;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class RNCWebViewModule extends ReactContextBaseJavaModule implements ActivityEventListener{
    private final ReactApplicationContext reactContext;
    /**
     * Pending callback of the system chooser path; set by _chooseFile and consumed and cleared by
     * onActivityResult, so only one chooser request can be outstanding and a newer call replaces
     * an older one.
     */
    private FinishListener<Uri[]> mFileChooserCallback;
    /**
     * Request queued by downloadFile; the permission listener only downloads when this has been
     * set beforehand.
     */
    private DownloadManager.Request downloadRequest;
    private RNCWebViewPackage reactPackage;
    public  interface OnFileChooserListener{
        /**
         * accept holds MIME types, multi is 1 to allow several picks, and camera restricts the
         * media picker to the camera source; the result arrives through callback rather than a
         * return value.
         */
        void onChoose(FinishListener<Uri[]> callback,String[] accept,int multi,boolean camera);
    }
    public OnFileChooserListener onFileChooserListener=new  OnFileChooserListener(){
        @Override
        public void onChoose(FinishListener<Uri[]> callback, String[] accept, int multi,boolean camera) {
            boolean image=accept!=null&&accept.length>0&&accept[0].contains("image/");
            boolean video=accept!=null&&accept.length>0&&accept[0].contains("video/");
            boolean audio=accept!=null&& accept.length>0 && accept[0].contains("audio/");
            if(!image&&!video&&!audio){
                _chooseFile(callback,accept,multi);
            }else{
                _chooseMedia(callback,accept,multi,camera);
            }
        }
        // Builds a preview request for ImageApi from the accept type, multi flag and allowed
        // sources, then converts the returned file paths into Uris for the caller.
        private void _chooseMedia( final FinishListener<Uri[]> callback, final String[] accept, final int multi,boolean cameraOnly){
            try {
                WritableArray sourceType=Arguments.createArray();
                sourceType.pushString("camera");
                // The camera source is always offered, and the album source only when the caller
                // did not ask for camera only.
                if(!cameraOnly){
                    sourceType.pushString("album");
                }
                WritableMap previewParams=Arguments.createMap();
                previewParams.putString("accept",accept[0]);
                previewParams.putString("format","url");
                previewParams.putString("multi",String.valueOf(multi));
                previewParams.putArray("sourceType", sourceType);
                // A non-zero code or a non-array payload is passed on with null Uris, so the
                // caller sees the same code and message as the picker.
                FinishListener<Dynamic> resultListener = new FinishListener<Dynamic>() {
                    @Override
                    public void onFinish(int code, String message, Dynamic data) {
                        if (code != 0){
                            callback.onFinish(code,message, null);
                            return;
                        }
                        if(data.getType()!= ReadableType.Array) {
                            callback.onFinish(code,message, null);
                            return;
                        }
                        ReadableArray files = data.asArray();

                        Uri[] results;
                        // With multi equal to 1 every returned path becomes a Uri; otherwise only
                        // the first path is used, giving a one-element array.
                        if(multi==1){
                            results=new Uri[files.size()];
                            for(int i=0,size=files.size();i<size;i++){
                                results[i]=SystemInfo.parseUri(reactContext,new File(files.getString(i)));
                            }
                        }else{
                            String file=files.getString(0);
                            results=new Uri[1];
                            results[0] =SystemInfo.parseUri(reactContext,new File(file));
                        }
                        final Uri[] uriList=results;
                        // hand the result back through a zero-delay timer
                        Timer.sleep(reactContext, 0, new FinishListener<Object>() {
                            @Override
                            public void onFinish(int code, String message, Object data) {
                                callback.onFinish(0, "",uriList);
                            }
                        });
                    }
                };
                // The permission callbacks registered below let ImageApi learn the outcome of
                // permission requests made through HomeActivity; under any other host activity no
                // such forwarding is set up.
                final ImageApi imageApi = new ImageApi(reactContext);
                Activity activity = reactContext.getCurrentActivity();
                if(activity !=null&& activity instanceof HomeActivity){
                    ((HomeActivity)activity).addOnPermissionsListener(new EasyPermissions.PermissionCallbacks(){
                        @Override
                        public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
                            imageApi.onPermissionsGranted(requestCode,perms);
                        }
                        @Override
                        public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
                            imageApi.onPermissionsDenied(requestCode,perms);
                        }
                        @Override
                        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

                        }
                    });
                }
                imageApi.preview(new ApiContextStub(previewParams, resultListener));
            }catch (Exception e){
                // Any exception while building or starting the request is reported with code 1 and
                // the exception message, and no Uris.
                callback.onFinish(1, e.getMessage(),null);
            }
        }
        // Opens the system chooser for openable content; the result is delivered later by
        // onActivityResult under Constant.INTENT_REQUEST_FILE_CHOOSER_RESULT_CODE.
        private void _chooseFile(final FinishListener<Uri[]> callback, final String[] accept, final int multi){
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // Use the newer APIs
                i.setType(accept.length == 1 ? accept[0] : "*/*");
                if (accept.length > 0) {
                    i.putExtra(Intent.EXTRA_MIME_TYPES, accept);
                }
            } else {
                // Before KitKat the types are joined with "|" and the trailing separator is cut,
                // giving "application/pdf|text/plain" for the example above.
                String acceptTypes = "";
                for (String t: accept) {
                    acceptTypes += t + "|";
                }
                // Older APIs
                i.setType(acceptTypes.substring(0, acceptTypes.length() - 1));
            }
            mFileChooserCallback=callback;
            Activity activity = reactContext.getCurrentActivity();
            activity.startActivityForResult(Intent.createChooser(i, "选择文件"), Constant.INTENT_REQUEST_FILE_CHOOSER_RESULT_CODE);
        }
    };

    public RNCWebViewModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        // Subscribing here is what routes the chooser result to onActivityResult.
        reactContext.addActivityEventListener(this);
    }

    @Override
    public String getName() {
        return "RNCWebView";
    }
    //选择文件结果
    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Other request codes are ignored, and a result that arrives with no pending callback is
        // dropped.
        if(requestCode==Constant.INTENT_REQUEST_FILE_CHOOSER_RESULT_CODE){
            if(mFileChooserCallback==null)return;
            if (resultCode == Activity.RESULT_OK) {
                // Only the single Uri from getData is read; a successful result without it yields
                // success with null Uris.
                Uri result = data == null ? null : data.getData();
                if(result!=null){
                    mFileChooserCallback.onFinish(0,"", new Uri[]{result});
                }else{
                    mFileChooserCallback.onFinish(0,"", null);
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // Cancellation is reported with code 10001; result codes other than OK and
                // cancelled do not invoke the callback, but it is still cleared below.
                mFileChooserCallback.onFinish(10001,"用户取消", null);
            }
            mFileChooserCallback=null;
        }
    }


    @Override
    public void onNewIntent(Intent intent) {
    }

    public void setDownloadRequest(DownloadManager.Request request) {
        downloadRequest = request;
    }

    public void downloadFile() {
        // Enqueues whatever request was last passed to setDownloadRequest and shows a toast; it
        // needs a current activity.
        DownloadManager dm = (DownloadManager) getCurrentActivity().getBaseContext().getSystemService(Context.DOWNLOAD_SERVICE);
        dm.enqueue(downloadRequest);
        Toast.makeText(getCurrentActivity().getApplicationContext(), "Downloading", Toast.LENGTH_LONG).show();
    }

    private PermissionListener webviewFileDownloaderPermissionListener = new PermissionListener() {
        @Override
        public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            switch (requestCode) {
                case FILE_DOWNLOAD_PERMISSION_REQUEST:
                    // Only the first grant result is checked, matching the single storage
                    // permission requested in grantFileDownloaderPermissions.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        if (downloadRequest != null) {
                            downloadFile();
                        }
                    } else {
                        Toast.makeText(
                            getCurrentActivity().getApplicationContext(),
                            "Cannot download files as permission was denied. Please provide permission to write to storage, in order to download files.",
                            Toast.LENGTH_LONG).show();
                    }
                    // Returning true marks this request code as handled; any other code returns
                    // false.
                    return true;
            }
            return false;
        }
    };
    /**
     * Being a compile-time constant lets it serve as the switch label above even though it is
     * declared later.
     */
    private static final int FILE_DOWNLOAD_PERMISSION_REQUEST = 1;

    /**
     * Returns true when the download may start now; false means a permission request was started
     * and the download, if any, will begin from the listener once granted.
     */
    public boolean grantFileDownloaderPermissions() {
        // Below Android M storage permission is granted at install time, so no runtime check is
        // made.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        boolean result = ContextCompat.checkSelfPermission(getCurrentActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
            == PackageManager.PERMISSION_GRANTED;

        if (!result) {
            getPermissionAwareActivity().requestPermissions(
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                FILE_DOWNLOAD_PERMISSION_REQUEST,
                webviewFileDownloaderPermissionListener);
        }
        return result;
    }

    public RNCWebViewPackage getPackage() {
        return reactPackage;
    }

    public void setPackage(RNCWebViewPackage reactPackage) {
        this.reactPackage = reactPackage;
    }

    /**
     * returns the current activity as PermissionAwareActivity.
     * @throws IllegalStateException If the current activity does not implement the PermissionAwareActivity interface
     */
    private PermissionAwareActivity getPermissionAwareActivity() {
        // Fails with IllegalStateException when no activity is attached or it cannot take
        // permission requests.
        Activity activity = getCurrentActivity();
        if (activity == null) {
            throw new IllegalStateException("Tried to use permissions API while not attached to an " + "Activity.");
        } else if (!(activity instanceof PermissionAwareActivity)) {
            throw new IllegalStateException("Tried to use permissions API but the host Activity doesn't"
                + " implement PermissionAwareActivity.");
        }
        return (PermissionAwareActivity) activity;
    }
}
