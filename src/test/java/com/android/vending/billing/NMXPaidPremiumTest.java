/*
 * Checks that a store reporting the premium product as owned makes the game premium from the
 * start. The test fills its own StoreStandIn with the owned product and a fresh RSA signing key.
 * It sets up an IabHelper that trusts the matching public key and injects it into the activity
 * between create and start. Then it waits until NMXApp reports premium. The menu must hide the
 * premium entry and the banner and show the footer with eleven children, and a training game must
 * show the running sum after a single tile touch.
 */
package com.android.vending.billing;

import android.app.Application;
import android.content.ComponentName;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import eu.zentetix.numix.NMXApp;
import eu.zentetix.numix.NMXTestBase;
import eu.zentetix.numix.R;
import eu.zentetix.numix.activity.NMXMainActivity;
import eu.zentetix.numix.game.NMXGameData;
import eu.zentetix.numix.util.IabHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J1/J13 with the store stand-in set to paid, which only code here among the tests may do: the store
 * owns the premium product and signs with a test key, and the activity's billing helper is swapped
 * for one that trusts that key before its setup listener calls checkPremium.
 */
public class NMXPaidPremiumTest extends NMXTestBase {

    @Test
    public void paidStoreGrantsPremiumAtStartWithFooterSumHelpAndNoPremiumEntry() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // One key pair per run: the store signs purchase data with the private half and the helper
        // verifies it with the public half, so both must come from this same pair.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        StoreStandIn store = (StoreStandIn) StoreStandIn.binder(app);
        store.owned.put("eu.zentetix.numix.premium", "token-premium");
        store.signingKey = keys.getPrivate();
        // Registers this configured instance for the bind intent, so binds from both helpers reach
        // the store that owns the product.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(StoreStandIn.bindIntent(),
                new ComponentName(StoreStandIn.STORE_PACKAGE, StoreStandIn.class.getName()), store);

        // The public key goes in as the Base64 of its X.509 encoding with no line breaks, the
        // string form the helper's constructor takes.
        IabHelper trusting = new IabHelper(app, Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));
        final boolean[] setUp = new boolean[1];
        trusting.startSetup(result -> setUp[0] = result.isSuccess());
        // Setup binds and queries asynchronously, so the helper is used only after its listener
        // has reported success.
        settleUntil(() -> setUp[0]);
        // past the NUM_PARTITE_CON_SOMMA games that get the sum help for free
        for (int i = 0; i < 5; i++) {
            // Five increments, so the sum checked at the end must come from premium and not from
            // the free allowance.
            NMXApp.getInstance().getConfigManager().increaseTrainingGamePlayed(app);
        }

        // Only onCreate has run at this point. The field is replaced before start(), so the
        // lifecycle steps after onCreate use the trusting helper instead of the one the activity
        // built.
        ActivityController<NMXMainActivity> controller = Robolectric.buildActivity(NMXMainActivity.class).create();
        // Read through reflection because iabHelper is not exposed; renaming that field breaks
        // this test at run time, not at compile time.
        Field helper = NMXMainActivity.class.getDeclaredField("iabHelper");
        helper.setAccessible(true);
        helper.set(controller.get(), trusting);
        NMXMainActivity activity = controller.start().postCreate(null).resume().visible().get();
        settleUntil(() -> NMXApp.getInstance().isPremium());

        View screen = activity.getWindow().getDecorView();
        // Going to the info screen and back means the assertions below see the menu as restored
        // after navigation, not only as first laid out.
        screen.findViewById(R.id.tv__main_menu__info).performClick();
        settle();
        activity.onBackPressed();
        settle();
        assertEquals(View.GONE, screen.findViewById(R.id.tv__main_menu__premium).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.nmx__fl__banner_container).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.nmx__fl__footer_container).getVisibility());
        assertEquals(11, ((ViewGroup) screen.findViewById(R.id.nmx__ll__footer)).getChildCount());

        // a training game, as the menu starts it once the tutorial has been seen; touch a tile
        activity.showTrainingGameFragment(NMXGameData.newGame(NMXGameData.NMXGameType.LOCAL, activity.getConfigManager()));
        settle();
        screen.findViewById(R.id.fl__game_overlay).performClick();
        ViewGroup table = (ViewGroup) screen.findViewById(R.id.fl_table);
        View cell = table.getChildAt(0);
        long now = SystemClock.uptimeMillis();
        // The DOWN event goes straight to the table's onTouchEvent at the centre of its first
        // child; getX and getY are relative to the table, which matches the event's coordinates.
        table.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
                cell.getX() + cell.getWidth() / 2f, cell.getY() + cell.getHeight() / 2f, 0));
        settle();
        // The sum label must be visible and start with "Sum: " even though the free sum-help games
        // are used up.
        assertEquals(View.VISIBLE, text(screen, R.id.tv__current_sum).getVisibility());
        assertTrue(textOf(screen, R.id.tv__current_sum).startsWith("Sum: "));
    }
}
