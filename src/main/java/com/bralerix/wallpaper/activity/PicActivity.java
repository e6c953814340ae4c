/*
 * Shows a picture passed in by intent and lets the user set it as the wallpaper, save it to the
 * media store or share it, each after a storage permission check and a payment or login gate.
 * handleIntent posts code 5 from a worker thread so the Handler loads the preview and closes the
 * loading dialog opened in initViews, so those views must already exist when that message runs. A
 * click stores the action in wallpaperType, then checkPermissionAndDownload either asks for
 * permission, opens the login dialog or calls downloadPic. Download callbacks report back to the
 * Handler through message codes, and the Handler dismisses the progress dialog and shows a toast.
 */
package com.bralerix.wallpaper.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.facebook.drawee.view.SimpleDraweeView;
import com.bralerix.wallpaper.R;
import com.bralerix.wallpaper.base.BaseActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import manager.AdManager;

import util.DateUtils;
import util.DownloadManager;
import util.PrefsUtil;
import util.PermissionHelper;

import dialog.LoadingDialog;
import dialog.LoginPopup;
import dialog.PermissionDialog;

public class PicActivity extends BaseActivity implements View.OnClickListener {

    /**
     * picPath serves both as the preview URI and as the download URL. picName is the file name
     * inside the pic folder and the title given to the media store entry.
     */
    public String picPath, picName;
    @Override
    public int getLayoutId() {
        return R.layout.j;
    }

    public RelativeLayout fullscreenLayout, normalLayout;
    /**
     * True while normalLayout is shown and fullscreenLayout is hidden. Taps on the preview flip
     * it.
     */
    public boolean isNormalView = true;
    public TextView saveToAlbumText, setWallpaperText;
    public IWXAPI wxApi;
    public SimpleDraweeView previewView;
    public LoginPopup loginPopup;
    public ImageView backButton, lockWallpaperButton;
    public LoadingDialog loadingDialog;
    public AdManager adHelper;
    public static String[] storagePermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    public ProgressDialog progressDialog;
    /**
     * Action codes: 1 sets the wallpaper, 2 saves to the album, and any other value shares the
     * file. Clicks set it before checkPermissionAndDownload, and it is read only when downloadPic
     * is called. It defaults to 2.
     */
    public int wallpaperType = 2;

