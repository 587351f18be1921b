/*
 * Drives the main activity through the info menu, the screenshot share with its runtime
 * permission, analytics tracking and back navigation. Robolectric shadows stand in for the
 * device's package manager, media store, permission dialog and logs. answer() delivers the
 * permission result through the activity's result dispatch. The analytics test reads the tracker's
 * screen name, the Answers log tag and the backend's analytics collections.
 */
package eu.zentetix.numix;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import eu.zentetix.mkbaas.core.MKCollection;
import eu.zentetix.mkbaas.core.MKQuery;
import eu.zentetix.numix.activity.NMXMainActivity;
import eu.zentetix.numix.fragment.NMXCreditsFragment;
import eu.zentetix.numix.fragment.NMXInfoMenuFragment;
import eu.zentetix.numix.fragment.NMXLeaderboardHolderFragment;
import eu.zentetix.numix.fragment.NMXMainMenuFragment;
import eu.zentetix.numix.fragment.NMXOnlineGameMenuFragment;
import eu.zentetix.numix.fragment.NMXPendingMatchesFragment;
import eu.zentetix.numix.game.NMXGameData;
import eu.zentetix.numix.game.NMXResult;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J14 info menu and credits, J15 screenshot share, J19 analytics, J20 back navigation. */
public class NMXInfoShareTest extends NMXTestBase {

