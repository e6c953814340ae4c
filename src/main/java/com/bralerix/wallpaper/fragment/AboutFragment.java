/*
 * Shows the account and membership screen: it reads the nickname, avatar URL and payment flags
 * from PrefsUtil and sends taps on its rows to login, feedback, orders, settings or web pages. An
 * empty stored nickname is the only test for being logged out. While logged out, the feedback,
 * account, order and settings rows open a centred LoginPopup instead of their target. onStart and
 * the userInfoReceiver both redraw the name and avatar from prefs, so writing those keys and then
 * sending the broadcast updates a screen that is already visible.
 */
package com.bralerix.wallpaper.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.bralerix.wallpaper.R;
import com.bralerix.wallpaper.activity.OpinBackActivity;
import com.bralerix.wallpaper.activity.OrderActivity;
import com.bralerix.wallpaper.activity.SettingActivity;
import com.bralerix.wallpaper.activity.WebViewActivity;
import com.bralerix.wallpaper.base.BaseFragment;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import manager.AdManager;

import util.PrefsUtil;

import dialog.LoginPopup;

/**
 * Acts as the click listener for the seven rows wired in initViews and is also handed to every
 * LoginPopup it creates, so clicks from inside the popup can reach onClick too.
 */
public class AboutFragment extends BaseFragment implements View.OnClickListener{

    public RelativeLayout settingLayout,emailLayout, feedbackLayout,orderLayout;
    public RelativeLayout loginLayout;
    public TextView nicknameText,memberLevel,privacyText,policyText,memberTitle;
    public SimpleDraweeView avatar;
    public ImageView vipIcon;

    /**
     * A new instance replaces this one on each guarded tap while logged out. The U0 branch
     * dismisses whichever instance is current.
     */
    public LoginPopup loginPopup;
    /**
     * Built in initViews and used only by the U0 branch to check that WeChat is installed and to
     * send the auth request.
     */
    public IWXAPI wxApi;
    public AdManager adManager;

    /**
     * Must run before onStart, which writes into nicknameText, avatar and the member views looked
     * up here. onCreateView provides that order.
     */
    public final void initViews(View view){

        wxApi = WXAPIFactory.createWXAPI(context, "YOUR_WX_APP_ID", false);
        adManager = AdManager.getInstance();

        feedbackLayout = (RelativeLayout)view.findViewById(R.id.L);
        policyText = (TextView) view.findViewById(R.id.r0);
        privacyText= (TextView) view.findViewById(R.id.V0) ;

        loginLayout = (RelativeLayout)view.findViewById(R.id.M);
        nicknameText = (TextView) view.findViewById(R.id.R0) ;
        avatar= (SimpleDraweeView)view.findViewById(R.id.h);

        orderLayout= (RelativeLayout)view.findViewById(R.id.V);
        vipIcon = (ImageView)view.findViewById(R.id.r) ;
        memberLevel = (TextView) view.findViewById(R.id.m0) ;
        memberTitle = (TextView) view.findViewById(R.id.S0) ;

        emailLayout= (RelativeLayout)view.findViewById(R.id.I);
        settingLayout= (RelativeLayout)view.findViewById(R.id.S);

        settingLayout.setOnClickListener(this);
        emailLayout.setOnClickListener(this);
        feedbackLayout.setOnClickListener(this);
        policyText.setOnClickListener(this);
        privacyText.setOnClickListener(this);
        loginLayout.setOnClickListener(this);
        orderLayout.setOnClickListener(this);

        // The "showUser" broadcast refreshes the name and avatar from prefs. It is registered on
        // the context with this action only, and unregistered when the view is destroyed.
        context.registerReceiver(userInfoReceiver,new IntentFilter("showUser"));

    }

