/*
 * Shows a three-column grid of VIP wallpaper thumbnails and keeps it behind a login and payment
 * check. The picture URLs are built locally from a running index rather than fetched. onCreateView
 * inflates the layout, and initViews wires the WeChat API, the refresh layout, the grid and item
 * clicks. onStart, onRefresh and onLoadMore all lead into loadPics, which appends up to 15 items
 * to the shared picList and ends the matching refresh indicator. pageIndex is shared state:
 * refreshes reset it to 1 and clear the list, while load-more advances it by 15.
 */
package com.bralerix.wallpaper.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bralerix.wallpaper.R;
import com.bralerix.wallpaper.WallPagerApplication;
import com.bralerix.wallpaper.activity.OrderActivity;
import com.bralerix.wallpaper.activity.PicActivity;
import com.bralerix.wallpaper.adapter.PicAdapter;
import com.bralerix.wallpaper.base.BaseFragment;
import com.bralerix.wallpaper.util.SpaceItemDecoration;
import com.bralerix.wallpaper.widget.refresh.BGARefreshLayout;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.List;

import bean.PicItem;

import util.DateUtils;
import util.NetworkUtil;
import util.PrefsUtil;

import dialog.LoginPopup;

import refresh.RefreshViewHolder;

public class VipFragment extends BaseFragment implements BGARefreshLayout.RefreshDelegate, View.OnClickListener {


