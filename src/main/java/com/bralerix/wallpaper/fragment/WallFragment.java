/*
 * Builds the home screen: a carousel of four bundled banners, a three-column grid of twelve
 * randomly chosen wallpaper URLs, and shortcut buttons that open other screens. initViews does all
 * the setup once. That includes a timer, gated on time and payment, after which the handler shows
 * a rule dialog leading to the order screen. Clicks from the buttons, the VIP area and the login
 * popup all go through onClick, which dispatches on view id, while carousel taps go through
 * onCarouselClick. The tv_action button is forwarded to an ActionListener that the host supplies
 * through setActionListener.
 */
package com.bralerix.wallpaper.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bralerix.wallpaper.R;
import com.bralerix.wallpaper.WallPagerApplication;
import com.bralerix.wallpaper.activity.DyActivity;
import com.bralerix.wallpaper.activity.HeaderListActivity;
import com.bralerix.wallpaper.activity.OrderActivity;
import com.bralerix.wallpaper.activity.PicActivity;
import com.bralerix.wallpaper.activity.SearchActivity;
import com.bralerix.wallpaper.activity.SongListActivity;
import com.bralerix.wallpaper.activity.WallActivity;
import com.bralerix.wallpaper.adapter.MovisAdapter;
import com.bralerix.wallpaper.base.BaseFragment;
import com.bralerix.wallpaper.util.SpaceItemDecoration;
import com.bralerix.wallpaper.widget.carousel.CarouselFragment;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import manager.AdManager;

import util.DateUtils;
import util.PrefsUtil;

import dialog.RuleDialog2;
import dialog.LoginPopup;

public class WallFragment extends BaseFragment implements CarouselFragment.OnCarouselClickListener, View.OnClickListener {

    public CarouselFragment carousel;
    public MovisAdapter adapter;
    /**
     * Filled once in initViews with 12 URLs; the adapter and the item click both read this same
     * list by position.
     */
    public List<String> imageUrls;
    public RecyclerView recyclerView;

    public TextView actionButton, dyButton, hotButton, headerButton, songListButton, searchButton;
    public RelativeLayout loginLayout;
    public LoginPopup loginPopup;
    public IWXAPI wxApi;
    /**
     * Obtained only when the unpaid-after-cutoff branch of initViews runs; otherwise it stays
     * null.
     */
    public AdManager adManager;

