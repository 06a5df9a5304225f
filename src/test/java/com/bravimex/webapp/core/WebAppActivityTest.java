/*
 * Checks the activity end to end under Robolectric with the PageCalls shadow. It covers start-up
 * views and page, key and gamepad input turned into page calls, the move of an old data folder,
 * recovery from a WebView crash, system bar styling per theme and device, and ads, orientation and
 * timers. Each test starts the app from the launcher intent, then reads what the app sent to the
 * page, its views or its window.
 */
package com.bravimex.webapp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.WindowCompat;

import com.bravimex.camera.xray.pics.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Uses PageCalls as the WebView shadow, so every test can read what the activity sent to the page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageCalls.class)
public class WebAppActivityTest
{
    @Test
    public void startShowsSplashAndLoadsStartPageWithBridge() throws Exception {
        // start clears PageCalls.sent and runs 100 ms of the main looper, so the start page URL is
        // already loaded.
        WebAppActivity activity = PageCalls.start(PageCalls.launcher()).get();
        assertTrue(activity.getApplication() instanceof WebAppApplication);
        for(int id : new int[]{R.id.base_layout_view, R.id.ivSplashScreenImage, R.id.tvSplashLoading, R.id.ad_container, R.id.ad_container_upper})
            assertNotNull(activity.findViewById(id));
        // The splash is still up after the 100 ms start.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rlSplashScreen).getVisibility());
        assertTrue(PageCalls.bridge(activity) instanceof WebAppBridge);
        assertEquals("file:///android_asset/html5/index.html", shadowOf(PageCalls.webView(activity)).getLastLoadedUrl());
    }

    /**
     * Returns only what the action sent, as a copy, because a subList view would break once more
     * entries are added.
     */
    private static List<String> sentBy(Runnable action) {
        int before = PageCalls.sent.size();
        action.run();
        return new ArrayList<>(PageCalls.sent.subList(before, PageCalls.sent.size()));
    }