    public PicAdapter picAdapter;
    public RecyclerView recyclerView;
    public BGARefreshLayout refreshLayout;
    public List<PicItem> picList;
    /**
     * First index of the most recently requested page; it starts at 1 and grows in steps of 15 (1,
     * 16, 31, ...).
     */
    public int pageIndex = 1;
    /**
     * Host plus folder prefix; each picture URL is this prefix followed by its index and ".jpg".
     */
    public String imgPath = "";
    public TextView loginButton;
    public LoginPopup loginPopup;
    public IWXAPI wxApi;



    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bgm, container, false);
        adjustTitleBar(view, R.id.title_bar, 0);
        initViews(view);
        return view;
    }

    public final void initViews(View view) {
        // Created here, before any click can arrive, because the authorization branch of onClick
        // calls wxApi directly.
        wxApi = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID", false);

        loginButton = view.findViewById(R.id.tv_open_vip);
        loginButton.setOnClickListener(this);

        // Created once; the same list instance is handed to PicAdapter and later cleared and
        // refilled in place by refreshes and loads.
        picList = new ArrayList<>();

        // folder is declared further down, but field initializers run at construction, so it
        // already holds "vip" here and the prefix ends in "vip".
        imgPath = WallPagerApplication.getHost(context) + "/wp-content/uploads/2025/01/"+folder;

        refreshLayout = view.findViewById(R.id.refresh_layout);
        refreshLayout.setDelegate(this);
        RefreshViewHolder refreshViewHolder = new RefreshViewHolder(getContext(),true);
        refreshViewHolder.setLoadingImage(R.mipmap.ic_refresh_loading);
        refreshViewHolder.setTextColor(R.color.refresh_text);
        refreshLayout.setRefreshViewHolder(refreshViewHolder);
        recyclerView = view.findViewById(R.id.rv_vip);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 3);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.addItemDecoration(new SpaceItemDecoration(10));
        picAdapter = new PicAdapter(getContext(), picList);
        picAdapter.setListener(new PicAdapter.OnPicClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                Intent intent = new Intent(getContext(), PicActivity.class);
                // The position indexes picList directly, so this relies on the adapter showing
                // that same list in the same order.
                String pathUrl = picList.get(position).getUrl();
                intent.putExtra("picPath", pathUrl);
                // The picture name is the last "/"-separated segment, e.g. a URL ending in
                // "/vip12.jpg" gives "vip12.jpg".
                String[] str = pathUrl.split("/");
                String picName = str[str.length - 1];
                Log.e("AppLog", " videoName = " +picName);
                intent.putExtra("picName", picName);
                startActivity(intent);

            }
        });

        recyclerView.setAdapter(picAdapter);
    }

    /**
     * Read only when initViews builds imgPath, so changing it afterwards does not alter URLs
     * already built.
     */
    public String folder = "vip";
    /**
     * Upper bound used by loadPics; with 15 per page, the last page that can be added starts at
     * 976 (976 + 15 = 991 < 1000), and from 991 on nothing is added.
     */
    public int limit = 1000;

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.tv_open_vip) {
            // loginType is stored as 1 before the nickname check, so it is set on both branches.
            PrefsUtil.put(context, "user_data", "loginType", 1);
            String wxName = (String) PrefsUtil.get(context, "user_data", "nickname", "");
            // An empty stored nickname counts as not logged in and opens the login popup;
            // otherwise the user goes straight to the order screen.
            if (TextUtils.isEmpty(wxName)) {
                // The fragment is passed to the popup; the U0 branch below dismisses this same
                // instance, so it relies on this branch having created it first.
                loginPopup = new LoginPopup(getActivity(), this);
                loginPopup.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
                loginPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        // Restores full opacity when the popup closes, however it is dismissed.
                        loginPopup.setBackgroundAlpha(getActivity(), 1.0f);
                    }
                });
            } else {
                Intent intent = new Intent(getActivity(), OrderActivity.class);
                startActivity(intent);
            }

        } else if (v.getId() == R.id.U0) {
            loginPopup.dismiss();
            // Without the WeChat client installed, no authorization request is sent and a short
            // toast is shown instead.
            if (!wxApi.isWXAppInstalled()) {
                Toast.makeText(context, "您的设备未安装微信客户端", Toast.LENGTH_SHORT).show();
            } else {
                SendAuth.Req req = new SendAuth.Req();
                // Asks for the user-info scope; the SDK returns the state string unchanged with
                // the authorization response.
                req.scope = "snsapi_userinfo";
                req.state = "wechat_sdk_demo_test";
                wxApi.sendReq(req);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        /**
         * 判断是否有支付权限
         */
        String endTime = "2025-02-27";
        // The cutoff date is converted to seconds and scaled by 1000 to compare with milliseconds;
        // before the cutoff, the grid loads for everyone and the button stays hidden.
        boolean firstOpen = System.currentTimeMillis() > 1000L * DateUtils.dateToSeconds("yyyy-MM-dd", endTime);
        if (firstOpen) {
            // After the cutoff, pictures load only when the stored pay_result is true; otherwise
            // only the open-VIP button is shown and the grid is left as it was.
            boolean payResult = (boolean) PrefsUtil.get(context, "wall_data", "pay_result", false);
            if (!payResult) {
                loginButton.setVisibility(View.VISIBLE);
            } else {
                loginButton.setVisibility(View.GONE);
                if (NetworkUtil.isNetworkAvailable(getContext())) {
                    // onStart runs every time the fragment becomes visible, so the list is rebuilt
                    // from index 1 each time rather than appended to.
                    pageIndex = 1;
                    picList.clear();
                    loadPics(pageIndex);
                } else {
                    // Ends the refresh indicator so it does not keep running when no load was
                    // started.
                    refreshLayout.endRefreshing();
                    Toast.makeText(getContext(), "网络异常，请检查网络", Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            loginButton.setVisibility(View.GONE);
            if (NetworkUtil.isNetworkAvailable(getContext())) {
                pageIndex = 1;
                picList.clear();
                loadPics(pageIndex);
            } else {
                refreshLayout.endRefreshing();
                Toast.makeText(getContext(), "网络异常，请检查网络", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onRefresh(BGARefreshLayout bgaRefreshLayout) {

        if (NetworkUtil.isNetworkAvailable(getContext())) {
            // Pull-to-refresh restarts from index 1 and clears the list in place, so the adapter
            // briefly shares the emptied list before loadPics refills it.
            pageIndex = 1;
            picList.clear();
            loadPics(pageIndex);

        } else {
            refreshLayout.endRefreshing();
            Toast.makeText(getContext(), "网络异常，请检查网络", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onLoadMore(BGARefreshLayout bgaRefreshLayout) {
        if (NetworkUtil.isNetworkAvailable(getContext())) {
            // Advances to the next block of 15, e.g. 1 → 16 → 31; the index keeps growing even
            // after loadPics stops adding items at the limit.
            pageIndex = pageIndex + 15;
            loadPics(pageIndex);
        } else {
            refreshLayout.endLoadingMore();
            Toast.makeText(getContext(), "网络异常，请检查网络", Toast.LENGTH_SHORT).show();
        }
        return false;
    }

    /**
     * Message 0 ends the load-more indicator; loadPics posts it with a 1500 ms delay for every
     * page after the first.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    refreshLayout.endLoadingMore();
                    break;
            }

        }
    };

    /**
     * Appends items for indexes pageIndex through pageIndex + 14, e.g. pageIndex 16 gives ids "16"
     * to "30" with URLs imgPath + "16.jpg" to imgPath + "30.jpg".
     */
    public final void loadPics(int pageIndex) {
        // A page is only added while it lies fully below the limit
        for (int i = pageIndex; (i < pageIndex + 15) && (pageIndex + 15 < limit); i++) {
            // Each item takes its index as id text and the prefix-plus-index URL.
            PicItem item = new PicItem(i + "", imgPath + i + ".jpg");
            picList.add(item);
        }

        // The whole list is passed each time, not just the newly added items.
        picAdapter.setPics(picList);

        // Index 1 comes from onStart or onRefresh and ends the pull-down indicator at once; later
        // pages end the load-more indicator through the handler after the delay.
        if (pageIndex == 1) {
            refreshLayout.endRefreshing();
        } else {
            handler.sendEmptyMessageDelayed(0, 1500);
        }
    }
}
