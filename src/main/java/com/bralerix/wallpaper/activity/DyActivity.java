/*
 * Shows a three-column grid of 75 video thumbnails whose URLs are built from the app host, and
 * opens VideoActivity with the matching video URL when a cell is tapped. The thumbnail list and
 * the video list are filled in the same loop, so index i in one list always pairs with index i in
 * the other.
 */
package com.bralerix.wallpaper.activity;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bralerix.wallpaper.R;
import com.bralerix.wallpaper.WallPagerApplication;
import com.bralerix.wallpaper.adapter.VideoListAdapter;
import com.bralerix.wallpaper.base.BaseActivity;
import com.bralerix.wallpaper.util.SpaceItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class DyActivity extends BaseActivity{
    public RecyclerView recyclerView;
    public List<String> videoPaths, thumbnailUrls;
    public VideoListAdapter adapter;
    public ImageView backButton;

    @Override
    public int getLayoutId() {
        return R.layout.b;
    }

    @Override
    public void handleIntent() {

    }

    @Override
    public void initViews() {
        adjustTitleBar(R.id.N0, 0);
        // 获取 RecyclerView
        recyclerView = findViewById(R.id.b0); // 使用 findViewById 获取 RecyclerView

        videoPaths = new ArrayList<>();
        thumbnailUrls = new ArrayList<>();
        // i runs from 1 to 75 because the bound is exclusive. Each pass appends one thumbnail URL
        // and one video URL, so i = 3 gives "slt-_3_.jpg" and "s-_3_.mp4" in the same folder.
        for (int i = 1; i < 76; i++) {
            thumbnailUrls.add(WallPagerApplication.getHost(context) + "/wp-content/uploads/2025/01/slt-_" + i + "_.jpg");
            videoPaths.add(WallPagerApplication.getHost(context) + "/wp-content/uploads/2025/01/s-_" + i + "_.mp4");
        }

        // 设置 GridLayoutManager
        GridLayoutManager layoutManager = new GridLayoutManager(context, 3); // 每行显示3个项目
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new SpaceItemDecoration(10)); // 设置间距

        // 创建适配器并传入数据和点击回调
        adapter = new VideoListAdapter(context, thumbnailUrls);
        adapter.setListener(new VideoListAdapter.VideoClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The adapter only holds thumbnails, so the tapped position is looked up in
                // videoPaths. This works only while both lists keep the same order and length.
                Intent intent = new Intent(DyActivity.this, VideoActivity.class);
                intent.putExtra("videoPath", videoPaths.get(position));
                startActivity(intent);
            }
        });
        recyclerView.setAdapter(adapter);

        //返回
        backButton = findViewById(R.id.f);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
