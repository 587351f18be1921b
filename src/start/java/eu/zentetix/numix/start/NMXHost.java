package eu.zentetix.numix.start;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.StoreStandIn;

import eu.zentetix.mkbaas.backend.MKBackendStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.robolectric.Shadows.shadowOf;

/**
 * The game's host under Robolectric, shared by the start and the tests: it starts the backend
 * stand-in on the address that the string resource mk_baas_url names, registers the store
 * stand-in for the billing bind intent, lets the main looper settle and reads or draws the screen.
 */
public final class NMXHost {

    private NMXHost() {
    }

    /** Reads a string resource from src/main/res/values/strings.xml, before any app exists. */
    public static String stringResource(String name) {
        try {
            String xml = new String(Files.readAllBytes(Paths.get("src/main/res/values/strings.xml")),
                    StandardCharsets.UTF_8);
            Matcher m = Pattern.compile("<string name=\"" + name + "\"[^>]*>([^<]*)</string>").matcher(xml);
            if (!m.find()) {
                throw new IllegalStateException("no string " + name);
            }
            return m.group(1);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the backend stand-in where mk_baas_url points, once per process. */
    public static void startBackend() throws IOException {
        MKBackendStandIn.start(stringResource("mk_baas_url"), stringResource("mk_baas_secret"));
    }

    /** Lets the billing helper's bind intent reach the store stand-in. */
    public static void registerStore(Application application) {
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(StoreStandIn.bindIntent(),
                new ComponentName(StoreStandIn.STORE_PACKAGE, StoreStandIn.class.getName()),
                StoreStandIn.binder(application));
    }

    /** Runs the main looper, giving background work (network, stand-in callbacks) time to post back. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the shown text views under root, one per line. */
    public static String texts(View root) {
        StringBuilder out = new StringBuilder();
        collect(root, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** Draws the activity's window into a PNG file (needs the native graphics mode). */
    public static void screenshot(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
