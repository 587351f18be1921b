// Stand-in for AdWordsConversionReporter of the AdWords conversion tracking SDK (not served): logs
// the conversion it is given.
package com.google.ads.conversiontracking;

import android.content.Context;
import android.util.Log;

public final class AdWordsConversionReporter {

    private AdWordsConversionReporter() {
    }

    public static void reportWithConversionId(Context context, String conversionId, String label,
            String value, boolean isRepeatable) {
        Log.i("AdWordsConversion", "reportWithConversionId " + conversionId + " " + label + " "
                + value + " repeatable=" + isRepeatable);
    }
}