    /**
     * Stays null until setActionListener is called; until then, tv_action clicks do nothing.
     */
    public ActionListener actionListener;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        adjustTitleBar(view, R.id.title_bar, 0);
        initViews(view);
        return view;
    }

    public final void initViews(View view) {

        /**
         * 判断是否有支付权限
         */
        String endTime = "2025-03-04";
        long currentTime = System.currentTimeMillis();

        boolean payStatus = (boolean) PrefsUtil.get(context, "wall_data", "pay_result", false);

        // Same check as the VIP fragment: the cutoff date is converted to seconds and scaled by
        // 1000 to compare with milliseconds.
        boolean firstOpen = currentTime > 1000L * DateUtils.dateToSeconds("yyyy-MM-dd", endTime);

        // The rule-dialog timer is scheduled only for users who have not paid once the cutoff has
        // passed.
        if (!payStatus && firstOpen) {

            adManager = AdManager.getInstance();

            boolean firstRule = (boolean) PrefsUtil.get(context, "wall_data", "firstRule", false);

            // A stored firstRule of true shortens the wait to 5 s and false waits 10 s. The
            // handler re-reads the flag, though, and shows nothing if it is still false then.
            if (firstRule) {
                handler.sendEmptyMessageDelayed(0, 5000);
            } else {
                handler.sendEmptyMessageDelayed(0, 10000);
            }

        }

        imageUrls = new ArrayList<>();
        Random random = new Random();
        // Runs for i = 1 to 12, so the grid always holds 12 entries.
        for (int i = 1; i < 13; i++) {
            // nextInt(869) yields 0 to 868 inclusive; draws are independent, so the same picture
            // can appear more than once.
            int randomInt = random.nextInt(869);
            Log.e("AppLog", "index = " + randomInt);

            String url = WallPagerApplication.getHost(context) + "/wp-content/uploads/2025/01/zx" + randomInt + ".jpg";
            imageUrls.add(url);
        }

        // Needed by the U0 branch of onClick, which checks for the client and sends the
        // authorization request.
        wxApi = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID", false);


        // The carousel is a child fragment declared in the layout, so it is looked up through the
        // child fragment manager after inflation.
        carousel = (CarouselFragment) getChildFragmentManager().findFragmentById(R.id.carousel);
        carousel.setCornerRadius(8.0f);

        recyclerView = view.findViewById(R.id.rv_wall);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(context, 3);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.addItemDecoration(new SpaceItemDecoration(10));
        adapter = new MovisAdapter(context, imageUrls);
        adapter.setOnItemClickListener(new MovisAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                Intent intent = new Intent(getContext(), PicActivity.class);
                String pathUrl = imageUrls.get(position);
                intent.putExtra("picPath", pathUrl);
                String[] strings = pathUrl.split("/");
                String picName = strings[strings.length - 1];
                Log.e("AppLog", " videoName = " + picName);
                intent.putExtra("picName", picName);
                startActivity(intent);

            }
        });
        recyclerView.setAdapter(adapter);



        // Four title entries are paired with six images: banners 1 to 3 are preceded by banner4
        // and followed by banner4 and banner1 again.
        Object titles[] = new Object[]{"123", "123", "123", "123"};
        List<Object> images = new ArrayList<>();
        // Each banner is decoded once, and the same Bitmap object is added twice where it repeats.
        Bitmap bitmap1 = BitmapFactory.decodeResource(getResources(), R.mipmap.banner1);
        Bitmap bitmap2 = BitmapFactory.decodeResource(getResources(), R.mipmap.banner2);
        Bitmap bitmap3 = BitmapFactory.decodeResource(getResources(), R.mipmap.banner3);
        Bitmap bitmap4 = BitmapFactory.decodeResource(getResources(), R.mipmap.banner4);
        images.add(bitmap4);
        images.add(bitmap1);
        images.add(bitmap2);
        images.add(bitmap3);
        images.add(bitmap4);
        images.add(bitmap1);
        carousel.setData(titles, R.drawable.carousel_placeholder, images);
        carousel.setOnCarouselClickListener(this);

        dyButton = view.findViewById(R.id.tv_dy);
        hotButton = view.findViewById(R.id.tv_hot);
        headerButton = view.findViewById(R.id.tv_header);
        songListButton = view.findViewById(R.id.tv_song_list);
        actionButton = view.findViewById(R.id.tv_action);

        loginLayout = view.findViewById(R.id.rl_vip);
        loginLayout.setOnClickListener(this);

        actionButton.setOnClickListener(this);
        dyButton.setOnClickListener(this);
        hotButton.setOnClickListener(this);
        headerButton.setOnClickListener(this);
        songListButton.setOnClickListener(this);
        searchButton = view.findViewById(R.id.tv_search);
        searchButton.setOnClickListener(this);
    }

    @Override
    public void onCarouselClick(int position) {

        // Only positions 1 to 4 open a screen and any other position is ignored; positions 1, 2
        // and 4 open WallActivity with a title and numeric type, and 3 opens the song list.
        if (position == 1) {
            Intent intent = new Intent(getActivity(), WallActivity.class);
            intent.putExtra("title", "最新");
            intent.putExtra("type", 19);
            startActivity(intent);

        } else if (position == 2) {
            Intent intent = new Intent(getActivity(), WallActivity.class);
            intent.putExtra("title", "美女");
            intent.putExtra("type", 1);
            startActivity(intent);
        } else if (position == 3) {

            Intent intent = new Intent(getActivity(), SongListActivity.class);
            startActivity(intent);

        } else if (position == 4) {

            Intent intent = new Intent(getActivity(), WallActivity.class);
            intent.putExtra("title", "文字");
            intent.putExtra("type", 5);
            startActivity(intent);

        }
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.tv_dy) {
            startActivity(new Intent(getActivity(), DyActivity.class));

        } else if (v.getId() == R.id.tv_hot) {

            Intent intent = new Intent(getActivity(), WallActivity.class);
            intent.putExtra("title", "热门");
            intent.putExtra("type", 20);
            startActivity(intent);

        } else if (v.getId() == R.id.tv_header) {
            Intent intent = new Intent(getActivity(), HeaderListActivity.class);
            startActivity(intent);

        } else if (v.getId() == R.id.tv_song_list) {
            Intent intent = new Intent(getActivity(), SongListActivity.class);
            startActivity(intent);
        } else if (v.getId() == R.id.tv_action) {

            // The click is forwarded only when a listener has been set.
            if (actionListener != null) {
                actionListener.onClick();
            }

        } else if (v.getId() == R.id.tv_search) {

            Intent intent = new Intent(getActivity(), SearchActivity.class);
            startActivity(intent);

        } else if (v.getId() == R.id.rl_vip) {

            // Same login gate as the VIP fragment: loginType is stored as 1, then an empty
            // nickname shows the login popup and a non-empty one opens the order screen.
            PrefsUtil.put(context, "user_data", "loginType", 1);
            String wxName = (String) PrefsUtil.get(context, "user_data", "nickname", "");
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
            // Closes the popup before the installed-client check, so it is dismissed whether or
            // not a request is sent.
            loginPopup.dismiss();
            if (!wxApi.isWXAppInstalled()) {
                Toast.makeText(getContext(), "您的设备未安装微信客户端", Toast.LENGTH_SHORT).show();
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

    // Shows the rule dialog once the delay scheduled in initViews has passed
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // The flag is read again when the message arrives, so a change made during the 5 or 10
            // s delay decides whether the dialog appears.
            boolean firstRule = (boolean) PrefsUtil.get(context, "wall_data", "firstRule", false);

            if (firstRule) {
                // Confirming the dialog opens the order screen.
                RuleDialog2 ruleDialog = new RuleDialog2(context, new RuleDialog2.RuleDialogListener() {
                    @Override
                    public void onConfirm(Dialog dialog) {
                        Intent intent1 = new Intent(getActivity(), OrderActivity.class);
                        startActivity(intent1);
                    }
                });

                ruleDialog.show();

            }

        }
    };

    /**
     * Lets the hosting screen react to the tv_action button without this fragment deciding what
     * that button does.
     */
    public interface ActionListener {

        void onClick();
    }

    /**
     * Replaces any earlier listener; passing null makes tv_action clicks do nothing.
     */
    public void setActionListener(ActionListener listener) {

        actionListener = listener;

    }

}
