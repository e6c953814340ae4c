/*
 * Shows one avatar large above a four-column grid of eight randomly picked avatars from a fixed
 * URL catalog, and lets the user save the shown image to the gallery or share it. handleIntent
 * builds the catalog and fills the grid. Tapping a grid cell replaces headerPath and fileName. The
 * save and share buttons both go through saveHeader, which checks storage permission and a paid
 * flag before downloadImage starts. Download callbacks post codes to handler, which drives the
 * progress dialog and ends in a toast or a share, chosen by saveType; unpaid users past a time
 * cutoff get a dialog leading to a login popup or the order page.
 */
package com.bralerix.wallpaper.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bralerix.wallpaper.R;
import com.bralerix.wallpaper.adapter.MovisAdapter;
import com.bralerix.wallpaper.base.BaseActivity;
import com.bralerix.wallpaper.util.SpaceItemDecoration;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import manager.AdManager;

import util.DateUtils;
import util.DownloadManager;
import util.PermissionHelper;
import util.PrefsUtil;

import dialog.LoginPopup;
import dialog.PermissionDialog;
import ui.StatusBarUtil;

import com.bumptech.glide.Glide;

public class HeaderActivity extends BaseActivity implements View.OnClickListener {

    public ImageView backButton;
    public TextView refreshButton;
    public TextView shareButton;
    public TextView saveButton;
    public RecyclerView recyclerView;
    /**
     * Full catalog of 655 avatar URLs built once in handleIntent; refreshHeaders picks random
     * indices into it.
     */
    public List<String> headerUrls;
    /**
     * The eight URLs shown in the grid, refilled in place by refreshHeaders and read back by the
     * item click listener.
     */
    public List<String> selectedHeaders;
    public MovisAdapter adapter;
    public ImageView headerImage; // 展示图片
    /**
     * Starts as the intent extra and is replaced on each grid tap; saveHeader downloads whatever
     * it holds at that moment.
     */
    public String headerPath; // 展示	的图片
    public AdManager adHelper;
    public ProgressDialog progressDialog;
    /**
     * Last path segment of headerPath, used both as the download file name and to rebuild the
     * shared file path in handler case 2.
     */
    public String fileName; // 文件名称
    /**
     * Written by downloadImage and read later by handler case 2, so sharing needs a download to
     * have run first.
     */
    public String savePath; // 当前的路径
    public boolean loaded = false;
    /**
     * Read only in onDownloadSuccess, so the value at the end of the download decides between
     * toast and share.
     */
    public int saveType = 1; // 1 保存到本地  2分享给朋友
    public IWXAPI wxApi;
    /**
     * Created in showLoginDialog; its clicks are forwarded to onClick, which is how the U0 branch
     * can dismiss it.
     */
    public LoginPopup loginPopup; // 登录弹框

    @Override
    public int getLayoutId() {
        return R.layout.e;
    }

    @Override
    public void handleIntent() {
        // Eleven numbered series; each loop adds limit minus one URLs, e.g. x < 131 adds 130, for
        // 655 in total.
        headerUrls = new ArrayList<>();
        for (int x = 1; x < 131; x++) {
            headerUrls.add("https://www.miaoxiang.fun/wp-content/uploads/2022/09/h_ns-_" + x + "_.jpeg");
        }
        for (int x = 1; x < 72; x++) {
            headerUrls.add("https://www.miaoxiang.fun/wp-content/uploads/2022/09/h_ns-_" + x + "_-1.jpeg");
        }
        for (int x = 1; x < 63; x++) {
            headerUrls.add("https://www.miaoxiang.fun/wp-content/uploads/2022/09/h_ka-_" + x + "_.jpeg");
        }
        for (int x = 1; x < 67; x++) {
            headerUrls.add("https://www.miaoxiang.fun/wp-content/uploads/2022/09/h_mh-_" + x + "_.jpeg");
        }
        for (int x = 1; x < 51; x++) {
            headerUrls.add("https://www.miaoxiang.fun/wp-content/uploads/2022/09/h_mc-_" + x + "_.jpeg");
        }
        for (int x = 1; x < 61; x++) {
            headerUrls.add("https://www.miaoxiang.fun/wp-content/uploads/2022/09/h_gx-_" + x + "_.jpeg");
        }
        for (int x = 1; x < 13; x++) {
            headerUrls.add("https://www.miaoxiang.fun/wp-content/uploads/2022/09/h_kiss-_" + x + "_.jpeg");
        }
        for (int x = 1; x < 40; x++) {
            headerUrls.add("https://www.miaoxiang.fun/wp-content/uploads/2022/09/h_ql-_" + x + "_.jpeg");
        }
        for (int x = 1; x < 40; x++) {
            headerUrls.add("https://www.miaoxiang.fun/wp-content/uploads/2022/09/h_xy-_" + x + "_.jpeg");
        }
        for (int x = 1; x < 94; x++) {
            headerUrls.add("https://www.miaoxiang.fun/wp-content/uploads/2022/09/h_mx-_" + x + "_.jpeg");
        }
        for (int x = 1; x < 34; x++) {
            headerUrls.add("https://www.miaoxiang.fun/wp-content/uploads/2022/09/h_wb-_" + x + "_.jpeg");
        }
        selectedHeaders = new ArrayList<>();
        // refreshHeaders sets the adapter on recyclerView, so this relies on initViews having run
        // before handleIntent.
        refreshHeaders();
    }

