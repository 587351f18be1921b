/*
 * Starts the main activity as the app does, then checks that it is signed in, that the screen's
 * collected text holds the label of each of the six main-menu items, and that the banner container
 * is visible.
 */
package eu.zentetix.numix;

import android.view.View;

import eu.zentetix.numix.activity.NMXMainActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J1: the app starts from its manifest, signs in and shows its main menu. */
public class NMXStartTest extends NMXTestBase {

    @Test
    public void startShowsTheMainMenuSignedIn() {
        NMXMainActivity activity = startMain();
        assertTrue(activity.isSignedIn());
        View screen = activity.getWindow().getDecorView();
        String shown = texts(screen);
        for (int id : new int[]{R.id.tv__main_menu__training, R.id.tv__main_menu__online_game,
                R.id.tv__main_menu__leaderboard, R.id.tv__main_menu__news, R.id.tv__main_menu__info,
                R.id.tv__main_menu__premium}) {
            // Matches each label against all the screen's text joined together, not against a
            // single view's own text.
            assertTrue(shown.contains(text(screen, id).getText()));
        }
        assertEquals(View.VISIBLE, screen.findViewById(R.id.nmx__fl__banner_container).getVisibility());
    }
}
