// Stand-in for an analytics service, which can't be had here: it logs what it is asked to track.
package support;

import android.content.Context;
import android.util.Log;

/**
 * Sends nothing anywhere: each method only logs its arguments, and trackAppVersion leaves
 * newSession out of its log line.
 */
public class AnalyticsTracker
{
    private static final String TAG = "AnalyticsTracker";

    public AnalyticsTracker(Context context) {
    }

    public void setTrackingId(String trackingId) {
        Log.i(TAG, "setTrackingId " + trackingId);
    }

    public void addSupplementalTracker(String trackingId, String appName) {
        Log.i(TAG, "addSupplementalTracker " + trackingId + " " + appName);
    }

    public void trackEvent(String category, String action, String label, boolean fatal) {
        Log.i(TAG, "trackEvent " + category + " | " + action + " | " + label + " | " + fatal);
    }

    public void trackAppVersion(String version, boolean newSession) {
        Log.i(TAG, "trackAppVersion " + version);
    }

    public void trackPurchaseFlow(String product, String orderId, double price) {
        Log.i(TAG, "trackPurchaseFlow " + product + " | " + orderId + " | " + price);
    }

    public void trackPremiumPrompt(String product, String store) {
        Log.i(TAG, "trackPremiumPrompt " + product + " | " + store);
    }
}
