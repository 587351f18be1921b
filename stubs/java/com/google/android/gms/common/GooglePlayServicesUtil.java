// Stand-in for GooglePlayServicesUtil of Google Play services (play-services-base), which needs the
// Google Play services app on the device. Here the stand-in services are part of the build, so they
// are always available.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
