/*
 * Shows a three-column grid of numbered pictures for one category, chosen by the "type" extra, and
 * builds each picture URL locally rather than fetching a list. initViews picks the category's
 * picture count and folder, builds baseUrl from the host, wires the pull-to-refresh layout and
 * adapter, and loads the first batch. picList is the one list shared by the adapter, loadPics and
 * the tap handler: refresh clears it and load-more appends to it. A Handler closes the load-more
 * footer after a delay, and on message 1 it shows a full-screen video ad held by AdManager.
 */
package com.bralerix.wallpaper.activity;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.bralerix.wallpaper.R;
import com.bralerix.wallpaper.WallPagerApplication;
import com.bralerix.wallpaper.adapter.PicAdapter;
import com.bralerix.wallpaper.base.BaseActivity;
import com.bralerix.wallpaper.util.SpaceItemDecoration;
import com.bralerix.wallpaper.widget.refresh.BGARefreshLayout;

import java.util.ArrayList;
import java.util.List;

import manager.AdManager;
import bean.PicItem;
import util.DateUtils;
import util.NetworkUtil;
import util.PrefsUtil;
import refresh.RefreshViewHolder;

public class WallActivity extends BaseActivity implements BGARefreshLayout.RefreshDelegate, View.OnClickListener {

    public BGARefreshLayout refreshLayout;
    public RecyclerView recyclerView;
    public PicAdapter adapter;
    /**
     * Holds PicItem objects; the same reference goes to the adapter, so additions or clearing here
     * are what the grid shows once the adapter is told.
     */
    public List picList;
    public String baseUrl = "";
    public ImageView backView;
    public TextView titleView;
    /**
     * Number of the first picture in the current batch, not a page count: it runs 1, 16, 31, ...
     * because onLoadMore adds 15 each time.
     */
    public int page = 1;
    public int type = 0;
    public String folder = "";
    /**
     * Highest picture number for the category; it stays 0 for any type without a branch below, and
     * then loadPics adds nothing.
     */
    public int maxCount = 0;
    public AdManager adHelper;

    @Override
    public void handleIntent() {

    }

    @Override
    public int getLayoutId() {
        return R.layout.q;
    }

