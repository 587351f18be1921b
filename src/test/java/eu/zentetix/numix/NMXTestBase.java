package eu.zentetix.numix;

import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatchConfig;

import eu.zentetix.mkbaas.backend.MKBackendStandIn;
import eu.zentetix.mkbaas.core.MKCollection;
import eu.zentetix.numix.activity.NMXMainActivity;
import eu.zentetix.numix.start.NMXHost;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the game as the start does: backend and store stand-ins, NMXApp from the manifest, then
 * NMXMainActivity, with the main looper settled after each step.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class NMXTestBase {

    @BeforeClass
    public static void startBackend() throws IOException {
        NMXHost.startBackend();
    }

    /** Each test starts as the default Play Games player, with the store stand-in registered. */
    @Before
    public void setUpHost() {
        System.clearProperty("playgames.player.id");
        System.clearProperty("playgames.player.name");
        NMXHost.registerStore(RuntimeEnvironment.getApplication());
    }

    protected NMXMainActivity startMain() {
        NMXMainActivity activity = Robolectric.buildActivity(NMXMainActivity.class).setup().get();
        settle();
        return activity;
    }

    protected static void settle() {
        NMXHost.settle(500);
    }

    /** Lets the given real time pass while the main looper runs, its clock going on by as much. */
    protected static void passTime(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        NMXHost.settle(millis);
    }

    /**
     * Lets time pass until the condition holds, for at most a minute: long enough for a game clock
     * (real time) of 40 s and for the background syncs.
     */
    protected static void settleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            passTime(100);
        }
    }

    /** Signs the next Play Games connection in as this player. */
    protected static void signInAs(String id, String name) {
        System.setProperty("playgames.player.id", id);
        System.setProperty("playgames.player.name", name);
    }

    /** A new Play Games match against a random opponent. */
    protected static TurnBasedMatchConfig randomOpponent() {
        return TurnBasedMatchConfig.builder().setAutoMatchCriteria(TurnBasedMatchConfig.createAutoMatchCriteria(1, 1, 0)).build();
    }

    /** The fragment that the main activity shows in its container. */
    protected static Fragment shownFragment(NMXMainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.nmx__fl__fragment_container);
    }

    /** The message of the latest dialog, which is showing. */
    protected static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    protected static String texts(View root) {
        return NMXHost.texts(root);
    }

    protected static TextView text(View root, int id) {
        return (TextView) root.findViewById(id);
    }

    /** The text of the text view with this id under root. */
    protected static String textOf(View root, int id) {
        return text(root, id).getText().toString();
    }

    protected static void resetBackend() {
        MKBackendStandIn.reset();
    }

    /** Saves a row of these keys and values to the backend's collection. */
    protected static MKCollection saveRow(String collection, Object... keysAndValues) {
        MKCollection row = new MKCollection(collection);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            row.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return row.save().doSynchronously();
    }
}
