/*
 * Forwards each received push intent to an IntentService in the app's own package and keeps a wake
 * lock while that service starts. The target is the class set on MKPushExtension, or
 * MKPushIntentService when none is set. The broadcast result code reports whether the hand-off
 * worked.
 */
package eu.zentetix.mkbaas.core;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class MKPushBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Explicitly specify which IntentService will handle the intent.
            ComponentName comp = null;
            // getInstance stays null until some MKPushExtension constructor has run; in that case
            // this call throws, and the catch below cancels the broadcast.
            if (MKPushExtension.getInstance().getCustomPushIntentServiceClass() != null) {
                comp = new ComponentName(context.getPackageName(),
                        MKPushExtension.getInstance().getCustomPushIntentServiceClass().getName());
            }
            else {
                comp = new ComponentName(context.getPackageName(),
                        MKPushIntentService.class.getName());
            }
            // Start the service, keeping the device awake while it is launching.
            startWakefulService(context, (intent.setComponent(comp)));
            setResultCode(Activity.RESULT_OK);
        }
        catch (Exception e) {
            Log.i(e.getMessage());
            setResultCode(Activity.RESULT_CANCELED);
        }
    }
}
