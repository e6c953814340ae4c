/*
 * Shows a fixed set of picture URLs, built in code, in a three-column grid with equal 10px gaps.
 * The view with id f closes the screen.
 */
package com.bralerix.wallpaper.activity;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bralerix.wallpaper.R;
import com.bralerix.wallpaper.adapter.LoversAdapter;
import com.bralerix.wallpaper.base.BaseActivity;
import com.bralerix.wallpaper.util.SpaceItemDecoration;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of the couple pictures.
 */
public class SongListActivity extends BaseActivity {

    public RecyclerView recyclerView;
    public LoversAdapter adapter;
    public List<String> loverUrls;

    @Override
    public int getLayoutId() {
        return R.layout.f;
    }

    @Override
    public void handleIntent() {

    }

    @Override
    public void initViews() {
        adjustTitleBar(R.id.N0, 0);
        ((TextView) findViewById(R.id.P0)).setText("情侣头像");
        // Two numbered series: x runs 1..39 for the first pattern and 1..12 for the second, giving
        // 51 URLs in that order. Changing a loop bound changes the count.
        loverUrls = new ArrayList<>();
        for (int x = 1; x < 40; x++) {
            loverUrls.add("https://www.miaoxiang.fun/wp-content/uploads/2022/09/h_ql-_" + x + "_.jpeg");
        }
        for (int x = 1; x < 13; x++) {
            loverUrls.add("https://www.miaoxiang.fun/wp-content/uploads/2022/09/h_kiss-_" + x + "_.jpeg");
        }
        recyclerView = findViewById(R.id.a0);
        recyclerView.setLayoutManager(new GridLayoutManager(context, 3));
        // The gap is in pixels, not dp, so it looks thinner on denser screens. SpaceItemDecoration
        // splits it so that all three columns keep the same width.
        recyclerView.addItemDecoration(new SpaceItemDecoration(10));
        adapter = new LoversAdapter(context, loverUrls);
        recyclerView.setAdapter(adapter);
        findViewById(R.id.f).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