    @Override
    public void onClick(View view) {
        // The nickname is read on every click rather than cached, so a login that finishes
        // elsewhere takes effect on the next tap without a refresh.
        String nickname = (String)PrefsUtil.get(context,"user_data","nickname","");
        int id = view.getId();
        // Feedback row: logged-out users get the login popup, and logged-in users go to
        // OpinBackActivity.
        if (id == R.id.L) {
            if (TextUtils.isEmpty(nickname)){
                loginPopup = new LoginPopup(getActivity(),this);
                // The popup is anchored to the decor view, so it centres on the whole window
                // whichever row was tapped.
                loginPopup.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER,0,0);
                // Whenever the popup closes, by a button or otherwise, this listener sets the
                // window alpha back to fully opaque.
                loginPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        //设置外部屏幕的透明度
                        loginPopup.setBackgroundAlpha(getActivity(),1.0f);
                    }
                });
            }else {
                Intent intent = new Intent(activity, OpinBackActivity.class);
                startActivity(intent);
            }
        }else if (id == R.id.M) {
            // loginType is written before the login check, so it records which row started a
            // login: 0 for this account row and 1 for the order row.
            PrefsUtil.put(context,"user_data","loginType", 0);
            if (TextUtils.isEmpty(nickname)){
                loginPopup = new LoginPopup(getActivity(),this);
                loginPopup.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER,0,0);
                loginPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        //设置外部屏幕的透明度
                        loginPopup.setBackgroundAlpha(getActivity(),1.0f);
                    }
                });
            }else {
                // When already logged in, this row only reports the current account and opens
                // nothing.
                Toast.makeText(context,"已登录账号："+nickname,Toast.LENGTH_SHORT).show();
            }
        }else if(id == R.id.V){
            PrefsUtil.put(context,"user_data","loginType", 1);
            String userNick = (String)PrefsUtil.get(context,"user_data","nickname","");
            if (TextUtils.isEmpty(userNick)){
                loginPopup = new LoginPopup(getActivity(),this);
                loginPopup.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER,0,0);
                loginPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        //设置外部屏幕的透明度
                        loginPopup.setBackgroundAlpha(getActivity(),1.0f);
                    }
                });
            }else {
                Intent intent=new Intent(getActivity(), OrderActivity.class);
                startActivity(intent);
            }
        } else if (id == R.id.S) {
            if (TextUtils.isEmpty(nickname)) {
                loginPopup = new LoginPopup(getActivity(),this);
                loginPopup.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER,0,0);
                loginPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        //设置外部屏幕的透明度
                        loginPopup.setBackgroundAlpha(getActivity(),1.0f);
                    }
                });
            }else{
                Intent intent=new Intent(getActivity(), SettingActivity.class);
                startActivity(intent);
            }
        }else if(id == R.id.I){
            // The system service is an android.content.ClipboardManager, which extends this older
            // android.text type, so the cast holds and setText stores plain text.
            ClipboardManager clipboardManager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            clipboardManager.setText("feedback@mail.example");
            Toast.makeText(context,"复制成功",Toast.LENGTH_LONG).show();
        }else if (id == R.id.U0){
            // The popup is dismissed before the install check, so it closes and its dismiss
            // listener restores the alpha even when WeChat is missing.
            loginPopup.dismiss();
            if(!wxApi.isWXAppInstalled()) {
                Toast.makeText(getActivity(), "您的设备未安装微信客户端", Toast.LENGTH_SHORT).show();
                return;
            }

            // Requests authorization with the snsapi_userinfo scope. The state string travels with
            // the request so the response can be matched to it. sendReq only hands the request
            // over, and no result returns to this method.
            final SendAuth.Req req=new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            req.state = "wechat_sdk_demo_test";
            wxApi.sendReq(req);
        }else if(id== R.id.r0){
            Intent intent = new Intent(getActivity(), WebViewActivity.class);
            intent.putExtra("type", 1);
            intent.putExtra("url", "file:///android_asset/yh.html");
            intent.putExtra("title", "服务政策");
            startActivity(intent);
        }else if(id == R.id.V0){
            Intent intent = new Intent(getActivity(), WebViewActivity.class);
            intent.putExtra("type", 1);
            intent.putExtra("url", "https://docs.example/wp-content/uploads/2024/11/wallpaper.html");
            intent.putExtra("title", "隐私协议");
            startActivity(intent);
        }
    }

    /**
     * Does the same redraw as the top of onStart: the logged-out label when the nickname is empty,
     * and the R.mipmap.j placeholder when the avatar URL is empty. It reads prefs through the
     * fragment's context field, not through the context passed in.
     */
    public BroadcastReceiver userInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String nickname = (String)PrefsUtil.get(AboutFragment.this.context,"user_data","nickname","");
            if (!TextUtils.isEmpty(nickname)){
                nicknameText.setText(nickname);
            }else {
                nicknameText.setText("未登录");
            }
            String avatarUrl = (String)PrefsUtil.get(AboutFragment.this.context,"user_data","headimgurl","");
            if (!TextUtils.isEmpty(avatarUrl)){
                avatar.setImageURI(avatarUrl);
            }else {
                avatar.setImageResource(R.mipmap.j);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.z, container, false);
        //屏幕适配
        adjustTitleBar(v, R.id.N0, 0);

        // initViews runs after inflation because it looks up views in v and registers the
        // receiver.
        initViews(v);
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Must stay paired one-to-one with the registration in initViews, because unregistering a
        // receiver that is not registered throws IllegalArgumentException.
        context.unregisterReceiver(userInfoReceiver);
    }

    @Override
    public void onStart() {
        super.onStart();

        String account = (String)PrefsUtil.get(context,"user_data","nickname","");
        if (!TextUtils.isEmpty(account)){
            nicknameText.setText(account);
        }else {
            nicknameText.setText("未登录");
        }
        String avatarUrl = (String)PrefsUtil.get(context,"user_data","headimgurl","");
        if (!TextUtils.isEmpty(avatarUrl)){
            avatar.setImageURI(avatarUrl);
        }else {
            avatar.setImageResource(R.mipmap.j);
        }

        // pay_result marks an active membership, and save_data then picks the label: 0 for
        // monthly, 1 for yearly, 2 for permanent. Any other value leaves memberLevel visible with
        // whatever text it already had.
        boolean aBoolean = (Boolean) PrefsUtil.get(context, "wall_data", "pay_result", false);
        if (aBoolean) {
            vipIcon.setVisibility(View.VISIBLE);
            memberTitle.setText("我的会员");
            memberLevel.setVisibility(View.VISIBLE);
            int payType = (int) PrefsUtil.get(context, "wall_data", "save_data", 0);
            if (payType == 0){
                memberLevel.setText("月会员");
            }else if (payType == 1){
                memberLevel.setText("年会员");
            }else if (payType == 2){
                memberLevel.setText("永久会员");
            }
        }else {
            vipIcon.setVisibility(View.GONE);
            memberLevel.setVisibility(View.GONE);
            memberTitle.setText("开通会员");
        }

    }
}
