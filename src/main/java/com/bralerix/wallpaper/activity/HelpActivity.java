/*
 * Static help screen whose content comes from the activity_help layout; its only behaviour is
 * closing itself when the back icon is tapped.
 */
package com.bralerix.wallpaper.activity;

import android.view.View;
import android.widget.ImageView;

import com.bralerix.wallpaper.R;
import com.bralerix.wallpaper.base.BaseActivity;

public class HelpActivity extends BaseActivity implements View.OnClickListener{

    public ImageView backButton;

    @Override
    public void initViews() {
        adjustTitleBar(R.id.top_bar, 0);
        backButton = findViewById(R.id.iv_back);
        backButton.setOnClickListener(this);
    }

    @Override
    public void handleIntent() {}

    @Override
    public int getLayoutId() {
        return R.layout.activity_help;
    }

    @Override
    public void onClick(View view) {
        // Only the back icon is registered with this listener, so no other view's clicks reach
        // here.
        if (view.getId() == R.id.iv_back) {
            finish();
        }
    }
}
