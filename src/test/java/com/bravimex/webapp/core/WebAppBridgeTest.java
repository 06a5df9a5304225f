/*
 * Runs WebAppActivity under Robolectric and calls its WebAppBridge directly from Java, as the page
 * would. It then checks what the activity did: views, launched intents, results, toasts, log lines
 * and the script URLs gathered in PageCalls.sent. Every test first calls start(), which builds a
 * fresh activity from an intent and keeps the controller, activity and bridge in fields for the
 * later steps. Some answers reach the page only after both setJsReady(true) and enableEvents()
 * have been called, so tests that expect those answers call them first. Purchases complete only
 * when a test calls completePurchase() on the stub BillingManager that the activity holds.
 */
package com.bravimex.webapp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.PermissionRequest;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravimex.camera.xray.pics.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import billing.BillingManager;

// The page's calls, each made on the `Android` object that the activity's WebView carries.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageCalls.class)
public class WebAppBridgeTest
{
    /**
     * A data URI holding a PNG image. The splash test passes it to showSplashImage and reads back
     * the bitmap's width to tell it apart from the packaged splash drawable.
     */
    private static final String PNG = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAEElEQVR42mP4z8AARAwQCgAf7gP9Y167WwAAAABJRU5ErkJggg==";

    /**
     * These fields are replaced on each start(), so after a second start() in one test they point
     * at the newest activity and its bridge.
     */
    private ActivityController<WebAppActivity> app;
    private WebAppActivity activity;
    private WebAppBridge bridge;

    private void start(Intent intent) throws Exception {
        app = PageCalls.start(intent);
        activity = app.get();
        bridge = PageCalls.bridge(activity);
    }

    /**
     * Returns the newest entry of PageCalls.sent. With nothing sent the index is -1, so call it
     * only after a step that sends, and use sent.contains to check that something was not sent.
     */
    private String lastSent() {
        return PageCalls.sent.get(PageCalls.sent.size() - 1);
    }

