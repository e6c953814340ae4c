package com.bralerix.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Rect;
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

import androidx.core.content.FileProvider;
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
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.Map;

import util.PrefsUtil;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SearchAndViewerTest.Wallpapers.class, SearchAndViewerTest.Gallery.class})
public class SearchAndViewerTest {

    private static final String SITE = "https://www.bizhizu.cn";
    private static final String ALBUM = SITE + "/album/1.html";
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==");
    private TestSupport server;
    private final android.app.Application app = RuntimeEnvironment.getApplication();

    /** Robolectric 4.18.1's own WallpaperManager shadow names an SDK 36 class and cannot load on SDK 35. */
    @Implements(WallpaperManager.class)
    public static class Wallpapers {
        static Bitmap bitmap;

        @Implementation
        protected int setBitmap(Bitmap set, Rect crop, boolean backup, int which) {
            bitmap = set;
            return 1;
        }
    }

    /** Robolectric's insertImage cannot decode a file (ImageDecoder): records the file handed to the gallery. */
    @Implements(MediaStore.Images.Media.class)
    public static class Gallery {
        static String path;

        @Implementation
        protected static String insertImage(ContentResolver resolver, String file, String name, String description) {
            path = file;
            return "content://media/external/images/media/1";
        }
    }

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps the roots of the first test's storage dirs in a static cache
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        server = new TestSupport().useAsImageHost();
        server.files.put("/shouji/search/%E6%98%9F%E7%A9%BA", ("<div class=\"module-section\"><div><ul>"
                + "<li><a href=\"" + ALBUM + "\"><img src=\"" + SITE + "/t/1.png\"></a></li>"
                + "<li><a href=\"" + SITE + "/album/2.html\"><img src=\"" + SITE + "/t/2.png\"></a></li>"
                + "</ul></div></div>").getBytes(StandardCharsets.UTF_8));
        server.files.put("/album/1.html", ("<div class=\"album-list\"><ul>"
                + "<li><a><img big_pic=\"" + SITE + "/big/1.png\"></a></li>"
                + "<li><a><img big_pic=\"" + SITE + "/big/2.png\"></a></li></ul></div>").getBytes(StandardCharsets.UTF_8));
        server.files.put("/big/1.png", PNG);
        server.files.put("/big/2.png", PNG);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        Wallpapers.bitmap = null;
        Gallery.path = null;
        server.stop();
    }

    private static void until(java.util.function.BooleanSupplier condition) {
        TestSupport.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            return condition.getAsBoolean();
        });
    }

    private int count(String path) {
        return (int) server.requests.stream().filter(path::equals).count();
    }

    @Test
    public void chipSearchFillsGridAndOpensAlbum() {
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        RecyclerView chips = search.findViewById(R.id.c0);
        StaggeredGridLayoutManager rows = (StaggeredGridLayoutManager) chips.getLayoutManager();
        assertEquals(24, chips.getAdapter().getItemCount());
        assertEquals(4, rows.getSpanCount());
        assertEquals(RecyclerView.HORIZONTAL, rows.getOrientation());

        chips.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals("星空", ((EditText) search.findViewById(R.id.c)).getText().toString());
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        RecyclerView grid = search.findViewById(R.id.a0);
        TestSupport.waitFor(() -> grid.getVisibility() == View.VISIBLE);
        assertFalse(loading.isShowing());
        assertEquals(View.GONE, search.findViewById(R.id.u).getVisibility());
        assertEquals(2, grid.getAdapter().getItemCount());
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        SimpleDraweeView thumb = grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.m);
        assertTrue(thumb.getController().toString().contains("uri=" + SITE + "/t/2.png,"));

        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent album = shadowOf(search).getNextStartedActivity();
        assertEquals(PicShowActivity.class.getName(), album.getComponent().getClassName());
        assertEquals(ALBUM, album.getStringExtra("picPath"));
        assertEquals("search0", album.getStringExtra("picName"));
    }

    @Test
    @Config(qualifiers = "w160dp")
    public void typedKeywordSearchesByButtonSoftKeyAndEnterAndErrorsLeaveChipsUsable() {
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        EditText input = search.findViewById(R.id.c);
        input.setText("sky");
        Runnable[] ways = {
                () -> search.findViewById(R.id.J0).performClick(),
                () -> input.onEditorAction(EditorInfo.IME_ACTION_SEARCH),
                () -> input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))};
        for (int i = 0; i < ways.length; i++) {
            ShadowToast.reset();
            ways[i].run();
            Dialog loading = ShadowDialog.getLatestDialog();
            assertTrue(loading.isShowing());
            int n = i + 1;
            TestSupport.waitFor(() -> count("/shouji/search/sky") == n && !loading.isShowing());
            assertEquals("网络加载错误", ShadowToast.getTextOfLatestToast());
        }

        RecyclerView chips = search.findViewById(R.id.c0);
        long t = SystemClock.uptimeMillis();
        int[][] drag = {{MotionEvent.ACTION_DOWN, 200}, {MotionEvent.ACTION_MOVE, 150}, {MotionEvent.ACTION_MOVE, 100}, {MotionEvent.ACTION_UP, 100}};
        for (int[] e : drag) {
            chips.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], e[1], 40, 0));
        }
        assertTrue(chips.computeHorizontalScrollOffset() > 0);

        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        ShadowToast.reset();
        search.findViewById(R.id.J0).performClick();
        TestSupport.waitFor(() -> ShadowToast.shownToastCount() == 1);
        assertEquals("网络加载错误", ShadowToast.getTextOfLatestToast());
        assertEquals(3, count("/shouji/search/sky"));
    }

    private PicShowActivity album(String picName) {
        PicShowActivity show = Robolectric.buildActivity(PicShowActivity.class, new Intent(app, PicShowActivity.class)
                .putExtra("picPath", ALBUM).putExtra("picName", picName)).setup().get();
        TestSupport.waitFor(() -> show.photoAdapter.getCount() == 2);
        return show;
    }

    private void addShareTarget() {
        ComponentName target = new ComponentName("com.example.share", "com.example.share.Share");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(target);
        IntentFilter filter = IntentFilter.create(Intent.ACTION_SEND, "image/jpeg");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(target, filter);
    }

    private static void choose(View page, int action) {
        page.performLongClick();
        ShadowDialog.getLatestDialog().findViewById(action).performClick();
    }

    @Test
    public void albumViewerShowsPagesAndCloses() {
        PicShowActivity show = album("search0");
        assertFalse(show.loadingDialog.isShowing());
        until(() -> server.requested("/big/1.png") && server.requested("/big/2.png"));
        ViewPager pager = show.findViewById(R.id.Y0);
        pager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((TextView) show.findViewById(R.id.K0)).getText().toString().startsWith("第2页--"));
        pager.getChildAt(0).performClick();
        assertTrue(show.isFinishing());
    }

    @Test
    public void paidUserSavesSetsAndSharesAlbumPicture() {
        TestSupport.becomePaid();
        PicShowActivity show = album("search0");
        View page = ((ViewPager) show.findViewById(R.id.Y0)).getChildAt(0);
        File saved = new File(Environment.getExternalStorageDirectory(), "WallPaper/search0.jpg");

        choose(page, R.id.tv_save);
        TestSupport.waitFor(() -> ShadowToast.showedToast("已保存系统相册"));
        assertTrue(ShadowToast.showedToast("下载成功，保存于WallPaper文件夹下"));
        assertTrue(ShadowDialog.getShownDialogs().contains(show.progressDialog));
        assertFalse(show.progressDialog.isShowing());
        assertTrue(saved.exists());

        choose(page, R.id.tv_set_wallpaper);
        TestSupport.waitFor(() -> ShadowToast.showedToast("更改壁纸成功"));
        assertNotNull(Wallpapers.bitmap);

        addShareTarget();
        choose(page, R.id.tv_share);
        TestSupport.waitFor(() -> shadowOf(show).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(show).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content://com.bralerix.wallpaper.fileprovider/external/WallPaper/search0.jpg", send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }

    @Test
    public void albumActionsStayBehindPaywallAndRefuseNamesOutsideTheFolder() throws Exception {
        PicShowActivity show = album("search0");
        choose(((ViewPager) show.findViewById(R.id.Y0)).getChildAt(0), R.id.tv_save);
        Dialog tip = ShadowDialog.getLatestDialog();
        tip.findViewById(R.id.D0).performClick();
        assertFalse(tip.isShowing());
        assertEquals(1, PrefsUtil.get(app, "user_data", "loginType", 0));
        assertTrue(shadowOf(app).getLatestPopupWindow().isShowing());

        TestSupport.becomePaid();
        PicShowActivity outside = album("../escaped");
        choose(((ViewPager) outside.findViewById(R.id.Y0)).getChildAt(0), R.id.tv_save);
        assertTrue(ShadowLog.getLogsForTag("PicShowLog").stream().anyMatch(l -> l.msg.endsWith("invalid file name")));
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(Environment.getExternalStorageDirectory(), "escaped.jpg").exists());
        assertFalse(ShadowToast.showedToast("已保存系统相册"));
    }

    @Test
    public void vipPictureViewerShowsSavesSetsSharesAndCloses() {
        String url = server.host + "/wp-content/uploads/2025/01/vip1.jpg";
        server.files.put("/wp-content/uploads/2025/01/vip1.jpg", PNG);
        VipPicActivity vip = Robolectric.buildActivity(VipPicActivity.class, new Intent(app, VipPicActivity.class)
                .putExtra("picPath", url).putExtra("picName", "vip1")).setup().get();
        ImageView image = vip.findViewById(R.id.image_view);
        Dialog loading = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, vip.findViewById(R.id.tip_layout).getVisibility());
        until(() -> server.requested("/wp-content/uploads/2025/01/vip1.jpg"));
        assertFalse(loading.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.GONE, vip.findViewById(R.id.tip_layout).getVisibility());

        choose(image, R.id.tv_save);
        TestSupport.waitFor(() -> ShadowToast.showedToast("已保存系统相册"));
        File saved = new File(app.getExternalFilesDir(null), "WallPaper/vip1.jpg");
        assertTrue(saved.exists());
        assertEquals(saved.getAbsolutePath(), Gallery.path);
        choose(image, R.id.tv_set_wallpaper);
        TestSupport.waitFor(() -> ShadowToast.showedToast("更改壁纸成功"));
        assertNotNull(Wallpapers.bitmap);

        addShareTarget();
        choose(image, R.id.tv_share);
        TestSupport.waitFor(() -> shadowOf(vip).peekNextStartedActivity() != null);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(vip).getNextStartedActivity().getAction());

        image.performClick();
        assertTrue(vip.isFinishing());
    }
}
