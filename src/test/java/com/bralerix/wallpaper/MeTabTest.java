/*
 * Tests AboutFragment inside MainActivity and the screens it opens: the user shown from stored
 * preferences, membership labels, which clicks need a login, the clipboard and policy links, and
 * the feedback, settings, web and help activities. meTab builds a fresh MainActivity, clicks the
 * view with id B, which must leave AboutFragment as currentFragment, and stores the controller in
 * main. next() and the lifecycle calls reuse that controller, so meTab must run first in any test
 * that uses them. User state sits under the "user_data" preferences written through PrefsUtil.
 * Tests change it, then make the fragment refresh with a broadcast or a stop–restart cycle.
 */
package com.bralerix.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralerix.wallpaper.activity.HelpActivity;
import com.bralerix.wallpaper.activity.OpinBackActivity;
import com.bralerix.wallpaper.activity.OrderActivity;
import com.bralerix.wallpaper.activity.SettingActivity;
import com.bralerix.wallpaper.activity.WebViewActivity;
import com.bralerix.wallpaper.fragment.AboutFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import util.PrefsUtil;

@RunWith(RobolectricTestRunner.class)
public class MeTabTest {

    /**
     * Saved as headimgurl and later searched for as "uri=" + AVATAR + "," in the string form of
     * the avatar's image controller.
     */
    private static final String AVATAR = "https://thirdwx.qlogo.cn/mmopen/a/132";
    private final Application app = RuntimeEnvironment.getApplication();
    private TestSupport server;
    /**
     * Only meTab sets this field; tests that build their activity with setupActivity leave it
     * null, and a call to next() would then throw NullPointerException.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        server = new TestSupport().useAsImageHost();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AboutFragment meTab() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.B).performClick();
        idle();
        return (AboutFragment) main.get().currentFragment;
    }

    private static String text(Object screen, int id) {
        // Activities are searched from their decor view, and anything else is cast to
        // AboutFragment; any other screen type throws ClassCastException, and an id that is not
        // found gives a NullPointerException.
        View root = screen instanceof Activity ? ((Activity) screen).getWindow().getDecorView() : ((AboutFragment) screen).getView();
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void click(AboutFragment me, int id) {
        me.getView().findViewById(id).performClick();
    }

    private Intent next() {
        return shadowOf(main.get()).getNextStartedActivity();
    }

    private static void assertOpens(Intent intent, Class<?> screen) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    /**
     * Writes both keys together; saveUser("", "") is what the tests use to put the user back into
     * the logged-out state.
     */
    private void saveUser(String nickname, String avatar) {
        PrefsUtil.put(app, "user_data", "nickname", nickname);
        PrefsUtil.put(app, "user_data", "headimgurl", avatar);
    }

    @Test
    public void meTabShowsTheUserAndRefreshesOnBroadcastAndStart() {
        AboutFragment me = meTab();
        assertEquals("未登录", text(me, R.id.R0));
        // getCreatedFromResId reports the resource the drawable was built from; logged out, it
        // must be R.mipmap.j.
        assertEquals(R.mipmap.j, shadowOf(me.avatar.getDrawable()).getCreatedFromResId());
        saveUser("Lin", AVATAR);
        // The showUser broadcast makes the fragment read the preferences again; idle lets the
        // receiver run before the text is checked.
        app.sendBroadcast(new Intent("showUser"));
        idle();
        assertEquals("Lin", text(me, R.id.R0));
        assertTrue(String.valueOf(me.avatar.getController()).contains("uri=" + AVATAR + ","));
        saveUser("", "");
        // No broadcast is sent this time: the restart alone must bring the tab back to the
        // logged-out text and avatar.
        main.pause().stop().restart().resume();
        idle();
        assertEquals("未登录", text(me, R.id.R0));
        assertEquals(R.mipmap.j, shadowOf(me.avatar.getDrawable()).getCreatedFromResId());

        main.recreate(); // the old view's receiver goes with it; the new view has its own
        main.get().findViewById(R.id.B).performClick();
        idle();
        // Exactly one showUser receiver may stay registered after recreate and the fresh click; a
        // count of 2 would mean the old view's receiver was still registered.
        assertEquals(1, shadowOf(app).getRegisteredReceivers().stream().filter(r -> r.intentFilter.hasAction("showUser")).count());
    }