    @Test
    public void pageReadyHidesSplashAndSplashTakesTextAndImage() throws Exception {
        start(PageCalls.launcher());
        bridge.setJsReady(true);
        bridge.enableEvents();
        bridge.finishSplash();
        assertEquals(View.GONE, activity.findViewById(R.id.rlSplashScreen).getVisibility());

        bridge.showSplashLoading("Saving...");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rlSplashScreen).getVisibility());
        assertEquals("Saving...", ((TextView) activity.findViewById(R.id.tvSplashLoading)).getText().toString());

        ImageView image = activity.findViewById(R.id.ivSplashScreenImage);
        // The width read back shows that the bitmap came from the data URI and not from the
        // default splash drawable.
        bridge.showSplashImage(PNG);
        assertEquals(2, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        // A null image falls back to R.drawable.splash, checked by the resource id the drawable
        // was created from.
        bridge.showSplashImage(null);
        assertEquals(R.drawable.splash, shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void lifeCycleReachesPageResumeOnlyOnceReadyWithEvents() throws Exception {
        start(PageCalls.launcher());
        app.pause();
        // onPause reaches the page even before the page is ready or takes events, while the resume
        // below sends nothing yet.
        assertEquals("javascript:onPause()", lastSent());
        app.resume();
        assertFalse(PageCalls.sent.contains("javascript:onResume()"));
        bridge.setJsReady(true);
        bridge.enableEvents();
        // Only a resume that comes after both flags are set sends onResume. The pause first takes
        // the resumed activity out of the resumed state so that it can resume again.
        app.pause().resume();
        assertEquals("javascript:onResume()", lastSent());
    }

    @Test
    public void songPickerLoopsPickedSongAndReportsEmptyPick() throws Exception {
        start(PageCalls.launcher());
        Uri song = Uri.parse("content://media/external/audio/media/7");
        DataSource source = DataSource.toDataSource(activity, song);
        // Registers 1000 ms of media with no preparation delay, so the shadow player for this Uri
        // can prepare and play at once. The title below is the text the page is given.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Night's Song");
        MediaPlayer[] player = new MediaPlayer[1];
        // The activity creates the MediaPlayer itself, so the create listener is how the test gets
        // hold of it.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = created);

        bridge.launchSongPicker();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, picker.intent.getData());
        // Delivers an OK result carrying the song Uri, as the media picker would.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(song));
        assertTrue(player[0].isLooping() && player[0].isPlaying());
        assertEquals(source, shadowOf(player[0]).getDataSource());
        // The title is wrapped in double quotes, and its apostrophe passes through unchanged
        // inside them.
        assertEquals("javascript:wacCustomSongPicked(\"Night's Song\");", lastSent());
        app.pause();
        assertFalse(player[0].isPlaying());

        bridge.launchSongPicker();
        picker = shadowOf(activity).getNextStartedActivityForResult();
        // An OK result with no data is reported as an analytics error. The stub AnalyticsTracker
        // writes trackEvent to the log under its tag, which is where the test finds it.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, null);
        assertTrue(ShadowLog.getLogsForTag("AnalyticsTracker").stream().anyMatch(log -> log.msg.contains("Android WAC Error | pickSong A")));
    }

    @Test
    public void audioFocusIsHeldUntilLost() throws Exception {
        start(PageCalls.launcher());
        bridge.requestAudioFocus();
        assertTrue(bridge.hasAudioFocus());
        ShadowAudioManager audio = shadowOf(activity.getSystemService(AudioManager.class));
        // Fakes a lasting focus loss through the listener that the bridge passed with its focus
        // request, after which the bridge must drop its focus flag.
        audio.getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(bridge.hasAudioFocus());
    }

    @Test
    public void cameraAndMicrophoneAreGrantedAfterPermission() throws Exception {
        start(PageCalls.launcher());
        bridge.requestCameraPermission();
        // The bridge's own camera request uses code 142, while the WebView's microphone request
        // below uses 143.
        assertEquals(142, shadowOf(activity).getLastRequestedPermission().requestCode);
        PageCalls.grant(activity);
        assertEquals("javascript:onCameraPermissionGranted()", lastSent());

        // A WebView capture request is not answered at once. The activity first asks Android for
        // the matching permission, and granted stays null until that permission is granted; then
        // it holds exactly the resource asked for.
        PageCalls.Capture camera = new PageCalls.Capture(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        shadowOf(PageCalls.webView(activity)).getWebChromeClient().onPermissionRequest(camera);
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(camera.granted);
        PageCalls.grant(activity);
        assertEquals(PermissionRequest.RESOURCE_VIDEO_CAPTURE, camera.granted[0]);

        PageCalls.Capture microphone = new PageCalls.Capture(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        shadowOf(PageCalls.webView(activity)).getWebChromeClient().onPermissionRequest(microphone);
        assertEquals(143, shadowOf(activity).getLastRequestedPermission().requestCode);
        PageCalls.grant(activity);
        assertEquals(PermissionRequest.RESOURCE_AUDIO_CAPTURE, microphone.granted[0]);
    }

    @Test
    public void purchasesEndInPremiumUpgradeAndCoins() throws Exception {
        start(PageCalls.launcher());
        // The activity keeps its BillingManager in a private field. The test reads it by
        // reflection to call completePurchase, which only the stub has.
        BillingManager billing = ReflectionHelpers.getField(activity, "billing");
        // The stub asks for the coin SKU registered with quantity 500, and completing it calls the
        // coin listener with 500. If no SKU has that quantity, nothing is asked and
        // completePurchase sends nothing.
        bridge.purchaseCoins(500);
        billing.completePurchase();
        assertEquals("javascript:onApeCoinsPurchased(500)", lastSent());

        bridge.purchasePremium();
        assertFalse(PageCalls.sent.contains("javascript:finalizePremiumAndRemoveBannerAds()"));
        // The stub hands the token listener the order id "order-" plus the premium SKU, which
        // starts the steps checked below.
        billing.completePurchase();
        assertEquals("Thank you for your support!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.ad_container).getVisibility());
        assertEquals("javascript:finalizePremiumAndRemoveBannerAds()", lastSent());
        // The stub StoreClient logs the key set with setAppKey and the price, so web-app and 2.99
        // come from the activity's own setup of it.
        assertTrue(ShadowLog.getLogsForTag("StoreClient").stream().anyMatch(log -> log.msg.equals("notifyUpgrade web-app 2.99")));
        // Only the start is checked: the order id must begin with order-premium, so the premium
        // SKU given to the stub must begin with premium.
        assertTrue(ShadowLog.getLogsForTag("AnalyticsTracker").stream().anyMatch(log -> log.msg.startsWith("trackPurchaseFlow Web App Premium Upgrade | order-premium")));
    }

    @Test
    public void signInAnswerSetsPlayGamesButton() throws Exception {
        start(PageCalls.launcher());
        bridge.setJsReady(true);
        // The stub PlayGamesManager answers every connect with false, so any sign-in answer that
        // arrives here is a failed one.
        bridge.getBridgeDestroy();
        assertEquals("javascript:setPlayGamesButtonVisible(true)", lastSent());
    }

    @Test
    public void deepLinkUriIsReadOnceAndShortcutDataIsTheLonger() throws Exception {
        // Builds an explicit VIEW intent for this activity, with a web-app URI whose data
        // parameter is ab and a padded text extra.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("web-app://open/level?data=ab"))
                .setClassName(PageCalls.launcher().getComponent().getPackageName(), WebAppActivity.class.getName())
                .putExtra(Intent.EXTRA_TEXT, " abcd ");
        start(link);
        // The trimmed text abcd (4 characters) is longer than the URI's data ab (2 characters), so
        // the text wins.
        assertEquals("abcd", bridge.getShortcutData());
        assertEquals("web-app://open/level?data=ab", bridge.getLaunchUri());
        // The launch URI is handed out once, and a second read gives null.
        assertNull(bridge.getLaunchUri());

        // putExtra replaces the text on the same intent. Now a (1 character) is shorter than ab (2
        // characters), so the URI's data wins.
        start(link.putExtra(Intent.EXTRA_TEXT, "a"));
        assertEquals("ab", bridge.getShortcutData());

        // With no URI, the wac_shortcut_intent extra alone gives the shortcut data, and there is
        // no launch URI.
        start(PageCalls.launcher().putExtra("wac_shortcut_intent", "level-3"));
        assertEquals("level-3", bridge.getShortcutData());
        assertNull(bridge.getLaunchUri());
    }

    @Test
    public void amkLinkHandsPurchaseToBilling() throws Exception {
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("web-app://amk/premium"))
                .setClassName(PageCalls.launcher().getComponent().getPackageName(), WebAppActivity.class.getName()));
        // An amk link is not given to the page as a launch URI; it goes to billing as a purchase.
        assertNull(bridge.getLaunchUri());
        // Completing it ends in the premium path, so the SKU the link asked for is not one of the
        // coin SKUs.
        ReflectionHelpers.<BillingManager>getField(activity, "billing").completePurchase();
        assertEquals("javascript:finalizePremiumAndRemoveBannerAds()", lastSent());
    }

    @Test
    public void finishWithResultHandsTextBack() throws Exception {
        start(PageCalls.launcher());
        // The text comes back to the caller as EXTRA_TEXT of an OK result while the activity
        // finishes.
        bridge.finishWithResult("score=12");
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("score=12", shadowOf(activity).getResultIntent().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void appThemeColorsSystemBars() throws Exception {
        start(PageCalls.launcher());
        bridge.setAppTheme("#123456");
        assertEquals(Color.parseColor("#123456"), activity.getWindow().getStatusBarColor());
    }
}
