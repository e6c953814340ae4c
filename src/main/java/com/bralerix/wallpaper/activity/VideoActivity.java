/*
 * Shows a full-screen looping video preview and lets a long press hand the video to the system
 * live-wallpaper picker. On create, checkPermissionAndCache takes videoName from the last segment
 * of the "videoPath" extra. It sets isLocal when that name already sits in the app's external
 * "video" folder, and otherwise starts a background download whose listener updates isDownloaded.
 * The surface callback plays the cached copy when isLocal is set, or streams videoPath otherwise,
 * and closes the loading dialog once the player is prepared. applyWallpaper stores the cached path
 * under "dynamic_key" before launching the picker for VideoWallpaper, and onActivityResult then
 * finishes the activity.
 */
package com.bralerix.wallpaper.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bralerix.wallpaper.R;
import com.bralerix.wallpaper.util.VideoWallpaper;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.IOException;

import util.DateUtils;
import util.DownloadManager;
import util.PermissionHelper;
import util.PrefsUtil;

import dialog.LoadingDialog;
import dialog.LoginPopup;
import dialog.PermissionDialog;

public class VideoActivity extends Activity implements View.OnClickListener {

    private IWXAPI wxApi;
    private String videoPath;
    private MediaPlayer mediaPlayer;
    private RelativeLayout tipLayout;
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private String videoName;
    /**
     * Set to true only by onDownloadSuccess. Any progress or failure callback sets it back to
     * false, so applyWallpaper treats only a completed download as ready.
     */
    private boolean isDownloaded = false;
    /**
     * Set only in checkPermissionAndCache when the file is already cached. It chooses local
     * playback in surfaceCreated and the first branch of applyWallpaper.
     */
    private boolean isLocal = false;
    private LoadingDialog loadingDialog;
    private LoginPopup popupWindow;

