package eu.zentetix.mkbaas.core;

import android.content.Context;
import android.os.AsyncTask;

import java.util.HashMap;

/**
 * Adds analytics to the SDK: sessions (onStart/onStop) and events recorded by the tracker are
 * saved on the backend, in the collections "analytics_sessions" and "analytics_events", tagged
 * with the app key. Saves run one after the other in the background.
 *
 * MKAppInstance.sharedInstance().init(context, secret, endpoint, new MKAnalyticsExtension("<APP-KEY>"));
 */
public class MKAnalyticsExtension extends MKSdkExtension {

    static final String SESSIONS_COLLECTION = "analytics_sessions";
    static final String EVENTS_COLLECTION = "analytics_events";

    private static MKAnalyticsExtension instance;

    private String appKey;
    private boolean initialized;
    private MKTracker tracker;
    /** The open session, from onStart to onStop; null outside a session. */
    private MKCollection session;

    public MKAnalyticsExtension(String appKey) {
        this.appKey = appKey;
        this.tracker = new MKTracker();
        // The most recently created extension is the one the SDK and the app use.
        MKAnalyticsExtension.instance = this;
    }

    public static MKAnalyticsExtension sharedInstance() {
        return instance;
    }

    public static boolean isInitialized() {
        return instance != null && instance.initialized;
    }

    @Override
    String getExtensionName() {
        return "MIA-ANALYTICS-EXTENSION";
    }

    @Override
    void init(Context context) {
        initialized = true;
    }

    public MKTracker getTracker() {
        return tracker;
    }

    /**
     * Opens a session, saved with its start time (epoch ms).
     */
    public void onStart() {
        final MKCollection started = new MKCollection(SESSIONS_COLLECTION);
        started.put("app_key", appKey);
        started.put("start", System.currentTimeMillis());
        session = started;
        saveInBackground(started);
    }

    /**
     * Closes the open session: the same object is saved again with its end time and duration
     * (ms).
     */
    public void onStop() {
        final MKCollection stopped = session;
        session = null;
        if (stopped == null)
            return;
        final long end = System.currentTimeMillis();
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                stopped.put("end", end);
                stopped.put("duration", end - stopped.getAsLong("start"));
                save(stopped);
            }
        });
    }

    private static void saveInBackground(final MKCollection collection) {
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                save(collection);
            }
        });
    }

    private static void save(MKCollection collection) {
        try {
            collection.save().doSynchronously();
        } catch (Exception e) {
            Log.e("ANALYTICS - cannot save " + collection.getCollectionName() + ": " + e.getMessage());
        }
    }

    /**
     * Records events: a name, its segmentation, how many times it happened and an optional sum.
     */
    public class MKTracker {

        public void recordEvent(String key, HashMap<String, String> segmentation, int count) {
            record(key, segmentation, count, null);
        }

        public void recordEvent(String key, HashMap<String, String> segmentation, int count, int sum) {
            record(key, segmentation, count, sum);
        }

        private void record(String key, HashMap<String, String> segmentation, int count, Integer sum) {
            final MKCollection event = new MKCollection(EVENTS_COLLECTION);
            event.put("app_key", appKey);
            event.put("key", key);
            event.put("segmentation", segmentation);
            event.put("count", count);
            if (sum != null)
                event.put("sum", sum);
            event.put("timestamp", System.currentTimeMillis());
            final MKCollection current = session;
            AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    // The session's id is known once its first save, queued before, is done.
                    if (current != null)
                        event.put("session_id", current.getCollectionId());
                    save(event);
                }
            });
        }
    }
}
