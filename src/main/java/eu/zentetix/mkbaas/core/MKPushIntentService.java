package eu.zentetix.mkbaas.core;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.concurrent.CountDownLatch;

public class MKPushIntentService extends IntentService {
    /**
     * The latch is created with count 1 but never counted down or awaited here.
     */
    private final CountDownLatch handleIntentLatch = new CountDownLatch(1);

    public static final int NOTIFICATION_ID = 1;
    private static final String EXTRA_TITLE = "title";
    private NotificationManager mNotificationManager;

    private static final String MK_PUSH_INTENT_SERVICE_NAME = "mk_intent_service";

    public MKPushIntentService() {
        super(MK_PUSH_INTENT_SERVICE_NAME);
        Log.i("SERVICE CONSTR");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("ON CREATE SERVICE");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i("ON HANDLE INTENT");
        // getExtras is null for an intent without extras, which then counts as an empty bundle.
        Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
        for (String key : extras.keySet()) {
            Log.i("key = " + extras.get(key) + "\"");
        }
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent received
        // in the BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        // isEmpty forces the bundle to unparcel before its values are read.
        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            /**
             * Filter messages based on message type; unknown message types
             * are ignored.
             **/
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                sendNotification("Send error: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                // Deleted messages are ignored.
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                // If it's a regular GCM message, do some work.
                final String message = extras.getString(EXTRA_TITLE);
                if (message != null && message.length() > 0) {
                    sendNotification(message);
                }
            }
        }
        // Must run on every path so the wake lock taken by the receiver is released.
        MKPushBroadcastReceiver.completeWakefulIntent(intent);

    }

    /**
     * Handles a received push message; currently it is only logged.
     */
    private void sendNotification(String msg) {

        // The message text is not used; only a log line is written.
        Log.i("PUSH RECEIVED");
    }

}
