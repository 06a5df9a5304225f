// Stand-in for the maker's feature-key check, which can't be had here. The check stays in force:
// this stand-in confirms no key, so every feature stays locked.
package com.bravimex.apps.library;

import android.content.Context;
import android.util.Log;

public class AppFeatures
{
    public AppFeatures(Context context, String billingKey, String adKey, String featureKey, boolean tv, boolean dark) {
        Log.i("AppFeatures", "feature key not confirmed: features locked");
    }

    public boolean isFeatureLocked() {
        return true;
    }
}
