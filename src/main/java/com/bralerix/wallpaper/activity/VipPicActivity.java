/*
 * Shows a full-screen image preview. A long press offers share, save and set-as-wallpaper actions,
 * each of which first downloads the image into the app's external "WallPaper" folder. handleIntent
 * reads "picPath" and "picName" and passes the URL through messageHandler with what 5, so Glide
 * loads it and the loading dialog closes from the handler. downloadAndApply picks the follow-up
 * from its type argument: 1 saves to the media store, 2 sets the system wallpaper, and anything
 * else opens a share chooser through shareImage. Results reach the user as toasts through the same
 * handler, and a tap on the image finishes the activity.
 */
package com.bralerix.wallpaper.activity;

import android.Manifest;
import android.app.Activity;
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
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.bralerix.wallpaper.R;
import com.bralerix.wallpaper.base.BaseActivity;
import com.bumptech.glide.Glide;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import util.DownloadManager;

import dialog.LoadingDialog;
import dialog.ActionDialog;

public class VipPicActivity extends BaseActivity {

    private ImageView imageView;
    private String picPath;
    private String picName;
    /**
     * A copy of picPath, used as the download URL for every action.
     */
    private String currentPicPath;
    private static String[] storagePermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    private int action = 0;
    private RelativeLayout container;
    private LoadingDialog loadingDialog;

    /**
     * what 1 hides the tip layout three seconds after initViews. what 2, 3 and 4 report saved,
     * wallpaper set and failure. what 5 loads the URL carried in obj and closes the loading
     * dialog.
     */
    private Handler messageHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                container.setVisibility(View.GONE);
            } else if (msg.what == 2) {
                Toast.makeText(context, "已保存系统相册", Toast.LENGTH_SHORT).show();
            } else if (msg.what == 3) {
                Toast.makeText(VipPicActivity.this, "更改壁纸成功", Toast.LENGTH_SHORT).show();
            } else if (msg.what == 4) {
                Toast.makeText(VipPicActivity.this, "设置失败", Toast.LENGTH_SHORT).show();
            } else if (msg.what == 5) {
                String picUrl = (String) msg.obj;
                Glide.with(context).load(picUrl).into(imageView);
                loadingDialog.dismiss();
            }
        }
    };

    /**
     * Does nothing if the file is missing. On API 24 (N) and above the file is wrapped by the
     * FileProvider whose authority is the package name plus ".fileprovider", with read access
     * granted; older versions pass a plain file Uri. The chooser starts only if some activity can
     * handle the send intent.
     */
    public static int shareImage(Context context, String strFilePath) {
        File file = new File(strFilePath);
        if (!file.exists()) {
            return 0;
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri contentUri = FileProvider.getUriForFile(
                    context,
                    context.getPackageName() + ".fileprovider",
                    file);
            intent.putExtra(Intent.EXTRA_STREAM, contentUri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        }

        intent.setType("image/jpeg");
        Intent chooserIntent = Intent.createChooser(intent, context.getString(R.string.a));
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(chooserIntent);
        }
        return 0;
    }

    @Override
    public void handleIntent() {
        picPath = getIntent().getStringExtra("picPath");
        picName = getIntent().getStringExtra("picName");

        currentPicPath = picPath;

        // The thread only posts what 5; the Glide load itself runs in handleMessage.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = new Message();
                msg.what = 5;
                msg.obj = picPath;
                messageHandler.sendMessage(msg);
            }
        }).start();
    }

    @Override
    public void initViews() {
        container = findViewById(R.id.tip_layout);
        imageView = findViewById(R.id.image_view);

        loadingDialog = new LoadingDialog(this, R.style.a);
        loadingDialog.show();

        imageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {

                // Each action closes the dialog and downloads again with its own type: 3 shares, 1
                // saves, 2 sets the wallpaper.
                final ActionDialog dialog = new ActionDialog(context, R.style.b);
                dialog.setActionListener(new ActionDialog.ActionListener() {
                    @Override
                    public void onShare() {
                        dialog.dismiss();
                        action = 3;
                        downloadAndApply(3, picName, currentPicPath);
                    }

                    @Override
                    public void onSave() {
                        dialog.dismiss();
                        action = 1;
                        downloadAndApply(1, picName, currentPicPath);
                    }

                    @Override
                    public void onSetWallpaper() {
                        dialog.dismiss();
                        action = 2;
                        downloadAndApply(2, picName, currentPicPath);
                    }
                });
                dialog.show();

                return true;
            }
        });
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        messageHandler.sendEmptyMessageDelayed(1, 3000);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN);

        // Requests both storage permissions with code 1 when write access is not granted.
        checkStoragePermission(VipPicActivity.this);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_vip_pic;
    }

    private void downloadAndApply(int type, String fileName, String url) {
        // Uses the first app-specific external directory. For example, picName "p1" is written to
        // "<dir>/WallPaper/p1.jpg".
        String savePath = ContextCompat.getExternalFilesDirs(context, null)[0].getAbsolutePath();
        String filePath = savePath + File.separator + "WallPaper";

        DownloadManager.getInstance().download(url, filePath, fileName + ".jpg", new DownloadManager.DownloadListener() {
            @Override
            public void onDownloading(int progress) {
                Log.e("wp_debug", "onDownloading");
            }

            @Override
            public void onDownloadSuccess(File file) {
                Log.e("wp_debug", "onDownloadSuccess");

                if (type == 1) {
                    try {
                        // Copies the downloaded file into the media store under the title
                        // "<picName>.jpg". FileNotFoundException posts the failure toast and
                        // returns before the scan broadcast.
                        MediaStore.Images.Media.insertImage(context
                                        .getContentResolver(), file.getAbsolutePath(),
                                fileName + ".jpg", null);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        messageHandler.sendEmptyMessage(4);
                        return;
                    }
                    //更新相册
                    context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
                    messageHandler.sendEmptyMessage(2);
                } else if (type == 2) {
                    WallpaperManager wallpaperManager =
                            WallpaperManager.getInstance(VipPicActivity.this);
                    try {
                        // Decodes the same path the download wrote to. A null bitmap is turned
                        // into an IOException so that it also posts what 4.
                        Bitmap bitmap = BitmapFactory.decodeFile(savePath + File.separator + "WallPaper" + File.separator + fileName + ".jpg");
                        if (bitmap == null) throw new IOException("cannot decode " + fileName);
                        wallpaperManager.setBitmap(bitmap);
                        messageHandler.sendEmptyMessage(3);
                    } catch (IOException e) {
                        e.printStackTrace();
                        messageHandler.sendEmptyMessage(4);
                    }
                } else {
                    // Covers type 3 and any other value not handled above.
                    shareImage(context, savePath + File.separator + "WallPaper" + File.separator + fileName + ".jpg");
                }
            }

            @Override
            public void onDownloadFailed(Exception e) {
                // Failures are only logged; no handler message is sent.
                Log.e("wp_debug", "onDownloadFailed = " + e.getMessage());
            }
        });
    }

    /**
     * 检查是否有读写权限
     */
    public void checkStoragePermission(Activity activity) {
        try {
            // Only write access is checked, but both entries of storagePermissions are requested.
            int permission = ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permission != PackageManager.PERMISSION_GRANTED) {
                // 没有写的权限，请求写的权限
                ActivityCompat.requestPermissions(activity, storagePermissions, 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
