/*
 * Lets the user pick a membership plan and pay for it. The checked radio button's index is saved
 * as the plan. The result of starting the Alipay payment is then handed to AliPayResultActivity as
 * the "payBack" extra.
 */
package com.bralerix.wallpaper.activity;

import android.content.Intent;
import android.view.View;
import android.widget.RadioGroup;

import com.bralerix.wallpaper.R;
import com.bralerix.wallpaper.alipay.AliPayResultActivity;
import com.bralerix.wallpaper.base.BaseActivity;

import alipay.AlipayService;

import util.PrefsUtil;

/**
 * Membership purchase: month, year or lifetime, paid through Alipay.
 */
public class OrderActivity extends BaseActivity implements View.OnClickListener {

    public RadioGroup planGroup;

    @Override
    public int getLayoutId() {
        return R.layout.activity_order;
    }

    @Override
    public void handleIntent() {

    }

    @Override
    public void initViews() {
        adjustTitleBar(R.id.N0, 0);
        // The plan is the position of the checked button among this group's children, so
        // reordering the buttons in the layout changes which plan each one stands for.
        planGroup = findViewById(R.id.rg_plan);
        findViewById(R.id.f).setOnClickListener(this);
        findViewById(R.id.tv_pay).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.f) {
            finish();
        } else if (v.getId() == R.id.tv_pay) {
            // save_data 0, 1 and 2: month, year and lifetime, as MainActivity and AboutFragment read it.
            int plan = planGroup.indexOfChild(findViewById(planGroup.getCheckedRadioButtonId()));
            // Saved before payment starts, so the plan is stored whatever the payment outcome. If
            // nothing is checked, findViewById(-1) gives null and the saved plan is -1.
            PrefsUtil.put(context, "wall_data", "save_data", plan);
            Intent intent = new Intent(this, AliPayResultActivity.class);
            intent.putExtra("payBack", AlipayService.pay(this, plan));
            startActivity(intent);
        }
    }
}
