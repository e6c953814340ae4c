/*
 * Robolectric tests for the emoji tab and screen, the avatar list and screen, and the song list.
 * Each test gets a fresh TestSupport instance in setUp, and the tests expect its host in the app's
 * image URLs; tearDown stops it. The static helpers idle the main looper, tap grid cells, check a
 * grid's size and column count, and launch screens with extras. Other helpers read toasts, share
 * intents, saved files and Fresco controllers. Downloads finish off the main thread, so outcomes
 * are awaited with TestSupport.waitFor rather than asserted right after a click.
 */
package com.bralerix.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bralerix.wallpaper.activity.EmojiActivity;
import com.bralerix.wallpaper.activity.HeaderActivity;
import com.bralerix.wallpaper.activity.HeaderListActivity;
import com.bralerix.wallpaper.activity.OrderActivity;
import com.bralerix.wallpaper.activity.SongListActivity;
import com.bralerix.wallpaper.fragment.EmojiFragment;
import com.bralerix.wallpaper.widget.SwitchView;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.AbstractDraweeControllerBuilder;
import com.facebook.drawee.view.SimpleDraweeView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import util.PrefsUtil;

/** Emoji tab and screen, avatars and the avatar screen, song list. */
@Config(shadows = TestSupport.FileImageDecoder.class)
@RunWith(RobolectricTestRunner.class)
public class EmojiAndAvatarTest {

    /**
     * Path prefix shared by avatar files. Intent extras carry it after a fixed host, while
     * server.files and server.requested use it without a host.
     */
    private static final String AVATARS = "/wp-content/uploads/2022/09/";
    private TestSupport server;

