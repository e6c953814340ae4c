/*
 * Robolectric tests drive the keyword search screen, the album viewer and the VIP picture viewer
 * against the local server from TestSupport, which setUp fills with one search result page, one
 * album page and two PNG pictures. Each test builds an activity and acts on it through clicks,
 * editor actions, drags and long-presses. It then waits with TestSupport.waitFor or until while
 * background loads post results back to the main looper. Outcomes are read from views, toasts,
 * dialogs, started intents, the server's recorded requests, files on external storage and the
 * bitmap the WallpaperManager shadow captures. tearDown clears that static bitmap and stops the
 * server.
 */
package com.bralerix.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.viewpager.widget.ViewPager;

import com.bralerix.wallpaper.activity.PicShowActivity;
import com.bralerix.wallpaper.activity.SearchActivity;
import com.bralerix.wallpaper.activity.VipPicActivity;
import com.facebook.drawee.view.SimpleDraweeView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import util.PrefsUtil;

/**
 * Both shadows apply to every test in this class, so set-wallpaper calls land in
 * TestSupport.Wallpapers.bitmap and MediaStore saves decode through the file-descriptor overload.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TestSupport.Wallpapers.class, TestSupport.FileImageDecoder.class})
public class SearchAndViewerTest {

    // Fixture links are built on SITE, an https host. TestSupport sends every https request to the
    // local server by path, so the album link in the search page is answered by the
    // "/album/1.html" entry stored below.
    private static final String SITE = "https://www.bizhizu.cn";
    private static final String ALBUM = SITE + "/album/1.html";
    // A new server per test: created in setUp, stopped in tearDown, so request counts start at
    // zero in each test.
    private TestSupport server;
    private final android.app.Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Runs before any activity starts, so the share actions find a receiving app and
        // FileProvider builds its roots for this test's storage.
        TestSupport.prepareShare();
        // The host preference is written before any activity reads it, so image requests made with
        // that host reach this server.
        server = new TestSupport().useAsImageHost();
        // The key is stored as the raw, percent-encoded request URI, because that is the first key
        // the server looks up; the decoded path from getPath() would not match it. The page holds
        // two list items, so the result grid shows two cells.
        server.files.put("/shouji/search/%E6%98%9F%E7%A9%BA", ("<div class=\"module-section\"><div><ul>"
                + "<li><a href=\"" + ALBUM + "\"><img src=\"" + SITE + "/t/1.png\"></a></li>"
                + "<li><a href=\"" + SITE + "/album/2.html\"><img src=\"" + SITE + "/t/2.png\"></a></li>"
                + "</ul></div></div>").getBytes(StandardCharsets.UTF_8));
        // Two big_pic entries give the album two pages; album() waits for exactly this count of 2.
        server.files.put("/album/1.html", ("<div class=\"album-list\"><ul>"
                + "<li><a><img big_pic=\"" + SITE + "/big/1.png\"></a></li>"
                + "<li><a><img big_pic=\"" + SITE + "/big/2.png\"></a></li></ul></div>").getBytes(StandardCharsets.UTF_8));
        // Both big pictures are the 1x1 PNG, so decoding, saving and setting the wallpaper all
        // have a valid image.
        server.files.put("/big/1.png", TestSupport.PNG);
        server.files.put("/big/2.png", TestSupport.PNG);
        // Storage permissions are granted up front, so saves to external storage go ahead without
        // a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        // bitmap is static and outlives a test. Clearing it keeps a later assertNotNull from
        // passing on an earlier test's wallpaper.
        TestSupport.Wallpapers.bitmap = null;
        server.stop();
    }

    // Unlike waitFor, whose idle() runs only tasks that are already due, this advances the looper
    // clock by 10 ms each round. Posts delayed into the future, such as picture loads, therefore
    // run while the condition is polled.
    private static void until(java.util.function.BooleanSupplier condition) {
        TestSupport.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            return condition.getAsBoolean();
        });
    }

    // Counts exact matches of the raw request URI, so a request that carries a query string is not
    // counted. Tests use it to tell that the nth search has reached the server.
    private int count(String path) {
        return (int) server.requests.stream().filter(path::equals).count();
    }

    @Test
    public void chipSearchFillsGridAndOpensAlbum() {
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        RecyclerView chips = search.findViewById(R.id.c0);
        StaggeredGridLayoutManager rows = (StaggeredGridLayoutManager) chips.getLayoutManager();
        // 24 chips are laid out in 4 horizontal rows, so the list scrolls sideways.
        assertEquals(24, chips.getAdapter().getItemCount());
        assertEquals(4, rows.getSpanCount());
        assertEquals(RecyclerView.HORIZONTAL, rows.getOrientation());

        // Chip position 1 is chosen because its text is the keyword whose page is stored; any
        // other chip's search would get a 404.
        chips.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals("星空", ((EditText) search.findViewById(R.id.c)).getText().toString());
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        RecyclerView grid = search.findViewById(R.id.a0);
        // The grid is shown only after the page has been parsed, and by then the loading dialog
        // has been dismissed.
        TestSupport.waitFor(() -> grid.getVisibility() == View.VISIBLE);
        assertFalse(loading.isShowing());
        assertEquals(View.GONE, search.findViewById(R.id.u).getVisibility());
        assertEquals(2, grid.getAdapter().getItemCount());
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        SimpleDraweeView thumb = grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.m);
        // Fresco's controller toString lists the image uri. The trailing comma ends the match, so
        // a longer path that starts with "/t/2.png" would not pass.
        assertTrue(thumb.getController().toString().contains("uri=" + SITE + "/t/2.png,"));

        // Cell 0 holds the first list item, so the album intent carries ALBUM as picPath and
        // "search0" as picName.
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent album = shadowOf(search).getNextStartedActivity();
        assertEquals(PicShowActivity.class.getName(), album.getComponent().getClassName());
        assertEquals(ALBUM, album.getStringExtra("picPath"));
        assertEquals("search0", album.getStringExtra("picName"));

        // A new search empties the grid at once, so no stale cell is left to tap.
        ((EditText) search.findViewById(R.id.c)).setText("sky");
        // "sky" has no stored page, so this search gets a 404. The wait needs both the one request
        // and the closed dialog, and only then is the emptied grid checked.
        search.findViewById(R.id.J0).performClick();
        TestSupport.waitFor(() -> count("/shouji/search/sky") == 1 && !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, grid.getChildCount());
    }

    // A narrow screen makes the chip rows wider than the view, so the drag below has room to
    // scroll.
    @Test
    @Config(qualifiers = "w160dp")
    public void typedKeywordSearchesByButtonSoftKeyAndEnterAndErrorsLeaveChipsUsable() {
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        EditText input = search.findViewById(R.id.c);
        input.setText("sky");
        // The three ways to search: clicking J0, the IME search action, and an Enter key-down on
        // the field.
        Runnable[] ways = {
                () -> search.findViewById(R.id.J0).performClick(),
                () -> input.onEditorAction(EditorInfo.IME_ACTION_SEARCH),
                () -> input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))};
        // The toast is reset each round, so the error toast checked belongs to that round. Each
        // search gets a 404 from the server.
        for (int i = 0; i < ways.length; i++) {
            ShadowToast.reset();
            ways[i].run();
            Dialog loading = ShadowDialog.getLatestDialog();
            assertTrue(loading.isShowing());
            int n = i + 1;
            // n is cumulative, for example 2 on the second pass. A way that sent no request would
            // leave the count at 1 and time out. Each round waits on the dialog shown for that
            // round.
            TestSupport.waitFor(() -> count("/shouji/search/sky") == n && !loading.isShowing());
            assertEquals("网络加载错误", ShadowToast.getTextOfLatestToast());
        }

        RecyclerView chips = search.findViewById(R.id.c0);
        // All four events share downTime t and y 40. x moves from 200 to 100, a 100 px leftward
        // drag that scrolls the chips forward, so the offset becomes positive.
        long t = SystemClock.uptimeMillis();
        int[][] drag = {{MotionEvent.ACTION_DOWN, 200}, {MotionEvent.ACTION_MOVE, 150}, {MotionEvent.ACTION_MOVE, 100}, {MotionEvent.ACTION_UP, 100}};
        for (int[] e : drag) {
            chips.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], e[1], 40, 0));
        }
        assertTrue(chips.computeHorizontalScrollOffset() > 0);

        // With no active network the search is refused before any request is sent, yet the same
        // error toast is shown.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        ShadowToast.reset();
        search.findViewById(R.id.J0).performClick();
        TestSupport.waitFor(() -> ShadowToast.shownToastCount() == 1);
        assertEquals("网络加载错误", ShadowToast.getTextOfLatestToast());
        // Still 3, one from each loop round: the offline click reached no server.
        assertEquals(3, count("/shouji/search/sky"));
    }

    // Opens the album viewer on ALBUM with the given picName. It returns only once both pages from
    // the album page are in the adapter.
    private PicShowActivity album(String picName) {
        PicShowActivity show = Robolectric.buildActivity(PicShowActivity.class, new Intent(app, PicShowActivity.class)
                .putExtra("picPath", ALBUM).putExtra("picName", picName)).setup().get();
        TestSupport.waitFor(() -> show.photoAdapter.getCount() == 2);
        return show;
    }

    // Long-presses the page to bring up the action dialog, then clicks one action in it. The page
    // must not finish, because a plain tap closes the viewer.
    private static void choose(View page, int action) {
        TestSupport.holdAndLift(page);
        assertFalse(((android.app.Activity) page.getContext()).isFinishing());
        ShadowDialog.getLatestDialog().findViewById(action).performClick();
    }

    @Test
    public void albumViewerShowsPagesAndCloses() {
        PicShowActivity show = album("search0");
        assertFalse(show.loadingDialog.isShowing());
        // until advances the clock, so the delayed loads of both big pictures get to run.
        until(() -> server.requested("/big/1.png") && server.requested("/big/2.png"));
        ViewPager pager = show.findViewById(R.id.Y0);
        pager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        // setCurrentItem(1) selects the second page, and the title numbers pages from 1, so it
        // starts with "第2页--".
        assertTrue(((TextView) show.findViewById(R.id.K0)).getText().toString().startsWith("第2页--"));
        pager.getChildAt(0).performClick();
        assertTrue(show.isFinishing());
    }

    @Test
    public void paidUserSavesSetsAndSharesAlbumPicture() {
        // Paid before the viewer opens, so its actions skip the VIP tip.
        TestSupport.becomePaid();
        PicShowActivity show = album("search0");
        View page = ((ViewPager) show.findViewById(R.id.Y0)).getChildAt(0);
        // The album viewer saves under external storage as WallPaper/<picName>.jpg; here that is
        // search0.jpg.
        File saved = new File(Environment.getExternalStorageDirectory(), "WallPaper/search0.jpg");

        choose(page, R.id.tv_save);
        TestSupport.waitFor(() -> ShadowToast.showedToast("已保存系统相册"));
        assertTrue(ShadowToast.showedToast("下载成功，保存于WallPaper文件夹下"));
        // The progress dialog must have been shown during the download and be hidden once both
        // success toasts are up.
        assertTrue(ShadowDialog.getShownDialogs().contains(show.progressDialog));
        assertFalse(show.progressDialog.isShowing());
        assertTrue(saved.exists());

        choose(page, R.id.tv_set_wallpaper);
        TestSupport.waitFor(() -> ShadowToast.showedToast("更改壁纸成功"));
        assertNotNull(TestSupport.Wallpapers.bitmap);

        // Share runs after save, so the file it points at already exists.
        choose(page, R.id.tv_share);
        TestSupport.waitFor(() -> shadowOf(show).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(show).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // FileProvider maps the saved file to the app's authority plus its "external" root plus
        // the path relative to external storage.
        assertEquals("content://com.bralerix.wallpaper.fileprovider/external/WallPaper/search0.jpg", send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }

    @Test
    public void albumActionsStayBehindPaywallAndRefuseNamesOutsideTheFolder() throws Exception {
        PicShowActivity show = album("search0");
        // Not yet paid, so the save action leads to the VIP tip instead of a download.
        choose(((ViewPager) show.findViewById(R.id.Y0)).getChildAt(0), R.id.tv_save);
        Dialog tip = ShadowDialog.getLatestDialog();
        tip.findViewById(R.id.D0).performClick();
        assertFalse(tip.isShowing());
        assertEquals(1, PrefsUtil.get(app, "user_data", "loginType", 0));
        assertTrue(shadowOf(app).getLatestPopupWindow().isShowing());

        TestSupport.becomePaid();
        // The name "../escaped" would make WallPaper/../escaped.jpg, which resolves to escaped.jpg
        // directly in the external storage root, outside the folder.
        PicShowActivity outside = album("../escaped");
        choose(((ViewPager) outside.findViewById(R.id.Y0)).getChildAt(0), R.id.tv_save);
        // The log is checked right after the click, so the name is refused on the click path
        // itself.
        assertTrue(ShadowLog.getLogsForTag("PicShowLog").stream().anyMatch(l -> l.msg.endsWith("invalid file name")));
        // The sleep and idle give any background save time to finish and post its toast, so the
        // two negative checks below can actually fail.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(Environment.getExternalStorageDirectory(), "escaped.jpg").exists());
        assertFalse(ShadowToast.showedToast("已保存系统相册"));
    }

    @Test
    public void vipPictureViewerShowsSavesSetsSharesAndCloses() {
        // This picture is addressed on the local http host directly, not through the https
        // redirect.
        String url = server.host + "/wp-content/uploads/2025/01/vip1.jpg";
        server.files.put("/wp-content/uploads/2025/01/vip1.jpg", TestSupport.PNG);
        VipPicActivity vip = Robolectric.buildActivity(VipPicActivity.class, new Intent(app, VipPicActivity.class)
                .putExtra("picPath", url).putExtra("picName", "vip1")).setup().get();
        ImageView image = vip.findViewById(R.id.image_view);
        Dialog loading = ShadowDialog.getLatestDialog();
        // The tip shows at first and is gone after 3 s of looper time.
        assertEquals(View.VISIBLE, vip.findViewById(R.id.tip_layout).getVisibility());
        until(() -> server.requested("/wp-content/uploads/2025/01/vip1.jpg"));
        assertFalse(loading.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.GONE, vip.findViewById(R.id.tip_layout).getVisibility());

        choose(image, R.id.tv_save);
        TestSupport.waitFor(() -> ShadowToast.showedToast("已保存系统相册"));
        // Unlike the album viewer, this viewer saves under the app's external files dir.
        File saved = new File(app.getExternalFilesDir(null), "WallPaper/vip1.jpg");
        assertTrue(saved.exists());
        // The first MediaStore insert is the gallery entry, named after picName plus ".jpg".
        assertEquals("vip1.jpg", shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        choose(image, R.id.tv_set_wallpaper);
        TestSupport.waitFor(() -> ShadowToast.showedToast("更改壁纸成功"));
        assertNotNull(TestSupport.Wallpapers.bitmap);

        choose(image, R.id.tv_share);
        TestSupport.waitFor(() -> shadowOf(vip).peekNextStartedActivity() != null);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(vip).getNextStartedActivity().getAction());

        // A plain tap on the picture closes the viewer.
        image.performClick();
        assertTrue(vip.isFinishing());
    }
}