    @Override
    public void initViews() {
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        adjustTitleBar(R.id.N0, 0);
        StatusBarUtil.setStatusBarMode(true, activity);
        adHelper = AdManager.getInstance();
        refreshButton = findViewById(R.id.Q0);
        backButton = findViewById(R.id.f);
        saveButton = findViewById(R.id.o0);
        shareButton = findViewById(R.id.L0);
        headerImage = findViewById(R.id.m);
        refreshButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        // Reused across downloads and made non-cancelable so it can't be closed mid-download; it
        // only appears once handler receives a progress message.
        if (null == progressDialog) {
            progressDialog = new ProgressDialog(context);
        }
        progressDialog.setCancelable(false);
        recyclerView = findViewById(R.id.X);
        // Four columns, so the eight picks from refreshHeaders fill exactly two rows.
        GridLayoutManager manage = new GridLayoutManager(context, 4);
        recyclerView.setLayoutManager(manage);
        recyclerView.addItemDecoration(new SpaceItemDecoration(10));
        // The caller must supply headerPath or the split fails; e.g. a URL ending in h_ka-_7_.jpeg
        // gives fileName h_ka-_7_.jpeg.
        headerPath = getIntent().getStringExtra("headerPath");
        String[] paths = headerPath.split("/");
        fileName = paths[paths.length - 1];
        Glide.with(context).load(headerPath).placeholder(R.mipmap.J).into(headerImage);
    }

    @Override
    public void onClick(View v) {
        // Save and share differ only in saveType, which decides after the download whether to
        // toast or share.
        if (v.getId() == R.id.f) { // 返回
            finish();
        } else if (v.getId() == R.id.o0) { // 保存到本地

            saveType = 1;
            saveHeader();
        } else if (v.getId() == R.id.L0) { // 分享
            saveType = 2;
            saveHeader();
        } else if (v.getId() == R.id.Q0) { // 换一批
            refreshHeaders();
        } else if (v.getId() == R.id.U0) { // 微信登录

            // U0 clicks come from the login popup, so loginPopup is already set; it is closed
            // before the login request goes out.
            loginPopup.dismiss();
            if (!wxApi.isWXAppInstalled()) {
                Toast.makeText(this, "您的设备未安装微信客户端", Toast.LENGTH_SHORT).show();
            } else {
                // Asks the WeChat SDK for user-info authorization; the state string is sent back
                // with the response.
                final SendAuth.Req req = new SendAuth.Req();
                req.scope = "snsapi_userinfo";
                req.state = "wechat_sdk_demo_test";
                wxApi.sendReq(req);
            }
        }

    }