    @Override
    public void handleIntent() {
        picPath = getIntent().getStringExtra("picPath");
        picName = getIntent().getStringExtra("picName");
        // Only the message is posted from this thread. The preview is set inside the Handler on
        // the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = 5;
                message.obj = picPath;
                handler.sendMessage(message);
            }
        }).start();

    }

    /**
     * Messages from the download callbacks and the worker thread in handleIntent arrive here. This
     * Handler is created on the UI thread with the activity, so dialogs and toasts are touched
     * only on that thread. Codes: 1 download failed, 2 saved to album, 3 wallpaper set, 4 set or
     * save failed, 5 show preview, 6 lock wallpaper set, 9 progress update.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    progressDialog.dismiss();
                    Toast.makeText(PicActivity.this, "下载失败，请检查网络", Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    progressDialog.dismiss();
                    Toast.makeText(context, "已保存系统相册", Toast.LENGTH_SHORT).show();
                    break;
                case 3:
                    progressDialog.dismiss();
                    Toast.makeText(PicActivity.this, "壁纸设置成功", Toast.LENGTH_SHORT).show();
                    break;
                case 4:
                    progressDialog.dismiss();
                    Toast.makeText(PicActivity.this, "设置失败", Toast.LENGTH_SHORT).show();
                    break;
                case 5:
                    String path = (String) msg.obj;
                    previewView.setImageURI(path.trim());
                    loadingDialog.dismiss();
                    break;
                case 6:
                    progressDialog.dismiss();
                    Toast.makeText(PicActivity.this, "锁屏壁纸设置成功", Toast.LENGTH_SHORT).show();
                    break;

                case 9:
                    // msg.obj holds the boxed int from onDownloading. The dialog is switched to a
                    // horizontal bar and shown on the first progress report, and later reports
                    // only update the value.
                    int progress = (int) msg.obj;
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progressDialog.setProgress(progress);
                    progressDialog.setMessage("下载进度");
                    if (!progressDialog.isShowing()) {
                        progressDialog.show();
                    }
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the status bar while the stable layout flag keeps the content from shifting when
        // the bar changes.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    @Override
    public void initViews() {
        // The API client is created with signature checking turned off. It is only used later by
        // the login popup branch of onClick.
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        fullscreenLayout = findViewById(R.id.T);
        previewView = findViewById(R.id.m);
        normalLayout = findViewById(R.id.R);
        backButton = findViewById(R.id.f);
        lockWallpaperButton = findViewById(R.id.p);
        setWallpaperText = findViewById(R.id.K0);
        saveToAlbumText = findViewById(R.id.M0);
        setWallpaperText.setOnClickListener(this);
        saveToAlbumText.setOnClickListener(this);
        backButton.setOnClickListener(this);
        lockWallpaperButton.setOnClickListener(this);
        loadingDialog = new LoadingDialog(this, R.style.a);
        loadingDialog.show();
        // The progress dialog is created once and reused for every download.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);
        }
        // It cannot be dismissed by the user, so only the Handler cases and the share branch close
        // it.
        progressDialog.setCancelable(false);
        previewView.setOnClickListener(this);
        adHelper = AdManager.getInstance();
    }


    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.K0) {
            wallpaperType = 1;
            checkPermissionAndDownload(PicActivity.this);
        } else if (id == R.id.M0) {
            wallpaperType = 2;
            checkPermissionAndDownload(PicActivity.this);
        } else if (id == R.id.m) {
            // Each tap swaps which of the two layouts is visible, and isNormalView is kept in
            // step.
            if (isNormalView) {
                isNormalView = false;
                normalLayout.setVisibility(View.GONE);
                fullscreenLayout.setVisibility(View.VISIBLE);
            } else {
                isNormalView = true;
                normalLayout.setVisibility(View.VISIBLE);
                fullscreenLayout.setVisibility(View.GONE);
            }
        } else if (id == R.id.f) {
            finish();
        }
        else if (id == R.id.p) {
            wallpaperType = 3;
            checkPermissionAndDownload(PicActivity.this);
        }

        else if (id == R.id.U0) {
            loginPopup.dismiss();
            if (!wxApi.isWXAppInstalled()) {
                Toast.makeText(PicActivity.this, "您的设备未安装微信客户端", Toast.LENGTH_SHORT).show();
            } else {
                // Sends an authorization request with the userinfo scope. This method does not
                // handle the reply.
                SendAuth.Req req = new SendAuth.Req();
                req.scope = "snsapi_userinfo";
                req.state = "wechat_sdk_demo_test";
                wxApi.sendReq(req);
            }
        }


    }

    /**
     * Downloads into the pic folder under the app-specific external files directory. The callbacks
     * do not touch views directly; they hand results to the Handler, and only the share branch
     * works on the progress dialog itself.
     */
    public final void downloadPic(int type, String fileName, String picUrl) {
        String folderPath = getExternalFilesDir(null) + File.separator + "pic";
        DownloadManager.getInstance().download(picUrl, folderPath, fileName, new DownloadManager.DownloadListener() {
            @Override
            public void onDownloadSuccess(File file) {
                Log.e("wallpaper_dl", "onDownloadSuccess");
                if (type == 1) {
                    WallpaperManager instance = WallpaperManager.getInstance(PicActivity.this);
                    try {
                        // The bitmap is decoded from a path rebuilt from the folder and fileName,
                        // not from the File argument. A null decode is turned into an IOException,
                        // so it ends in failure code 4 just like a setBitmap error.
                        Bitmap bitmap = BitmapFactory.decodeFile(getExternalFilesDir(null) + File.separator + "pic" + File.separator + fileName);
                        if (bitmap == null) throw new IOException("cannot decode " + fileName);
                        instance.setBitmap(bitmap);
                        handler.sendEmptyMessage(3);
                    } catch (IOException e) {
                        e.printStackTrace();
                        handler.sendEmptyMessage(4);
                    }
                } else if (type == 2) {
                    try {
                        // Inserts the downloaded file into the media store with fileName as its
                        // title.
                        MediaStore.Images.Media.insertImage(context.getContentResolver(), file.getAbsolutePath(), fileName, null);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        handler.sendEmptyMessage(4);
                        // Returning here stops code 2 from also being sent after a failure.
                        return;
                    }
                    handler.sendEmptyMessage(2);
                } else {
                    // Any type other than 1 or 2 closes the progress dialog here and opens the
                    // share chooser for the downloaded file.
                    progressDialog.dismiss();
                    shareImage(context, getExternalFilesDir(null) + File.separator + "pic" + File.separator + fileName);
                }
            }

            @Override
            public void onDownloading(int totalProgress) {
                Log.e("wallpaper_dl", "onDownloading");
                // Each progress report becomes a code 9 message, so the dialog updates run on the
                // Handler's thread.
                Message message = new Message();
                message.what = 9;
                message.obj = totalProgress;
                handler.sendMessage(message);
            }

            @Override
            public void onDownloadFailed(Exception e) {
                Log.e("wallpaper_dl", "onDownloadFailed = " + e.getMessage());
                handler.sendEmptyMessage(1);
            }
        });
    }

    /**
     * Confirming the dialog records loginType 1. When no nickname is stored it shows LoginPopup,
     * otherwise it opens OrderActivity, and in neither path does it start a download.
     */
    public final void showLoginDialog() {
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.s);
        dialog.setCanceledOnTouchOutside(false);
        TextView loginButton = dialog.findViewById(R.id.D0);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                PrefsUtil.put(context, "user_data", "loginType", 1);
                if (TextUtils.isEmpty((String) PrefsUtil.get(context, "user_data", "nickname", ""))) {
                    loginPopup = new LoginPopup(PicActivity.this, target -> PicActivity.this.onClick(target));
                    loginPopup.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
                    loginPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            // Restores the window's background alpha to fully opaque when the
                            // popup closes.
                            loginPopup.setBackgroundAlpha(PicActivity.this, 1.0f);
                        }
                    });
                } else {
                    startActivity(new Intent(PicActivity.this, OrderActivity.class));
                }
            }
        });
        dialog.show();
    }

    /**
     * Below API 33 it checks WRITE_EXTERNAL_STORAGE, and from API 33 on it checks
     * READ_MEDIA_IMAGES. If that permission is missing, an explanation dialog leads to the request
     * with code 10000, and this call returns without downloading.
     */
    public void checkPermissionAndDownload(Activity activity) {
        try {
            int hasPermission;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
                hasPermission = (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE));
            else
                hasPermission = (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_IMAGES));
            if (hasPermission != PackageManager.PERMISSION_GRANTED) {
                PermissionDialog permissionDialog = new PermissionDialog(context, new PermissionDialog.ConfirmCallback() {
                    @Override
                    public void onConfirm(Dialog dialog) {
                        PermissionHelper.showTip(PicActivity.this, backButton, "存储权限使用说明：", "用于下载壁纸保存到手机文件中");
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
                            ActivityCompat.requestPermissions(PicActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 10000);
                        else
                            ActivityCompat.requestPermissions(PicActivity.this, new String[]{Manifest.permission.READ_MEDIA_IMAGES}, 10000);
                    }
                });
                permissionDialog.setMessage("下载壁纸需要存储权限，请您授予该权限");
                permissionDialog.show();
            } else {
                // pay_result defaults to false when it was never stored. Paid users always
                // download straight away.
                boolean isPay = (boolean) PrefsUtil.get(context, "wall_data", "pay_result", false);
                if (!isPay) {
                    // After the cut-off date, users who have not paid are asked to log in first
                    if (System.currentTimeMillis() > DateUtils.dateToSeconds("yyyy-MM-dd", "2025-02-27") * 1000L) {
                        showLoginDialog();
                    } else {
                        downloadPic(wallpaperType, picName, picPath);
                    }
                } else {
                    downloadPic(wallpaperType, picName, picPath);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The method always returns 0, whether or not the file exists. A missing file returns before
     * any intent is built.
     */
    public static int shareImage(Context context, String imagePath) {
        File imageFile = new File(imagePath);
        if (!imageFile.exists()) {
            return 0;
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        // From API 24 on, the file is shared as a content URI from the FileProvider whose
        // authority is the package name plus ".fileprovider", with read access granted. Older
        // releases pass a plain file URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri uri = FileProvider.getUriForFile(
                    context, context.getPackageName() + ".fileprovider", imageFile);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(imageFile));
        }
        // The MIME type is fixed as JPEG whatever format the file actually is.
        shareIntent.setType("image/jpeg");
        Intent chooserIntent = Intent.createChooser(
                shareIntent,
                context.getString(R.string.a)
        );

        // The chooser is started only if some activity can handle the send intent, so nothing
        // happens when no app can receive it.
        if (shareIntent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(chooserIntent);
        }
        return 0;
    }
}