    /** The permission dialog's answer, delivered as the system delivers it. */
    private static void answer(ShadowActivity shadow, int result) {
        // Expects the last request to name WRITE_EXTERNAL_STORAGE first.
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // Activity.dispatchActivityResult routes a result whose who starts with
        // "@android:requestPermissions:" to onRequestPermissionsResult, reading the names and
        // results from these extras.
        Intent data = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result});
        // Cleared first, so that checks after the answer see only activities started because of
        // it.
        shadow.clearNextStartedActivities();
        shadow.internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, data);
        settle();
    }

    @Test
    public void infoMenuContactVoteAndCredits() {
        NMXMainActivity activity = startMain();
        ShadowActivity shadow = shadowOf(activity);
        activity.findViewById(R.id.tv__main_menu__info).performClick();
        settle();

        activity.findViewById(R.id.tv__info_menu__contact_us).performClick();
        Intent mail = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals(activity.getString(R.string.email_contact), mail.getData().getSchemeSpecificPart());
        // The subject is built from version "1.0" plus "1 - manufacturer - model - release" of the
        // device under test.
        assertEquals(activity.getString(R.string.contact_subject, "1.0", "1 - " + android.os.Build.MANUFACTURER
                        + " - " + android.os.Build.MODEL + " - " + android.os.Build.VERSION.RELEASE),
                mail.getStringExtra(Intent.EXTRA_SUBJECT));

        activity.findViewById(R.id.tv__info_menu__vote_us).performClick();
        Intent vote = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, vote.getAction());
        assertEquals("market://details?id=eu.zentetix.numix", vote.getData().toString());

        activity.findViewById(R.id.tv__info_menu__credits).performClick();
        settle();
        String credits = texts(activity.findViewById(R.id.tv__mia_credits));
        // The credits text comes from HTML: the text is present and no raw anchor tag is left.
        assertTrue(credits, credits.contains("Game and code by the studio.") && !credits.contains("<a"));
        activity.findViewById(R.id.tv__mia_credits).performClick();
        Intent link = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://www.studio.example", link.getData().toString());

        // A device with no email app: contact us does nothing.
        activity.onBackPressed();
        settle();
        // From here, starting an intent that no registered activity resolves fails as it does on a
        // device; contact us must then start nothing.
        shadowOf(activity.getApplication()).checkActivities(true);
        activity.findViewById(R.id.tv__info_menu__contact_us).performClick();
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void shareAsksPermissionThenSavesAndOpensChooser() {
        NMXMainActivity activity = startMain();
        ShadowActivity shadow = shadowOf(activity);
        ResolveInfo shareApp = new ResolveInfo();
        shareApp.activityInfo = new ActivityInfo();
        shareApp.activityInfo.packageName = "share.app";
        shareApp.activityInfo.name = "share.app.Share";
        // Registers an app for ACTION_SEND with image/jpeg, so a JPEG share intent resolves.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/jpeg"), shareApp);
        // The device's media store: the files behind the first two images inserted.
        ShadowContentResolver media = shadowOf(activity.getContentResolver());
        media.setNextDatabaseIdForInserts(0);
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        Uri imageUri = Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1");
        // image captures the bytes written to /1, so the saved screenshot can be inspected.
        media.registerOutputStream(imageUri, image);
        media.registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/2"), new ByteArrayOutputStream());

        NMXGameData game = NMXGameData.newGame(NMXGameData.NMXGameType.LOCAL, activity.getConfigManager());
        game.addResult(new NMXResult(120, new int[]{1, 0, 0}, game.getBonusesMolt()));
        activity.showEndGameFragment(game, null);
        settle();

        // Refused: nothing is saved or shared.
        activity.findViewById(R.id.tv__share).performClick();
        answer(shadow, PackageManager.PERMISSION_DENIED);
        assertNull(shadow.getNextStartedActivity());
        // No insert happened after the refusal.
        assertEquals(0, media.getInsertStatements().size());

        // Granted: the screen goes to the media store and to the chooser.
        activity.findViewById(R.id.tv__share).performClick();
        // Granted in the shadow application before the answer, so permission checks made
        // afterwards see it held.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        answer(shadow, PackageManager.PERMISSION_GRANTED);
        assertEquals(1, media.getInsertStatements().size());
        byte[] jpeg = image.toByteArray();
        // JPEG data begins with the bytes FF D8, and more than 100 bytes rules out a trivial
        // image.
        assertTrue(jpeg.length > 100 && (jpeg[0] & 0xff) == 0xff && (jpeg[1] & 0xff) == 0xd8);
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", share.getType());
        // The share intent streams the image inserted at /1.
        assertEquals(imageUri, share.getParcelableExtra(Intent.EXTRA_STREAM));

        // Match detail, with the permission held: straight to the chooser.
        NMXGameData online = NMXGameData.newGame(NMXGameData.NMXGameType.ONLINE, activity.getConfigManager());
        online.addResult(new NMXResult(90, new int[]{0, 0, 0}, online.getBonusesMolt()));
        // The permission is already held, so the click inserts a second image and opens the
        // chooser with no request.
        activity.showMatchDetailFragment(online, 2, "match", -1000);
        settle();
        shadow.clearNextStartedActivities();
        activity.findViewById(R.id.tv__share).performClick();
        assertEquals(2, media.getInsertStatements().size());
        assertEquals(Intent.ACTION_CHOOSER, shadow.getNextStartedActivity().getAction());

        // A media store that cannot save the image after the permission is granted: nothing is
        // shared, and the screen stays.
        media.registerOutputStreamSupplier(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/3"), () -> {
            throw new IllegalStateException("no space left");
        });
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.findViewById(R.id.tv__share).performClick();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        answer(shadow, PackageManager.PERMISSION_GRANTED);
        // The third insert happened, but no chooser opened and the share button is still shown.
        assertEquals(3, media.getInsertStatements().size());
        assertNull(shadow.getNextStartedActivity());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv__share).getVisibility());
    }

    /** Opens the screen behind this button and gives the screen name that the tracker got. */
    private static String screenOpenedBy(View button) {
        button.performClick();
        settle();
        // Reads the tracker's "&cd" field, which holds the screen name set last.
        return AnalyticsTrackers.getInstance().get(AnalyticsTrackers.Target.APP).get("&cd");
    }

    @Test
    public void screensAndEventsReachTrackerAnswersAndBackend() {
        // Reset so the backend holds only this session's events.
        resetBackend();
        NMXMainActivity activity = startMain();
        // Cleared so the Answers entries below come only from these screens.
        ShadowLog.clear();
        List<String> screens = new ArrayList<>();
        screens.add(screenOpenedBy(activity.findViewById(R.id.tv__main_menu__premium)));
        activity.onBackPressed();
        settle();
        screens.add(screenOpenedBy(activity.findViewById(R.id.tv__main_menu__info)));
        screens.add(screenOpenedBy(activity.findViewById(R.id.tv__info_menu__credits)));
        assertEquals("[Premium, Info, Credits]", screens.toString());
        String answers = ShadowLog.getLogsForTag("Answers").toString();
        assertTrue(answers, answers.contains("contentName=Info") && answers.contains("contentName=Credits"));

        activity.onBackPressed();
        settle();
        activity.findViewById(R.id.tv__info_menu__vote_us).performClick();
        MKQuery query = new MKQuery("analytics_events");
        query.whereKeyEqualTo("key", "button");
        // Events reach the backend asynchronously, so this polls until the button event appears.
        settleUntil(() -> !query.findAll().doSynchronously().isEmpty());
        ArrayList<MKCollection> events = query.findAll().doSynchronously();
        assertEquals(1, events.size());
        // The event's segmentation records vote_us under info_fragment.
        assertEquals("vote_us", events.get(0).getAsJsonObject("segmentation").get("info_fragment").getAsString());
        ArrayList<MKCollection> sessions = new MKQuery("analytics_sessions").findAll().doSynchronously();
        assertEquals(1, sessions.size());
        // The event's session_id is the id of the only session row, which ties the event to that
        // session.
        assertEquals(sessions.get(0).getCollectionId(), events.get(0).getAsString("session_id"));
    }

    @Test
    public void backGoesWhereEachScreenSays() {
        // Back from credits, from the leaderboard and from pending matches each returns to the
        // screen that opened it.
        NMXMainActivity activity = startMain();
        activity.findViewById(R.id.tv__main_menu__info).performClick();
        settle();
        activity.findViewById(R.id.tv__info_menu__credits).performClick();
        settle();
        assertTrue(shownFragment(activity) instanceof NMXCreditsFragment);
        activity.onBackPressed();
        settle();
        assertTrue(shownFragment(activity) instanceof NMXInfoMenuFragment);
        activity.onBackPressed();
        settle();
        assertTrue(shownFragment(activity) instanceof NMXMainMenuFragment);

        activity.findViewById(R.id.tv__main_menu__leaderboard).performClick();
        settle();
        assertTrue(shownFragment(activity) instanceof NMXLeaderboardHolderFragment);
        activity.onBackPressed();
        settle();
        assertTrue(shownFragment(activity) instanceof NMXMainMenuFragment);

        activity.findViewById(R.id.tv__main_menu__online_game).performClick();
        settle();
        activity.findViewById(R.id.tv__online_menu__matches).performClick();
        settle();
        assertTrue(shownFragment(activity) instanceof NMXPendingMatchesFragment);
        activity.onBackPressed();
        settle();
        assertTrue(shownFragment(activity) instanceof NMXOnlineGameMenuFragment);
    }
}