    @Test
    public void backSendsOneBackPressAndMenuSendsMenuPress() throws Exception {
        WebAppActivity activity = PageCalls.start(PageCalls.launcher()).get();
        // A full press, down then up, must give exactly one back call to the page.
        assertEquals(List.of("javascript:interfaceBackPress()"), sentBy(() -> {
            activity.dispatchKeyEvent(PageCalls.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, -1));
            activity.dispatchKeyEvent(PageCalls.key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, -1));
        }));
        // Menu needs only its down event.
        assertEquals(List.of("javascript:onMenuPress()"), sentBy(() -> activity.dispatchKeyEvent(PageCalls.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU, -1))));
    }

    @Test
    public void gamepadButtonsDpadAndSticksSendOnePressEach() throws Exception {
        int gamepad = PageCalls.plugIn(true);
        WebAppActivity activity = PageCalls.start(PageCalls.launcher()).get();
        // The second argument is the device id, 1 for the plugged-in gamepad.
        assertEquals(List.of("javascript:gamepadDown('a','1')", "javascript:gamepadUp('a','1')"), sentBy(() -> {
            activity.dispatchKeyEvent(PageCalls.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, gamepad));
            activity.dispatchKeyEvent(PageCalls.key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A, gamepad));
        }));
        // The repeated down is sent once: two downs and one up give one down and one up.
        assertEquals(List.of("javascript:gamepadDown('left','1')", "javascript:gamepadUp('left','1')"), sentBy(() -> {
            activity.dispatchKeyEvent(PageCalls.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT, gamepad));
            activity.dispatchKeyEvent(PageCalls.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT, gamepad));
            activity.dispatchKeyEvent(PageCalls.key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT, gamepad));
        }));
        MotionEvent.PointerCoords axes = new MotionEvent.PointerCoords();
        // Tracing the trigger: 0.5 sends the press, 0.9 while held sends nothing, and 0.45 sends
        // the release, so 'rt' is pressed and released once.
        assertEquals(List.of("javascript:gamepadDown('rt','1')", "javascript:gamepadUp('rt','1')"), sentBy(() -> {
            axes.setAxisValue(MotionEvent.AXIS_RTRIGGER, 0.5F);
            activity.dispatchGenericMotionEvent(PageCalls.stick(gamepad, axes));
            axes.setAxisValue(MotionEvent.AXIS_RTRIGGER, 0.9F);
            activity.dispatchGenericMotionEvent(PageCalls.stick(gamepad, axes));
            axes.setAxisValue(MotionEvent.AXIS_RTRIGGER, 0.45F);
            activity.dispatchGenericMotionEvent(PageCalls.stick(gamepad, axes));
        }));
    }

    @Test
    public void remoteCentreSendsA() throws Exception {
        int remote = PageCalls.plugIn(false);
        WebAppActivity activity = PageCalls.start(PageCalls.launcher()).get();
        // On the remote, id 2, the d-pad centre acts as the A button.
        assertEquals(List.of("javascript:gamepadDown('a','2')", "javascript:gamepadUp('a','2')"), sentBy(() -> {
            activity.dispatchKeyEvent(PageCalls.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, remote));
            activity.dispatchKeyEvent(PageCalls.key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER, remote));
        }));
    }

    @Test
    public void startMovesOldDataFolderButCacheAndAudio() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Builds an old folder holding cache and audio subfolders and a save file, then marks it
        // in prefs as the folder to move from.
        File old = new File(context.getCacheDir(), "old-files");
        for(String name : new String[]{"cache", "audio"})
            assertTrue(new File(old, name).mkdirs());
        Files.write(new File(old, "save.json").toPath(), "{}".getBytes());
        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("has_init_folder", true).putString("init_folder_path", old.getPath()).commit();

        PageCalls.start(PageCalls.launcher());
        // Only save.json arrives; cache and audio stay behind.
        assertEquals(List.of("save.json"), Arrays.asList(context.getFilesDir().list()));
        assertEquals("{}", new String(Files.readAllBytes(new File(context.getFilesDir(), "save.json").toPath())));
        // Reading with a default of true shows the flag is stored as false, not just removed.
        assertFalse(prefs.getBoolean("has_init_folder", true));
    }

    @Test
    public void webViewCrashReloadsWithNewWebViewAndBridge() throws Exception {
        WebAppActivity activity = PageCalls.start(PageCalls.launcher()).get();
        WebView crashed = PageCalls.webView(activity);
        WebAppBridge bridge = PageCalls.bridge(activity);
        // true means the activity handled the crash, so the app keeps running.
        assertTrue(shadowOf(crashed).getWebViewClient().onRenderProcessGone(crashed, null));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rlSplashScreen).getVisibility());
        assertEquals("Reloading...", ((TextView) activity.findViewById(R.id.tvSplashLoading)).getText().toString());
        // The crashed WebView is swapped out, leaving one WebView in the holder.
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.wvHolder)).getChildCount());
        assertNotSame(crashed, PageCalls.webView(activity));
        assertNotSame(bridge, PageCalls.bridge(activity));
        // The new bridge tells the page it is running after a crash.
        assertTrue(PageCalls.bridge(activity).isWebViewCrashed());
        assertEquals("file:///android_asset/html5/index.html", shadowOf(PageCalls.webView(activity)).getLastLoadedUrl());
        // The crash is logged under the AnalyticsTracker tag, with false as the last field.
        assertTrue(ShadowLog.getLogsForTag("AnalyticsTracker").stream().anyMatch(log -> log.msg.equals("trackEvent Android WAC Error | WebView Crash | Low Mem? | false")));
    }

    private static void assertBars(WebAppActivity activity, boolean light) {
        Window window = activity.getWindow();
        // The status bar colour is expected to be black in every case checked here.
        assertEquals(Color.parseColor("#000000"), window.getStatusBarColor());
        // light means dark icons for a light bar, read back from the window's insets controller.
        assertEquals(light, WindowCompat.getInsetsController(window, window.getDecorView()).isAppearanceLightStatusBars());
    }

    @Test
    @Config(qualifiers = "night")
    public void darkSystemThemeGivesDarkStatusBar() throws Exception {
        // Night mode gives a dark bar with light icons.
        assertBars(PageCalls.start(PageCalls.launcher()).get(), false);
    }

    @Test
    @Config(qualifiers = "notnight")
    public void lightSystemThemeGivesLightStatusBar() throws Exception {
        // Day mode gives dark icons on a light bar.
        assertBars(PageCalls.start(PageCalls.launcher()).get(), true);
    }

    @Test
    @Config(qualifiers = "notnight")
    public void tvGetsOpaqueBars() throws Exception {
        // A television UI mode makes isTvDevice true and, even in day mode, gives light icons.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(UiModeManager.class)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        WebAppActivity activity = PageCalls.start(PageCalls.launcher()).get();
        assertTrue(activity.isTvDevice());
        assertBars(activity, false);
    }

    @Test
    public void lockedFeaturesKeepAdsOffAndTimersFollowPause() throws Exception {
        ActivityController<WebAppActivity> app = PageCalls.start(PageCalls.launcher());
        WebAppActivity activity = app.get();
        // Ads are off here, so after the splash both banner holders stay gone and empty.
        assertTrue(activity.isAdsDisabled());
        activity.finishSplash();
        for(int id : new int[]{R.id.ad_container, R.id.ad_container_upper}) {
            RelativeLayout banner = activity.findViewById(id);
            assertEquals(View.GONE, banner.getVisibility());
            assertEquals(0, banner.getChildCount());
        }
        // Orientation is left to the system.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        // Pausing the activity pauses the WebView and its timers; resuming resumes the timers.
        app.pause();
        assertTrue(shadowOf(PageCalls.webView(activity)).wasOnPauseCalled());
        assertTrue(PageCalls.timersPaused);
        app.resume();
        assertFalse(PageCalls.timersPaused);
    }
}
