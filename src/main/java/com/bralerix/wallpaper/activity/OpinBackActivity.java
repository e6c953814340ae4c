/*
 * Feedback screen: the submit button shows a thank-you toast and closes the screen without reading
 * any input, and the back button just closes it.
 */
package com.bralerix.wallpaper.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bralerix.wallpaper.R;
import com.bralerix.wallpaper.base.BaseActivity;

public class OpinBackActivity extends BaseActivity implements View.OnClickListener {

    public TextView submitButton;

    public ImageView backButton;

    @Override
    public int getLayoutId() {
        return R.layout.h;
    }

    @Override
    public void handleIntent() {

    }

    @Override
    public void initViews() {
        adjustTitleBar(R.id.N0, 0);
        submitButton = findViewById(R.id.a);
        submitButton.setOnClickListener(this);

        backButton = findViewById(R.id.f);
        backButton.setOnClickListener(this);
    }

    /**
     * Both branches end in finish; a is the submit id and f the back id wired in initViews.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.a) {
            Toast.makeText(context, "感谢您的宝贵意见", Toast.LENGTH_SHORT).show();
            finish();
        }
        if (v.getId() == R.id.f) {
            finish();
        }
    }
}