    /**
     * what 0 shows the cache-complete toast after a download; what 1 hides the tip layout and is
     * posted three seconds after initView.
     */
    private Handler messageHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                Toast.makeText(VideoActivity.this, "缓存完成", Toast.LENGTH_SHORT).show();
            } else if (msg.what == 1) {
                tipLayout.setVisibility(View.GONE);
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("wp_debug", "onActivityResult");
        if (resultCode == RESULT_OK)
            Toast.makeText(VideoActivity.this, "设置壁纸成功", Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Clicks reach here through the lambda that showLoginDialog passes to LoginPopup, so
        // popupWindow is already assigned when this id arrives.
        if (id == R.id.U0) {//客户端微信
            popupWindow.dismiss();
            //如果未安装微信
            if (!wxApi.isWXAppInstalled()) {
                Toast.makeText(this, "您的设备未安装微信客户端", Toast.LENGTH_SHORT).show();
            } else {
                SendAuth.Req req = new SendAuth.Req();
                req.scope = "snsapi_userinfo";//应用授权作用域，如获取用户个人信息则填写snsapi_userinfo
                req.state = "wechat_sdk_demo_test";//用于保持请求和回调的状态，授权请求后原样带回给第三方。
                wxApi.sendReq(req);//向微信发送请求
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video);
        initView();
        // Must follow initView, which looks up surfaceView; in the reverse order getHolder would
        // be called on null.
        setupSurface();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        // Released even while still preparing; surfaceCreated makes a new one on return.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 10000 matches the request code in checkPermissionAndCache. On a grant the check runs
        // again to name the file and start the download. On a denial videoName stays null and
        // isLocal stays false, so playback streams videoPath and a long press reports that caching
        // is not finished.
        if (requestCode == 10000 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            checkPermissionAndCache(VideoActivity.this);
        }
    }

    private void setupSurface() {
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(new SurfaceHolder.Callback() {

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width,
                                       int height) {
            }

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                try {
                    // onStop nulls the player after releasing it; the first surfaceCreated reuses
                    // the one made in initView.
                    if (mediaPlayer == null) {
                        mediaPlayer = new MediaPlayer();
                    }
                    if (!mediaPlayer.isPlaying()) {
                        String path = "";
                        // isLocal is already settled here when permission was held, because
                        // initView runs the check synchronously before setupSurface registers this
                        // callback. For example, a videoPath ending in "/clips/sea.mp4" plays
                        // "<external files>/video/sea.mp4".
                        if (isLocal) {
                            path = getExternalFilesDir(null) + File.separator + "video" + File.separator + videoName;
                        } else {
                            path = videoPath;
                        }
                        mediaPlayer.setDataSource(path);
                        mediaPlayer.setLooping(true);
                        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            public void onPrepared(MediaPlayer mp) {
                                // Together with the IOException branch below, the only place the
                                // loading dialog from initView is closed.
                                loadingDialog.dismiss();
                                mp.start();
                            }
                        });
                        // onPrepared is delivered through the main looper after this callback
                        // returns, so the display is attached before playback starts.
                        mediaPlayer.prepareAsync();
                        mediaPlayer.setDisplay(surfaceHolder);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    loadingDialog.dismiss();
                }
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {

            }

        });
    }

    private void initView() {
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        // If the extra is missing, the split in checkPermissionAndCache throws inside its catch
        // and videoName stays null.
        videoPath = getIntent().getStringExtra("videoPath");

        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN);

        // Runs before setupSurface so isLocal is known before the first surface callback.
        // tipLayout is still unassigned at this point.
        checkPermissionAndCache(VideoActivity.this);

        loadingDialog = new LoadingDialog(this, R.style.a);
        loadingDialog.show();

        tipLayout = findViewById(R.id.tip_layout);

        surfaceView = findViewById(R.id.surface_view);
        mediaPlayer = new MediaPlayer();
        surfaceView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                //未付费且试用期已过时提示开通
                if (!(boolean) PrefsUtil.get(VideoActivity.this, "wall_data", "pay_result", false)) {
                    // dateToSeconds yields seconds, so it is multiplied by 1000 to compare with
                    // currentTimeMillis. Unpaid users past this fixed day get the login/payment
                    // dialog instead of the picker.
                    if (System.currentTimeMillis() > DateUtils.dateToSeconds("yyyy-MM-dd", "2025-02-27") * 1000L) {
                        showLoginDialog();
                        return true;
                    } else {
                        // Before the cutoff, an unpaid user is treated like a paid one.
                        return applyWallpaper();
                    }
                } else {
                    return applyWallpaper();
                }
            }
        });
        surfaceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        messageHandler.sendEmptyMessageDelayed(1, 3000);
    }

    /**
     * Returns true on every branch, so the long press is always consumed. Both ready branches use
     * the same path because downloadVideo writes to the folder and name computed in
     * checkPermissionAndCache.
     */
    private boolean applyWallpaper() {
        if (isLocal) {
            Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
            intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, new ComponentName(this, VideoWallpaper.class));
            String path = getExternalFilesDir(null) + File.separator + "video" + File.separator + videoName;
            // The path is stored in "wall_data" before the picker opens.
            PrefsUtil.put(getApplicationContext(), "wall_data", "dynamic_key", path);
            startActivityForResult(intent, 0);
            return true;
        } else if (isDownloaded) {
            Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
            intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, new ComponentName(this, VideoWallpaper.class));
            String path = getExternalFilesDir(null) + File.separator + "video" + File.separator + videoName;
            PrefsUtil.put(getApplicationContext(), "wall_data", "dynamic_key", path);
            startActivityForResult(intent, 0);
            return true;
        } else {
            // Shown while the download is still running, after it failed, or when permission was
            // never granted.
            Toast.makeText(VideoActivity.this, "请先等待缓存完成", Toast.LENGTH_SHORT).show();
            return true;
        }
    }

    /**
     * The dialog cannot be dismissed by an outside touch. Its D0 view stores loginType 1, then
     * sends users with no saved nickname to the login popup and everyone else to OrderActivity.
     */
    private void showLoginDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.s);
        dialog.setCanceledOnTouchOutside(false);
        TextView textView = dialog.findViewById(R.id.D0);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                PrefsUtil.put(VideoActivity.this, "user_data", "loginType", 1);
                String name = (String) PrefsUtil.get(VideoActivity.this, "user_data", "nickname", "");
                if (TextUtils.isEmpty(name)) {
                    popupWindow = new LoginPopup(VideoActivity.this, v -> VideoActivity.this.onClick(v));
                    popupWindow.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
                    popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            // Resets the window background alpha to fully opaque when the popup
                            // closes.
                            popupWindow.setBackgroundAlpha(VideoActivity.this, 1f);
                        }
                    });
                } else {
                    startActivity(new Intent(VideoActivity.this, OrderActivity.class));
                }
            }
        });
        dialog.show();
    }

    /**
     * 检查是否有读写权限
     */
    public void checkPermissionAndCache(Activity activity) {
        try {
            // On API 33 (TIRAMISU) and above, the code skips the check and treats permission as
            // granted.
            int permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? PackageManager.PERMISSION_GRANTED : ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permission != PackageManager.PERMISSION_GRANTED) {
                // A missing grant first shows an explanation dialog. Confirming it shows the tip
                // and requests the permission with code 10000, which onRequestPermissionsResult
                // handles. By the time the user confirms, initView has assigned tipLayout.
                PermissionDialog permissionDialog = new PermissionDialog(VideoActivity.this, new PermissionDialog.ConfirmCallback() {
                    @Override
                    public void onConfirm(Dialog dialog) {
                        PermissionHelper.showTip(VideoActivity.this, tipLayout, "存储权限使用说明：", "用于下载壁纸保存到手机文件中");

                        String[] storagePermissions = {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        };
                        ActivityCompat.requestPermissions(VideoActivity.this, storagePermissions, 10000);
                    }
                });
                permissionDialog.setMessage("下载视频需要存储权限，请您授予该权限");
                permissionDialog.show();
            } else {
                // Takes the last path segment, for example "sea.mp4" from ".../clips/sea.mp4"; a
                // string without "/" is used whole.
                String[] images = videoPath.split("/");
                videoName = images[images.length - 1];

                Log.e("wp_debug", " videoName = " + videoName);

                final String videoDir = getExternalFilesDir(null) + File.separator + "video";
                final File dir = new File(videoDir);
                // Creates the folder so that listing it and downloading into it have a target.
                if (!dir.exists()) {
                    dir.mkdirs();
                }

                // list() returns null if the folder cannot be read. An exact name match marks the
                // video as cached, and the loop continues only to log each entry.
                String[] strings = dir.list();
                if (strings != null) {
                    for (String s : strings) {
                        if (s.equals(videoName)) {
                            isLocal = true;
                        }
                        Log.e("wp_debug", " ss = " + s);
                    }
                }

                if (!isLocal) {
                    // The download runs on its own thread; its listener reports progress through
                    // isDownloaded and messageHandler.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            downloadVideo(videoPath, videoDir, videoName);
                        }
                    }).start();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void downloadVideo(String url, String filePath, String fileName) {
        DownloadManager.getInstance().download(url, filePath, fileName, new DownloadManager.DownloadListener() {
            @Override
            public void onDownloading(int progress) {
                Log.e("wp_debug", "onDownloading");
                // Any progress report marks the file not ready, so only a later success callback
                // enables applying.
                isDownloaded = false;
            }

            @Override
            public void onDownloadSuccess(File file) {
                Log.e("wp_debug", "onDownloadSuccess");
                isDownloaded = true;
                // The cache-complete toast is raised through messageHandler rather than directly
                // from the listener.
                messageHandler.sendEmptyMessage(0);
            }

            @Override
            public void onDownloadFailed(Exception e) {
                Log.e("wp_debug", "onDownloadFailed = " + e.getMessage());
                isDownloaded = false;
            }
        });
    }
}
