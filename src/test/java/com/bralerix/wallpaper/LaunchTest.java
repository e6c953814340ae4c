/*
 * Drives the app the way a user would. launch resolves the package's launcher intent, expects it
 * to be the splash, and advances the main looper three seconds so the splash finishes and starts
 * MainActivity. It then builds MainActivity from the captured intent. setUp starts an image host
 * before each test and tearDown stops it after. The tests check that clicks switch the shown
 * fragment, that returning to MainActivity after a stop brings up the splash only once, and that
 * an "id" extra of 1 opens on VipFragment.
 */
package com.bralerix.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.bralerix.wallpaper.activity.SplashActivity;
import com.bralerix.wallpaper.fragment.AboutFragment;
import com.bralerix.wallpaper.fragment.ClassFragment;
import com.bralerix.wallpaper.fragment.EmojiFragment;
import com.bralerix.wallpaper.fragment.VipFragment;
import com.bralerix.wallpaper.fragment.WallFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private TestSupport server;

    @Before
    public void setUp() throws Exception {
        server = new TestSupport().useAsImageHost();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Starts the app the way the launcher does and follows the splash to MainActivity. */
    public static MainActivity launch() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.bralerix.wallpaper");
        // The class name comes from the manifest's launcher component rather than being written
        // in, so the cast fails with ClassCastException if the launcher activity is not
        // SplashActivity.
        SplashActivity splash = (SplashActivity) Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(android.app.Activity.class), launcher).setup().get();
        // The application-wide splash flag must already be set while the splash is on screen.
        assertTrue(WallPagerApplication.isSplashShowing());
        // Three seconds of looper time must cover the splash's delay; the activity it started is
        // read from the splash's own shadow.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(splash.isFinishing());
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    private static Fragment shown(MainActivity main) {
        // Idling commits pending fragment transactions before currentFragment is read; otherwise
        // the previous fragment could still be reported.
        shadowOf(Looper.getMainLooper()).idle();
        return main.currentFragment;
    }

    @Test
    public void launcherOpensHomeAndTabsSwitchFragments() throws Exception {
        MainActivity main = launch();
        assertTrue(shown(main) instanceof WallFragment);
        assertTrue(shown(main).isVisible());
        // tabs[i] and fragments[i] pair by index: clicking R.id.C must show ClassFragment, and the
        // last click, on R.id.F, returns to WallFragment, the fragment shown at launch.
        int[] tabs = {R.id.C, R.id.E, R.id.D, R.id.B, R.id.F};
        Class<?>[] fragments = {ClassFragment.class, VipFragment.class, EmojiFragment.class, AboutFragment.class, WallFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            main.findViewById(tabs[i]).performClick();
            assertTrue(fragments[i].isInstance(shown(main)));
            assertTrue(shown(main).isVisible());
        }
    }

    @Test
    public void returningScreenShowsTheSplashOnceThenUncoversIt() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // A full stop–restart–resume cycle is what makes MainActivity start the splash over
        // itself.
        main.pause().stop().restart().start().resume();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, intent);
        // Marking the splash as not the task root before setup puts it on top of an existing task;
        // in that case it must finish without starting another screen, which is checked at the
        // end.
        shadowOf(splash.get()).setIsTaskRoot(false);
        splash.setup();
        // A second stop and restart while the splash is still up must not start a second splash.
        main.pause().stop().restart();
        assertNull(shadowOf(main.get()).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(splash.get().isFinishing());
        // Over an existing task the splash only finishes and uncovers MainActivity; it starts
        // nothing new.
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }

    @Test
    public void idOneOpensOnTheVipTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("id", 1)).setup().get();
        assertTrue(shown(main) instanceof VipFragment);
        assertTrue(((android.widget.RadioButton) main.findViewById(R.id.E)).isChecked());
    }
}