    /**
     * Below Android 13 write-external-storage must be granted; from 13 on the check is skipped and
     * treated as granted. When missing, an explanation dialog comes first and only its confirm
     * button requests the permission, with request code 10000.
     */
    public final void saveHeader() {
        int permissionCheck;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            permissionCheck = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {
            permissionCheck = PackageManager.PERMISSION_GRANTED;
        }
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            PermissionDialog permissionDialog = new PermissionDialog(context, new PermissionDialog.ConfirmCallback() {
                @Override
                public void onConfirm(Dialog dialog) {
                    PermissionHelper.showTip(HeaderActivity.this, backButton, "存储权限使用说明：", "用于下载壁纸保存到手机文件中");
                    ActivityCompat.requestPermissions(HeaderActivity.this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            10000);
                }
            });
            permissionDialog.setMessage("下载头像需要存储权限，请您授予该权限");
            permissionDialog.show();
        } else {
            // Both sides are in milliseconds, hence the ×1000 on dateToSeconds; the paid flag
            // defaults to false, so users who never paid are blocked after the cutoff.
            long time = System.currentTimeMillis();

            // After this fixed cutoff an unpaid user's download is blocked and the membership/login
            // dialog is shown instead.
            long toTime = DateUtils.dateToSeconds("yyyy-MM-dd", "2025-02-27") * 1000L;
            // 到达某个时间节点后，需要开通会员才能使用
            if (time > toTime && !(boolean) PrefsUtil.get(context, "wall_data", "pay_result", false)) {
                showLoginDialog();
                return;
            }
            downloadImage(fileName, headerPath);
        }
    }

    /**
     * Downloads url into the app's external files dir under header/ as name; each callback only
     * posts a code to handler, which does the dialog and toast work.
     */
    public final void downloadImage(String name, String url) {
        // Kept in the field because handler case 2 rebuilds the shared file's path from it plus
        // fileName.
        savePath = getExternalFilesDir(null) + File.separator + "header";
        DownloadManager.getInstance().download(url,
                savePath,
                name,
                new DownloadManager.DownloadListener() {
                    @Override
                    public void onDownloading(int progress) {
                        Log.e("yanwei", "onDownloading");
                        // Code 9 carries the progress int in obj.
                        Message message = new Message();
                        message.what = 9;
                        message.obj = progress;
                        handler.sendMessage(message);
                    }

                    @Override
                    public void onDownloadFailed(Exception ex) {
                        Log.e("yanwei", "onDownloadFailed = " + ex.getMessage());
                        // Code 3 ends in the failure toast.
                        handler.sendEmptyMessage(3);
                    }

                    @Override
                    public void onDownloadSuccess(File file) {
                        Log.e("yanwei", "onDownloadSuccess  =  " + file.getAbsolutePath());
                        try {
                            // Adds the downloaded file to the system gallery under name; a missing
                            // file is only logged and the success code is still sent.
                            MediaStore.Images.Media.insertImage(context.getContentResolver(), file.getAbsolutePath(), name, null);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                        if (saveType == 1) {
                            handler.sendEmptyMessage(1);
                        } else {
                            handler.sendEmptyMessage(2);
                        }
                    }
                });
    }

    /**
     * Draws eight indices with replacement, so an avatar can appear twice; with 655 URLs each
     * nextInt gives 0 to 654.
     */
    public final void refreshHeaders() {
        selectedHeaders.clear();
        int headerIndex = new Random().nextInt(headerUrls.size());
        int headerIndex2 = new Random().nextInt(headerUrls.size());
        int headerIndex3 = new Random().nextInt(headerUrls.size());
        int headerIndex4 = new Random().nextInt(headerUrls.size());

        int headerIndex5 = new Random().nextInt(headerUrls.size());
        int headerIndex6 = new Random().nextInt(headerUrls.size());
        int headerIndex7 = new Random().nextInt(headerUrls.size());
        int headerIndex8 = new Random().nextInt(headerUrls.size());

        selectedHeaders.add(headerUrls.get(headerIndex));
        selectedHeaders.add(headerUrls.get(headerIndex2));
        selectedHeaders.add(headerUrls.get(headerIndex3));
        selectedHeaders.add(headerUrls.get(headerIndex4));

        selectedHeaders.add(headerUrls.get(headerIndex5));
        selectedHeaders.add(headerUrls.get(headerIndex6));
        selectedHeaders.add(headerUrls.get(headerIndex7));
        selectedHeaders.add(headerUrls.get(headerIndex8));
        // The first call creates the adapter; later calls reuse it and only notify it, since
        // selectedHeaders was refilled in place.
        if (null == adapter) {
            adapter = new MovisAdapter(context, selectedHeaders);
            recyclerView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
        // Re-registered on every refresh; a tap shows that cell large and updates headerPath and
        // fileName so the next save or share targets it.
        adapter.setOnItemClickListener(new MovisAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                headerPath = selectedHeaders.get(position);
                String[] paths = headerPath.split("/");
                fileName = paths[paths.length - 1];
                Log.e("yanwei", " name = " + fileName);
                Glide.with(context).load(selectedHeaders.get(position)).into(headerImage);
            }
        });
    }

    /**
     * Codes: 9 progress, 1 saved, 2 share, 3 failed; codes 1 to 3 all dismiss the progress dialog
     * first.
     */
    @SuppressLint("HandlerLeak")
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 1:
                    progressDialog.dismiss();
                    Toast.makeText(context, "下载成功，已保存本地", Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    progressDialog.dismiss();
                    // Shares the file downloadImage wrote, at savePath plus fileName.
                    PicActivity.shareImage(context, savePath + File.separator + fileName);
                    break;
                case 3:
                    progressDialog.dismiss();
                    Toast.makeText(context, "下载失败", Toast.LENGTH_SHORT).show();
                    break;

                case 9:
                    int progress = (int) msg.obj;
                    // Style and message are reset on every progress message, but show is called
                    // only while the dialog isn't visible, so it opens once per download.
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

    /**
     * The dialog's D0 button records loginType 1, then sends users with no saved nickname to the
     * login popup and others to OrderActivity.
     */
    public final void showLoginDialog() {
        Dialog confirmDialog = new Dialog(context);
        confirmDialog.setContentView(R.layout.s);
        confirmDialog.setCanceledOnTouchOutside(false);
        TextView tvVIPPay = confirmDialog.findViewById(R.id.D0);
        tvVIPPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmDialog.dismiss();
                PrefsUtil.put(context, "user_data", "loginType", 1);
                String nickname = (String) PrefsUtil.get(context, "user_data", "nickname", "");
                if (TextUtils.isEmpty(nickname)) {
                    // 微信登录框
                    loginPopup = new LoginPopup(HeaderActivity.this, v -> HeaderActivity.this.onClick(v));
                    // Centers the popup over the whole window; its clicks go to this activity's
                    // onClick, where U0 starts the login.
                    loginPopup.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);//设置layout在PopupWindow中显示的位置
                    loginPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            // Resets the window background alpha to 1 when the popup closes.
                            loginPopup.setBackgroundAlpha(HeaderActivity.this, 1f);
                        }
                    });

                }else{
                    // 已登录，跳转到订单页面
                    Intent intent = new Intent(HeaderActivity.this, OrderActivity.class);
                    startActivity(intent);
                }
            }
        });
        confirmDialog.show();
    }
}
