// Stand-in for the billing services, which can't be had here. It answers unpaid: a purchase asked for
// stays open, and only a test's own call to completePurchase() completes it.
package billing;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.util.HashMap;

/**
 * Remembers only the latest SKU asked for: premium asks the SKU picked by storeType ("2"
 * gplayPremium, "3" amazonPremium, else paypalId), coins ask each SKU whose stored quantity
 * matches, so the last match in map order wins, and completePurchase gives a coin SKU's quantity
 * to the coin listener and any other SKU "order-" plus the SKU as a token.
 */
public class BillingManager
{
    public interface PurchaseTokenListener {
        void onPurchaseToken(String token);
    }

    public interface CoinListener {
        void onCoinsPurchased(int quantity);
    }

    private static final String TAG = "BillingManager";
    private final String storeType;
    private final String premiumSku;
    private final HashMap<String, Integer> gplayCoins = new HashMap<>();
    private final HashMap<String, Integer> amazonCoins = new HashMap<>();
    private PurchaseTokenListener tokenListener;
    private CoinListener coinListener;
    private String askedSku;

    public BillingManager(Activity activity, String storeType, String paypalId, String gplaySub, String gplayPremium, String amazonPremium, String adKey, String billingKey) {
        this.storeType = storeType;
        premiumSku = storeType.contentEquals("2") ? gplayPremium : storeType.contentEquals("3") ? amazonPremium : paypalId;
    }

    public void setPurchaseTokenListener(PurchaseTokenListener listener) {
        tokenListener = listener;
    }

    public void setCoinListener(CoinListener listener) {
        coinListener = listener;
    }

    public void addCoinGplaySku(String sku, int quantity) {
        gplayCoins.put(sku, quantity);
    }

    public void addCoinAmazonSku(String sku, int quantity) {
        amazonCoins.put(sku, quantity);
    }

    private HashMap<String, Integer> coins() {
        return storeType.contentEquals("3") ? amazonCoins : gplayCoins;
    }

    public void connect() {
        Log.i(TAG, "connect: store " + storeType + ", unpaid");
    }

    public void purchasePremium() {
        ask(premiumSku);
    }

    public void purchaseCoins(int quantity) {
        for(String sku : coins().keySet()) {
            if(coins().get(sku) == quantity)
                ask(sku);
        }
    }

    public void handleDeepLinkPurchase(String sku, String marketId, String appName) {
        ask(sku);
    }

    private void ask(String sku) {
        askedSku = sku;
        Log.i(TAG, "purchase asked: " + sku + ", not paid");
    }

    // Completes the purchase last asked for, as a paid store would; only a test calls it.
    public void completePurchase() {
        String sku = askedSku;
        askedSku = null;
        if(coins().containsKey(sku))
            coinListener.onCoinsPurchased(coins().get(sku));
        else if(sku != null)
            tokenListener.onPurchaseToken("order-" + sku);
    }

    public boolean hasPendingPurchase() {
        return false;
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void resume() {
    }

    public void destroy() {
        Log.i(TAG, "destroy");
    }
}
