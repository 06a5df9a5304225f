// Stand-in for the maker's store server, which can't be had here: it logs what it would send.
package support;

import android.content.Context;
import android.util.Log;

public class StoreClient
{
    private static final String TAG = "StoreClient";
    private String appKey;

    public StoreClient(Context context, String marketId, String storeId, boolean tv, String deviceType) {
        Log.i(TAG, "market " + marketId + ", store " + storeId + ", " + deviceType);
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void notifyUpgrade(String price) {
        Log.i(TAG, "notifyUpgrade " + appKey + " " + price);
    }

    public void sendReport(String appKey, String first, String second, String third) {
        Log.i(TAG, "sendReport " + appKey + " | " + first + " | " + second + " | " + third);
    }
}
