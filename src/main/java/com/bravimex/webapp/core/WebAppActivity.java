/*
 * Hosts an HTML5 app in a full-window WebView and connects it to native services: billing, banner
 * and interstitial ads, analytics, a store client, score and achievement calls, audio focus, a
 * song picker and WebView media permissions. onCreate detects TV mode, applies the theme, reads
 * deep-link data, builds billing and then calls initialize, which creates the WebView and its
 * JavaScript bridge, sets up ads and loads the start page after a short delay. Native events reach
 * the page as javascript: URLs sent through loadScript, which does nothing once the WebView is
 * gone. Gamepad, remote and joystick input becomes gamepadDown/gamepadUp calls, using per-device
 * state that is rebuilt on every resume. A renderer crash rebuilds the WebView and bridge in
 * place, while onDestroy tears the WebView down after a delay and ends the process.
 */
package com.bravimex.webapp.core;

import android.annotation.SuppressLint;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.WindowCompat;

import com.bravimex.apps.library.AppFeatures;
import com.bravimex.camera.xray.pics.R;

import games.PlayGamesManager;

import support.AdConsentManager;
import support.AnalyticsTracker;
import support.AppConfig;
import support.BannerAdManager;
import support.DeepLinkParser;
import support.InterstitialAdManager;
import support.StoreClient;
import support.SystemBarStyler;

import billing.BillingManager;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.TreeMap;

/**
 * The lint suppression covers the setJavaScriptEnabled(true) call in setUpWebView, which the page
 * needs because every native-to-page message is a javascript: URL or an evaluated script.
 */
@SuppressLint("SetJavaScriptEnabled")
public class WebAppActivity extends AppCompatActivity
{
    public String defaultColor = "#333333";

    /**
     * Per-device held flags for inputs that have a sustained state (d-pad, both sticks and the two
     * triggers). Each flag is flipped only on a transition, so the page gets exactly one
     * gamepadDown and one gamepadUp per press instead of one per motion or repeat event.
     */
    private class GamepadState {
        public boolean up = false;
        public boolean down = false;
        public boolean left = false;
        public boolean right = false;
        public boolean rightStickUp = false;
        public boolean rightStickDown = false;
        public boolean rightStickLeft = false;
        public boolean rightStickRight = false;
        public boolean leftTrigger = false;
        public boolean rightTrigger = false;
        public boolean reservedA = false;
        public boolean reservedB = false;
        public boolean reservedC = false;
        public boolean reservedD = false;
        public boolean reservedE = false;
        public boolean reservedF = false;
        public boolean reservedG = false;
        public boolean reservedH = false;
        public boolean reservedI = false;
        public boolean reservedJ = false;
    }

    /**
     * Keyed by input device id and filled in refreshInputDevices together with gamepadIds, so
     * every id in gamepadIds has a state entry; it is null until the first onResume, which
     * handleJoystickMotion checks for.
     */
    private TreeMap<Integer, GamepadState> gamepadStates;

