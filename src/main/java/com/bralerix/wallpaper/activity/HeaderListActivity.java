/*
 * Lists a fixed catalog of 519 avatar URLs in a three-column grid and opens HeaderActivity for the
 * tapped one, passing its URL as the headerPath extra. initViews creates the list and the adapter,
 * and handleIntent fills that list and hands it to the adapter via setUrls, so initViews has to
 * run before handleIntent.
 */
package com.bralerix.wallpaper.activity;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bralerix.wallpaper.R;
import com.bralerix.wallpaper.adapter.HeaderAdapter;
import com.bralerix.wallpaper.base.BaseActivity;
import com.bralerix.wallpaper.util.SpaceItemDecoration;

import java.util.ArrayList;
import java.util.List;

import ui.StatusBarUtil;

public class HeaderListActivity extends BaseActivity {

    public RecyclerView recyclerView;
    public HeaderAdapter adapter;
    public List<String> headerUrls;
    @Override
    public int getLayoutId() {
        return R.layout.f;
    }

    @Override
    public void handleIntent() {
        // Five series; each loop adds limit minus one URLs, e.g. x < 63 adds 62, for 519 in all.
        for (int x = 1;x<63;x++) {
            headerUrls.add("https://www.miaoxiang.fun/wp-content/uploads/2022/09/h_ka-_"+ x +"_.jpeg");
        }

        for (int x = 1;x<129;x++) {
            headerUrls.add("https://www.miaoxiang.fun/wp-content/uploads/2022/09/h_new-_"+ x +"_.jpeg");
        }

        for (int x = 1;x<140;x++) {
            headerUrls.add("https://www.miaoxiang.fun/wp-content/uploads/2022/09/h_zr-_"+ x +"_.jpeg");
        }

        for (int x = 1;x<61;x++) {
            headerUrls.add("https://www.miaoxiang.fun/wp-content/uploads/2022/09/h_gx-_"+ x +"_.jpeg");
        }

        for (int x = 1;x<131;x++) {
            headerUrls.add("https://www.miaoxiang.fun/wp-content/uploads/2022/09/h_ns-_"+ x +"_.jpeg");
        }

        adapter.setUrls(headerUrls); // 展示	的图片
    }

    @Override
    public void initViews() {
        headerUrls = new ArrayList<>();
        recyclerView = findViewById(R.id.a0);
        adjustTitleBar(R.id.N0, 0);
        StatusBarUtil.setStatusBarMode(true, activity);
        GridLayoutManager manage = new GridLayoutManager(context, 3);
        recyclerView.setLayoutManager(manage);
        recyclerView.addItemDecoration(new SpaceItemDecoration(10));

        adapter = new HeaderAdapter(context, headerUrls);
        adapter.setOnItemClickListener(new HeaderAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Intent intent = new Intent(activity, HeaderActivity.class);
                // Indexes the same list handed to the adapter, so the clicked position maps
                // straight to its URL.
                intent.putExtra("headerPath", headerUrls.get(position));
                startActivity(intent);
            }
        });
        recyclerView.setAdapter(adapter);
        findViewById(R.id.f).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
