/*
 * Tests the news list, its unread badge and the push path against a backend that start() empties
 * for each test. Each test seeds rows with message(), starts the main activity and then waits with
 * settle or settleUntil until the screen shows the expected state. The preference keys
 * "message_read", "message_last_update" and "KEY_PLAYER_ID" are shared with the app code. The
 * tests write them to set up a case, or read them to check one. The push test carries the
 * broadcast through to NMXPushIntentService by hand and counts the notifications that get posted.
 */
package eu.zentetix.numix;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import eu.zentetix.mkbaas.core.MKCollection;
import eu.zentetix.mkbaas.core.MKPushIntentService;
import eu.zentetix.mkbaas.core.MKQuery;
import eu.zentetix.numix.activity.NMXMainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J12 news from the backend and J16 push registration and notifications. */
public class NMXNewsPushTest extends NMXTestBase {

    /**
     * Saves one "messaggi" row synchronously and returns the id the backend gave it, which is the
     * id later found in the read set. The "sync" field is written only when sync is non-null, so
     * null leaves it out entirely; the tests pass 1 for a message that must not be listed.
     */
    private static String message(String userId, String title, Integer sync) {
        MKCollection row = new MKCollection("messaggi");
        row.put("userId", userId);
        row.put("title", title);
        row.put("body", "Body of " + title);
        if (sync != null) {
            row.put("sync", sync);
        }
        return row.save().doSynchronously().getCollectionId();
    }

    /**
     * The backend is emptied first so rows from an earlier test cannot be counted. The property
     * then carries the player id that startMain picks up, as the KEY_PLAYER_ID check in the
     * registration test shows.
     */
    private static void start(String player) {
        resetBackend();
        System.setProperty("playgames.player.id", player);
    }

    /** The unread badge of the main menu, "" when hidden. */
    private static String badge(NMXMainActivity activity) {
        // A missing or hidden view gives "", so settleUntil can poll this before the count is
        // drawn without a NullPointerException.
        TextView count = (TextView) activity.findViewById(R.id.tv__main_menu__news_count);
        return count != null && count.getVisibility() == View.VISIBLE ? count.getText().toString() : "";
    }

    /**
     * All device registrations on the backend; the registration test counts these rows.
     */
    private static ArrayList<MKCollection> devices() {
        return new MKQuery("devices").findAll().doSynchronously();
    }

    @Test
    public void newsListMarksUnreadAndDetailReadsOne() throws IOException {
        start("news_player");
        String forYou = message("news_player", "For you", null);
        String forAll = message("TUTTI", "For all", null);
        NMXMainActivity activity = startMain();
        // The player's own message and the one addressed to "TUTTI" both count as unread, so the
        // badge reaches 2.
        settleUntil(() -> badge(activity).equals("2"));

        activity.findViewById(R.id.tv__main_menu__news).performClick();
        settle();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.rv__news);
        // One row per message, and "For all", though saved second, is at the top.
        assertEquals(2, list.getChildCount());
        int unread = activity.getResources().getColor(R.color.red_text_color);
        TextView first = (TextView) list.getChildAt(0);
        assertEquals("For all", first.getText().toString());
        assertEquals(unread, first.getCurrentTextColor());
        assertEquals(unread, ((TextView) list.getChildAt(1)).getCurrentTextColor());

        // Opening a row shows its detail and marks it read.
        first.performClick();
        settle();
        assertEquals("For all", textOf(activity.getWindow().getDecorView(), R.id.tv__message_detail__title));
        assertEquals("Body of For all", textOf(activity.getWindow().getDecorView(), R.id.tv__message_detail__body));

        // Back on the rebuilt list, the read row takes the default light colour while the other
        // stays red.
        activity.onBackPressed();
        settle();
        list = (RecyclerView) activity.findViewById(R.id.rv__news);
        assertEquals(activity.getResources().getColor(R.color.default_text_color_light), ((TextView) list.getChildAt(0)).getCurrentTextColor());
        assertEquals(unread, ((TextView) list.getChildAt(1)).getCurrentTextColor());

        // On the menu the badge now counts only the one message still unread.
        activity.onBackPressed();
        settle();
        assertEquals("1", badge(activity));

