/*
 * Handles push intents delivered to the app. It records a received-push analytics event for every
 * intent. It shows a notification only for data messages that carry a non-empty title extra. Send
 * errors are only logged and deleted-message notices are ignored. Finally it completes the wakeful
 * intent that started the service.
 */
package eu.zentetix.numix;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import eu.zentetix.mkbaas.core.MKPushBroadcastReceiver;

/**
 * Classe che riceve le push Notification
 */
public class NMXPushIntentService extends IntentService{

    /**
     * Key of the extra whose text becomes the notification's content text, under the app name as
     * its title.
     */
    private static final String EXTRA_TITLE = "title";

    public NMXPushIntentService() {
        super("numix_push_intent_service");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Extras can be null: such an intent shows nothing.
        Bundle extras = intent.getExtras();
        ((NMXApp)getApplication()).getAnalyticsHelper().logEvent("push", "push", "received");
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);

        if (extras != null && !extras.isEmpty()) {
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                Log.i("mia","ERROR");

            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                String message = extras.getString(EXTRA_TITLE);
                if(message != null && message.length() > 0){
                    final NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    final NotificationCompat.Builder mBuilder = (NotificationCompat.Builder) new NotificationCompat.Builder(this)
                            .setSmallIcon(R.drawable.numix_notifica)
                            .setContentTitle(getString(R.string.app_name))
                            .setContentText(message);

                    // A fixed notification id means each new push replaces the notification still
                    // shown instead of adding another.
                    mNotificationManager.notify(1233, mBuilder.build());
                }
            }

        }

        // Reached on every path that does not throw, empty extras included, so the wake lock held
        // for this intent is released.
        MKPushBroadcastReceiver.completeWakefulIntent(intent);
    }
}