    @Test
    public void membershipShowsByPaymentAndPlan() {
        AboutFragment me = meTab();
        assertEquals("开通会员", text(me, R.id.S0));
        assertEquals(View.GONE, me.getView().findViewById(R.id.m0).getVisibility());
        assertEquals(View.GONE, me.getView().findViewById(R.id.r).getVisibility());
        // Once paid, save_data in wall_data picks the label: 0, 1 and 2 give the entries of plans
        // in order, so plan 1 shows 年会员.
        TestSupport.becomePaid();
        String[] plans = {"月会员", "年会员", "永久会员"};
        for (int plan = 0; plan < plans.length; plan++) {
            PrefsUtil.put(app, "wall_data", "save_data", plan);
            // Each new plan value is only shown after a stop–restart–resume.
            main.pause().stop().restart().resume();
            idle();
            assertEquals("我的会员", text(me, R.id.S0));
            assertEquals(plans[plan], text(me, R.id.m0));
            assertEquals(View.VISIBLE, me.getView().findViewById(R.id.m0).getVisibility());
            assertEquals(View.VISIBLE, me.getView().findViewById(R.id.r).getVisibility());
        }
    }

    @Test
    public void loggedOutRowsOpenTheLoginPopup() {
        AboutFragment me = meTab();
        // While logged out, each of the four rows must show loginPopup and start no activity;
        // dismissing the popup clears the way for the next row.
        for (int row : new int[]{R.id.L, R.id.S, R.id.V, R.id.M}) {
            click(me, row);
            assertTrue(me.loginPopup.isShowing());
            me.loginPopup.dismiss();
            assertNull(next());
        }
        // The default -1 would come back if loginType were never written; after the rows it must
        // read 0.
        assertEquals(0, PrefsUtil.get(app, "user_data", "loginType", -1));
    }

    @Test
    public void loggedInRowsOpenTheirScreens() {
        AboutFragment me = meTab();
        saveUser("Lin", AVATAR);
        click(me, R.id.L);
        assertOpens(next(), OpinBackActivity.class);
        click(me, R.id.V);
        assertOpens(next(), OrderActivity.class);
        // Opening the order screen stores loginType 1, and the click on M afterwards sets it back
        // to 0.
        assertEquals(1, PrefsUtil.get(app, "user_data", "loginType", -1));
        click(me, R.id.S);
        assertOpens(next(), SettingActivity.class);
        click(me, R.id.M);
        assertEquals(0, PrefsUtil.get(app, "user_data", "loginType", -1));
        // Logged in, M only shows a toast with the nickname, starts nothing and never creates the
        // popup, so loginPopup stays null.
        assertEquals("已登录账号：Lin", ShadowToast.getTextOfLatestToast());
        assertNull(next());
        assertNull(me.loginPopup);
    }

    @Test
    public void emailIsCopiedAndPolicyPagesOpen() {
        AboutFragment me = meTab();
        click(me, R.id.I);
        assertEquals("feedback@mail.example", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast());
        // Both policy rows open WebViewActivity and differ only in the url and title extras; the
        // first url points at a page packaged in assets.
        click(me, R.id.r0);
        Intent page = next();
        assertOpens(page, WebViewActivity.class);
        assertEquals("file:///android_asset/yh.html", page.getStringExtra("url"));
        assertEquals("服务政策", page.getStringExtra("title"));
        click(me, R.id.V0);
        page = next();
        assertOpens(page, WebViewActivity.class);
        assertEquals("https://docs.example/wp-content/uploads/2024/11/wallpaper.html", page.getStringExtra("url"));
        assertEquals("隐私协议", page.getStringExtra("title"));
    }

