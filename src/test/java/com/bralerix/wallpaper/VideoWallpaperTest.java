/*
 * Robolectric tests cover the dynamic wallpaper list, the video screen that downloads and loops a
 * video, and the VideoWallpaper live wallpaper service. A ShadowMediaPlayer create listener
 * records each player the app creates, in order, and makes calls in an invalid state fail. Media
 * info is registered for both the remote video URL and the cached file path, so either source
 * prepares. The video surface is created by hand through the fake surface holder's callbacks.
 * Tests then check the player's source and loop state, the cached file, the dynamic_key preference
 * and the live wallpaper chooser intent.
 */
package com.bralerix.wallpaper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bralerix.wallpaper.activity.DyActivity;
import com.bralerix.wallpaper.activity.OrderActivity;
import com.bralerix.wallpaper.activity.VideoActivity;
import com.bralerix.wallpaper.util.VideoWallpaper;
import com.facebook.drawee.view.SimpleDraweeView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import util.PrefsUtil;

/** Dynamic wallpapers list, the video screen, the live wallpaper service. */
@RunWith(RobolectricTestRunner.class)
public class VideoWallpaperTest {

    /**
     * The cached copy keeps this path's last segment as its file name under video/.
     */
    private static final String VIDEO = "/wp-content/uploads/2025/01/s-_3_.mp4";
    /**
     * Need not be real video: ShadowMediaPlayer plays from registered MediaInfo, and these bytes
     * only check that the download is copied byte for byte.
     */
    private static final byte[] BYTES = "mp4 video bytes".getBytes();
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Players in creation order; tests take the newest one, or the first one in the service test.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private TestSupport server;

