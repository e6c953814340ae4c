/*
 * Previews one emoji image named by the launching intent and lets the user save it to the gallery
 * or share it. A four-column grid shows eight random picks from a built-in URL catalog, and
 * tapping one switches the preview. handleIntent reads path and type, builds the catalog and fills
 * the grid, while a grid tap replaces path and fileName, which the save and share buttons then
 * use. Both buttons pass a storage permission check and a payment check before downloadImage runs,
 * and the download callbacks post message codes to downloadHandler, which drives the progress
 * dialog and finishes the save or share.
 */
package com.bralerix.wallpaper.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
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
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.bralerix.wallpaper.R;
import com.bralerix.wallpaper.WallPagerApplication;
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

import util.DateUtils;
import util.DownloadManager;
import util.PermissionHelper;
import util.PrefsUtil;

import dialog.LoginPopup;
import dialog.PermissionDialog;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;

import com.facebook.drawee.interfaces.DraweeController;

public class EmojiActivity extends BaseActivity implements View.OnClickListener {
    public RecyclerView recyclerView;
    public List<String> emojiUrls, selectedUrls;
    public IWXAPI wxApi;
    public MovisAdapter adapter;
    public ImageView backButton;
    public TextView saveButton, shareButton, refreshButton;
    public SimpleDraweeView previewView;
    /**
     * path and fileName describe the emoji currently previewed. They start from the intent and are
     * overwritten on each grid tap, and downloads and sharing read whatever they hold at that
     * moment.
     */
    public String path, fileName;
    public ProgressDialog progressDialog;
    /**
     * type 0 means static images and any other value means animated ones. action is 1 for save and
     * 2 for share.
     */
    public int type=0, action=1;//保存或者分享 1： 保存 2：分享
    public LoginPopup loginPopup;


    @Override
    public int getLayoutId() {
        return R.layout.c;
    }

    @Override
    public void handleIntent() {
        // This method sets previewView and, through loadRandomEmojis, the RecyclerView adapter, so
        // it needs initViews to have found those views first.
        emojiUrls = new ArrayList<>();
        path = getIntent().getStringExtra("path");
        // The file name is the last segment after "/", so ".../emoji_d-_7_.jpeg" gives
        // "emoji_d-_7_.jpeg". It names both the downloaded file and the gallery entry.
        String[] nameArr = path.split("/");
        fileName = nameArr[nameArr.length-1];
        type = getIntent().getIntExtra("type", 0); //0：静态 1：动态
        if(type==0){
            previewView.setImageURI(path);
            // The static catalog appends five numbered series in order: 80 + 181 + 81 + 92 + 237 =
            // 671 URLs. The bounds are exclusive, so i < 81 yields 1 to 80.
            for(int i = 1; i < 81; i++){
                emojiUrls.add(WallPagerApplication.getHost(context) + "/wp-content/uploads/2025/01/emoji_d-_" + i + "_.jpeg");
            }
            for(int i = 1; i < 182; i++){
                emojiUrls.add(WallPagerApplication.getHost(context) + "/wp-content/uploads/2025/01/emoji_gx-_" + i + "_.jpg");
            }
            for(int i = 1; i < 82; i++){
                emojiUrls.add(WallPagerApplication.getHost(context) + "/wp-content/uploads/2025/01/emoji_l-_" + i + "_.jpeg");
            }
            for(int i = 1; i < 93; i++){
                emojiUrls.add(WallPagerApplication.getHost(context) + "/wp-content/uploads/2025/01/emoji_z-_" + i + "_.jpeg");
            }
            for(int i = 1; i < 238; i++){
                emojiUrls.add(WallPagerApplication.getHost(context) + "/wp-content/uploads/2025/01/emoji_xn-_" + i + "_.jpg");
            }
        }else{
            // Animated previews use a controller with autoplay turned on, because a plain
            // setImageURI would not start the animation. The animated catalog holds 143 gif URLs.
            PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder().setAutoPlayAnimations(true);

            DraweeController controller = builder.setUri(path)
                    .build();

            previewView.setController(controller);
            for(int i = 1; i < 144; i++){
                emojiUrls.add(WallPagerApplication.getHost(context) + "/wp-content/uploads/2025/01/emoji_g-_" + i + "_.gif");
            }
        }
        // selectedUrls is created here, so loadRandomEmojis must not run before handleIntent.
        selectedUrls = new ArrayList<>();
        //随机加载几个
        loadRandomEmojis();
    }

