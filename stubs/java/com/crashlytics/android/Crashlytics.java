// Stand-in for the Crashlytics kit of the Fabric SDK (not served): crash reports are not sent
// anywhere, so it is a kit that does nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
