/*
 * Turns the page's calls on the `Android` interface into calls on the activity and its billing and
 * ad managers, and owns the one looping MediaPlayer for a picked song. Calls that only read or
 * forward a value run directly on the page's thread, while those that change the screen, start a
 * purchase or a picker, or run a script are posted to the UI thread. The activity drives the
 * player through onResume, onPause and onDestroy, and the bridge reaches the page through the
 * activity's loadScript. getLaunchUri hands out the launch link once and then forgets it, both
 * here and in the activity.
 */
package com.bravimex.webapp.core;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.webkit.JavascriptInterface;

import billing.BillingManager;
import support.BannerAdManager;
import support.InterstitialAdManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

// The `Android` object of the page. The page calls it on its own thread: what touches views,
// the WebView or the picker goes to the activity through runOnUiThread.
public class WebAppBridge
{
    private final WebAppActivity activity;
    private final BillingManager billing;
    /**
     * Not final: setAdManagers may replace it after construction, and it may be null, which
     * showInterstitial checks.
     */
    private InterstitialAdManager interstitialAds;
    /**
     * Kept only until the page first reads it through getLaunchUri.
     */
    private Uri launchUri;
    /**
     * Null when no song plays. At most one player exists, because each new song releases the last
     * one first.
     */
    private MediaPlayer player;

    /**
     * The interstitial manager given here may be null. Until setAdManagers supplies one,
     * showInterstitial does nothing.
     */
    public WebAppBridge(WebAppActivity activity, ArrayList<View> adViews, File filesDir, Uri launchUri, InterstitialAdManager interstitialAds, BillingManager billing, BannerAdManager bannerAds) {
        this.activity = activity;
        this.launchUri = launchUri;
        this.interstitialAds = interstitialAds;
        this.billing = billing;
    }

    public void setAdManagers(BannerAdManager bannerAds, InterstitialAdManager interstitialAds) {
        this.interstitialAds = interstitialAds;
    }

    /**
     * prepare() is synchronous, so the song is decoded and playing before this returns. If the URI
     * cannot be read, the IOException comes after the old player is already released, and player
     * is left holding the new, unstarted one.
     */
    public void loopAudioFromUri(Uri uri) throws IOException {
        onDestroy(); // a new song replaces the last
        player = new MediaPlayer();
        player.setDataSource(activity, uri);
        player.setLooping(true);
        player.prepare();
        player.start();
    }

    /**
     * Tells the page the camera permission came through by running its global
     * onCameraPermissionGranted function.
     */
    public void onCameraPermissionGranted() {
        activity.loadScript("javascript:onCameraPermissionGranted()");
    }

    // The bridge has nothing of its own to start, stop, or take results and permissions for.
    public void onStart() {
    }

    public void onStop() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    /**
     * Restarts the song from where onPause stopped it. With no song this does nothing.
     */
    public void onResume() {
        if(player != null)
            player.start();
    }

    public void onPause() {
        if(player != null)
            player.pause();
    }

    /**
     * Nulling the field after release makes repeated calls harmless, and loopAudioFromUri relies
     * on this to clear the old song.
     */
    public void onDestroy() {
        if(player != null)
            player.release();
        player = null;
    }

    /**
     * Runs on the page's thread, as does every other call below that is not wrapped in
     * runOnUiThread; the activity method is called from that thread.
     */
    @JavascriptInterface
    public void setJsReady(boolean ready) {
        activity.setJsReady(ready);
    }

    @JavascriptInterface
    public void enableEvents() {
        activity.enableEvents();
    }

    @JavascriptInterface
    public void finishSplash() {
        activity.runOnUiThread(activity::finishSplash);
    }

    @JavascriptInterface
    public void showInterstitial() {
        // The method reference fixes the manager that is current at this moment, so a later
        // setAdManagers does not change which manager shows this ad.
        if(interstitialAds != null)
            activity.runOnUiThread(interstitialAds::show);
    }

    @JavascriptInterface
    public void showSplashLoading(String message) {
        activity.runOnUiThread(() -> activity.showSplashLoading(message));
    }

    @JavascriptInterface
    public void showSplashImage(String url) {
        activity.runOnUiThread(() -> activity.showSplashImage(url));
    }

    @JavascriptInterface
    public void finishWithResult(String result) {
        activity.runOnUiThread(() -> activity.finishWithResult(result));
    }

    @JavascriptInterface
    public void requestAudioFocus() {
        activity.requestAudioFocus();
    }

    @JavascriptInterface
    public void abandonAudioFocus() {
        activity.abandonAudioFocus();
    }

    @JavascriptInterface
    public boolean hasAudioFocus() {
        return activity.hasAudioFocus();
    }

    @JavascriptInterface
    public boolean isInForeground() {
        return activity.isInForeground();
    }