    @Override
    public void initViews() {
        adjustTitleBar(R.id.N0, 0);
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        backButton = findViewById(R.id.f); // 返回按钮
        saveButton = findViewById(R.id.o0); // 保存按钮
        shareButton = findViewById(R.id.L0); // 分享按钮
        recyclerView =findViewById(R.id.Y); // RecyclerView
        previewView = findViewById(R.id.m); // SimpleDraweeView 用于显示预览图
        refreshButton = findViewById(R.id.Q0);

        // All four buttons share this activity's onClick, which tells them apart by view id.
        backButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        refreshButton.setOnClickListener(this);

        if(progressDialog == null){
            progressDialog = new ProgressDialog(context);
        }
        // The dialog is non-cancelable so it stays up during a download. downloadHandler dismisses
        // it on success, on share and on failure.
        progressDialog.setCancelable(false);

        GridLayoutManager layoutManager = new GridLayoutManager(context, 4); // 每行显示4个项目
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new SpaceItemDecoration(10)); // 设置间距
    }

    @Override
    public void onClick(View v){
        if(v.getId() == R.id.f){
            finish();
        }
        else if(v.getId() == R.id.o0){
            // The chosen action is kept in the field, so checkPermissionAndDownload can pass it on
            // to downloadImage.
            action = 1;
            checkPermissionAndDownload(this);
        } else if (v.getId() == R.id.L0) {
            action=2;
            checkPermissionAndDownload(this);
        } else if (v.getId() == R.id.Q0) {
            loadRandomEmojis();
        } else if (v.getId() == R.id.U0) {
            // R.id.U0 belongs to the login popup, which receives this method as its click handler
            // in showLoginDialog. The popup closes first, and the authorization request with scope
            // snsapi_userinfo is sent only when the WeChat client is installed.
            loginPopup.dismiss();
            if (!wxApi.isWXAppInstalled()) {
                Toast.makeText(this, "您的设备未安装微信客户端", Toast.LENGTH_SHORT).show();
            } else {
                SendAuth.Req req = new SendAuth.Req();
                req.scope = "snsapi_userinfo";
                req.state = "wechat_sdk_demo_test";
                wxApi.sendReq(req);
            }
        }
    }


    public void checkPermissionAndDownload(final Activity activity) {
        try {
            //检测是否有写的权限
            int permission = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ? ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) : PackageManager.PERMISSION_GRANTED;
            if (permission != PackageManager.PERMISSION_GRANTED) {
                // 没有写的权限，去申请写的权限，会弹出对话框
                PermissionDialog alertDialog = new PermissionDialog(context, new PermissionDialog.ConfirmCallback() {
                    @Override
                    public void onConfirm(Dialog dialog) {
                        PermissionHelper.showTip(EmojiActivity.this, backButton, "存储权限使用说明：","用于下载壁纸保存到手机文件中");
                        ActivityCompat.requestPermissions(EmojiActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 10000);
                    }
                });
                alertDialog.setMessage("下载表情需要存储权限，请您授予该权限");
                alertDialog.show();
            } else {
                // The download goes ahead when pay_result is true or when the current time is
                // still before the cutoff. Only an unpaid user past the cutoff gets
                // showLoginDialog instead. dateToSeconds is multiplied by 1000L to compare with
                // currentTimeMillis, and the long literal makes that product a long.
                boolean isPayed = (boolean) PrefsUtil.get(context, "wall_data", "pay_result", false);
                boolean isPayTime = System.currentTimeMillis() > DateUtils.dateToSeconds("yyyy-MM-dd","2025-02-27") * 1000L;
                //是否支付了
                if(!isPayed){
                    //是否过了支付时间
                    if(isPayTime){
                        showLoginDialog();
                    }else{
                        downloadImage(action, fileName, path);
                    }
                }else{
                    downloadImage(action, fileName, path);
                }
            }
        } catch (Exception e) {
            // Any exception during the check is only printed, so the tap then has no visible
            // effect.
            e.printStackTrace();
        }
    }

    public final void downloadImage(final int action, final String fileName, String url) {
        // The file lands under fileName in the app-specific external "emoji" folder.
        // downloadHandler's share case rebuilds this same path from the fileName field, so both
        // places must name the same folder.
        String fileDir = getExternalFilesDir(null) + File.separator + "emoji";

        // 保存到外部文件目录下的 emoji 文件夹
        DownloadManager.getInstance().download(url, fileDir, fileName, new DownloadManager.DownloadListener() {
            @Override
            public void onDownloading(int progress) {
                Log.e("EmojiDownload", "onDownloading");
                // The callbacks only post messages to downloadHandler, so UI work runs on the
                // handler's looper. Code 9 carries the progress as an Integer in obj.
                Message msg = new Message();
                msg.what = 9;
                msg.obj = progress;
                downloadHandler.sendMessage(msg);
            }

            @Override
            public void onDownloadFailed(Exception e) {
                Log.e("EmojiDownload", "onDownloadFailed = " + e.getMessage());
                downloadHandler.sendEmptyMessage(3);
            }

            @Override
            public void onDownloadSuccess(File file) {
                Log.e("EmojiDownload", "onDownloadSuccess");
                // This reads the action parameter captured when the download started, not the
                // field. For a save the file is also inserted into MediaStore under fileName, and
                // message 1 is sent even if that insert throws FileNotFoundException.
                if (action == 1) {
                    try {
                        MediaStore.Images.Media.insertImage(context.getContentResolver(), file.getAbsolutePath(), fileName, null);
                    } catch (FileNotFoundException ex) {
                        ex.printStackTrace();
                    }
                    downloadHandler.sendEmptyMessage(1);
                } else {
                    downloadHandler.sendEmptyMessage(2);
                }
            }
        });
    }

    public final void loadRandomEmojis() {
        selectedUrls.clear();
        // The eight indices are drawn independently and with replacement, so the same emoji can
        // appear more than once. An empty emojiUrls would make nextInt(0) throw
        // IllegalArgumentException.
        int index0 = new Random().nextInt(emojiUrls.size());
        int index1 = new Random().nextInt(emojiUrls.size());
        int index2 = new Random().nextInt(emojiUrls.size());
        int index3 = new Random().nextInt(emojiUrls.size());
        int index4 = new Random().nextInt(emojiUrls.size());
        int index5 = new Random().nextInt(emojiUrls.size());
        int index6 = new Random().nextInt(emojiUrls.size());
        int index7 = new Random().nextInt(emojiUrls.size());
        selectedUrls.add(emojiUrls.get(index0));
        selectedUrls.add(emojiUrls.get(index1));
        selectedUrls.add(emojiUrls.get(index2));
        selectedUrls.add(emojiUrls.get(index3));
        selectedUrls.add(emojiUrls.get(index4));
        selectedUrls.add(emojiUrls.get(index5));
        selectedUrls.add(emojiUrls.get(index6));
        selectedUrls.add(emojiUrls.get(index7));
        // The adapter is created once around selectedUrls. Later calls clear and refill that same
        // list object and only notify the adapter.
        if(adapter ==null ) {
            adapter = new MovisAdapter(context, selectedUrls);
            recyclerView.setAdapter(adapter);
        }else{
            adapter.notifyDataSetChanged();
        }
        // The listener is set again on every call. A tap copies that cell's URL into path and
        // fileName so save and share act on it, and it refreshes the preview for the current type
        // the same way handleIntent does.
        adapter.setOnItemClickListener(new MovisAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                path = selectedUrls.get(position);
                String[] nameArr = path.split("/");
                fileName = nameArr[nameArr.length - 1];
                if(type==0){
                    previewView.setImageURI(selectedUrls.get(position));
                }else{
                    PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder().setAutoPlayAnimations(true);

                    DraweeController controller = builder.setUri(selectedUrls.get(position))
                            .build();

                    previewView.setController(controller);
                }
            }
        });
    }

    /**
     * Builds a dialog that outside touches can't close. Its login text stores loginType 1, then
     * opens the login popup if no nickname is saved, or OrderActivity if one is.
     */
    public final void showLoginDialog(){
        Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.s);
        dialog.setCanceledOnTouchOutside(false);
        TextView txtLogin = dialog.findViewById(R.id.D0);
        txtLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                PrefsUtil.put(context, "user_data", "loginType", 1);
                String data = (String) PrefsUtil.get(context, "user_data", "nickname", "");
                if(TextUtils.isEmpty(data)){
                    // The popup gets this activity's onClick, so its button reaches the R.id.U0
                    // branch. When the popup is dismissed, the window's background alpha is set
                    // back to 1.0.
                    loginPopup = new LoginPopup(EmojiActivity.this, EmojiActivity.this::onClick);
                    loginPopup.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
                    loginPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            loginPopup.setBackgroundAlpha(EmojiActivity.this, 1.0f);
                        }
                    });
                }else{
                    startActivity(new Intent(EmojiActivity.this, OrderActivity.class));
                }
            }
        });
        dialog.show();
    }

    public Handler downloadHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The codes come from downloadImage: 9 is progress, 1 is saved, 2 is ready to share, 3
            // is failed, and 0 is ignored. Codes 1, 2 and 3 all dismiss the progress dialog first.
            switch (msg.what) {
                case 0:
                    break;
                case 1:
                    progressDialog.dismiss();
                    Toast.makeText(EmojiActivity.this, "下载成功，已保存本地", Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    progressDialog.dismiss();
                    shareImage(context, getExternalFilesDir(null) + File.separator + "emoji" + File.separator + fileName);
                    break;
                case 3:
                    progressDialog.dismiss();
                    Toast.makeText(EmojiActivity.this, "下载失败，请检查网络", Toast.LENGTH_SHORT).show();
                    break;
                case 9:
                    // The dialog switches to a horizontal bar and is shown on the first progress
                    // message. Later messages only update the value, so obj 40 sets 40 of the
                    // default maximum of 100.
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


    /**
     * Returns 0 on every path. A missing file skips sharing and shows no message.
     */
    public static int shareImage(Context context, String imagePath) {
        File file = new File(imagePath);
        if (!file.exists()) {
            return 0;
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(file);
        }
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.setType("image/jpeg");
        Intent chooserIntent = Intent.createChooser(shareIntent, context.getString(R.string.a));
        // The chooser starts only if some app resolves this ACTION_SEND intent, which avoids an
        // ActivityNotFoundException.
        if (shareIntent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(chooserIntent);
        }
        return 0;
    }
}
