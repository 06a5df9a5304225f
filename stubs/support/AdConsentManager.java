// Stand-in for an ad service's consent form, which can't be had here: it logs that the form was asked for.
package support;

import android.app.Activity;
import android.util.Log;

public class AdConsentManager
{
    public AdConsentManager(Activity activity) {
    }

    public void showConsentForm() {
        Log.i("AdConsentManager", "showConsentForm");
    }
}
