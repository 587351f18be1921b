/*
 * Runs the game once under Robolectric as a plain program. main hands this class to JUnit, which
 * starts the backend before the single test. The test builds and sets up the main activity with
 * the store reachable, runs the main looper for three seconds, then prints the sign-in and premium
 * state and the visible texts, and writes a screenshot. The process exits with 0 only when JUnit
 * reports success, so a script can tell a failed start from a good one.
 */
package eu.zentetix.numix.start;

import android.view.View;

import eu.zentetix.numix.NMXApp;
import eu.zentetix.numix.R;
import eu.zentetix.numix.activity.NMXMainActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.IOException;

/**
 * Starts the game in its host, Robolectric, from its manifest (NMXApp, then NMXMainActivity),
 * with the backend and store stand-ins; prints what the screen shows and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NMXStart {

    public static void main(String[] args) {
        // Set before JUnitCore starts the Robolectric runner, so the runner already sees it when
        // it prepares the Android classes.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(NMXStart.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @BeforeClass
    public static void startBackend() throws IOException {
        NMXHost.startBackend();
    }

    @Test
    public void start() throws Exception {
        // Registered before the activity is built, so the billing bind made during its lifecycle
        // finds a service to connect to.
        NMXHost.registerStore(RuntimeEnvironment.getApplication());
        ActivityController<NMXMainActivity> controller = Robolectric.buildActivity(NMXMainActivity.class).setup();
        NMXHost.settle(3000);
        NMXMainActivity activity = controller.get();
        System.out.println("Signed in: " + activity.isSignedIn() + " as " + activity.getCurrentPlayer().getDisplayName());
        System.out.println("Premium: " + NMXApp.getInstance().isPremium() + ", banner container shown: "
                + (activity.findViewById(R.id.nmx__fl__banner_container).getVisibility() == View.VISIBLE));
        System.out.println("--- screen ---");
        System.out.print(NMXHost.texts(activity.getWindow().getDecorView()));
        // A relative path, so the PNG lands under the working directory; screenshot creates the
        // parent folder when it is missing.
        File png = new File("target/start.png");
        NMXHost.screenshot(activity, png);
        System.out.println("--- screenshot: " + png.getAbsolutePath());
    }
}