    @JavascriptInterface
    public void launchSongPicker() {
        activity.runOnUiThread(activity::launchSongPicker);
    }

    @JavascriptInterface
    public boolean isPurchaseAvailable() {
        return activity.isPurchaseAvailable();
    }

    @JavascriptInterface
    public void trackPremiumPrompt() {
        activity.trackPremiumPrompt();
    }

    @JavascriptInterface
    public void sendStoreReport(String first, String second, String third) {
        activity.sendStoreReport(first, second, third);
    }

    @JavascriptInterface
    public void purchasePremium() {
        // billing is final and set in the constructor, so the reference is bound once; the
        // purchase flow itself starts on the UI thread.
        activity.runOnUiThread(billing::purchasePremium);
    }

    @JavascriptInterface
    public void purchaseCoins(int quantity) {
        activity.runOnUiThread(() -> billing.purchaseCoins(quantity));
    }

    @JavascriptInterface
    public void submitPlayGamesEvent(String eventId, String eventInc, String extra) {
        activity.submitPlayGamesEvent(eventId, eventInc, extra);
    }

    @JavascriptInterface
    public void incrementPlayAchievement(String achId, int inc) {
        activity.incrementPlayAchievement(achId, inc);
    }

    @JavascriptInterface
    public void unlockPlayAchievement(String achId, String score, String subscribers) {
        activity.unlockPlayAchievement(achId, score, subscribers);
    }

    @JavascriptInterface
    public void submitPlayGamesScore(String boardId, int value, String playerId) {
        activity.submitPlayGamesScore(boardId, value, playerId);
    }

    @JavascriptInterface
    public void notifyPlayGames(String message) {
        activity.notifyPlayGames(message);
    }

    @JavascriptInterface
    public void disconnectPlayGames() {
        activity.disconnectPlayGames();
    }

    @JavascriptInterface
    public void getBridgeDestroy() {
        activity.getBridgeDestroy();
    }

    @JavascriptInterface
    public void runScript(String script) {
        activity.runOnUiThread(() -> activity.runScript(script));
    }

    @JavascriptInterface
    public void reportError(String cat, String lbl, String name, boolean fatal) {
        activity.reportError(cat, lbl, name, fatal);
    }

    @JavascriptInterface
    public int dpToPx(int dp) {
        return activity.dpToPx(dp);
    }

    @JavascriptInterface
    public String getAppKey() {
        return activity.getAppKey();
    }

    @JavascriptInterface
    public String getAppName() {
        return activity.getAppName();
    }

    @JavascriptInterface
    public String getShortcutData() {
        return activity.getShortcutData();
    }

    /**
     * A one-shot read. The first call returns the link as a string, or null if the app was not
     * opened with one. Every later call returns null, because both this copy and the activity's
     * are cleared.
     */
    @JavascriptInterface
    public String getLaunchUri() {
        String uri = launchUri == null ? null : launchUri.toString();
        launchUri = null;
        activity.clearLaunchUri();
        return uri;
    }

    @JavascriptInterface
    public void requestCameraPermission() {
        // The system answers on the activity's onRequestPermissionsResult with request code 142.
        activity.runOnUiThread(() -> activity.requestPermissions(new String[]{Manifest.permission.CAMERA}, 142));
    }

    @JavascriptInterface
    public void setAppTheme(String color) {
        // apply() puts the colour into the in-memory preferences at once and writes to disk later,
        // so anything that reads prefs on the UI thread afterwards sees it.
        activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putString("app_theme", color).apply();
        activity.runOnUiThread(() -> activity.applyTheme(null));
    }

    @JavascriptInterface
    public boolean isTvDevice() {
        return activity.isTvDevice();
    }

    @JavascriptInterface
    public boolean isDarkTheme() {
        return activity.isDarkTheme();
    }

    @JavascriptInterface
    public boolean isKidGlove() {
        return activity.isKidGlove();
    }

    @JavascriptInterface
    public boolean hasNoAdsPeriod() {
        return activity.hasNoAdsPeriod();
    }

    @JavascriptInterface
    public boolean isLegacyMode() {
        return activity.isLegacyMode();
    }

    @JavascriptInterface
    public String getOptionalValue1() {
        return activity.getOptionalValue1();
    }

    @JavascriptInterface
    public String getOptionalValue2() {
        return activity.getOptionalValue2();
    }

    @JavascriptInterface
    public String getOptionalValue3() {
        return activity.getOptionalValue3();
    }

    /**
     * After a render crash the activity builds a new bridge, and this call on that bridge returns
     * true, as the activity test shows.
     */
    @JavascriptInterface
    public boolean isWebViewCrashed() {
        return activity.isWebViewCrashed();
    }
}
