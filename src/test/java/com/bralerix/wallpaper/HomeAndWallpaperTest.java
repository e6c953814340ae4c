/*
 * Robolectric tests for the home tab, the category tab, the category wall lists and the picture
 * screen, with a new TestSupport instance per test. Helpers open MainActivity, WallActivity and
 * PicActivity with their extras and idle the main looper. They also scroll a list so a cell gets
 * bound, and read the URI that a Fresco view was given. Each test sets up paid state, permissions
 * and served files before triggering the screen. tearDown stops the server and sets the static
 * Wallpapers.bitmap back to null, so each test starts with no bitmap.
 */
package com.bralerix.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bralerix.wallpaper.activity.DyActivity;
import com.bralerix.wallpaper.activity.HeaderListActivity;
import com.bralerix.wallpaper.activity.OrderActivity;
import com.bralerix.wallpaper.activity.PicActivity;
import com.bralerix.wallpaper.activity.SearchActivity;
import com.bralerix.wallpaper.activity.SongListActivity;
import com.bralerix.wallpaper.activity.WallActivity;
import com.bralerix.wallpaper.fragment.ClassFragment;
import com.bralerix.wallpaper.fragment.VipFragment;
import com.bralerix.wallpaper.fragment.WallFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import util.PrefsUtil;

@RunWith(RobolectricTestRunner.class)
public class HomeAndWallpaperTest {

