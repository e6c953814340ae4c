/*
 * Screen where the user types a redemption code. Tapping redeem compares the text with one fixed
 * string. On a match it stores a paid flag and a save_data value of 2 in the "wall_data"
 * preferences, and a toast reports success or failure either way. The back icon closes the screen.
 */
package com.bralerix.wallpaper.activity;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;

import com.bralerix.wallpaper.R;
import com.bralerix.wallpaper.base.BaseActivity;

import util.PrefsUtil;

public class GetVipActivity extends BaseActivity implements View.OnClickListener{

    public ImageView closeButton;
    public AppCompatButton submitButton;
    public EditText codeInput;

    @Override
    public void initViews() {
        adjustTitleBar(R.id.top_bar, 0);
        submitButton = findViewById(R.id.btn_redeem);
        submitButton.setOnClickListener(this);
        closeButton = findViewById(R.id.iv_back);
        closeButton.setOnClickListener(this);
        codeInput = findViewById(R.id.et_code);
    }

    @Override
    public void handleIntent() {}

    @Override
    public int getLayoutId() {
        return R.layout.activity_get_vip;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_redeem) { // 提交
            // Exact, case-sensitive comparison, so leading or trailing spaces in the input make it
            // fail.
            if (codeInput.getText().toString().equals("wallpapervip9394273287")) {
                PrefsUtil.put(context, "wall_data", "pay_result", true);
                PrefsUtil.put(context, "wall_data", "save_data", 2);
                // Success does not close the screen; the user leaves through the back icon.
                Toast.makeText(context, "您已成为永久会员，可到返回查看", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, "兑换码无效，请重新输入", Toast.LENGTH_SHORT).show();
            }
        } else if (view.getId() == R.id.iv_back) { // 关闭
            finish();
        }
    }
}
