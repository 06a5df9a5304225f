package com.bravimex.webapp.core;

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
    private InterstitialAdManager interstitialAds;
    private Uri launchUri;
    private MediaPlayer player;

    public WebAppBridge(WebAppActivity activity, ArrayList<View> adViews, File filesDir, Uri launchUri, InterstitialAdManager interstitialAds, BillingManager billing, BannerAdManager bannerAds) {
        this.activity = activity;
        this.launchUri = launchUri;
        this.interstitialAds = interstitialAds;
        this.billing = billing;
    }

    public void setAdManagers(BannerAdManager bannerAds, InterstitialAdManager interstitialAds) {
        this.interstitialAds = interstitialAds;
    }

    public void loopAudioFromUri(Uri uri) throws IOException {
        onDestroy();
        player = new MediaPlayer();
        player.setDataSource(activity, uri);
        player.setLooping(true);
        player.prepare();
        player.start();
    }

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

    public void onResume() {
        if(player != null)
            player.start();
    }

    public void onPause() {
        if(player != null)
            player.pause();
    }

    public void onDestroy() {
        if(player != null)
            player.release();
        player = null;
    }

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
        if(interstitialAds != null)
            activity.runOnUiThread(interstitialAds::show);
    }
}