    private BannerAdManager bannerAds;
    private InterstitialAdManager interstitialAds;
    private File filesDir;
    private RelativeLayout bannerContainer;
    private String storeType;
    private String marketId;
    private String admobAppId;
    private String admobId;
    private String interstitialId;
    /**
     * Replaced by setUpWebView and set to null when the renderer crashes or the WebView is
     * destroyed, so callers must check it for null.
     */
    private WebAppBridge bridge;
    private AppWebView webView;
    /**
     * Registered in initialize during onCreate; launchSongPicker relies on that registration
     * having happened.
     */
    private ActivityResultLauncher<Intent> songPicker = null;
    /**
     * Set by enableEvents; together with jsReady it gates the javascript onResume() call in
     * onResume.
     */
    private boolean eventsEnabled = false;
    private BillingManager billing;
    /**
     * Lets finishSplash run its startup ad, consent and banner steps only the first time the
     * splash is dismissed.
     */
    private boolean firstRun = true;
    /**
     * Set when the deep link action is "amk"; onCreate hands the link target to billing once
     * billing exists and then clears the flag.
     */
    private boolean amazonPurchasePending = false;
    /**
     * Set when the WebView renderer process dies and never cleared in this class, so
     * isWebViewCrashed stays true for the activity's lifetime after the first crash.
     */
    private boolean webViewCrashed = false;
    private AppConfig appConfig;
    private String themeColor;
    /**
     * Set together with noAdsPeriod in setUpAds for store id "2"; it is passed into
     * BannerAdManager when that manager is built.
     */
    private boolean kidGlove = false;
    private boolean inForeground = false;
    private boolean noAdsPeriod = false;
    /**
     * Device ids of game controllers; dispatchKeyEvent and onGenericMotionEvent match event device
     * ids against this list, so it must be filled by refreshInputDevices before input arrives.
     */
    private ArrayList<Integer> gamepadIds;
    /**
     * Device ids of non-alphabetic keyboard plus d-pad devices, treated as remotes in
     * dispatchKeyEvent.
     */
    private ArrayList<Integer> keyboardIds;
    private String startUrl;
    private AudioManager audioManager;
    /**
     * Read from the i_fgm resource; when true, isAdsDisabled always returns true.
     */
    private boolean fgmMode = false;
    /**
     * True when the UI mode manager reports a television; it hides banners, startup ads and the
     * score button and picks the TV device type.
     */
    private boolean tvMode = false;
    private boolean hasAudioFocus = false;
    /**
     * A permanent loss also unregisters this listener, while a transient loss only clears the flag
     * so a later gain can set it again.
     */
    AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    hasAudioFocus = true;
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    audioManager.abandonAudioFocus(this);
                    hasAudioFocus = false;
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    hasAudioFocus = false;
                    break;
            }
        }
    };
    /**
     * Comes from the deep link and is passed into each new WebAppBridge; clearLaunchUri drops it
     * so a bridge rebuilt after a crash does not get it again.
     */
    private Uri launchUri;
    private AnalyticsTracker analytics;
    /**
     * Set by setJsReady; updatePlayGamesButton and onResume only call page functions once it is
     * true.
     */
    private boolean jsReady = false;
    /**
     * Default density used by dpToPx until onCreate replaces it with the device's densityDpi.
     */
    private float screenDensity = 240.0F;
    /**
     * Holds "0" when no shortcut or deep-link data came with the launch intent; returned to the
     * page through getShortcutData.
     */
    private String shortcutData = "0";
    private AppFeatures features;
    private StoreClient store;

    /**
     * A WebView camera request waiting for the runtime CAMERA result (request code 142);
     * onRequestPermissionsResult grants or denies it and clears the field.
     */
    private PermissionRequest pendingCameraRequest;
    /**
     * A WebView microphone request waiting for the runtime audio result (request code 143),
     * handled the same way as the camera request.
     */
    private PermissionRequest pendingAudioRequest;

    /**
     * Compares each stick and trigger axis with a 0.45 threshold and reports only changes against
     * the stored GamepadState. It returns as soon as one transition is posted, so a single motion
     * event yields at most one gamepadDown or gamepadUp; axes after that one are compared again on
     * the next motion event. Returns false when nothing changed or the device is not a known
     * gamepad.
     */
    private boolean handleJoystickMotion( MotionEvent event, int id) {
        if(gamepadStates == null)
            return false;
        for(int gamepadId : gamepadIds) {
            if(gamepadId == event.getDeviceId()) {
                // Example: X at -0.6 with left not held posts gamepadDown("left", id); a later X
                // of -0.3 falls into the else branch and posts gamepadUp("left", id). Values
                // between -0.45 and 0.45 count as centred.
                if(event.getAxisValue(MotionEvent.AXIS_X) < -0.45F) {
                    if(!gamepadStates.get(gamepadId).left) {
                        gamepadStates.get(gamepadId).left = true;
                        final String sentId = Integer.toString(gamepadId);
                        postGamepadDown("left", sentId);
                        return true;
                    }
                } else {
                    if(gamepadStates.get(gamepadId).left) {
                        gamepadStates.get(gamepadId).left = false;
                        String sentId = Integer.toString(gamepadId);
                        postGamepadUp("left", sentId);
                        return true;
                    }
                }
                if(event.getAxisValue(MotionEvent.AXIS_X) > 0.45F) {
                    if(!gamepadStates.get(gamepadId).right) {
                        gamepadStates.get(gamepadId).right = true;
                        String sentId = Integer.toString(gamepadId);
                        postGamepadDown("right", sentId);
                        return true;
                    }
                } else {
                    if(gamepadStates.get(gamepadId).right) {
                        gamepadStates.get(gamepadId).right = false;
                        String sentId = Integer.toString(gamepadId);
                        postGamepadUp("right", sentId);
                        return true;
                    }
                }

                if(event.getAxisValue(MotionEvent.AXIS_Y) < -0.45F) {
                    if(!gamepadStates.get(gamepadId).up) {
                        gamepadStates.get(gamepadId).up = true;
                        String sentId = Integer.toString(gamepadId);
                        postGamepadDown("up", sentId);
                        return true;
                    }
                } else {
                    if(gamepadStates.get(gamepadId).up) {
                        gamepadStates.get(gamepadId).up = false;
                        String sentId = Integer.toString(gamepadId);
                        postGamepadUp("up", sentId);
                        return true;
                    }
                }
                if(event.getAxisValue(MotionEvent.AXIS_Y) > 0.45F) {
                    if(!gamepadStates.get(gamepadId).down) {
                        gamepadStates.get(gamepadId).down = true;
                        String sentId = Integer.toString(gamepadId);
                        postGamepadDown("down", sentId);
                        return true;
                    }
                } else {
                    if(gamepadStates.get(gamepadId).down) {
                        gamepadStates.get(gamepadId).down = false;
                        String sentId = Integer.toString(gamepadId);
                        postGamepadUp("down", sentId);
                        return true;
                    }
                }
                // AXIS_Z is read as the right stick's horizontal axis and AXIS_RZ below as its
                // vertical axis, reported as "rleft", "rright", "rup" and "rdown".
                if(event.getAxisValue(MotionEvent.AXIS_Z) < -0.45F) { //rx
                    if(!gamepadStates.get(gamepadId).rightStickLeft) {
                        gamepadStates.get(gamepadId).rightStickLeft = true;
                        final String sentId = Integer.toString(gamepadId);
                        postGamepadDown("rleft", sentId);
                        return true;
                    }
                } else {
                    if(gamepadStates.get(gamepadId).rightStickLeft) {
                        gamepadStates.get(gamepadId).rightStickLeft = false;
                        String sentId = Integer.toString(gamepadId);
                        postGamepadUp("rleft", sentId);
                        return true;
                    }
                }
                if(event.getAxisValue(MotionEvent.AXIS_Z) > 0.45F) { //rx
                    if(!gamepadStates.get(gamepadId).rightStickRight) {
                        gamepadStates.get(gamepadId).rightStickRight = true;
                        String sentId = Integer.toString(gamepadId);
                        postGamepadDown("rright", sentId);
                        return true;
                    }
                } else {
                    if(gamepadStates.get(gamepadId).rightStickRight) {
                        gamepadStates.get(gamepadId).rightStickRight = false;
                        String sentId = Integer.toString(gamepadId);
                        postGamepadUp("rright", sentId);
                        return true;
                    }
                }
                if(event.getAxisValue(MotionEvent.AXIS_RZ) < -0.45F) { //ry
                    if(!gamepadStates.get(gamepadId).rightStickUp) {
                        gamepadStates.get(gamepadId).rightStickUp = true;
                        final String sentId = Integer.toString(gamepadId);
                        postGamepadDown("rup", sentId);
                        return true;
                    }
                } else {
                    if(gamepadStates.get(gamepadId).rightStickUp) {
                        gamepadStates.get(gamepadId).rightStickUp = false;
                        String sentId = Integer.toString(gamepadId);
                        postGamepadUp("rup", sentId);
                        return true;
                    }
                }
                if(event.getAxisValue(MotionEvent.AXIS_RZ) > 0.45F) { //ry
                    if(!gamepadStates.get(gamepadId).rightStickDown) {
                        gamepadStates.get(gamepadId).rightStickDown = true;
                        String sentId = Integer.toString(gamepadId);
                        postGamepadDown("rdown", sentId);
                        return true;
                    }
                } else {
                    if(gamepadStates.get(gamepadId).rightStickDown) {
                        gamepadStates.get(gamepadId).rightStickDown = false;
                        String sentId = Integer.toString(gamepadId);
                        postGamepadUp("rdown", sentId);
                        return true;
                    }
                }

                // Either the brake or the left-trigger axis counts as the left trigger, so
                // controllers that report either one work the same way.
                if(event.getAxisValue(MotionEvent.AXIS_BRAKE) > 0.45F || event.getAxisValue(MotionEvent.AXIS_LTRIGGER) > 0.45F) { //lt
                    if(!gamepadStates.get(gamepadId).leftTrigger) {
                        gamepadStates.get(gamepadId).leftTrigger = true;
                        String sentId = Integer.toString(gamepadId);
                        postGamepadDown("lt", sentId);
                        return true;
                    }
                } else {
                    if(gamepadStates.get(gamepadId).leftTrigger) {
                        gamepadStates.get(gamepadId).leftTrigger = false;
                        String sentId = Integer.toString(gamepadId);
                        postGamepadUp("lt", sentId);
                        return true;
                    }
                }

                // The right trigger counts as pressed when any of the gas, right-trigger or
                // throttle axes passes the threshold.
                if(event.getAxisValue(MotionEvent.AXIS_GAS) > 0.45F  || event.getAxisValue(MotionEvent.AXIS_RTRIGGER) > 0.45F || event.getAxisValue(MotionEvent.AXIS_THROTTLE) > 0.45F) { //rt
                    if(!gamepadStates.get(gamepadId).rightTrigger) {
                        gamepadStates.get(gamepadId).rightTrigger = true;
                        String sentId = Integer.toString(gamepadId);
                        postGamepadDown("rt", sentId);
                        return true;
                    }
                } else {
                    if(gamepadStates.get(gamepadId).rightTrigger) {
                        gamepadStates.get(gamepadId).rightTrigger = false;
                        String sentId = Integer.toString(gamepadId);
                        postGamepadUp("rt", sentId);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Runs at the end of onCreate after setContentView and setUpBilling, because it looks up views
     * and passes billing into the bridge. Order matters inside: bannerContainer is found before
     * setUpWebView puts it in the bridge's ad view list, and adConsent is created before setUpAds
     * hands it to BannerAdManager. The scheme parameter is not read here.
     */
    private void initialize(String filesFolder, String scheme)   {
        storeType = appConfig.getStoreId();
        marketId = getString(R.string.ape_market_id);
        admobAppId = getString(R.string.admob_app);
        admobId = getString(R.string.admob_id);
        interstitialId = getString(R.string.admob_interstitial);

        String playGamesId = getString(R.string.ape_apps_scores_id);
        // A scores id of "0" leaves playGames null, and every score, achievement and connect call
        // in this class then does nothing.
        if(!playGamesId.contentEquals("0")) {
            playGames = new PlayGamesManager(
                    this,
                    appConfig.getStoreId(),
                    appConfig.getAppKey(),
                    getString(R.string.ape_apps_scores_id),
                    getString(R.string.google_play_game_id),
                    isTvDevice()
            );
            playGames.setSignInListener(scoresListener);
        }

        filesDir = new File(filesFolder);
        noAdsPeriod = getResources().getBoolean(R.bool.gplay_no_ads_period);
        int bannerId = R.id.ad_container;
        // The banner_ad_on_top resource picks which of the two layout containers holds banners.
        if(getResources().getBoolean(R.bool.banner_ad_on_top))
            bannerId = R.id.ad_container_upper;
        bannerContainer = this.findViewById(bannerId);
        // With transparency allowed, the base layout applies system window insets and keeps
        // drawing under its padding, so content is not hidden behind the translucent bars set in
        // applyTheme.
        if(supportsTransparency()) {
            ConstraintLayout constraintLayout = findViewById(R.id.base_layout_view);
            constraintLayout.setFitsSystemWindows(true);
            constraintLayout.setClipToPadding(false);
        }
        setUpWebView();
        startUrl = "file:///android_asset/html5/index.html";
        // In server mode the start URL is built from the app name, lowercased with spaces turned
        // into hyphens, plus a TV flag and the store id; for example an app named "Star Map" on TV
        // gives the path segment "star-map" followed by "/androidhost/1/" and the store id.
        if(getString(R.string.run_from_server).contentEquals("1")) {
            String tv = "0";
            if(tvMode) {
                tv = "1";
            }
            String appPath = getString(R.string.app_name).toLowerCase().replace(" ", "-");
            startUrl = "https://www.hosted-apps.example/"+appPath+"/androidhost/"+tv+"/"+appConfig.getStoreId()+"/";
        }
        // The screen orientation is fixed to its current value only when banner ads can be shown.
        if(!isAdsDisabled() && getString(R.string.disable_banners).contentEquals("N")) {
            lockOrientation();
        }
        adConsent = new AdConsentManager(this);
        setUpAds();
        audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        // registerForActivityResult has to be called before the activity is started, which is why
        // the picker is registered here during onCreate instead of when it is launched.
        registerSongPicker();
        // The start URL is loaded 100 ms later on the main looper, after onCreate has returned,
        // rather than inside this call.
        new Handler().postDelayed(this::loadStartUrl, 100);
    }

    /**
     * Maps TV remote keys to the page's gamepad button names and always posts a down event; unlike
     * the gamepad path there is no held state, so key repeats post repeated downs. Unknown keys
     * return false so dispatchKeyEvent can keep handling them.
     */
    private boolean onRemoteKeyDown(int keyCode, int id) {
        String k = "up";
        switch(keyCode)
        {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                k = "left";
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                k = "right";
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                k = "down";
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                k = "up";
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
                k = "a";
                break;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                k = "rb";
                break;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                k = "lb";
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                k = "start";
                break;
            default:
                return false;
        }
        String sentId = Integer.toString(id);
        postGamepadDown(k, sentId);
        return true;
    }

    /**
     * Same key-to-name table as onRemoteKeyDown, posting gamepadUp; the two switch statements must
     * be kept in step or a press would have no matching release.
     */
    private boolean onRemoteKeyUp(int keyCode, int id) {
        String k = "up";
        switch(keyCode)
        {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                k = "left";
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                k = "right";
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                k = "down";
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                k = "up";
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
                k = "a";
                break;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                k = "rb";
                break;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                k = "lb";
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                k = "start";
                break;
            default:
                return false;
        }
        String sentId = Integer.toString(id);
        postGamepadUp(k, sentId);
        return true;
    }

    /**
     * D-pad keys are de-duplicated through GamepadState and always consumed, even when already
     * held, so key repeats do not reach the WebView. Face, shoulder, thumb, start and select
     * buttons are not tracked and post a down on every key-down event. The id must be in
     * gamepadStates, which holds because callers take it from gamepadIds.
     */
    private boolean onGamepadKeyDown(int keyCode, int id) {
        String k = "up";
        switch(keyCode)
        {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if(!gamepadStates.get(id).left) {
                    String sentId = Integer.toString(id);
                    postGamepadDown("left", sentId);
                    gamepadStates.get(id).left = true;
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if(!gamepadStates.get(id).right) {
                    String sentId = Integer.toString(id);
                    postGamepadDown("right", sentId);
                    gamepadStates.get(id).right = true;
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if(!gamepadStates.get(id).down) {
                    String sentId = Integer.toString(id);
                    postGamepadDown("down", sentId);
                    gamepadStates.get(id).down = true;
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
                if(!gamepadStates.get(id).up) {
                    String sentId = Integer.toString(id);
                    postGamepadDown("up", sentId);
                    gamepadStates.get(id).up = true;
                }
                return true;
            case KeyEvent.KEYCODE_BUTTON_START:
                k = "start";
                break;
            case KeyEvent.KEYCODE_BUTTON_SELECT:
                k = "select";
                break;
            case KeyEvent.KEYCODE_BUTTON_A:
                k = "a";
                break;
            case KeyEvent.KEYCODE_BUTTON_B:
                k = "b";
                break;
            case KeyEvent.KEYCODE_BUTTON_X:
                k = "x";
                break;
            case KeyEvent.KEYCODE_BUTTON_Y:
                k = "y";
                break;
            case KeyEvent.KEYCODE_BUTTON_R1:
                k = "rb";
                break;
            case KeyEvent.KEYCODE_BUTTON_L1:
                k = "lb";
                break;
            case KeyEvent.KEYCODE_BUTTON_THUMBL:
                k = "ls";
                break;
            case KeyEvent.KEYCODE_BUTTON_THUMBR:
                k = "rs";
                break;
            default:
                return false;
        }
        String sentId = Integer.toString(id);
        postGamepadDown(k, sentId);
        return true;
    }

    /**
     * Mirror of onGamepadKeyDown: d-pad releases post only when the direction was held and then
     * clear the flag, and untracked buttons post an up on every key-up.
     */
    private boolean onGamepadKeyUp(int keyCode, int id) {
        String k = "up";
        switch(keyCode)
        {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if(gamepadStates.get(id).left) {
                    String sentId = Integer.toString(id);
                    postGamepadUp("left", sentId);
                    gamepadStates.get(id).left = false;
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if(gamepadStates.get(id).right) {
                    String sentId = Integer.toString(id);
                    postGamepadUp("right", sentId);
                    gamepadStates.get(id).right = false;
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if(gamepadStates.get(id).down) {
                    String sentId = Integer.toString(id);
                    postGamepadUp("down", sentId);
                    gamepadStates.get(id).down = false;
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
                if(gamepadStates.get(id).up) {
                    String sentId = Integer.toString(id);
                    postGamepadUp("up", sentId);
                    gamepadStates.get(id).up = false;
                }
                return true;
            case KeyEvent.KEYCODE_BUTTON_START:
                k = "start";
                break;
            case KeyEvent.KEYCODE_BUTTON_SELECT:
                k = "select";
                break;
            case KeyEvent.KEYCODE_BUTTON_A:
                k = "a";
                break;
            case KeyEvent.KEYCODE_BUTTON_B:
                k = "b";
                break;
            case KeyEvent.KEYCODE_BUTTON_X:
                k = "x";
                break;
            case KeyEvent.KEYCODE_BUTTON_Y:
                k = "y";
                break;
            case KeyEvent.KEYCODE_BUTTON_R1:
                k = "rb";
                break;
            case KeyEvent.KEYCODE_BUTTON_L1:
                k = "lb";
                break;
            case KeyEvent.KEYCODE_BUTTON_THUMBL:
                k = "ls";
                break;
            case KeyEvent.KEYCODE_BUTTON_THUMBR:
                k = "rs";
                break;
            default:
                return false;
        }
        String sentId = Integer.toString(id);
        postGamepadUp(k, sentId);
        return true;
    }

    /**
     * Focuses the page's appFrame element so key input keeps going to the hosted content; called
     * from dispatchKeyEvent for events this class does not consume.
     */
    private void focusWebView() {
        loadScript("javascript:appFrame.contentWindow.focus()");
    }

    /**
     * A null argument makes it read the "prefs" preferences itself, which is how onResume calls
     * it. The bar style depends on the case: translucent edge-to-edge when transparency is
     * allowed, opaque on TV, otherwise chosen by the hide_statusbar resource and isDarkTheme, with
     * optional immersive hiding of the navigation keys. The theme color defaults to "#000000" when
     * no app_theme preference is stored.
     */
    public void applyTheme(SharedPreferences settings) {
        if(settings == null)
            settings = getSharedPreferences("prefs", MODE_PRIVATE);
        themeColor = settings.getString("app_theme", "#000000");
        if(supportsTransparency()) {
            SystemBarStyler.applyEdgeToEdge(this, themeColor);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        } else if(isTvDevice()) {
            SystemBarStyler.applyOpaque(this, themeColor);
        } else {
            if(getString(R.string.hide_statusbar).contentEquals("1")) {
                if(isDarkTheme()) {
                    SystemBarStyler.applyOpaque(this, themeColor);
                } else {
                    SystemBarStyler.applyHiddenStatusLight(this, themeColor);
                }
            } else {
                if(isDarkTheme()) {
                    SystemBarStyler.applyDarkStatus(this, themeColor);
                } else {
                    SystemBarStyler.applyLightStatus(this, themeColor);
                }
            }
            if(getString(R.string.hide_softkeys).contentEquals("1")) {
                // These flags hide the status and navigation bars in sticky immersive mode, and
                // setDecorFitsSystemWindows(false) lets the layout extend under them.
                getWindow().getDecorView().setSystemUiVisibility(android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE | android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | android.view.View.SYSTEM_UI_FLAG_FULLSCREEN);
                WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
            }
        }
    }

    /**
     * The page's button is shown only when not on TV, the store id is "2", a game id is
     * configured, the manager exists and it is not connected yet; every other case sends false.
     * Nothing is sent before jsReady, so the page would otherwise call a function that is not
     * defined yet.
     */
    private void updatePlayGamesButton() {
        boolean available = false;
        String playGamesAvailable = "true";
        if(!tvMode && appConfig != null && appConfig.getStoreId().contentEquals("2") && !getString(R.string.google_play_game_id).contentEquals("0") && playGames != null && !playGames.isConnected())
            available = true;
        if(!available) {
            playGamesAvailable = "false";
        }
        if(jsReady) {
            loadScript("javascript:setPlayGamesButtonVisible("+playGamesAvailable+")");
        }
    }

    /**
     * Goes through runOnUiThread because the sign-in listener can call it outside the UI thread
     * and loadScript touches the WebView.
     */
    public void refreshPlayGamesButton() {
        runOnUiThread(this::updatePlayGamesButton);
    }

    /**
     * Converts using densityDpi over the 160 dpi baseline; for example 10 dp at 480 dpi gives 10 *
     * 3.0 = 30 px, and with the 240 default before onCreate it gives 15 px.
     */
    public int dpToPx(int dp) {
        return Math.round(dp * (screenDensity / 160));
    }

    /**
     * Turns the current rotation and screen size into a fixed requested orientation so the screen
     * stops rotating. Example: ROTATION_90 with a width of 1920 and a height of 1080 requests
     * LANDSCAPE; the same rotation with height greater than width requests REVERSE_PORTRAIT.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    private void lockOrientation() {
        Display display = getWindowManager().getDefaultDisplay();
        int rotation = display.getRotation();
        Point size = new Point();
        display.getSize(size);
        int screenHeight = size.y;
        int screenWidth = size.x;

        switch (rotation) {
            case Surface.ROTATION_90:
                if (screenWidth > screenHeight)
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                else
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                break;
            case Surface.ROTATION_180:
                if (screenHeight > screenWidth)
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                else
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                break;
            case Surface.ROTATION_270:
                if (screenWidth > screenHeight)
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                else
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            default:
                if (screenHeight > screenWidth)
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                else
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
        }
    }

    /**
     * Builds a new AppWebView and bridge each time; it runs once from initialize and again after a
     * renderer crash. On the first run interstitialAds and bannerAds are still null because
     * setUpAds runs later and passes them through bridge.setAdManagers, while after a crash the
     * existing managers go into the constructor.
     */
    private void setUpWebView() {
        ArrayList<View> adViews = new ArrayList<View>();
        adViews.add(bannerContainer);
        webView = new AppWebView(this);
        ((FrameLayout)findViewById(R.id.wvHolder)).addView(webView);
        // A transparent page background is drawn with a software layer; otherwise the hardware
        // layer is set at the end of this method.
        if(supportsTransparency()) {
            webView.setBackgroundColor(Color.TRANSPARENT);
            webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        }
        bridge = new WebAppBridge(this, adViews, filesDir, launchUri, interstitialAds, billing, bannerAds);
        // Exposes the bridge to page scripts as the global name "Android"; destroyWebView removes
        // it by the same name.
        webView.addJavascriptInterface(bridge, "Android");
        webView.setWebViewClient(new CoreWebViewClient());
        webView.setWebChromeClient(new CoreWebChromeClient());
        webView.setHapticFeedbackEnabled(false);
        webView.setFocusable(true);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setAppCacheEnabled(true);

        // In server mode cached copies are used whenever present, and the network is used only for
        // resources not in the cache.
        if(getString(R.string.run_from_server).contentEquals("1"))
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        if(!supportsTransparency())
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }

    private AdConsentManager adConsent;
    /**
     * Returns early when ads are disabled, leaving both ad managers null; refreshBannerAds checks
     * isAdsDisabled first for that reason. For store id "2" the kid-glove and no-ads-period
     * resources are read, and if either is set both flags become true. Other stores always clear
     * noAdsPeriod.
     */
    private void setUpAds() {
        if(isAdsDisabled())
            return;
        boolean gplayOnly = false;
        if(appConfig.getStoreId().contentEquals("2")) {
            noAdsPeriod = getResources().getBoolean(R.bool.gplay_no_ads_period);
            if(getResources().getBoolean(R.bool.kid_glove_advertising) || noAdsPeriod)
                kidGlove = noAdsPeriod = true;
            if(getResources().getBoolean(R.bool.admob_gplay_only))
                gplayOnly = true;
        } else {
            noAdsPeriod = false;
        }
        if(appConfig.getStoreId().contentEquals("3") && gplayOnly)
            interstitialId = admobId = "0"; //no ads
        // The interstitial starts loading right away, so it may already be available when
        // finishSplash asks for it.
        interstitialAds = new InterstitialAdManager(this, appConfig.getStoreId(), interstitialId, null, appConfig.getAdKey());
        interstitialAds.load();
        bannerAds = new BannerAdManager(this, appConfig.getStoreId(), appConfig.getAdKey(), admobAppId, admobId, kidGlove, adConsent);
        bannerAds.setAnalytics(analytics);
        // The bridge was built before these managers existed, so they are handed over here.
        bridge.setAdManagers(bannerAds, interstitialAds);
    }

    /**
     * Billing reports a completed premium purchase through this listener; the token is used as the
     * order number in analytics.
     */
    private void handlePurchaseToken(String token) {
        onPremiumUpgraded(token);
    }

    /**
     * Hops to the UI thread because sendCoinsPurchased calls into the WebView, whatever thread the
     * billing listener fires on.
     */
    private void notifyCoinsPurchased(final int quantity) {
        runOnUiThread(() -> sendCoinsPurchased(quantity));
    }

    private void sendCoinsPurchased(int quantity) {
        loadScript("javascript:onApeCoinsPurchased("+quantity+")");
    }

    /**
     * storeType must already be set, which onCreate does just before calling this. Five coin
     * amounts, 100 to 5000, are registered for each store's product ids, and connect runs last so
     * all listeners and product ids are in place before any purchase is reported.
     */
    private void setUpBilling()  {
        String paypalId = getString(R.string.paypal_id);
        String gplaySub = getString(R.string.gplay_sub_id);
        String gplayPremium = getString(R.string.gplay_premium_sku);
        String amazonPremium = getString(R.string.amazon_premium_sku);
        billing = new BillingManager(this, storeType, paypalId, gplaySub, gplayPremium, amazonPremium, appConfig.getAdKey(), appConfig.getBillingKey());
        billing.setPurchaseTokenListener(this::handlePurchaseToken);
        billing.setCoinListener(this::notifyCoinsPurchased);
        billing.addCoinGplaySku(getString(R.string.gplay_ape_coin_100_sku), 100);
        billing.addCoinGplaySku(getString(R.string.gplay_ape_coin_500_sku), 500);
        billing.addCoinGplaySku(getString(R.string.gplay_ape_coin_1000_sku), 1000);
        billing.addCoinGplaySku(getString(R.string.gplay_ape_coin_2000_sku), 2000);
        billing.addCoinGplaySku(getString(R.string.gplay_ape_coin_5000_sku), 5000);
        billing.addCoinAmazonSku(getString(R.string.amazon_ape_coin_100_sku), 100);
        billing.addCoinAmazonSku(getString(R.string.amazon_ape_coin_500_sku), 500);
        billing.addCoinAmazonSku(getString(R.string.amazon_ape_coin_1000_sku), 1000);
        billing.addCoinAmazonSku(getString(R.string.amazon_ape_coin_2000_sku), 2000);
        billing.addCoinAmazonSku(getString(R.string.amazon_ape_coin_5000_sku), 5000);
        billing.connect();
    }

    /**
     * Method reference target for the delayed first load in initialize and the reload after a
     * renderer crash.
     */
    private void loadStartUrl() {
        loadScript(startUrl);
    }

    /**
     * Runs in a fixed order: TV detection before applyTheme because the theme depends on tvMode;
     * deep-link reading; configuration and analytics from the application; setContentView before
     * initialize so its view lookups succeed; setUpBilling before the pending deep-link purchase
     * and before initialize, which passes billing into the bridge.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        inForeground = true;
        if(((UiModeManager)getSystemService(Context.UI_MODE_SERVICE)).getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION)
            tvMode = true;
        SharedPreferences settings = getSharedPreferences("prefs", MODE_PRIVATE);
        applyTheme(settings);
        super.onCreate(savedInstanceState);
        DeepLinkParser.Result link = DeepLinkParser.parse(this, getIntent());
        // For action "amk" the link is treated as a purchase and its uri is not kept; any other
        // linked action keeps the uri for the bridge.
        if(link.linked) {
            if(link.action.contentEquals("amk"))
                amazonPurchasePending = true;
            else
                launchUri = link.uri;
        }
        if(link.hasData) {
            shortcutData = link.data;
            // The longer of the two values wins after trimming; for example data "a" with extra "
            // abc " leaves "abc".
            if(link.extra.trim().length() > shortcutData.trim().length())
                shortcutData = link.extra.trim();
        }
        // An explicit shortcut extra in the launch intent overrides whatever the deep link
        // provided.
        if(getIntent().getExtras() != null && getIntent().getExtras().containsKey("wac_shortcut_intent"))
            shortcutData = getIntent().getExtras().getString("wac_shortcut_intent");
        WebAppApplication app = (WebAppApplication)getApplication();
        appConfig = app.getAppConfig();
        analytics = app.getAnalytics();
        features = new AppFeatures(this, appConfig.getBillingKey(), appConfig.getAdKey(), appConfig.getFeatureKey(), isTvDevice(), isDarkTheme());
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        screenDensity = metrics.densityDpi;
        String deviceType;
        if(tvMode)
            deviceType = appConfig.getStoreId().contentEquals("3") ? "firetv" : "tv";
        else
            deviceType = metrics.widthPixels / metrics.density >= 600.0F ? "tablet" : "phone";
        store = new StoreClient(this, getString(R.string.ape_market_id), appConfig.getStoreId(), tvMode, deviceType);
        // Analytics setup and the store app key happen only for the bundled local page, not in
        // server mode.
        if(getString(R.string.run_from_server).contentEquals("0")) {
            analytics.setTrackingId(appConfig.getAnalyticsId());
            store.setAppKey(appConfig.getAppKey());
            String platform;
            if(tvMode) {
                analytics.trackEvent("TV App", "Opened", getString(R.string.app_name), true);
                if(appConfig.getStoreId().contentEquals("3"))
                    platform = " for Fire TV";
                else
                    platform = " for Android TV";
            } else {
                platform = " for Android";
            }
            analytics.trackAppVersion("Web App Core v" + getString(R.string.web_app_core) + platform, true);
            if(!getString(R.string.supplemental_analytics_id).contentEquals("0"))
                analytics.addSupplementalTracker(getString(R.string.supplemental_analytics_id), getString(R.string.app_name));
        }
        setContentView(R.layout.new_layout);
        if(getResources().getBoolean(R.bool.keep_screen_on))
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        fgmMode = getResources().getBoolean(R.bool.i_fgm);
        storeType = appConfig.getStoreId();
        marketId = getString(R.string.ape_market_id);
        setUpBilling();
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        if(amazonPurchasePending) {
            amazonPurchasePending = false;
            billing.handleDeepLinkPurchase(link.target, marketId, getString(R.string.app_name));
        }
        SharedPreferences.Editor editor = settings.edit();
        String filesPath = getFilesDir().getAbsolutePath();
        // When the has_init_folder flag is set, files from the folder saved under init_folder_path
        // are copied into the current files directory.
        boolean hasInitFolder = settings.getBoolean("has_init_folder", false);
        String initFolder = settings.getString("init_folder_path", "0");
        if(hasInitFolder) {
            // Copy files left in a previous data folder, except cache and audio
            if(!initFolder.contentEquals(filesPath)) {
                File[] files = new File(initFolder).listFiles();
                if(files != null) {
                    for(File file : files) {
                        String name = file.getName();
                        if(!name.contentEquals("cache") && !name.contentEquals("audio")) {
                            File target = new File(filesPath + "/" + file.getName());
                            try {
                                copyFile(file, target);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
            // The flag is cleared even when the paths match, so this copy runs at most once each
            // time the flag is set.
            editor.putBoolean("has_init_folder", false);
            editor.apply();
        }
        initialize(filesPath, themeColor);
    }

    /**
     * Copies bytes in 1 KB chunks and overwrites dst; try-with-resources closes both streams even
     * when a read or write throws. A directory as src makes FileInputStream throw, which the
     * caller in onCreate catches and logs.
     */
    public static void copyFile(File src, File dst) throws IOException {
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
    }

    /**
     * The bridge and the scores manager follow the activity's visible lifetime, connecting here
     * and disconnecting in onStop.
     */
    @Override
    public void onStart() {
        super.onStart();
        if(bridge != null)
            bridge.onStart();
        if (playGames != null) {
            playGames.connect();
        }
    }

    @Override
    public void onStop() {
        if(bridge != null)
            bridge.onStop();
        if (playGames != null) {
            playGames.disconnect();
        }
        super.onStop();
    }

    public void disconnectPlayGames() {
        if (playGames != null) {
            playGames.signOut();
        }
    }

    /**
     * Used both for page loads and for javascript: calls into the page. Null or empty input is
     * ignored, and calls after the WebView was destroyed or lost to a renderer crash do nothing.
     */
    public void loadScript(String url)
    {
        if(url == null || url.contentEquals(""))
            return;
        if(webView !=null) {
            webView.loadUrl(url);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Every result goes to the bridge and to billing; only request code 114 is also given to the
     * scores manager.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(bridge != null)
            bridge.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 114) {
            if(playGames != null)
                playGames.handleActivityResult(requestCode, resultCode, data);
        }
        billing.handleActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Banners are removed and the container hidden when ads are disabled, the disable_banners
     * resource is anything other than "N", or a no-ads period is active. On TV nothing is shown,
     * and the container is left as it is.
     */
    public void refreshBannerAds() {
        if (isAdsDisabled() || (!getString(R.string.disable_banners).contentEquals("N") || noAdsPeriod)) {
            bannerContainer.removeAllViews();
            bannerContainer.setVisibility(View.GONE);
            return;
        }
        if(!tvMode)
            bannerAds.showBanner(bannerContainer, SystemBarStyler.bannerColor(themeColor));
    }

    /**
     * Clears the banner container natively first, then tells the page to finish its own premium
     * state.
     */
    public void removeBannerAdsAfterPurchase() {
        bannerContainer.removeAllViews();
        bannerContainer.setVisibility(View.GONE);
        loadScript("javascript:finalizePremiumAndRemoveBannerAds()");
    }

    private void registerSongPicker() {
        songPicker = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> onSongPicked(result));
    }

    private void sendSongPicked(String name) {
        loadScript("javascript:wacCustomSongPicked(" + JSONObject.quote(String.valueOf(name)).replace("%", "\\u0025") + ");");
    }

    /**
     * The bridge starts looping the picked audio before the title is read. Any exception in this
     * sequence is logged and, when it has a message, reported to analytics as a non-fatal error.
     */
    private void onSongPicked(ActivityResult result)
    {
        try {
            Intent intent = result.getData();
            Uri audio = intent.getData();
            Log.d("WAC", "GOT URI: "+audio.getPath());
            bridge.loopAudioFromUri(audio);
            MediaMetadataRetriever retr = new MediaMetadataRetriever();
            retr.setDataSource(WebAppActivity.this, audio);
            String sname = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            // The retriever is released right after reading the title; the title is then sent on
            // the UI thread.
            retr.release();
            runOnUiThread(() -> sendSongPicked(sname));
        } catch (Exception e) {
            e.printStackTrace();
            if(e.getMessage() != null)
                reportError("Android WAC Error", "pickSong A", e.getMessage(), false);
        }
    }

    /**
     * Uses the launcher registered in initialize and opens the system picker over external audio
     * media.
     */
    public void launchSongPicker()
    {
        Log.d("WAC", "LAUNCH THE SONG PICKER!");
        Intent i = new Intent(Intent.ACTION_PICK,
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
        songPicker.launch(i);
    }

    /**
     * The premium_price resource must parse as a double, because it is used as the revenue value
     * in analytics.
     */
    private void onPremiumUpgraded(String orderNum)
    {
        Toast.makeText(this, "Thank you for your support!", Toast.LENGTH_LONG).show();
        removeBannerAdsAfterPurchase();
        store.notifyUpgrade(getString(R.string.premium_price));
        analytics.trackPurchaseFlow(getString(R.string.app_name) + " Premium Upgrade",orderNum,Double.parseDouble(getString(R.string.premium_price)));
    }

    /**
     * Picks a store label by store id, with a default label for ids other than "2" and "3".
     */
    public void trackPremiumPrompt() {
        String purMsg = "PayPal";
        if(appConfig.getStoreId().contentEquals("2")) {
            purMsg = "Google Play";
        } else if(appConfig.getStoreId().contentEquals("3")) {
            purMsg = "Amazon Appstore";
        }
        analytics.trackPremiumPrompt(getString(R.string.app_name) + " Premium Upgrade",purMsg);
    }

    /**
     * Report failures are printed and dropped so the caller never sees an exception; nothing is
     * sent when store is null.
     */
    public void sendStoreReport(String first, String second, String third) {
        if(store != null) {
            try {
                store.sendReport(appConfig.getAppKey(), first, second, third);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The flag is cleared only when the audio manager accepts the release; nothing happens before
     * initialize creates audioManager.
     */
    public void abandonAudioFocus() {
        if(audioManager == null)
            return;
        if(audioManager.abandonAudioFocus(audioFocusListener) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            hasAudioFocus = false;
        }
    }

    /**
     * Asks for permanent focus on the music stream; on refusal hasAudioFocus keeps its previous
     * value.
     */
    public void requestAudioFocus() {
        if(audioManager == null)
            return;
        if(audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            hasAudioFocus = true;
        }
    }

    /**
     * refreshInputDevices runs first so the gamepad and remote lists exist before key and motion
     * events use them. Store id "3" skips the WebView resume and timer calls, matching the skipped
     * pause calls in onPause. applyTheme(null) reapplies the stored theme in case the preference
     * changed while paused.
     */
    @Override
    public void onResume() {
        inForeground = true;
        super.onResume();
        refreshInputDevices();
        if(bannerAds != null)
            bannerAds.resume();
        if(interstitialAds != null)
            interstitialAds.resume();

        if(billing != null)
            billing.resume();
        if(bridge != null)
            bridge.onResume();
        if(appConfig != null && !appConfig.getStoreId().contentEquals("3") && webView != null) {
            Log.d("WebAppCore", "resume webview");
            webView.onResume();
            if(getResources().getBoolean(R.bool.pause_timers_on_pause))
                webView.resumeTimers();
        }
        if(jsReady && eventsEnabled) {
            loadScript("javascript:onResume()");
        }
        applyTheme(null);
    }

    /**
     * Unlike onResume, the page's onPause() is called without checking jsReady or eventsEnabled.
     * Audio focus is given up on every pause.
     */
    @Override
    public void onPause() {
        inForeground = false;
        if(bannerAds != null)
            bannerAds.pause();
        if(interstitialAds != null)
            interstitialAds.pause();
        loadScript("javascript:onPause()");
        abandonAudioFocus();
        if(bridge != null)
            bridge.onPause();
        super.onPause();
        if(appConfig != null && !appConfig.getStoreId().contentEquals("3") && webView != null) {
            webView.onPause();
            if(getResources().getBoolean(R.bool.pause_timers_on_pause))
                webView.pauseTimers();
        }
    }

    public void enableEvents() {
        eventsEnabled = true;
    }

    /**
     * The WebView is torn down 400 ms after the activity's own onDestroy, through
     * destroyWebViewLater.
     */
    @Override
    public void onDestroy() {
        if(bridge != null)
            bridge.onDestroy();
        if(bannerAds != null)
            bannerAds.destroy();
        if(billing != null)
            billing.destroy();
        new Handler().postDelayed(this::destroyWebViewLater, 400);
        super.onDestroy();
    }

    /**
     * Only move events from registered gamepads reach handleJoystickMotion, and its result is
     * returned directly, so a move that changes no state returns false without going to the
     * superclass.
     */
    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_MOVE) {
            for(int gamepadId : gamepadIds) {
                if(gamepadId == event.getDeviceId())
                    return handleJoystickMotion(event, gamepadId);
            }
        }
        return super.onGenericMotionEvent(event);
    }

    /**
     * Runs reconnectPlayGames on the UI thread.
     */
    public void getBridgeDestroy() {
        runOnUiThread(() -> {
            reconnectPlayGames();
        });
    }

    /**
     * Uses the same conditions as the score button apart from the TV and connection checks.
     */
    private void reconnectPlayGames() {
        if(appConfig != null && appConfig.getStoreId().contentEquals("2") && !getString(R.string.google_play_game_id).contentEquals("0") && playGames != null) {
            playGames.reconnect();
        }
    }

    private void destroyWebViewLater() {
        destroyWebView();
    }

    /**
     * Detaches the WebView from its holder, blanks the page, removes the "Android" interface,
     * clears history and cache, pauses timers and destroys it. System.exit(0) runs only when a
     * WebView existed, and it ends the whole process.
     */
    private void destroyWebView() {
        if(webView != null) {
            ViewGroup holder = findViewById(R.id.wvHolder);
            if(holder != null) {
                if(bridge != null) {
                    bridge = null;
                }
                holder.removeView(webView);
                webView.loadUrl("about:blank");
                webView.removeAllViews();
                webView.removeJavascriptInterface("Android");
                webView.stopLoading();
                webView.clearHistory();
                webView.clearCache(true);
                webView.onPause();
                webView.destroyDrawingCache();
                webView.pauseTimers();
                webView.destroy();
                webView = null;
                holder.removeAllViews();
            }
            System.exit(0);
        }
    }

    /**
     * Null when the scores id resource is "0"; all score and achievement methods below check it
     * before use.
     */
    private PlayGamesManager playGames;

    /**
     * A sign-in result of either kind refreshes the page's score button.
     */
    private PlayGamesManager.PlayGamesSignInListener scoresListener = new PlayGamesManager.PlayGamesSignInListener() {
        @Override
        public void onSignInResult(Boolean success) {
            refreshPlayGamesButton();
        }
    };

    /**
     * This and the next four methods pass calls from the bridge straight to the scores manager and
     * do nothing when it is null.
     */
    public void submitPlayGamesEvent(String eventId, String eventInc, String extra) {
        if (playGames != null) {
            playGames.submitEvent(eventId, eventInc, extra);
        }
    }

    public void incrementPlayAchievement(String achId, int inc) {
        if (playGames != null) {
            playGames.incrementAchievement(achId, inc);
        }
    }

    public void unlockPlayAchievement(String achId, String score, String subscribers) {
        if (playGames != null) {
            playGames.unlockAchievement(achId, score, subscribers);
        }
    }

    public void submitPlayGamesScore(String boardId, int value, String playerId) {
        if (playGames != null) {
            playGames.submitScore(boardId, value, playerId);
        }
    }

    public void notifyPlayGames(String message) {
        if (playGames != null) {
            playGames.postMessage(message);
        }
    }

    /**
     * Queues the page call on the UI thread; when already on the UI thread, runOnUiThread runs it
     * at once.
     */
    private void postGamepadUp(final String k, final String sentId) {
        WebAppActivity.this.runOnUiThread(() -> {
            sendGamepadUp(k, sentId);
        });
    }

    /**
     * Builds a call such as gamepadUp('left','5'); the values are not escaped, which works because
     * callers pass only fixed button names and numeric device ids.
     */
    private void sendGamepadUp(String k, String sentId) {
        loadScript("javascript:gamepadUp('" + k + "','" + sentId + "')");
    }

    /**
     * Same hop to the UI thread as postGamepadUp, for press events.
     */
    private void postGamepadDown(final String k, final String sentId) {
        WebAppActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sendGamepadDown(k, sentId);
            }
        });
    }

    private void sendGamepadDown(String k, String sentId) {
        loadScript("javascript:gamepadDown('" + k + "','" + sentId + "')");
    }

    /**
     * Store id "3" runs scripts as javascript: URLs through loadScript, while other stores use
     * evaluateJavascript with no result callback.
     */
    public void runScript(String script) {
        if(appConfig.getStoreId().contentEquals("3"))
            loadScript("javascript:"+script);
        else if(webView != null)
            webView.evaluateJavascript(script, null);
    }

    /**
     * Errors are tracked only with the bundled local page; in server mode they are dropped.
     */
    public void reportError(String cat, String lbl, String name, boolean fatal) {
        if(getString(R.string.run_from_server).contentEquals("0"))
        {
            if(analytics != null)
                analytics.trackEvent(cat,lbl,name,fatal);
        }
    }

    public boolean isInForeground()
    {
        return inForeground;
    }

    /**
     * A null message shows "Loading..."; the same splash is used with "Reloading..." after a
     * renderer crash.
     */
    public void showSplashLoading(String message) {
        if(message == null)
            message = "Loading...";
        findViewById(R.id.rlSplashScreen).setVisibility(View.VISIBLE);
        TextView loadingText = findViewById(R.id.tvSplashLoading);
        loadingText.setText(message);
    }

    /**
     * A null url restores the bundled splash drawable. Otherwise the PNG data URL prefix is
     * removed and spaces become '+' before Base64 decoding, since '+' is in the Base64 alphabet
     * and a space is not; input that is not valid Base64 makes Base64.decode throw.
     */
    public void showSplashImage(String url) {
        ImageView splashImage = findViewById(R.id.ivSplashScreenImage);
        if(url == null) {
            splashImage.setImageDrawable(getResources().getDrawable(R.drawable.splash));
        } else {
            String base64 = url.replace("data:image/png;base64,", "").replace(" ", "+");
            byte[] decodedString = Base64.decode(base64.getBytes(), Base64.DEFAULT);
            InputStream inputStream = new ByteArrayInputStream(decodedString);
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            splashImage.setImageBitmap(bitmap);
        }
    }

    /**
     * Returns the string to the launching activity as EXTRA_TEXT with RESULT_OK and closes this
     * activity.
     */
    public void finishWithResult(String result) {
        Intent intent = new Intent();
        intent.putExtra(Intent.EXTRA_TEXT, result);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * On the first call only, shows the startup ad and the interstitial on non-TV devices, asks
     * for ad consent when ads are enabled, and lays out banners; later calls just hide the splash.
     */
    public void finishSplash() {
        findViewById(R.id.rlSplashScreen).setVisibility(View.GONE);
        if(firstRun) {
            if(!tvMode)
                appConfig.showStartupAd(this);
            if (!tvMode && appConfig.hasInterstitial())
                appConfig.showInterstitialAd(this);
            if(!isAdsDisabled()) {
                appConfig.showAdConsent(this);
            }
            refreshBannerAds();
        }
        firstRun = false;
    }

    public void setJsReady(boolean ready)
    {
        this.jsReady = ready;
    }

    public void clearLaunchUri() {
        launchUri = null;
    }

    /**
     * Returns false when ads are disabled or the current store has no product ids configured, and
     * also whenever the paypal_id resource is "0".
     */
    public boolean isPurchaseAvailable() {
        if(isAdsDisabled())
            return false;
        if(appConfig.getStoreId().contentEquals("2")) {
            if(getString(R.string.gplay_sub_id).contentEquals("0") && getString(R.string.gplay_premium_sku).contentEquals("0"))
                return false;
        } else if(appConfig.getStoreId().contentEquals("3")) {
            if(getString(R.string.amazon_premium_sku).contentEquals("0"))
                return false;
        }
        if(getString(R.string.paypal_id).contentEquals("0"))
            return false;
        return true;
    }

    /**
     * Back is always consumed: the page's interfaceBackPress() runs for every back event except
     * the release. Key-downs go first to registered gamepads, then to remotes; a
     * keyboard-plus-d-pad event from an unlisted device triggers a device rescan. Menu toggles the
     * toolbar or calls onMenuPress depending on use_toolbar. Unconsumed events refocus the page
     * and then reach the superclass.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if(event.getAction() == KeyEvent.ACTION_UP)
                return true;
            loadScript("javascript:interfaceBackPress()");
            return true;
        } else if(event.getAction() == KeyEvent.ACTION_DOWN) {
            for(int j = 0;j < gamepadIds.size();j++) {
                if(gamepadIds.get(j) == event.getDeviceId() && onGamepadKeyDown(event.getKeyCode(), gamepadIds.get(j)))
                    return true;
            }
            boolean isRemote = false;
            for(int j = 0;j < keyboardIds.size();j++) {
                if (keyboardIds.get(j) == event.getDeviceId()) {
                    if (onRemoteKeyDown(event.getKeyCode(), keyboardIds.get(j)))
                        return true;
                    isRemote = true;
                }
            }
            // This compares the source for exact equality, so a device that reports extra source
            // bits does not trigger the rescan.
            if(event.getSource() == (InputDevice.SOURCE_KEYBOARD | InputDevice.SOURCE_DPAD) && !isRemote) {
                refreshInputDevices();
            }
            if(event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
                loadScript(getString(R.string.use_toolbar).contentEquals("1") ? "javascript:toggleToolbar()" : "javascript:onMenuPress()");
                return true;
            }
        } else if(event.getAction() == KeyEvent.ACTION_UP) {
            for(int j = 0;j < gamepadIds.size();j++) {
                if (gamepadIds.get(j) == event.getDeviceId() && onGamepadKeyUp(event.getKeyCode(), gamepadIds.get(j)))
                    return true;
            }
            for(int j = 0;j < keyboardIds.size();j++) {
                if (keyboardIds.get(j) == event.getDeviceId() && onRemoteKeyUp(event.getKeyCode(), keyboardIds.get(j)))
                    return true;
            }
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                focusWebView();
            }
        });
        return super.dispatchKeyEvent(event);
    }

    /**
     * Replaces all three collections, so any held stick or d-pad state is lost on each resume or
     * rescan. A device needs both gamepad and joystick source bits to count as a gamepad, while a
     * remote needs keyboard and d-pad bits plus a non-alphabetic keyboard type.
     */
    private void refreshInputDevices() {
        gamepadIds = new ArrayList<>();
        keyboardIds = new ArrayList<>();
        gamepadStates = new TreeMap<>();
        int[] ids = InputDevice.getDeviceIds();
        for (int id : ids) {
            InputDevice device = InputDevice.getDevice(id);
            int sources = device.getSources();
            // Verify that the device has both gamepad buttons and control sticks.
            if ((sources & (InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK))
                    == (InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK)) {
                // This device is a game controller. Store its device ID.
                gamepadIds.add(id);
                gamepadStates.put(id, new GamepadState());
            }
            if(((sources & (InputDevice.SOURCE_DPAD | InputDevice.SOURCE_KEYBOARD)) == (InputDevice.SOURCE_DPAD | InputDevice.SOURCE_KEYBOARD))
                && device.getKeyboardType() == InputDevice.KEYBOARD_TYPE_NON_ALPHABETIC) {
                // This device is remote control. Store its device ID.
                keyboardIds.add(id);
            }
        }
    }

    /**
     * Codes 142 and 143 are the ones requested in CoreWebChromeClient.onPermissionRequest. A
     * camera grant with no waiting WebView request goes to the bridge, which has its own camera
     * use; other codes go to the bridge and to the app config.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 142:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (pendingCameraRequest != null) {
                        // On success the WebView request is granted every resource it originally
                        // asked for, not only the camera.
                        pendingCameraRequest.grant(pendingCameraRequest.getResources());
                        pendingCameraRequest = null;
                    } else {
                        if (bridge != null)
                            bridge.onCameraPermissionGranted();
                    }
                } else if (pendingCameraRequest != null) {
                    pendingCameraRequest.deny();
                    pendingCameraRequest = null;
                }
                break;
            case 143:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (pendingAudioRequest != null) {
                        pendingAudioRequest.grant(pendingAudioRequest.getResources());
                        pendingAudioRequest = null;
                    }
                } else if (pendingAudioRequest != null) {
                    pendingAudioRequest.deny();
                    pendingAudioRequest = null;
                }
                break;
            default:
                if(bridge != null)
                    bridge.onRequestPermissionsResult(requestCode, permissions, grantResults);
                if(appConfig != null)
                    appConfig.handlePermissionResult(requestCode, permissions, grantResults);
                break;
        }
    }
    /**
     * Checks run in order: fgm mode, the demo_mode resource, a pending billing purchase, then a
     * locked feature. Early in onCreate billing and features are still null, so only the first two
     * checks apply there.
     */
    public boolean isAdsDisabled() {
        if(fgmMode)
            return true;
        if(this.getString(R.string.demo_mode).contentEquals("Y")) {
            return true;
        }
        if(billing != null && billing.hasPendingPurchase())
            return true;
        if(features != null && features.isFeatureLocked())
            return true;
        return false;
    }

    public boolean supportsTransparency() {
        return getResources().getBoolean(R.bool.allow_transparency);
    }

    public boolean isTvDevice() {
        return tvMode;
    }

    public boolean isKidGlove() {
        return kidGlove;
    }

    public boolean hasNoAdsPeriod() {
        return noAdsPeriod;
    }

    public String getAppKey() {
        return appConfig.getAppKey();
    }

    public String getAppName() {
        return appConfig.getAppName();
    }

    /**
     * TV is always dark. When sys_def_theme is set on Android 10 or later, the device's night mode
     * decides and overrides the dark_theme resource.
     */
    public boolean isDarkTheme() {
        if(tvMode)
            return true;
        boolean isDark = getResources().getBoolean(R.bool.dark_theme);
        if(getResources().getBoolean(R.bool.sys_def_theme) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            switch (getResources().getConfiguration().uiMode
                    & Configuration.UI_MODE_NIGHT_MASK) {
                case Configuration.UI_MODE_NIGHT_YES:
                    // Night mode is active on device
                    isDark = true;
                    break;
                default:
                    // Night mode is not active on device
                    isDark = false;
                    break;
            }
        }
        return isDark;
    }

    /**
     * This and the next three accessors return fixed values.
     */
    public String getOptionalValue1() {
        return null;
    }

    public String getOptionalValue2() {
        return null;
    }

    public String getOptionalValue3() {
        return null;
    }

    public boolean isLegacyMode() {
        return false;
    }

    public WebAppBridge getBridge() {
        return bridge;
    }

    public boolean hasAudioFocus() {
        return hasAudioFocus;
    }

    public String getShortcutData() {
        return shortcutData;
    }

    public PlayGamesManager getPlayGames() {
        return playGames;
    }

    public AppFeatures getFeatures() {
        return features;
    }

    public AnalyticsTracker getAnalytics() {
        return analytics;
    }

    public boolean isWebViewCrashed() { return webViewCrashed; }

    /**
     * Handles page-level WebView events: restores transparency after loads, recovers from renderer
     * crashes and keeps all navigation inside the WebView.
     */
    private class CoreWebViewClient extends WebViewClient {
        private void showReloadingSplash() {
            showSplashLoading("Reloading...");
        }

        /**
         * The transparent background is set again after each page load whenever transparency is
         * allowed.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if(supportsTransparency()) {
                webView.setBackgroundColor(Color.TRANSPARENT);
            }
        }

        /**
         * Returning true tells the WebView the app handled the crash, so the app process is not
         * killed. The dead WebView is removed and destroyed, the crash is reported with the detail
         * text when available, and a fresh WebView and bridge are built and sent to the start URL
         * again.
         */
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            webViewCrashed = true;
            runOnUiThread(this::showReloadingSplash);
            bridge = null;
            if(webView != null) {
                FrameLayout holder = findViewById(R.id.wvHolder);
                holder.removeView(webView);
                webView.destroy();
                webView = null;
                if(analytics != null) {
                    String name = "Low Mem?";
                    if(detail != null) {
                        try {
                            name = detail.toString();
                        } catch (Exception e) {

                        }
                    }
                    analytics.trackEvent("Android WAC Error", "WebView Crash", name, false);
                }
            }
            setUpWebView();
            loadStartUrl();
            return true;
        }

        /**
         * Returning false lets the WebView load every navigation itself rather than handing links
         * to other apps.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String to) {
            return false;
        }
    }

    /**
     * A WebView subclass that reports itself as a text editor so an input method can connect to
     * it, and that passes joystick motion on to the activity.
     */
    public class AppWebView extends WebView {
        public AppWebView(Context context) {
            super(context);
        }

        @Override
        public boolean onCheckIsTextEditor() {
            return true;
        }

        /**
         * Returning false for joystick moves lets them reach the activity's onGenericMotionEvent,
         * which turns them into gamepad events.
         */
        @Override
        public boolean onGenericMotionEvent(MotionEvent event) {
            // Joystick movement is handled by the activity
            if(event.isFromSource(InputDevice.SOURCE_CLASS_JOYSTICK) && event.getAction() == MotionEvent.ACTION_MOVE)
                return false;
            return super.onGenericMotionEvent(event);
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            return super.onKeyDown(keyCode, event);
        }

        @Override
        public boolean onKeyUp(int keyCode, KeyEvent event) {
            return super.onKeyUp(keyCode, event);
        }
    }

    /**
     * Handles page console output and the page's camera and microphone requests.
     */
    private class CoreWebChromeClient extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage cm) {
            // Page console messages go to the log with their line number and source, and returning
            // true keeps the WebView from logging them a second time.
            Log.d("Web App Core", cm.message() + " -- From line "
                    + cm.lineNumber() + " of "
                    + cm.sourceId() );
            return true;
        }

        /**
         * Before Android 6.0 there are no runtime permissions, so both capture resources are
         * granted right away. Otherwise the first capture resource found stores the request and
         * asks for the matching runtime permission; the result arrives in
         * onRequestPermissionsResult, which grants or denies the stored request. Requests naming
         * neither capture resource reach the final grant.
         */
        @Override
        public void onPermissionRequest(final PermissionRequest request) {
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                request.grant(new String[]{"android.webkit.resource.VIDEO_CAPTURE", "android.webkit.resource.AUDIO_CAPTURE"});
                return;
            }
            for (final String permission : request.getResources()) {
                switch (permission) {
                    case "android.webkit.resource.VIDEO_CAPTURE":
                        pendingCameraRequest = request;
                        requestPermissions(new String[]{"android.permission.CAMERA"}, 142);
                        return;
                    case "android.webkit.resource.AUDIO_CAPTURE":
                        pendingAudioRequest = request;
                        requestPermissions(new String[]{"android.permission.RECORD_AUDIO", "android.permission.MODIFY_AUDIO_SETTINGS"}, 143);
                        return;
                }
            }
            request.grant(new String[]{"android.webkit.resource.VIDEO_CAPTURE", "android.webkit.resource.AUDIO_CAPTURE"});
        }
    }
}
