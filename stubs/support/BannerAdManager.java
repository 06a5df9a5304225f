// Stand-in for an ad service's banners, which can't be had here: it logs its calls and shows the container, empty.
package support;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

public class BannerAdManager
{
    private static final String TAG = "BannerAdManager";

    public BannerAdManager(Activity activity, String storeId, String adKey, String appId, String adUnitId, boolean kidGlove, AdConsentManager consent) {
        Log.i(TAG, "store " + storeId + ", unit " + adUnitId + ", kid glove " + kidGlove);
    }

    public void setAnalytics(AnalyticsTracker analytics) {
    }

    public void showBanner(RelativeLayout container, int backgroundColor) {
        Log.i(TAG, "showBanner");
        container.setBackgroundColor(backgroundColor);
        container.setVisibility(View.VISIBLE);
    }

    public void pause() {
        Log.i(TAG, "pause");
    }

    public void resume() {
        Log.i(TAG, "resume");
    }

    public void destroy() {
        Log.i(TAG, "destroy");
    }
}
