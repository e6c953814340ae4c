/*
 * Shows a set of album images full screen in a ViewPager. It takes a page URL from the launching
 * intent, pulls the image addresses out of that page with Jsoup on a background thread, and hands
 * them to the pager adapter. A long press opens an action dialog to save, set as wallpaper or
 * share. Each action either downloads the image into a WallPaper folder or, for users without a
 * stored paid flag once a cutoff time has passed, opens a login dialog. Background work and
 * download callbacks report back through numbered handler messages, which drive the dialogs and
 * toasts on the main thread.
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
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import com.bralerix.wallpaper.R;
import com.bralerix.wallpaper.adapter.PhotoViewAdapter;
import com.bralerix.wallpaper.base.BaseActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import util.DateUtils;
import util.DownloadManager;
import util.PrefsUtil;

import dialog.ActionDialog;
import dialog.LoadingDialog;
import dialog.LoginPopup;

import org.jsoup.Jsoup;

import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/***************************
 全屏显示图片
 ***************************/
public class PicShowActivity extends BaseActivity implements View.OnClickListener {
    public TextView tvPageIndicator;
    public ViewPager viewPager;
    /**
     * Raw list of image URL strings. initViews creates it empty, parseAlbumPhotos appends to it on
     * a worker thread, and message 5 hands it to the adapter.
     */
    public List photos;
    public String picPath, picName;
    public static String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Set just before each download or login prompt. downloadImage gets it as a parameter, so
     * onDownloadSuccess branches on that copy rather than on this field.
     */
    public int action = 0;//1保存相册2设置壁纸3分享
    public ProgressDialog progressDialog;
    public PhotoViewAdapter photoAdapter;
    public int selectedPosition = 0;
    public LoginPopup loginPopup;
    public IWXAPI wxApi;
    public LoadingDialog loadingDialog;
    /**
     * Message codes: 0 sends download progress in obj; 6 means a download finished and 7 means it
     * failed, and both close the progress dialog; 2, 3 and 4 show the save, wallpaper-set and
     * wallpaper-failed toasts; 5 means the album has been parsed.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                // obj carries the boxed int from onDownloading, so casting it to int unboxes it;
                // any other payload type under code 0 would throw here.
                int progress = (int) msg.obj;
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setProgress(progress);
                progressDialog.setMessage("下载进度");
                // The first progress message opens the dialog and later ones only update the bar.
                // Messages 6 and 7 close it.
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            } else if (msg.what == 6) {
                progressDialog.dismiss();
                Toast.makeText(context, "下载成功，保存于WallPaper文件夹下", Toast.LENGTH_SHORT).show();
            } else if (msg.what == 7) {
                progressDialog.dismiss();
            } else if (msg.what == 2) {
                Toast.makeText(context, "已保存系统相册", Toast.LENGTH_SHORT).show();
            } else if (msg.what == 3) {
                Toast.makeText(PicShowActivity.this, "更改壁纸成功", Toast.LENGTH_SHORT).show();
            } else if (msg.what == 4) {
                Toast.makeText(PicShowActivity.this, "设置失败", Toast.LENGTH_SHORT).show();
            } else if (msg.what == 5) {
                // Runs on the main thread, so the adapter only receives the list after the worker
                // thread has finished filling it.
                photoAdapter.setPhotos(photos);
                loadingDialog.dismiss();
            }
        }
    };

    @Override
    public void handleIntent() {
        // picPath is the album page URL passed to parseAlbumPhotos; picName becomes the saved
        // file's base name, with ".jpg" added in downloadImage.
        picPath = getIntent().getStringExtra("picPath");
        picName = getIntent().getStringExtra("picName");
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The page fetch runs off the main thread. Its results are appended to photos,
                // which the adapter doesn't hold yet. Message 5 then hands that list to the adapter
                // and closes the loading dialog, whether or not anything was found.
                photos = parseAlbumPhotos(picPath);
                handler.sendEmptyMessage(5);
            }
        }).start();
    }

    @Override
    public int getLayoutId() {
        return R.layout.k;
    }

    @Override
    public void initViews() {
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        // Hides the status bar while keeping a stable layout, so the pager fills the screen.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN);
        requestStoragePermission(PicShowActivity.this);
        photos = new ArrayList();
        // The handler relies on this dialog existing before any download message arrives. It is
        // made non-cancelable so only messages 6 and 7 close it.
        if (null == progressDialog) {
            progressDialog = new ProgressDialog(context);
        }
        progressDialog.setCancelable(false);
        tvPageIndicator = findViewById(R.id.K0);
        viewPager = findViewById(R.id.Y0);
        // Stays open until message 5 arrives after parsing.
        loadingDialog = new LoadingDialog(this, R.style.a);
        loadingDialog.show();
        // Starts with its own empty list and gets the parsed URLs later through setPhotos in
        // message 5.
        photoAdapter = new PhotoViewAdapter(new ArrayList(), context);
        viewPager.setAdapter(photoAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Shows the page as a 1-based number, so position 0 reads as page 1. The text is
                // set only on page changes, not for the first page shown.
                tvPageIndicator.setText("第" + (position + 1) + "页--长按设为壁纸,左划加载更多,单击返回");
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        photoAdapter.setListener(new PhotoViewAdapter.PhotoActionListener() {
            @Override
            public void onItemLongClick(int position) {
                // Records the last long-pressed page. The three actions below read the position
                // parameter instead.
                selectedPosition = position;
                ActionDialog dialog = new ActionDialog(context, R.style.b);
                dialog.setActionListener(new ActionDialog.ActionListener() {
                    @Override
                    public void onShare() {
                        dialog.dismiss();
                        action = 3;
                        // A missing pay_result key defaults to false, so an unset preference is
                        // treated as unpaid. The cast assumes PrefsUtil stored a Boolean under
                        // that key.
                        if (!(boolean) PrefsUtil.get(context, "wall_data", "pay_result", false)) {
                            long timestamp = DateUtils.dateToSeconds("yyyy-MM-dd", "2025-02-27");
                            long now = System.currentTimeMillis();
                            // dateToSeconds yields seconds while currentTimeMillis yields
                            // milliseconds, so the cutoff is scaled by 1000 before comparing. Once
                            // that moment has passed, unpaid users are sent to login instead of
                            // downloading. Before it, they download freely.
                            if (now > timestamp * 1000L) {
                                showLoginDialog();
                            } else {
                                // Uses the position passed into onItemLongClick, not the
                                // selectedPosition field.
                                downloadImage(action, picName, (String) photos.get(position));
                            }
                        } else {
                            downloadImage(action, picName, (String) photos.get(position));
                        }
                    }

                    @Override
                    public void onSave() {
                        dialog.dismiss();
                        action = 1;
                        // Same gate as onShare, but with action 1, so a successful download only
                        // shows the saved toast.
                        if (!(boolean) PrefsUtil.get(context, "wall_data", "pay_result", false)) {
                            long timestamp = DateUtils.dateToSeconds("yyyy-MM-dd", "2025-02-27");
                            long now = System.currentTimeMillis();
                            if (now > timestamp * 1000L) {
                                showLoginDialog();
                            } else {
                                downloadImage(action, picName, (String) photos.get(position));
                            }
                        } else {
                            downloadImage(action, picName, (String) photos.get(position));
                        }
                    }

                    @Override
                    public void onSetWallpaper() {
                        dialog.dismiss();
                        action = 2;
                        // Same gate with action 2, so the downloaded file is decoded and applied
                        // as the wallpaper after download.
                        if (!(boolean) PrefsUtil.get(context, "wall_data", "pay_result", false)) {
                            long timestamp = DateUtils.dateToSeconds("yyyy-MM-dd", "2025-02-27");
                            long now = System.currentTimeMillis();
                            if (now > timestamp * 1000L) {
                                showLoginDialog();
                            } else {
                                downloadImage(action, picName, (String) photos.get(position));
                            }
                        } else {
                            downloadImage(action, picName, (String) photos.get(position));
                        }
                    }
                });
                dialog.show();
            }

            @Override
            public void onItemClick(int position) {
                // A single tap on any page closes the viewer.
                finish();
            }
        });
    }

    public void requestStoragePermission(Activity activity) {
        try {
            // Only write permission is checked, but both storage permissions are requested under
            // request code 1. Exceptions are printed and otherwise ignored.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, PERMISSIONS, 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends to the shared photos field and returns that same list, so handleIntent's assignment
     * keeps the same object. If the fetch fails, the list comes back unchanged.
     */
    public final List parseAlbumPhotos(String url) {
        Element htmlElement = null;
        try {
            htmlElement = Jsoup.connect(url).get();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // htmlElement stays null when connect throws IOException, and then nothing is added.
        if (htmlElement != null && !TextUtils.isEmpty(url)) {
            // Each anchor directly inside an li of a ul under the "album-list" element counts as
            // one photo. Its img child's big_pic attribute is used as the full-size URL.
            Elements lis = htmlElement.getElementsByClass("album-list").select("ul > li > a");
            if (lis.size() > 0) {
                for (Element link : lis) {
                    // selectFirst returns null when an anchor has no img, so every matched anchor
                    // must contain one.
                    photos.add(link.selectFirst("img").attr("big_pic"));
                    Log.e("PicShowLog", "playPath = " + photos);
                }
            }
        }
        return photos;
    }

    public final void downloadImage(final int action, String picName, String url) {
        // The same folder and name (root, WallPaper, picName plus ".jpg") are built again in
        // onDownloadSuccess for decoding and sharing, so all three must stay in step.
        final String saveDir = Environment.getExternalStorageDirectory() + java.io.File.separator + "WallPaper";
        // Canonical paths resolve ".." segments. For example, a picName of "../x" resolves outside
        // WallPaper, so the download is refused and message 7 is sent.
        if (!isInsideDir(new File(saveDir), new File(saveDir, picName + ".jpg"))) {
            Log.e("PicShowLog", "onDownloadFailed = invalid file name");
            handler.sendEmptyMessage(7);
            return;
        }
        DownloadManager.getInstance().download(url, saveDir, picName + ".jpg",
                new DownloadManager.DownloadListener() {
                    @Override
                    public void onDownloading(int progress) {
                        Log.e("PicShowLog", "onDownloading = " + progress);
                        Message msg = new Message();
                        msg.what = 0;
                        msg.obj = progress;
                        handler.sendMessage(msg);
                    }

                    @Override
                    public void onDownloadFailed(Exception e) {
                        Log.e("PicShowLog", "onDownloadFailed = " + e.getMessage());
                        handler.sendEmptyMessage(7);
                    }

                    @Override
                    public void onDownloadSuccess(File file) {
                        Log.e("PicShowLog", "onDownloadSuccess");
                        // On save, message 6 is followed by message 2, so the user sees both
                        // toasts in turn.
                        handler.sendEmptyMessage(6);
                        if (action == 1) {//保存
                            handler.sendEmptyMessage(2);
                        } else if (action == 2) {//设置
                            WallpaperManager wpm = WallpaperManager.getInstance(PicShowActivity.this);
                            try {
                                Bitmap bitmap = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory()
                                        + java.io.File.separator + "WallPaper" + java.io.File.separator + picName + ".jpg");
                                // decodeFile returns null instead of throwing, so a null result
                                // becomes an IOException and goes to the same failure message 4.
                                if (bitmap == null) throw new IOException("cannot decode " + picName);
                                wpm.setBitmap(bitmap);
                                handler.sendEmptyMessage(3);
                            } catch (IOException e) {
                                e.printStackTrace();
                                handler.sendEmptyMessage(4);
                            }
                        } else {//分享
                            // Any action other than 1 or 2 ends up here, including 3 from onShare.
                            shareImage(context, Environment.getExternalStorageDirectory()
                                    + java.io.File.separator + "WallPaper" + java.io.File.separator + picName + ".jpg");
                        }
                    }
                });
    }