    @Override
    public void initViews() {
        adjustTitleBar(R.id.N0, 0);
        adHelper = AdManager.getInstance();
        picList = new ArrayList<>();
        backView = findViewById(R.id.f);
        backView.setOnClickListener(this);
        titleView = findViewById(R.id.P0);
        String title = getIntent().getStringExtra("title");
        titleView.setText(title);
        // With no extra the default 0 selects the first branch.
        type = getIntent().getIntExtra("type", 0);
        if (type == 0) {
            maxCount = 545;
            folder = "";
        } else if (type == 1) {
            maxCount = 741;
            folder = "";
        } else if (type == 2) {
            maxCount = 337;
            folder = "";
        } else if (type == 3) {
            maxCount = 121;
            folder = "";
        } else if (type == 4) {
            maxCount = 337;
            folder = "";
        } else if (type == 5) {
            maxCount = 150;
            folder = "";
        } else if (type == 6) {
            maxCount = 374;
            folder = "";
        } else if (type == 7) {
            maxCount = 187;
            folder = "";
        } else if (type == 8) {
            maxCount = 231;
            folder = "";
        } else if (type == 9) {
            maxCount = 283;
            folder = "hh";
        } else if (type == 10) {
            maxCount = 291;
            folder = "";
        } else if (type == 11) {
            maxCount = 181;
            folder = "";
        } else if (type == 12) {
            maxCount = 79;
            folder = "";
        } else if (type == 13) {
            maxCount = 136;
            folder = "";
        } else if (type == 14) {
            maxCount = 76;
            folder = "";
        } else if (type == 20) {
            maxCount = 770;
            folder = "";
        } else if (type == 19) {
            maxCount = 305;
            folder = "";
        }
        // folder is appended with no separator, so for type 9 a picture URL ends in "hh" followed
        // by the number and ".jpg", and for the other types in just the number and ".jpg".
        baseUrl = WallPagerApplication.getHost(context) + "/wp-content/uploads/2025/01/" + folder;

        refreshLayout = findViewById(R.id.G);
        refreshLayout.setDelegate(this);

        RefreshViewHolder refreshViewHolder = new RefreshViewHolder(this, true);
        refreshViewHolder.setPullDownImage(R.mipmap.w);
        refreshViewHolder.setBackgroundColor(R.color.a);
        refreshLayout.setRefreshViewHolder(refreshViewHolder);

        recyclerView = findViewById(R.id.Z);
        GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
        recyclerView.setLayoutManager(layoutManager);
        SpaceItemDecoration itemDecoration = new SpaceItemDecoration(10);
        recyclerView.addItemDecoration(itemDecoration);
        adapter = new PicAdapter(this, picList);
        adapter.setListener(new PicAdapter.OnPicClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Intent intent = new Intent(WallActivity.this, PicActivity.class);
                // position comes from the adapter and indexes picList directly, so the two must
                // hold the same list.
                String url = ((PicItem)picList.get(position)).getUrl();
                intent.putExtra("picPath", url);
                // picName is the last path segment of the URL, for example "7.jpg", or "hh7.jpg"
                // for type 9.
                String[] splits = url.split("/");
                String picName = splits[splits.length - 1];
                Log.e("", " videoName = " + picName);
                intent.putExtra("picName", picName);
                startActivity(intent);
            }
        });
        recyclerView.setAdapter(adapter);
        // Offline, the indicator is closed and nothing is added, so the grid stays empty until a
        // later refresh succeeds.
        if (NetworkUtil.isNetworkAvailable(this)) {
            page = 1;
            loadPics(page);
        } else {
            refreshLayout.endRefreshing();
            Toast.makeText(this, "", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Numbers run from page to page+14 and are capped at maxCount. With maxCount 121 the batches
     * are 1–15, 16–30 and so on up to 106–120, then 121 alone, and from 136 nothing is added. A
     * first batch closes the pull-down indicator at once. Later batches close the load-more footer
     * through handler message 0 after 1500 ms, even when nothing was added.
     */
    public final void loadPics(int page) {
        // A page adds up to 15 pictures, the last page only those up to maxCount
        for (int i = page; i < page + 15 && i <= maxCount; i++ ) {
            picList.add(new PicItem(i + "", baseUrl + String.valueOf(i) + ".jpg"));
        }
        adapter.setPics(picList);
        if (page == 1) {
            refreshLayout.endRefreshing();
        } else {
            handler.sendEmptyMessageDelayed(0, 1500);
        }
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, the main
     * thread, so handleMessage may touch views.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                refreshLayout.endLoadingMore();
            } else if (msg.what == 1) {
                // The ad is shown only when AdManager holds one and reports it loaded.
                if (adHelper.fullScreenVideoAd != null && adHelper.isLoaded) {
                    adHelper.fullScreenVideoAd.showFullScreenVideoAd(WallActivity.this, TTAdConstant.RitScenes.GAME_GIFT_BONUS, null);
                } else {
                    Toast.makeText(context, "", Toast.LENGTH_SHORT).show();
                }
                // onAdClose clears the ad from AdManager, so the check above fails until a new ad
                // is stored there.
                adHelper.fullScreenVideoAd.setFullScreenVideoAdInteractionListener(new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {
                    @Override
                    public void onAdShow() {

                    }

                    @Override
                    public void onAdVideoBarClick() {

                    }

                    @Override
                    public void onAdClose() {
                        adHelper.fullScreenVideoAd = null;
                    }

                    @Override
                    public void onVideoComplete() {

                    }

                    @Override
                    public void onSkippedVideo() {

                    }
                });
                // Stores the current time, formatted by DateUtils, under "fl_show" on every
                // message 1, whether or not an ad was shown.
                PrefsUtil.put(context, "fl_show", DateUtils.formatDate("", System.currentTimeMillis()), true);
            }
        }
    };
    /**
     * Restarts from picture 1 by clearing the shared list and reloading it; offline, only the
     * indicator is closed and the current pictures stay.
     */
    @Override
    public void onRefresh(BGARefreshLayout refreshLayout) {
        if (NetworkUtil.isNetworkAvailable(this)) {
            page = 1;
            picList.clear();
            loadPics(page);
        } else {
            this.refreshLayout.endRefreshing();
            Toast.makeText(this, "", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onLoadMore(BGARefreshLayout refreshLayout) {
        if (NetworkUtil.isNetworkAvailable(this)) {
            page += 15;
            loadPics(page);
        } else {
            this.refreshLayout.endLoadingMore();
            Toast.makeText(this, "", Toast.LENGTH_SHORT).show();
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.f) {
            finish();
        }
    }

    /**
     * Removes the ad from AdManager, so it holds no ad once this screen is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adHelper.fullScreenVideoAd != null) {
            adHelper.fullScreenVideoAd = null;
        }
    }
}