    @Before
    public void setUp() throws Exception {
        server = new TestSupport().useAsImageHost();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            players.add(player);
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT); // as a real player throws
        });
        // MediaInfo(7000, 10) gives a 7000 ms duration and a 10 ms preparation delay, which
        // createSurface outlasts by idling 20 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.host + VIDEO), new MediaInfo(7000, 10));
        // The cached path needs its own entry because the screen plays the local file when it
        // exists.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cached().getPath()), new MediaInfo(7000, 10));
    }

    @After
    public void tearDown() {
        server.stop();
        // The listener is static; clearing it keeps later test classes from adding to this list.
        ShadowMediaPlayer.setCreateListener(null);
    }

    /**
     * Where the download is expected to land, and where tests pre-place a file to count as already
     * cached.
     */
    private File cached() {
        return new File(app.getExternalFilesDir(null), "video/s-_3_.mp4");
    }

    private VideoActivity openVideo() {
        return Robolectric.buildActivity(VideoActivity.class,
                new Intent(app, VideoActivity.class).putExtra("videoPath", server.host + VIDEO)).setup().get();
    }

    /** Creates the video screen's surface the way the system does; returns its player. */
    private MediaPlayer createSurface(Activity screen) {
        SurfaceView surface = screen.findViewById(R.id.surface_view);
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        // 20 ms passes the 10 ms preparation delay, so the player has prepared and started. The
        // last player in the list is the one this surface just made.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        return players.get(players.size() - 1);
    }

    private static void assertPlays(String path, MediaPlayer player) {
        assertEquals(DataSource.toDataSource(path), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());
    }

    /**
     * Holds past the long-press time, then checks the screen did not take the touch as the tap
     * that closes it.
     */
    private static void longPress(Activity screen) {
        TestSupport.holdAndLift(screen.findViewById(R.id.surface_view));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void dynamicWallpaperListOpensTheVideoScreen() {
        DyActivity list = Robolectric.buildActivity(DyActivity.class).setup().get();
        RecyclerView videos = EmojiAndAvatarTest.grid(list.getWindow().getDecorView(), R.id.b0, 75, 3);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View third = videos.findViewHolderForAdapterPosition(2).itemView;
        // The third item's duration label and its thumbnail both come from the list's data, with
        // the image on the test host.
        assertEquals("00:12", ((TextView) third.findViewById(R.id.p0)).getText().toString());
        assertTrue(String.valueOf(((SimpleDraweeView) third.findViewById(R.id.m)).getController())
                .contains(server.host + "/wp-content/uploads/2025/01/slt-_3_.jpg"));
        third.performClick();
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(server.host + VIDEO, open.getStringExtra("videoPath"));
        list.findViewById(R.id.f).performClick();
        assertTrue(list.isFinishing());
    }

    @Test
    public void videoScreenCachesThePlaysLoopedHidesTheTipAndClosesOnTap() throws Exception {
        // Serving the bytes lets the download complete, which shows the cache-done toast.
        server.files.put(VIDEO, BYTES);
        VideoActivity screen = openVideo();
        TestSupport.waitFor(() -> "缓存完成".equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals(BYTES, Files.readAllBytes(cached().toPath()));

        // The player's source is still the remote URL, the one given when the screen opened.
        assertPlays(server.host + VIDEO, createSurface(screen));

        View tip = screen.findViewById(R.id.tip_layout);
        assertEquals(View.VISIBLE, tip.getVisibility());
        // The tip hides after 3 s of looper time.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.GONE, tip.getVisibility());
        screen.findViewById(R.id.surface_view).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void paidLongPressOnACachedVideoOpensTheLiveWallpaperChooser() throws Exception {
        TestSupport.becomePaid();
        // Clears toasts left by the payment result screen, so the toast checked later comes from
        // the video screen.
        ShadowToast.reset();
        cached().getParentFile().mkdirs();
        // The file exists before the screen opens, so it plays the local copy and never requests
        // the URL, as the last assertion checks.
        Files.write(cached().toPath(), BYTES);
        VideoActivity screen = openVideo();
        assertPlays(cached().getPath(), createSurface(screen));

        longPress(screen);
        // The long-press stores the cached file path in dynamic_key, where the live wallpaper
        // service reads it.
        assertEquals(cached().getPath(), PrefsUtil.get(app, "wall_data", "dynamic_key", ""));
        Intent chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, chooser.getAction());
        assertEquals(new ComponentName(app, VideoWallpaper.class),
                chooser.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
        // RESULT_OK from the chooser gives the success toast and closes the screen.
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, null);
        assertEquals("设置壁纸成功", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        assertFalse(server.requested(VIDEO));
    }

    @Test
    public void returningToTheVideoScreenPlaysAgainWhetherItLeftPlayingOrPreparing() throws Exception {
        cached().getParentFile().mkdirs();
        Files.write(cached().toPath(), BYTES);
        ActivityController<VideoActivity> screen = Robolectric.buildActivity(VideoActivity.class,
                new Intent(app, VideoActivity.class).putExtra("videoPath", server.host + VIDEO)).setup();
        MediaPlayer first = createSurface(screen.get());
        // Stopping the screen releases the first player, which ends in END.
        screen.pause().stop();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        screen.restart().start().resume();
        SurfaceView surface = screen.get().findViewById(R.id.surface_view);
        // Not idled, so the second player is still inside its 10 ms preparation when the screen
        // stops. A stop in that state must not break the next return.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        screen.pause().stop(); // left while the player is still preparing
        screen.restart().start().resume();
        // After both kinds of leave the third surface still gives a looping player on the cached
        // file.
        assertPlays(cached().getPath(), createSurface(screen.get()));
    }

    @Test
    public void paidLongPressBeforeTheVideoIsCachedAsksToWait() {
        TestSupport.becomePaid();
        // waitFor runs until the download request has been made and answered with a 404.
        VideoActivity screen = openVideo(); // the server has no such video: it never caches
        TestSupport.waitFor(() -> server.requested(VIDEO));
        longPress(screen);
        // With no cached file the long-press asks the user to wait, starts nothing, and leaves
        // dynamic_key empty.
        assertEquals("请先等待缓存完成", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals("", PrefsUtil.get(app, "wall_data", "dynamic_key", ""));
    }

    @Test
    public void unpaidLongPressMeetsTheVipTipThenLoginOrOrder() {
        server.files.put(VIDEO, BYTES);
        VideoActivity screen = openVideo();
        TestSupport.waitFor(() -> "缓存完成".equals(ShadowToast.getTextOfLatestToast()));
        longPress(screen);
        Dialog tip = ShadowDialog.getLatestDialog();
        tip.findViewById(R.id.D0).performClick();
        assertFalse(tip.isShowing());
        PopupWindow login = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(login.isShowing());
        assertTrue(login.getContentView().findViewById(R.id.U0) != null);

        // With a nickname stored, the same path starts OrderActivity instead of the login popup.
        PrefsUtil.put(app, "user_data", "nickname", "Mia");
        longPress(screen);
        ShadowDialog.getLatestDialog().findViewById(R.id.D0).performClick();
        assertEquals(OrderActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", PrefsUtil.get(app, "wall_data", "dynamic_key", ""));
    }

    @Test
    public void liveWallpaperPlaysTheChosenVideoPausesWhenHiddenAndReleases() {
        // The service reads dynamic_key on surface creation, so the path must be stored before the
        // engine is used.
        PrefsUtil.put(app, "wall_data", "dynamic_key", cached().getPath());
        VideoWallpaper service = Robolectric.buildService(VideoWallpaper.class).create().get();
        WallpaperService.Engine engine = service.onCreateEngine();
        SurfaceHolder wallpaper = new SurfaceView(app).getHolder();
        engine.onSurfaceCreated(wallpaper);
        // The first player the test sees comes from the engine, because no screen was opened.
        MediaPlayer player = players.get(0);
        assertPlays(cached().getPath(), player);

        // Hidden pauses the player and shown resumes it; destroying the surface releases it.
        engine.onVisibilityChanged(false);
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player).getState());
        engine.onVisibilityChanged(true);
        assertTrue(player.isPlaying());
        engine.onSurfaceDestroyed(wallpaper);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());

        // A file the player cannot open leaves the wallpaper still, with nothing to pause.
        ShadowMediaPlayer.addException(DataSource.toDataSource(cached().getPath()), new IOException("gone"));
        engine.onSurfaceCreated(wallpaper);
        engine.onVisibilityChanged(false);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(1)).getState());
    }
}