    @Before
    public void setUp() throws Exception {
        server = new TestSupport().useAsImageHost();
        TestSupport.prepareShare();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Runs everything queued on the main looper, such as posted layouts and handler messages, so
     * views reflect the last action.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the item at the position of a grid on screen. */
    static void tap(RecyclerView list, int position) {
        // Idles first so the grid has laid out and bound its holders.
        // findViewHolderForAdapterPosition returns null for cells that are not laid out, so the
        // position must be on screen.
        idle();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /**
     * Checks both the adapter's item count and the GridLayoutManager's span count, then returns
     * the list for later taps.
     */
    static RecyclerView grid(View root, int id, int items, int columns) {
        RecyclerView list = root.findViewById(id);
        assertEquals(items, list.getAdapter().getItemCount());
        assertEquals(columns, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        return list;
    }

    static <T extends Activity> T open(Class<T> screen, Intent extras) {
        // setClass aims the caller's intent at the screen while keeping its extras; setup() takes
        // the activity through create, start, resume and visible.
        return Robolectric.buildActivity(screen, extras.setClass(RuntimeEnvironment.getApplication(), screen)).setup().get();
    }

    static void paid() {
        // Clears earlier toasts so that waitForToast can only be satisfied by toasts the test body
        // causes.
        TestSupport.becomePaid();
        ShadowToast.reset();
    }

    static void waitForToast(String text) {
        // Polls until the latest toast has exactly this text; a leftover toast with the same text
        // would pass at once, hence the reset in paid.
        TestSupport.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The content URI of the file in the share chooser the screen opened. */
    static String shared(Activity screen) {
        // The chooser starts only after a background download, so this polls with peek, which
        // leaves the intent in place, before getNextStartedActivity consumes it.
        TestSupport.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The chooser wraps the SEND intent, and the file's content URI sits in that inner
        // intent's EXTRA_STREAM.
        return send.<Uri>getParcelableExtra(Intent.EXTRA_STREAM).toString();
    }

    static void assertSaved(Activity screen, String folder, String name) {
        // Requires both the copy at getExternalFilesDir/folder/name and a content-resolver insert
        // whose DISPLAY_NAME is name; any recorded insert row can match.
        assertTrue(new File(screen.getExternalFilesDir(null), folder + "/" + name).isFile());
        List<String> gallery = new ArrayList<>();
        shadowOf(screen.getContentResolver()).getInsertStatements()
                .forEach(row -> gallery.add(row.getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME)));
        assertTrue(gallery.contains(name));
    }

    static boolean shows(SimpleDraweeView view, String url) {
        // Matches against the controller's toString; the trailing comma stops a URL from matching
        // a longer one that starts with it, e.g. a.jpg against a.jpg2.
        return String.valueOf(view.getController()).contains("uri=" + url + ",");
    }

    /** Whether the preview's controller carries Fresco's auto-play listener. */
    static boolean autoPlays(SimpleDraweeView view) throws Exception {
        // getControllerListener is not public, so it is opened by reflection. The check is whether
        // the listener's class is nested in AbstractDraweeControllerBuilder.
        Method listener = AbstractDraweeController.class.getDeclaredMethod("getControllerListener");
        listener.setAccessible(true);
        return listener.invoke(view.getController()).getClass().getEnclosingClass() == AbstractDraweeControllerBuilder.class;
    }

    @Test
    public void emojiTabSwitchesPagesAndOpensEmojis() {
        // The ActivityController is kept, not just the activity, so the test can recreate the
        // screen later.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = screen.get();
        main.findViewById(R.id.D).performClick();
        // Idling lets the fragment switch commit before currentFragment is read.
        idle();
        EmojiFragment tab = (EmojiFragment) main.currentFragment;
        ViewPager pager = tab.getView().findViewById(R.id.X0);
        SwitchView toggle = tab.getView().findViewById(R.id.h0);
        // Both pages already have views while page 0 is current. The picture page expects 671
        // items and the gif page 143, each in 4 columns.
        RecyclerView emojis = grid(tab.fightFragment.getView(), R.id.W, 671, 4);
        RecyclerView gifs = grid(tab.gifFragment.getView(), R.id.W, 143, 4);

        // Position 1 is expected to open type 0 with the file numbered _2_; grid positions count
        // from 0 and file numbers from 1.
        tap(emojis, 1);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(EmojiActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(0, open.getIntExtra("type", -1));
        assertEquals(server.host + "/wp-content/uploads/2025/01/emoji_d-_2_.jpeg", open.getStringExtra("path"));

        // One click on the toggle moves the pager to page 1, and the next click moves it back to
        // 0.
        toggle.performClick();
        assertEquals(1, pager.getCurrentItem());
        tap(gifs, 0);
        open = shadowOf(main).getNextStartedActivity();
        assertEquals(1, open.getIntExtra("type", -1));
        assertEquals(server.host + "/wp-content/uploads/2025/01/emoji_g-_1_.gif", open.getStringExtra("path"));
        toggle.performClick();
        assertEquals(0, pager.getCurrentItem());

        pager.setCurrentItem(1); // a swipe selects the page the same way
        // The link works both ways: setting the pager page updates the toggle's checked state.
        assertTrue(toggle.isChecked());
        pager.setCurrentItem(0);
        assertFalse(toggle.isChecked());

        screen.recreate(); // the new emoji tab shows its own pages, not the old screen's
        screen.get().findViewById(R.id.D).performClick();
        idle();
        // screen.get() now returns the recreated activity, so this count comes from the new tab's
        // fightFragment.
        grid(((EmojiFragment) screen.get().currentFragment).fightFragment.getView(), R.id.W, 671, 4);
    }

    @Test
    public void emojiScreenDrawsPicksAndSavesTheChosenOne() throws Exception {
        // Sets the paid state, so saving downloads at once instead of showing the tip covered by
        // the unpaid test.
        paid();
        String path = server.host + "/wp-content/uploads/2025/01/emoji_d-_2_.jpeg";
        EmojiActivity screen = open(EmojiActivity.class, new Intent().putExtra("type", 0).putExtra("path", path));
        SimpleDraweeView preview = screen.findViewById(R.id.m);
        assertTrue(shows(preview, path));
        // Type 0 shows the still picture, and its controller must not carry the auto-play
        // listener.
        assertFalse(autoPlays(preview));
        RecyclerView picks = grid(screen.getWindow().getDecorView(), R.id.Y, 8, 4);
        // The eight current picks are copied so they can be compared after the refresh click.
        List<String> first = new ArrayList<>(screen.selectedUrls);
        screen.findViewById(R.id.Q0).performClick();
        assertEquals(8, picks.getAdapter().getItemCount());
        // After the Q0 click the count stays 8 but the list of URLs differs.
        assertNotEquals(first, screen.selectedUrls);

        // Tapping pick 2 must put that URL into the preview.
        tap(picks, 2);
        String pick = screen.selectedUrls.get(2);
        assertTrue(shows(preview, pick));
        // The picked file becomes available only now; the server key is the pick URL with
        // server.host removed.
        server.files.put(pick.substring(server.host.length()), TestSupport.PNG);
        screen.findViewById(R.id.o0).performClick();
        waitForToast("下载成功，已保存本地");
        // The file is saved under the emoji folder with the last segment of its URL as the name,
        // and is also added to the gallery.
        assertSaved(screen, "emoji", pick.substring(pick.lastIndexOf('/') + 1));
    }

    @Test
    public void gifEmojiAutoPlaysSharesAndReportsAFailedDownload() throws Exception {
        paid();
        String gif = "/wp-content/uploads/2025/01/emoji_g-_3_.gif";
        // The gif is served before the screen opens, so the later share can download it.
        server.files.put(gif, TestSupport.PNG);
        EmojiActivity screen = open(EmojiActivity.class, new Intent().putExtra("type", 1).putExtra("path", server.host + gif));
        SimpleDraweeView preview = screen.findViewById(R.id.m);
        assertTrue(shows(preview, server.host + gif));
        assertTrue(autoPlays(preview));
        // For type 1, every pick offered is a gif.
        screen.selectedUrls.forEach(url -> assertTrue(url.endsWith(".gif")));

        screen.findViewById(R.id.L0).performClick();
        // The shared URI points at the copy in the emoji folder, under the same file name as the
        // served gif.
        assertEquals("content://com.bralerix.wallpaper.fileprovider/files/emoji/emoji_g-_3_.gif", shared(screen));

        // With nothing served, the next save is expected to end in the network-failure toast.
        server.files.clear();
        screen.findViewById(R.id.o0).performClick();
        waitForToast("下载失败，请检查网络");
    }

    @Test
    public void unpaidUserMeetsTheVipTipOnSaveAndShare() {
        // A nickname without becomePaid: this user counts as logged in but not paid.
        PrefsUtil.put(RuntimeEnvironment.getApplication(), "user_data", "nickname", "Mia");
        Activity emoji = open(EmojiActivity.class, new Intent().putExtra("path", server.host + "/wp-content/uploads/2025/01/emoji_d-_1_.jpeg"));
        Activity avatar = open(HeaderActivity.class, new Intent().putExtra("headerPath", "https://www.miaoxiang.fun" + AVATARS + "h_ka-_1_.jpeg"));
        for (Activity screen : new Activity[]{emoji, avatar}) {
            for (int button : new int[]{R.id.o0, R.id.L0}) {
                // Reset before each click, so getLatestDialog returns the dialog this click
                // opened.
                ShadowDialog.reset();
                screen.findViewById(button).performClick();
                Dialog tip = ShadowDialog.getLatestDialog();
                assertTrue(tip.isShowing());
                // Tapping D0 must close the tip and start OrderActivity, for both buttons on both
                // screens.
                tip.findViewById(R.id.D0).performClick();
                assertFalse(tip.isShowing());
                assertEquals(OrderActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
            }
        }
        // Neither download folder exists, so no save or share started a download.
        assertFalse(new File(emoji.getExternalFilesDir(null), "emoji").exists());
        assertFalse(new File(emoji.getExternalFilesDir(null), "header").exists());
    }

    @Test
    public void avatarListOpensTheAvatarScreen() {
        HeaderListActivity list = open(HeaderListActivity.class, new Intent());
        // The avatar list expects 519 items in 3 columns.
        RecyclerView avatars = grid(list.getWindow().getDecorView(), R.id.a0, 519, 3);
        // Waits until the first avatar's image has been requested from the test server.
        TestSupport.waitFor(() -> server.requested(AVATARS + "h_ka-_1_.jpeg"));
        // Position 4 is expected to open the avatar file numbered _5_, under the fixed host.
        tap(avatars, 4);
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(HeaderActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("https://www.miaoxiang.fun" + AVATARS + "h_ka-_5_.jpeg", open.getStringExtra("headerPath"));
        // Clicking f must finish the list screen.
        list.findViewById(R.id.f).performClick();
        assertTrue(list.isFinishing());
    }

    @Test
    public void avatarScreenPicksSavesSharesAndReportsAFailedDownload() {
        // Paid, so save and share download at once.
        paid();
        HeaderActivity screen = open(HeaderActivity.class, new Intent().putExtra("headerPath", "https://www.miaoxiang.fun" + AVATARS + "h_ka-_1_.jpeg"));
        TestSupport.waitFor(() -> server.requested(AVATARS + "h_ka-_1_.jpeg"));
        // This screen expects 8 picks in 4 columns; they are copied before the refresh to compare
        // afterwards.
        RecyclerView picks = grid(screen.getWindow().getDecorView(), R.id.X, 8, 4);
        List<String> first = new ArrayList<>(screen.selectedHeaders);
        screen.findViewById(R.id.Q0).performClick();
        assertNotEquals(first, screen.selectedHeaders);

        tap(picks, 5);
        String pick = screen.selectedHeaders.get(5);
        String name = pick.substring(pick.lastIndexOf('/') + 1);
        // The file is served as AVATARS plus name, not as the full pick URL; the test expects the
        // download to arrive here.
        server.files.put(AVATARS + name, TestSupport.PNG);
        screen.findViewById(R.id.o0).performClick();
        waitForToast("下载成功，已保存本地");
        assertSaved(screen, "header", name);
        screen.findViewById(R.id.L0).performClick();
        // Sharing the saved avatar offers the copy in the header folder.
        assertEquals("content://com.bralerix.wallpaper.fileprovider/files/header/" + name, shared(screen));

        // With nothing served, the avatar screen is expected to show its own failure toast, whose
        // text differs from the emoji screen's.
        server.files.clear();
        screen.findViewById(R.id.o0).performClick();
        waitForToast("下载失败");
    }

    @Test
    public void songListShowsTheCouplePicturesAndBackCloses() {
        SongListActivity list = open(SongListActivity.class, new Intent());
        // The song list expects 51 items in 3 columns and waits for its first image request; back
        // then finishes it.
        grid(list.getWindow().getDecorView(), R.id.a0, 51, 3);
        TestSupport.waitFor(() -> server.requested(AVATARS + "h_ql-_1_.jpeg"));
        list.findViewById(R.id.f).performClick();
        assertTrue(list.isFinishing());
    }
}
