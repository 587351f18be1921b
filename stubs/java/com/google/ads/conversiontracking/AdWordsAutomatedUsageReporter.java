// Stand-in for AdWordsAutomatedUsageReporter of the AdWords conversion tracking SDK (not served):
// logs the conversion id that usage reporting is enabled for.
package com.google.ads.conversiontracking;

import android.content.Context;
import android.util.Log;

public final class AdWordsAutomatedUsageReporter {

    private AdWordsAutomatedUsageReporter() {
    }

    public static void enableAutomatedUsageReporting(Context context, String conversionId) {
        Log.i("AdWordsConversion", "enableAutomatedUsageReporting " + conversionId);
    }
}