        // The second message read reaches the preferences file too, so both stay read after a restart.
        activity.findViewById(R.id.tv__main_menu__news).performClick();
        settle();
        ((RecyclerView) activity.findViewById(R.id.rv__news)).getChildAt(1).performClick();
        settle();
        // The default preferences file sits under shared_prefs in the data directory and is named
        // after the package. Reading the raw XML checks what reached disk, not just the in-memory
        // preferences.
        String file = new String(Files.readAllBytes(new File(activity.getDataDir(),
                "shared_prefs/" + activity.getPackageName() + "_preferences.xml").toPath()), StandardCharsets.UTF_8);
        // The file text is the failure message, so a missing id shows what was actually stored.
        assertTrue(file, file.contains(forYou) && file.contains(forAll));
    }

    @Test
    public void unreadCountLeavesOutReadOthersAndSyncedMessages() {
        start("count_player");
        // Of these four, only "Read before" and "Unread" are listed: the other player's message
        // and the one with sync 1 are left out. "Read before" then drops out of the badge count
        // through the read set seeded below.
        String read = message("TUTTI", "Read before", null);
        message("count_player", "Unread", null);
        message("other_player", "Not mine", null);
        message("TUTTI", "Synced", 1);
        // Committed before startMain so the activity finds this id already marked read.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putStringSet("message_read", new HashSet<>(Collections.singleton(read))).commit();
        NMXMainActivity activity = startMain();
        settleUntil(() -> activity.getMessageArrayList() != null);
        assertEquals(2, activity.getMessageArrayList().size());
        assertEquals("1", badge(activity));

        activity.findViewById(R.id.tv__main_menu__news).performClick();
        settle();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.rv__news);
        // The only unread row is on top; reading it brings the count to zero, which hides the
        // badge while the news entry stays enabled.
        list.getChildAt(0).performClick();
        settle();
        activity.onBackPressed();
        settle();
        activity.onBackPressed();
        settle();
        assertEquals("", badge(activity));
        assertTrue(activity.findViewById(R.id.tv__main_menu__news).isEnabled());
    }

    @Test
    public void newsReloadAtMostOnceAnHour() {
        start("hour_player");
        message("hour_player", "First", null);
        NMXMainActivity activity = startMain();
        settleUntil(() -> badge(activity).equals("1"));
        // Saved after the first load, so it shows up only when the list is fetched again.
        message("TUTTI", "Second", null);

        // Back on the main menu within the hour: the cached list stays.
        activity.findViewById(R.id.tv__main_menu__info).performClick();
        settle();
        activity.onBackPressed();
        settle();
        settle();
        assertEquals("1", badge(activity));

        // Setting the last update 61 minutes back puts it just past the hour, so the next return
        // to the menu fetches again and the badge reaches 2.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putLong("message_last_update", System.currentTimeMillis() - 61 * 60 * 1000L).commit();
        activity.findViewById(R.id.tv__main_menu__info).performClick();
        settle();
        activity.onBackPressed();
        settleUntil(() -> badge(activity).equals("2"));
    }

    @Test
    public void deviceRegisteredOnceFromTheStartAfterSignIn() throws Exception {
        start("push_player");
        NMXMainActivity activity = startMain();
        Application app = activity.getApplication();
        assertEquals("push_player", PreferenceManager.getDefaultSharedPreferences(app).getString("KEY_PLAYER_ID", null));
        settle();
        // The first start stores the player id but registers no device yet.
        assertEquals(0, devices().size());

        app.onCreate(); // the next start, with the player id stored
        // The registration row appears after this start; settleUntil waits for it.
        settleUntil(() -> devices().size() == 1);
        // The row ties the player id to the platform and keeps, in its info object, the same id
        // GoogleCloudMessaging.register returns for this app.
        MKCollection device = devices().get(0);
        assertEquals("push_player", device.getAsString("playerPlatformID"));
        assertEquals("android", device.getAsString("os"));
        assertEquals(GoogleCloudMessaging.getInstance(app).register(), device.getAsJsonObject("info").get("gcmRegistrationId").getAsString());

        app.onCreate(); // and the one after
        // Several passes leave time for a second registration to land before the count is checked.
        settle();
        settle();
        settle();
        assertEquals(1, devices().size());
    }

    @Test
    public void pushShowsNotificationWithItsTitle() {
        start("notified_player");
        Application app = RuntimeEnvironment.getApplication();
        // Storing KEY_PLAYER_ID before onCreate sets the app up as on a start after sign-in.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("KEY_PLAYER_ID", "notified_player").commit();
        app.onCreate();
        settle();

        // The receive action with a title extra; the app's receiver must hand it on to the push
        // service.
        app.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("title", "Your turn!"), null);
        settle();
        Intent started;
        // Walks the started services until one targets NMXPushIntentService; assertNotNull fails
        // if the queue runs out first.
        do {
            started = shadowOf(app).getNextStartedService();
            assertNotNull(started);
        } while (started.getComponent() == null
                || !started.getComponent().getClassName().equals(NMXPushIntentService.class.getName()));
        // The service is built and its handler is called directly with the very intent that was
        // started.
        Robolectric.buildIntentService(NMXPushIntentService.class, started).create().get().onHandleIntent(started);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification, whose text is the pushed title.
        assertEquals(1, shadowOf(manager).size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Your turn!", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // An intent with no extras shows nothing, in the game's service or the SDK's own.
        Intent bare = new Intent(app, NMXPushIntentService.class);
        Robolectric.buildIntentService(NMXPushIntentService.class, bare).create().get().onHandleIntent(bare);
        Robolectric.buildIntentService(MKPushIntentService.class, bare).create().handleIntent();
        // Still one notification, so neither bare intent added any.
        assertEquals(1, shadowOf(manager).size());
    }
}
