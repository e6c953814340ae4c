/*
 * Shows the outcome of an Alipay payment. The result code arrives as the integer extra payBack and
 * is posted to resultHandler, which records the result through PrefsUtil and updates the status
 * image, the text and a toast. Code 1 counts as success, 0 or a missing extra counts as failure,
 * and any other value changes nothing.
 */
package com.bralerix.wallpaper.alipay;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bralerix.wallpaper.R;
import com.bralerix.wallpaper.base.BaseActivity;

import util.PrefsUtil;

public class AliPayResultActivity extends BaseActivity implements View.OnClickListener {
    public ImageView closeButton;
    /**
     * Messages are handled from the message queue after onCreate returns, so statusImage and
     * statusText, which are set in initViews, are ready by then.
     */
    public Handler resultHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    PrefsUtil.put(AliPayResultActivity.this.context, "wall_data", "pay_result", Boolean.valueOf(false));
                    AliPayResultActivity.this.statusImage.setImageResource(R.mipmap.l);
                    AliPayResultActivity.this.statusText.setText("支付失败");
                    Toast.makeText(AliPayResultActivity.this, "支付失败", 0).show();
                    return;
                case 1:
                    PrefsUtil.put(AliPayResultActivity.this.context, "wall_data", "pay_result", Boolean.valueOf(true));
                    // A success also stores the current epoch milliseconds, as a string, under
                    // vip_day.
                    PrefsUtil.put(AliPayResultActivity.this.context, "wall_data", "vip_day", System.currentTimeMillis() + "");
                    AliPayResultActivity.this.statusImage.setImageResource(R.mipmap.n);
                    AliPayResultActivity.this.statusText.setText("支付成功");
                    Toast.makeText(AliPayResultActivity.this, "支付成功", 0).show();
                    return;
                default:
                    return;
            }
        }
    };
    public ImageView statusImage;
    public TextView statusText;

    @Override
    public int getLayoutId() {
        return R.layout.U;
    }

    @Override
    public void handleIntent() {
        // A missing extra defaults to 0, which the handler treats as failure.
        int payResult = getIntent().getIntExtra("payBack", 0);
        this.resultHandler.sendEmptyMessage(payResult);
    }

    @Override
    public void initViews() {
        adjustTitleBar(R.id.N0, 0);
        this.statusImage = findViewById(R.id.k);
        this.statusText = findViewById(R.id.F0);
        this.closeButton = findViewById(R.id.f);
        this.closeButton.setOnClickListener(this);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.f:
                finish();
                return;
            default:
                return;
        }
    }
}