    private static boolean isInsideDir(File dir, File target) {
        try {
            // The trailing separator stops a sibling such as "WallPaperX" from passing the prefix
            // check. The directory itself resolves to the base without its separator, so it also
            // fails.
            String base = dir.getCanonicalPath() + File.separator;
            return target.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 分享图片
     */
    public static int shareImage(Context activity, String imgPath) {
        File file = new File(imgPath);
        // A missing file leaves without sharing. Both exits return 0, so the result does not show
        // whether a share sheet was opened.
        if (!file.exists()) {
            return 0;
        }
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri imageUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
            shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        }

        shareIntent.setType("image/jpeg");
        Intent chooser = Intent.createChooser(shareIntent, activity.getString(R.string.a));
        // Checks the underlying ACTION_SEND image/jpeg intent rather than the chooser. If no app
        // can take it, nothing is started.
        if (shareIntent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(chooser);
        }
        return 0;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.U0:
                // Assumes showLoginDialog has already created loginPopup; it is given this
                // activity as its second argument.
                loginPopup.dismiss();
                // If the client app is missing, only a toast is shown and no auth request is sent.
                if (!wxApi.isWXAppInstalled()) {
                    Toast.makeText(PicShowActivity.this, "您的设备未安装微信客户端", Toast.LENGTH_SHORT).show();
                } else {
                    SendAuth.Req req = new SendAuth.Req();
                    req.scope = "snsapi_userinfo";
                    req.state = "wechat_sdk_demo_test";
                    wxApi.sendReq(req);
                }
                break;
        }
    }

    //登录Dialog
    public final void showLoginDialog() {
        // A plain dialog that can't be dismissed by touching outside; its one clickable view
        // starts the login flow.
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.s);
        dialog.setCanceledOnTouchOutside(false);
        TextView tvLogin = dialog.findViewById(R.id.D0);
        tvLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // loginType 1 is stored before branching, on both paths.
                PrefsUtil.put(context, "user_data", "loginType", 1);
                // An empty or unset nickname (the default is "") counts as not logged in and opens
                // the login popup. Otherwise the user goes to OrderActivity.
                if (TextUtils.isEmpty((String) PrefsUtil.get(context, "user_data", "nickname", ""))) {
                    loginPopup = new LoginPopup(PicShowActivity.this, PicShowActivity.this);
                    //设置layout在PopupWindow中显示的位置
                    loginPopup.showAtLocation(getWindow().getDecorView(), Gravity.CENTER,0,0);
                    loginPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            // Resets the window background alpha to fully opaque (1.0) when the
                            // popup closes.
                            loginPopup.setBackgroundAlpha(PicShowActivity.this, 1.0f);
                        }
                    });
                } else {
                    startActivity(new Intent(PicShowActivity.this, OrderActivity.class));
                }
            }
        });
        dialog.show();
    }

}