    /**
     * Path prefix of picture files. URLs carry it after server.host, while server.files and
     * server.requested use it without a host.
     */
    private static final String DIR = "/wp-content/uploads/2025/01/";
    private TestSupport server;
    /**
     * The application is used to build intents, store preferences and grant permissions.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server = new TestSupport().useAsImageHost();
    }

    @After
    public void tearDown() {
        server.stop();
        // The field is static and would otherwise carry one test's wallpaper into the next.
        TestSupport.Wallpapers.bitmap = null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent next(Activity a) {
        // Consumes the next started intent, so repeated calls move through the queue; the call
        // returns null once it is empty.
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * Missing extras read as null and -1, so passing null and -1 asserts that the screen was
     * opened without a title or type.
     */
    private static void assertOpens(Intent intent, Class<?> screen, String title, int type) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        assertEquals(title, intent.getStringExtra("title"));
        assertEquals(type, intent.getIntExtra("type", -1));
    }

    private static View item(RecyclerView list, int position) {
        // Scrolls and idles so the cell is laid out and bound; cells that are not laid out have no
        // holder.
        list.scrollToPosition(position);
        idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static MainActivity main() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling after setup lets work posted during start-up finish before the first fragment is
        // read.
        idle();
        return main;
    }

    private PicActivity pic(String name) {
        PicActivity pic = Robolectric.buildActivity(PicActivity.class, new Intent(app, PicActivity.class)
                .putExtra("picPath", server.host + DIR + name).putExtra("picName", name)).setup().get();
        // The picture screen's loading dialog is awaited until it closes; the check polls because
        // the load finishes off the main thread.
        TestSupport.waitFor(() -> !pic.loadingDialog.isShowing());
        return pic;
    }

    /** The URI a Fresco view was handed (its controller names its image request). */
    private static String uri(View view) {
        String c = String.valueOf(((com.facebook.drawee.view.SimpleDraweeView) view).getController());
        // Keeps only the text after "ImageRequest{uri=" up to the next comma; (?s) lets the
        // pattern span newlines. If nothing matches, the whole controller string comes back
        // unchanged.
        return c.replaceAll("(?s).*ImageRequest\\{uri=([^,]*),.*", "$1");
    }

    @Test
    public void homeGridOpensTheTappedWallpaper() {
        MainActivity main = main();
        WallFragment home = (WallFragment) main.currentFragment;
        RecyclerView grid = home.getView().findViewById(R.id.rv_wall);
        // The home grid expects 3 columns and 12 items.
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        assertEquals(12, grid.getAdapter().getItemCount());
        View cell = item(grid, 4);
        String url = uri(cell.findViewById(R.id.m));
        // The cell's image must be zx followed by digits and .jpg; the URL doubles as the failure
        // message.
        assertTrue(url, url.matches(server.host + DIR + "zx\\d+\\.jpg"));
        cell.performClick();
        Intent open = next(main);
        assertEquals(PicActivity.class.getName(), open.getComponent().getClassName());
        // The cell passes its full URL as picPath and the URL's last segment as picName.
        assertEquals(url, open.getStringExtra("picPath"));
        assertEquals(url.substring(url.lastIndexOf('/') + 1), open.getStringExtra("picName"));
    }

    @Test
    public void homeBannersAndButtonsOpenTheirScreens() {
        MainActivity main = main();
        WallFragment home = (WallFragment) main.currentFragment;
        ViewPager banners = home.carousel.viewPager;
        // Expected class, title and type for banner pages 1 to 4; null and -1 stand for extras
        // that are not set.
        Object[][] expected = {{WallActivity.class, "最新", 19}, {WallActivity.class, "美女", 1},
                {SongListActivity.class, null, -1}, {WallActivity.class, "文字", 5}};
        for (int page = 1; page <= 4; page++) {
            banners.setCurrentItem(page, false);
            idle();
            for (int i = 0; i < banners.getChildCount(); i++) {
                // The page on screen is the child whose left edge equals the pager's scroll
                // offset, and only that child is clicked.
                if (banners.getChildAt(i).getLeft() == banners.getScrollX()) {
                    banners.getChildAt(i).performClick();
                }
            }
            assertOpens(next(main), (Class<?>) expected[page - 1][0], (String) expected[page - 1][1], (int) expected[page - 1][2]);
        }
        View view = home.getView();
        view.findViewById(R.id.tv_hot).performClick();
        assertOpens(next(main), WallActivity.class, "热门", 20);
        int[] buttons = {R.id.tv_dy, R.id.tv_header, R.id.tv_song_list, R.id.tv_search};
        Class<?>[] screens = {DyActivity.class, HeaderListActivity.class, SongListActivity.class, SearchActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            view.findViewById(buttons[i]).performClick();
            // Each of the four buttons must open its screen with no title and no type.
            assertOpens(next(main), screens[i], null, -1);
        }
        view.findViewById(R.id.tv_action).performClick();
        idle();
        assertTrue(main.currentFragment instanceof VipFragment);
        // tv_action must switch the main screen to VipFragment and check radio button E.
        assertTrue(((android.widget.RadioButton) main.findViewById(R.id.E)).isChecked());
    }

    @Test
    public void vipRowAsksForLoginThenOpensTheOrder() {
        MainActivity main = main();
        WallFragment home = (WallFragment) main.currentFragment;
        home.getView().findViewById(R.id.rl_vip).performClick();
        // Without a nickname, the click stores loginType 1 and shows the login popup. The Integer
        // default makes PrefsUtil read the value with getInt.
        assertEquals(1, PrefsUtil.get(app, "user_data", "loginType", 0));
        assertTrue(home.loginPopup.isShowing());
        home.loginPopup.dismiss();
        // Nothing was started while the login popup was up.
        assertNull(next(main));
        PrefsUtil.put(app, "user_data", "nickname", "Lin");
        // With a nickname set, the same click goes straight to OrderActivity.
        home.getView().findViewById(R.id.rl_vip).performClick();
        assertEquals(OrderActivity.class.getName(), next(main).getComponent().getClassName());
    }

    @Test
    public void categoriesOpenWallActivityWithNameAndPosition() {
        MainActivity main = main();
        main.findViewById(R.id.C).performClick();
        idle();
        RecyclerView list = ((ClassFragment) main.currentFragment).getView().findViewById(R.id.b0);
        assertEquals(3, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        String[] names = {"风景", "美女", "男星", "卡通", "建筑", "创意文字", "体育", "萌宠", "汽车", "花儿", "节日", "系统", "爱情", "炫酷", "游戏"};
        assertEquals(names.length, list.getAdapter().getItemCount());
        // Cell p must show names[p] and open WallActivity with that name as title and p as type.
        for (int p = 0; p < names.length; p++) {
            View cell = item(list, p);
            assertEquals(names[p], ((TextView) cell.findViewById(R.id.j0)).getText().toString());
            cell.performClick();
            assertOpens(next(main), WallActivity.class, names[p], p);
        }
    }

    private WallActivity wall(String title, int type) {
        WallActivity wall = Robolectric.buildActivity(WallActivity.class, new Intent(app, WallActivity.class)
                .putExtra("title", title).putExtra("type", type)).setup().get();
        idle();
        return wall;
    }

    @Test
    public void categoryShowsItsPicturesAndOpensTheTappedOne() {
        // Type 9, whose first page is expected to hold 15 pictures.
        WallActivity wall = wall("花儿", 9);
        assertEquals("花儿", ((TextView) wall.findViewById(R.id.P0)).getText().toString());
        RecyclerView list = wall.findViewById(R.id.Z);
        assertEquals(15, list.getAdapter().getItemCount());
        View cell = item(list, 2);
        // Position 2 is expected to show hh3, since file numbers start at 1.
        assertEquals(server.host + DIR + "hh3.jpg", uri(cell.findViewById(R.id.m)));
        cell.performClick();
        Intent open = next(wall);
        // The intent the list started is handed straight to PicActivity, checking that the extras
        // the wall sends are the ones the picture screen reads.
        PicActivity pic = Robolectric.buildActivity(PicActivity.class, open).setup().get();
        TestSupport.waitFor(() -> !pic.loadingDialog.isShowing());
        assertEquals(server.host + DIR + "hh3.jpg", uri(pic.previewView));
        assertEquals("hh3.jpg", pic.picName);
        wall.findViewById(R.id.f).performClick();
        assertTrue(wall.isFinishing());
    }

    @Test
    public void categoryPagesFitItsCountAndPullDownReloads() {
        // Type 14 is expected to hold 76 pictures in all.
        WallActivity wall = wall("游戏", 14);
        RecyclerView list = wall.findViewById(R.id.Z);
        // Each scroll to the end loads up to 15 more: the counts run 30, 45, 60, 75, and then 76
        // rather than 90, because only one picture is left.
        for (int count = 30; count <= 90; count += 15) {
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            idle();
            assertEquals(Math.min(count, 76), list.getAdapter().getItemCount());
            // Advances the clock past the delay, so the next scroll can trigger another load.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500)); // endLoadingMore
        }
        list.scrollToPosition(75);
        idle();
        list.requestLayout(); // a frame after the last, empty load more
        idle();
        // The last cell, at position 75, shows 76.jpg.
        assertEquals(server.host + DIR + "76.jpg", uri(list.findViewHolderForAdapterPosition(75).itemView.findViewById(R.id.m)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // Scrolls back to the top, because pulling down starts a refresh only there.
        item(list, 0);
        View layout = wall.findViewById(R.id.G);
        long t = SystemClock.uptimeMillis();
        // A drag from y 10 to 400 at x 100, all stamped with the same time, acts as a pull-down.
        for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 200}, {MotionEvent.ACTION_MOVE, 400}, {MotionEvent.ACTION_UP, 400}}) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 100, e[1], 0));
        }
        idle();
        // The refresh is expected to bring the list back to 15 items and set page to 1.
        assertEquals(15, list.getAdapter().getItemCount());
        assertEquals(1, wall.page);
    }

    @Test
    public void pictureScreenShowsThePictureAndFlipsOverlays() {
        PicActivity pic = pic("zx7.jpg");
        assertEquals(server.host + DIR + "zx7.jpg", uri(pic.previewView));
        View normal = pic.findViewById(R.id.R), full = pic.findViewById(R.id.T);
        // Each tap on the preview swaps which of the R and T overlays is visible.
        pic.previewView.performClick();
        assertEquals(View.GONE, normal.getVisibility());
        assertEquals(View.VISIBLE, full.getVisibility());
        pic.previewView.performClick();
        assertEquals(View.VISIBLE, normal.getVisibility());
        assertEquals(View.GONE, full.getVisibility());
        pic.findViewById(R.id.f).performClick();
        assertTrue(pic.isFinishing());
    }

    @Test
    public void unpaidUserMeetsTheVipTipInsteadOfADownload() {
        // The file is served, so any download that did start could succeed; the final check proves
        // none did.
        server.files.put(DIR + "zx7.jpg", TestSupport.PNG);
        PicActivity pic = pic("zx7.jpg");
        // Before the permission is granted, K0 is expected to show a PermissionDialog.
        pic.findViewById(R.id.K0).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof dialog.PermissionDialog);
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        for (int button : new int[]{R.id.K0, R.id.M0, R.id.p}) {
            pic.findViewById(button).performClick();
            // Once the permission is granted, each of K0, M0 and p must show a dialog that has a
            // D0 view.
            assertTrue(ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.D0) != null);
        }
        // Without a nickname, D0 is expected to lead to the login popup and store loginType 1.
        ShadowDialog.getLatestDialog().findViewById(R.id.D0).performClick();
        assertEquals(1, PrefsUtil.get(app, "user_data", "loginType", 0));
        assertTrue(pic.loginPopup.isShowing());
        pic.loginPopup.dismiss();
        // With a nickname but no payment, D0 is expected to open OrderActivity.
        PrefsUtil.put(app, "user_data", "nickname", "Lin");
        pic.findViewById(R.id.M0).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.D0).performClick();
        assertEquals(OrderActivity.class.getName(), next(pic).getComponent().getClassName());
        assertFalse(new File(pic.getExternalFilesDir(null), "pic/zx7.jpg").exists());
    }

    private static void waitForToast(String text) {
        TestSupport.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    @Config(shadows = {TestSupport.FileImageDecoder.class, TestSupport.Wallpapers.class})
    public void paidUserSetsSavesAndSharesTheDownloadedPicture() throws Exception {
        TestSupport.becomePaid();
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        server.files.put(DIR + "zx7.jpg", TestSupport.PNG);
        TestSupport.prepareShare();
        PicActivity pic = pic("zx7.jpg");
        File file = new File(pic.getExternalFilesDir(null), "pic/zx7.jpg");

        pic.findViewById(R.id.K0).performClick();
        waitForToast("壁纸设置成功");
        // K0 is expected to download the file under pic and set a wallpaper; the file's length
        // equals the served bytes.
        assertTrue(file.length() == TestSupport.PNG.length && TestSupport.Wallpapers.bitmap != null);

        // The file is deleted so that M0 has to download it again before saving.
        file.delete();
        pic.findViewById(R.id.M0).performClick();
        waitForToast("已保存系统相册");
        assertTrue(file.exists());
        // The first recorded insert must target the external images collection with the file's
        // name.
        ShadowContentResolver.InsertStatement insert = shadowOf(app.getContentResolver()).getInsertStatements().get(0);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.getUri());
        assertEquals("zx7.jpg", insert.getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));

        // Deleted again, so sharing must also download it again.
        file.delete();
        pic.findViewById(R.id.p).performClick();
        TestSupport.waitFor(() -> shadowOf(pic).peekNextStartedActivity() != null);
        Intent chooser = next(pic);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri stream = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.bralerix.wallpaper.fileprovider", stream.getAuthority());
        // The shared URI comes from the app's FileProvider authority and ends with the file name.
        assertTrue(stream.toString(), stream.getPath().endsWith("/zx7.jpg"));
        assertTrue(file.exists());
    }

    @Test
    @Config(shadows = TestSupport.Wallpapers.class)
    public void failedDownloadAsksToCheckTheNetworkAndAPictureThatWontDecodeIsNotSet() {
        TestSupport.becomePaid();
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // zx8 is not served yet, so the first set must fail while still requesting it and must
        // leave no file.
        PicActivity pic = pic("zx8.jpg");
        pic.findViewById(R.id.K0).performClick();
        waitForToast("下载失败，请检查网络");
        assertTrue(server.requested(DIR + "zx8.jpg"));
        assertFalse(new File(pic.getExternalFilesDir(null), "pic/zx8.jpg").exists());

        ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a phone: no picture, no bitmap
        // The bytes arrive, but they do not decode, so the test expects a failure toast and a
        // bitmap that stays null.
        server.files.put(DIR + "zx8.jpg", "not a picture".getBytes());
        pic.findViewById(R.id.K0).performClick();
        waitForToast("设置失败");
        assertEquals(null, TestSupport.Wallpapers.bitmap);
    }
}
