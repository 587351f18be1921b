// Stand-in for Fabric of the Fabric SDK (not served): with logs the kits it is given; the kits
// need no start here.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public final class Fabric {

    private Fabric() {
    }

    public static void with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            Log.i("Fabric", "with " + kit.getClass().getName());
        }
    }
}