    @Test
    public void feedbackThanksAndCloses() {
        OpinBackActivity feedback = Robolectric.setupActivity(OpinBackActivity.class);
        // The views with ids a and f both finish the screen, but only the click on a shows the
        // thank-you toast.
        feedback.findViewById(R.id.a).performClick();
        assertEquals("感谢您的宝贵意见", ShadowToast.getTextOfLatestToast());
        assertTrue(feedback.isFinishing());
        OpinBackActivity other = Robolectric.setupActivity(OpinBackActivity.class);
        other.findViewById(R.id.f).performClick();
        assertTrue(other.isFinishing());
    }

    @Test
    public void settingsClearsCacheForTwoSecondsAndOpensAbout() {
        SettingActivity settings = Robolectric.setupActivity(SettingActivity.class);
        settings.findViewById(R.id.J).performClick();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof dialog.LoadingDialog && loading.isShowing());
        // 1999 ms keeps the dialog up and the next 1 ms hides it, which pins the clearing delay to
        // exactly 2000 ms of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1999));
        assertTrue(loading.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertFalse(loading.isShowing());
        assertEquals("清理完成", ShadowToast.getTextOfLatestToast());
        settings.findViewById(R.id.U).performClick();
        assertOpens(shadowOf(settings).getNextStartedActivity(), HelpActivity.class);
    }

    @Test
    public void logOutClearsTheUserAndCloses() {
        saveUser("Lin", AVATAR);
        SettingActivity settings = Robolectric.setupActivity(SettingActivity.class);
        settings.findViewById(R.id.w0).performClick();
        // The "?" default would come back if the key were missing, so these asserts require empty
        // strings to be stored, not removed.
        assertEquals("", PrefsUtil.get(app, "user_data", "nickname", "?"));
        assertEquals("", PrefsUtil.get(app, "user_data", "headimgurl", "?"));
        assertTrue(settings.isFinishing());
    }

    @Test
    public void unregisterAsksFirstAndCancelKeepsTheUser() {
        saveUser("Lin", AVATAR);
        SettingActivity settings = Robolectric.setupActivity(SettingActivity.class);
        settings.findViewById(R.id.k0).performClick();
        // Cancel must leave both user keys and the screen as they were; the second click on k0
        // then opens a new dialog for the confirm path.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_cancel).performClick();
        assertEquals("Lin", PrefsUtil.get(app, "user_data", "nickname", ""));
        assertEquals(AVATAR, PrefsUtil.get(app, "user_data", "headimgurl", ""));
        assertFalse(settings.isFinishing());
        settings.findViewById(R.id.k0).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm instanceof dialog.ConfirmDialog && confirm.isShowing());
        confirm.findViewById(R.id.tv_confirm).performClick();
        // Confirm must close the dialog, empty both user keys, show the toast and finish settings.
        assertFalse(confirm.isShowing());
        assertEquals("", PrefsUtil.get(app, "user_data", "nickname", "?"));
        assertEquals("", PrefsUtil.get(app, "user_data", "headimgurl", "?"));
        assertEquals("账号已注销", ShadowToast.getTextOfLatestToast());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void webPageShowsItsTitleAndLoadsTheShippedPage() throws Exception {
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, new Intent(app, WebViewActivity.class)
                .putExtra("type", 1).putExtra("url", "file:///android_asset/yh.html").putExtra("title", "服务政策")).setup().get();
        assertEquals("服务政策", text(web, R.id.P0));
        assertEquals("file:///android_asset/yh.html", shadowOf((WebView) web.findViewById(R.id.Z0)).getLastLoadedUrl());
        // Reads the asset straight from the APK's assets to check that the page with this title is
        // actually packaged.
        assertTrue(new String(app.getAssets().open("yh.html").readAllBytes(), "UTF-8").contains("<title>服务政策</title>"));
        web.findViewById(R.id.f).performClick();
        assertTrue(web.isFinishing());
    }

    @Test
    public void helpPageShowsAndBackCloses() {
        HelpActivity help = Robolectric.setupActivity(HelpActivity.class);
        // The back control must be an ImageView, and clicking it must finish the activity.
        assertTrue(help.findViewById(R.id.iv_back) instanceof ImageView);
        help.findViewById(R.id.iv_back).performClick();
        assertTrue(help.isFinishing());
    }
}
