/*
 * Reads the app's keys and name from string resources on each call, and forwards ad and consent
 * requests to the bridge and to AdConsentManager.
 */
package support;

import android.content.Context;

import com.bravimex.camera.xray.pics.R;
import com.bravimex.webapp.core.WebAppActivity;

// The app's settings, read from its resources, and the hooks that the activity calls.
public class AppConfig
{
    private final Context context;

    public AppConfig(Context context) {
        this.context = context;
    }

    public String getStoreId() {
        return context.getString(R.string.store_id);
    }

    public String getAppKey() {
        return context.getString(R.string.app_key);
    }

    public String getAdKey() {
        return context.getString(R.string.ad_key);
    }

    public String getBillingKey() {
        return context.getString(R.string.billing_key);
    }

    public String getFeatureKey() {
        return context.getString(R.string.feature_key);
    }

    public String getAnalyticsId() {
        return context.getString(R.string.analytics_id);
    }

    public String getAppName() {
        return context.getString(R.string.app_name);
    }

    /**
     * A resource value of exactly "0" means no interstitial; any other value counts as one.
     */
    public boolean hasInterstitial() {
        return !context.getString(R.string.admob_interstitial).contentEquals("0");
    }

    /**
     * The startup ad is the ordinary interstitial, shown the same way.
     */
    public void showStartupAd(WebAppActivity activity) {
        showInterstitialAd(activity);
    }

    /**
     * Before the activity has a bridge this does nothing. Otherwise the bridge checks its own
     * manager and posts the ad to the UI thread.
     */
    public void showInterstitialAd(WebAppActivity activity) {
        if(activity.getBridge() != null)
            activity.getBridge().showInterstitial();
    }

    public void showAdConsent(WebAppActivity activity) {
        // A new AdConsentManager is built for each request.
        new AdConsentManager(activity).showConsentForm();
    }

    public void handlePermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        // The settings ask for no permission of their own.
    }
}
