package eu.zentetix.numix;

import android.view.View;
import android.widget.TextView;

import eu.zentetix.mkbaas.backend.MKBackendStandIn;
import eu.zentetix.numix.activity.NMXMainActivity;
import eu.zentetix.numix.start.NMXHost;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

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

    protected static String texts(View root) {
        return NMXHost.texts(root);
    }

    protected static TextView text(View root, int id) {
        return (TextView) root.findViewById(id);
    }

    protected static void resetBackend() {
        MKBackendStandIn.reset();
    }
}
