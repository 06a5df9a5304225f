// Stand-in for an ad service's interstitial ads, which can't be had here: it logs its calls and shows no ad.
package support;

import android.app.Activity;
import android.util.Log;

public class InterstitialAdManager
{
    private static final String TAG = "InterstitialAdManager";

    public InterstitialAdManager(Activity activity, String storeId, String adUnitId, Runnable onClosed, String adKey) {
        Log.i(TAG, "store " + storeId + ", unit " + adUnitId);
    }

    public void load() {
        Log.i(TAG, "load");
    }

    public void show() {
        Log.i(TAG, "show");
    }

    public void pause() {
        Log.i(TAG, "pause");
    }

    public void resume() {
        Log.i(TAG, "resume");
    }
}
