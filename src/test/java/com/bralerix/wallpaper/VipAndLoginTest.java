/*
 * Robolectric tests cover membership and sign-in: the VIP tab of MainActivity, the WeChat login
 * popup, and WXEntryActivity handling an auth answer against the local server's /sns endpoints.
 * They also cover the order and Alipay result screens, the redeem screen, plan expiry when
 * MainActivity starts, and the paid VIP grid's load-more and pull-to-refresh. State is kept in the
 * user_data and wall_data preference files and read back through pref. AlipayService's answer is
 * static, so tearDown resets it to 0 after tests that set it.
 */
package com.bralerix.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bralerix.wallpaper.activity.GetVipActivity;
import com.bralerix.wallpaper.activity.OrderActivity;
import com.bralerix.wallpaper.activity.PicActivity;
import com.bralerix.wallpaper.alipay.AliPayResultActivity;
import com.bralerix.wallpaper.fragment.VipFragment;
import com.bralerix.wallpaper.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import alipay.AlipayService;
import util.PrefsUtil;

@RunWith(RobolectricTestRunner.class)
public class VipAndLoginTest {

    private TestSupport server;
    private final android.app.Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server = new TestSupport().useAsImageHost();
    }

    @After
    public void tearDown() {
        AlipayService.setAnswer(0);
        server.stop();
    }

    private Object pref(String file, String key, Object def) {
        return PrefsUtil.get(app, file, key, def);
    }

    /**
     * Extra id 1 opens MainActivity on the VIP tab; the idle lets the fragment attach and lay out.
     */
    private MainActivity vipTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("id", 1)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private void serve(String path, String body) {
        server.files.put(path, body.getBytes(StandardCharsets.UTF_8));
    }

    /** Starts WXEntryActivity the way the WeChat client does: the SDK's own channel carries the response. */
    private WXEntryActivity weChatAnswers(SendAuth.Resp resp) {
        // The response is written with the SDK's own toBundle, so WXEntryActivity parses the same
        // fields a client answer carries.
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.content = "weixin://sendresp?appid=YOUR_WECHAT_APP_ID";
        args.bundle = bundle;
        // send must succeed. The intent it starts is recorded on the application and must target
        // WXEntryActivity, which is then built from it.
        assertTrue(MMessageActV2.send(app, args));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(WXEntryActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get();
    }

    /**
     * errCode 0 with a code is a granted answer; -2 with a null code is used below as an answer
     * with no code.
     */
    private static SendAuth.Resp resp(int errCode, String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        return resp;
    }

    @Test
    public void vipTabSendsUnpaidUserToLoginThenToOrder() {
        MainActivity main = vipTab();
        TextView open = main.findViewById(R.id.tv_open_vip);
        assertEquals(View.VISIBLE, open.getVisibility());
        // Unpaid and without a nickname, the click sets loginType 1, shows the login popup and
        // dims the window to alpha 0.5.
        open.performClick();
        assertEquals(1, pref("user_data", "loginType", 0));
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertEquals(0.5f, main.getWindow().getAttributes().alpha, 0f);

        PrefsUtil.put(app, "user_data", "nickname", "Ann");
        popup.dismiss();
        open.performClick();
        assertEquals(OrderActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loginPopupButtonWithoutAndWithWeChatClient() {
        MainActivity main = vipTab();
        main.findViewById(R.id.tv_open_vip).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.U0).performClick();
        // Without the WeChat package installed the popup closes, the window alpha returns to 1.0,
        // a toast explains, and nothing starts.
        assertFalse(popup.isShowing());
        assertEquals(1.0f, main.getWindow().getAttributes().alpha, 0f);
        assertEquals("您的设备未安装微信客户端", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        // Once the package is present, the button sends an auth request to it with command type 1
        // and the snsapi_userinfo scope.
        shadowOf(app.getPackageManager()).installPackage(weChat);
        main.findViewById(R.id.tv_open_vip).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.U0).performClick();
        Intent req = shadowOf(app).getNextStartedActivity();
        assertEquals("com.tencent.mm", req.getComponent().getPackageName());
        assertEquals(1, req.getIntExtra("_wxapi_command_type", 0));
        assertEquals("snsapi_userinfo", req.getStringExtra("_wxapi_sendauth_req_scope"));
    }

    @Test
    public void weChatAnswerSignsInShowsUserAndOpensOrder() {
        // The three endpoints chain: the code buys a token, the check returns errcode 0, then user
        // info is fetched with the same token and openid.
        serve("/sns/oauth2/access_token", "{\"openid\":\"o1\",\"access_token\":\"t1\",\"refresh_token\":\"r1\",\"scope\":\"snsapi_userinfo\"}");
        serve("/sns/auth", "{\"errcode\":0,\"errmsg\":\"ok\"}");
        serve("/sns/userinfo", "{\"nickname\":\"小明\",\"headimgurl\":\"https://thirdwx.qlogo.cn/h/1.png\"}");
        MainActivity main = vipTab();
        main.findViewById(R.id.tv_open_vip).performClick();
        // The earlier open-VIP click left loginType 1, which makes the finished login start
        // OrderActivity; the next test starts without it and sees none.
        shadowOf(app).getLatestPopupWindow().dismiss();
        main.findViewById(R.id.B).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        WXEntryActivity entry = weChatAnswers(resp(0, "CODE1"));
        // The sign-in calls run off the main thread, so the test polls until the order screen has
        // been started.
        TestSupport.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertTrue(entry.isFinishing());
        assertTrue(server.requested("/sns/oauth2/access_token?appid=YOUR_WECHAT_APP_ID&secret=YOUR_WECHAT_APP_SECRET&code=CODE1&grant_type=authorization_code"));
        assertTrue(server.requested("/sns/auth?access_token=t1&openid=o1"));
        assertTrue(server.requested("/sns/userinfo?access_token=t1&openid=o1"));
        assertEquals("小明", pref("user_data", "nickname", ""));
        assertEquals("https://thirdwx.qlogo.cn/h/1.png", pref("user_data", "headimgurl", ""));
        assertEquals("小明", ((TextView) main.findViewById(R.id.R0)).getText().toString());
        assertEquals(OrderActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void expiredTokenTakesRefreshPathAndLoginType0OpensNoOrder() {
        // errcode 42001 from the check sends the flow to the refresh endpoint. Its o2 and t2 then
        // replace o1 and t1 in the user info request.
        serve("/sns/oauth2/access_token", "{\"openid\":\"o1\",\"access_token\":\"t1\",\"refresh_token\":\"r1\",\"scope\":\"s\"}");
        serve("/sns/auth", "{\"errcode\":42001,\"errmsg\":\"expired\"}");
        serve("/sns/oauth2/refresh_token", "{\"openid\":\"o2\",\"access_token\":\"t2\",\"refresh_token\":\"r2\",\"scope\":\"s\"}");
        serve("/sns/userinfo", "{\"nickname\":\"Bob\",\"headimgurl\":\"https://thirdwx.qlogo.cn/h/2.png\"}");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        weChatAnswers(resp(0, "CODE2"));
        TestSupport.waitFor(() -> "Bob".equals(pref("user_data", "nickname", "")));
        assertTrue(server.requested("/sns/oauth2/refresh_token?appid=YOUR_WECHAT_REFRESH_APP_ID&grant_type=refresh_token&refresh_token=r1"));
        assertTrue(server.requested("/sns/userinfo?access_token=t2&openid=o2"));
        // MainActivity was opened without the tab click, so loginType is 0 and no order screen
        // follows the sign-in.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void answerWithoutCodeEndsInCode90() {
        Robolectric.buildActivity(MainActivity.class).setup();
        WXEntryActivity entry = weChatAnswers(resp(-2, null));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(entry.isFinishing());
        // With no code the entry screen logs this message and finishes. The prefix "/sns" matches
        // any endpoint, so no call was made.
        assertTrue(ShadowLog.getLogsForTag("WallLog").stream().anyMatch(l -> l.msg.equals("code未获取")));
        assertFalse(server.requested("/sns"));
    }

    @Test
    public void purchaseStoresPlanAndPayResult() {
        OrderActivity order = Robolectric.buildActivity(OrderActivity.class).setup().get();
        // The year plan stores save_data 1 and the lifetime plan stores 2, as the checks below
        // show.
        order.findViewById(R.id.rb_year).performClick();
        order.findViewById(R.id.tv_pay).performClick();
        assertEquals(1, pref("wall_data", "save_data", -1));
        Intent unpaid = shadowOf(order).getNextStartedActivity();
        // AlipayService answers 0 by default, so payBack is 0, pay_result becomes false, and the
        // failure text and toast show.
        assertEquals(0, unpaid.getIntExtra("payBack", -1));
        AliPayResultActivity failed = Robolectric.buildActivity(AliPayResultActivity.class, unpaid).setup().get();
        assertEquals(false, pref("wall_data", "pay_result", true));
        assertEquals("支付失败", ((TextView) failed.findViewById(R.id.F0)).getText().toString());
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());

        AlipayService.setAnswer(1);
        order.findViewById(R.id.rb_forever).performClick();
        order.findViewById(R.id.tv_pay).performClick();
        assertEquals(2, pref("wall_data", "save_data", -1));
        // Read before the result screen is built, since that screen stores vip_day as the current
        // time in milliseconds.
        long before = System.currentTimeMillis();
        AliPayResultActivity paid = Robolectric.buildActivity(AliPayResultActivity.class, shadowOf(order).getNextStartedActivity()).setup().get();
        assertEquals(true, pref("wall_data", "pay_result", false));
        long vipDay = Long.parseLong((String) pref("wall_data", "vip_day", "0"));
        assertTrue(vipDay >= before && vipDay <= System.currentTimeMillis());
        assertEquals("支付成功", ((TextView) paid.findViewById(R.id.F0)).getText().toString());
        paid.findViewById(R.id.f).performClick();
        assertTrue(paid.isFinishing());
        order.findViewById(R.id.f).performClick();
        assertTrue(order.isFinishing());
    }

    @Test
    public void wrongRedeemCodeGrantsNothing() {
        GetVipActivity redeem = Robolectric.buildActivity(GetVipActivity.class).setup().get();
        ((EditText) redeem.findViewById(R.id.et_code)).setText("not-a-code");
        // A wrong code shows a toast and leaves pay_result and save_data at their defaults.
        redeem.findViewById(R.id.btn_redeem).performClick();
        assertEquals("兑换码无效，请重新输入", ShadowToast.getTextOfLatestToast());
        assertEquals(false, pref("wall_data", "pay_result", false));
        assertEquals(-1, pref("wall_data", "save_data", -1));
        redeem.findViewById(R.id.iv_back).performClick();
        assertTrue(redeem.isFinishing());
    }

    @Test
    public void expiryOnStartEndsMonthAndYearPlansButNotLifetime() {
        long day = 24L * 60 * 60 * 1000;
        // Each row is a plan, a number of days since purchase, and whether pay_result should
        // survive. Plan 0 ends between 29 and 31 days, plan 1 between 364 and 366, and plan 2 is
        // still active at 3000.
        Object[][] cases = {{0, 31, false}, {0, 29, true}, {1, 366, false}, {1, 364, true}, {2, 3000, true}};
        for (Object[] c : cases) {
            PrefsUtil.put(app, "wall_data", "pay_result", true);
            PrefsUtil.put(app, "wall_data", "save_data", c[0]);
            // day is a long, so (int) c[1] * day is long arithmetic. For example, 3000 * 86400000
            // = 259200000000 fits, where int math would overflow.
            PrefsUtil.put(app, "wall_data", "vip_day", (System.currentTimeMillis() - (int) c[1] * day) + "");
            // A new MainActivity per case runs the expiry check on its start.
            Robolectric.buildActivity(MainActivity.class).setup();
            assertEquals("plan " + c[0] + ", " + c[1] + " days", c[2], pref("wall_data", "pay_result", false));
        }
    }

    @Test
    public void paidUserSeesVipGridThatRefreshesAndLoadsMore() {
        TestSupport.becomePaid();
        MainActivity main = vipTab();
        VipFragment vip = (VipFragment) main.currentFragment;
        assertEquals(View.GONE, main.findViewById(R.id.tv_open_vip).getVisibility());
        RecyclerView grid = main.findViewById(R.id.rv_vip);
        // The first page holds 15 pictures on the test host, named vip1 upward.
        assertEquals(15, grid.getAdapter().getItemCount());
        assertEquals(server.host + "/wp-content/uploads/2025/01/vip1.jpg", vip.picList.get(0).getUrl());
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent pic = shadowOf(main).getNextStartedActivity();
        assertEquals(PicActivity.class.getName(), pic.getComponent().getClassName());
        assertEquals(vip.picList.get(0).getUrl(), pic.getStringExtra("picPath"));
        // picName is the file name from the URL, here vip1.jpg.
        assertEquals("vip1.jpg", pic.getStringExtra("picName"));

        // Scrolling to the end loads the next 15, so the list ends with vip30 at index 29.
        grid.scrollBy(0, 100000);
        assertEquals(30, grid.getAdapter().getItemCount());
        assertEquals(server.host + "/wp-content/uploads/2025/01/vip30.jpg", vip.picList.get(29).getUrl());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        vip.limit = 40;
        grid.scrollBy(0, -100000);
        grid.scrollBy(0, 100000);
        assertEquals(30, grid.getAdapter().getItemCount());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        grid.scrollBy(0, -100000);
        View layout = main.findViewById(R.id.refresh_layout);
        // A downward drag from y 10 to 400 at x 100 on the refresh layout starts a refresh, which
        // puts the list back to the first page of 15.
        for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 60}, {MotionEvent.ACTION_MOVE, 400}, {MotionEvent.ACTION_UP, 400}}) {
            layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], 100, e[1], 0));
        }
        assertEquals(15, grid.getAdapter().getItemCount());
    }
}
