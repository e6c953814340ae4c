/*
 * Settings screen whose rows close the screen, show a two-second loading dialog for the
 * clear-cache row, open HelpActivity, or sign the user out. Logging out and unregistering do the
 * same work: unregister wxApi, overwrite nickname and headimgurl in the user_data preferences,
 * then finish. Unregistering differs only in first asking through a ConfirmDialog and showing a
 * toast.
 */
package com.bralerix.wallpaper.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bralerix.wallpaper.R;
import com.bralerix.wallpaper.base.BaseActivity;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import util.PrefsUtil;

import dialog.ConfirmDialog;
import dialog.LoadingDialog;

public class SettingActivity extends BaseActivity implements View.OnClickListener {

	private RelativeLayout clearCacheLayout;
	private RelativeLayout aboutLayout;
	private TextView unregisterView;
	private TextView logoutView;
	private LoadingDialog clearDialog;
	private ImageView backButton;

	private IWXAPI wxApi;
	/**
	 * Whatever the message, it dismisses the clear-cache dialog and shows a toast.
	 */
	private Handler clearHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			clearDialog.dismiss();
			Toast.makeText(context, "清理完成", Toast.LENGTH_SHORT).show();
		}
	};

	@Override
	public int getLayoutId() {
		return R.layout.m;
	}

	@Override
	public void initViews() {
		adjustTitleBar(R.id.N0, 0);
		clearDialog = new LoadingDialog(context, R.style.a);
		clearCacheLayout = (RelativeLayout) findViewById(R.id.J);
		aboutLayout = (RelativeLayout) findViewById(R.id.U);
		unregisterView = (TextView) findViewById(R.id.k0);
		logoutView = (TextView) findViewById(R.id.w0);
		backButton = (ImageView) findViewById(R.id.f);

		clearCacheLayout.setOnClickListener(this);
		aboutLayout.setOnClickListener(this);
		unregisterView.setOnClickListener(this);
		logoutView.setOnClickListener(this);
		backButton.setOnClickListener(this);
	}

	@Override
	public void handleIntent() {
		// wxApi is created here and used by both sign-out branches of onClick.
		wxApi = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID", false);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.f) {
			finish();
		} else if (id == R.id.J) {
			clearDialog.show();
			// The dialog stays up for 2000 ms, then clearHandler dismisses it.
			clearHandler.sendEmptyMessageDelayed(0, 2000);
		} else if (id == R.id.U) {
			Intent intent = new Intent(this, HelpActivity.class);
			startActivity(intent);
		} else if (id == R.id.w0) {// 登出账号
			wxApi.unregisterApp();
			// The keys are set to empty strings, not removed.
			PrefsUtil.put(context, "user_data", "nickname", "");
			PrefsUtil.put(context, "user_data", "headimgurl", "");
			finish();
		} else if (id == R.id.k0) {// 注销账号
			new ConfirmDialog(context, new ConfirmDialog.ConfirmListener() {
				@Override
				public void onConfirm(Dialog dialog) {
					wxApi.unregisterApp();
					PrefsUtil.put(context, "user_data", "nickname", "");
					PrefsUtil.put(context, "user_data", "headimgurl", "");
					Toast.makeText(context, "账号已注销", Toast.LENGTH_SHORT).show();
					finish();
				}

				// Nothing is changed when the user cancels.
				@Override
				public void onCancel(Dialog dialog) {

				}
			}).show();
		}
	}
}
