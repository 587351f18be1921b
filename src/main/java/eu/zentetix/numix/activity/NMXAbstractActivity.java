/*
 * Base activity that builds and animates a row of footer tiles and forwards Play Games sign-in and
 * back-button events to one registered listener. fillPoints fills the footer layout with tile
 * views. animateFooterPoints then replays a staggered shrink-and-grow wave on a timer, and
 * stopFooterAnimation cancels that timer and resets every tile's scale and translation. The timer
 * fires on a background thread, so each tick moves back to the UI thread before it touches any
 * view. A fragment registers itself through setActivityListener, and successful sign-in and back
 * presses are routed to it.
 */
package eu.zentetix.numix.activity;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.os.Build;
import android.view.View;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;
import com.google.example.games.basegameutils.BaseGameActivity;

import eu.zentetix.numix.R;
import eu.zentetix.numix.util.NMXTileDrawableFactory;

import java.util.Timer;
import java.util.TimerTask;

public abstract class NMXAbstractActivity extends BaseGameActivity {

    /**
     * The single screen that receives forwarded events; each setActivityListener call replaces the
     * previous one.
     */
    protected NMXActivityListener activityListener;

    /**
     * Most recent footer wave, kept so that a new schedule can end it first; it is written and
     * read only on the UI thread.
     */
    private AnimatorSet animatorSet;


    /**
     * Rebuilds the footer from scratch, so calling it again still leaves 11 tiles rather than
     * adding more. Each tile i, from 1 to 11, gets a square of footer_points_size pixels, the same
     * margin on all four sides, and the tile background drawn for value i.
     */
    protected void fillPoints() {
        LinearLayout ll = (LinearLayout) findViewById(R.id.nmx__ll__footer);
        ll.removeAllViews();
        for (int i = 1; i < 12; i++) {

            TextView v = new TextView(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    this
                            .getResources()
                            .getDimensionPixelSize(
                                    R.dimen.footer_points_size),
                    this
                            .getResources()
                            .getDimensionPixelSize(
                                    R.dimen.footer_points_size));
            params.topMargin=this
                    .getResources()
                    .getDimensionPixelSize(
                            R.dimen.footer_points_margine);
            params.rightMargin=this
                    .getResources()
                    .getDimensionPixelSize(
                            R.dimen.footer_points_margine);
            params.leftMargin=this
                    .getResources()
                    .getDimensionPixelSize(
                            R.dimen.footer_points_margine);
            params.bottomMargin=this
                    .getResources()
                    .getDimensionPixelSize(
                            R.dimen.footer_points_margine);
            v.setLayoutParams(params);

            // setBackground exists only from API 16, so older devices use the deprecated
            // setBackgroundDrawable with the same drawable.
            if (Build.VERSION.SDK_INT < 16) {
                //noinspection deprecation
                v.setBackgroundDrawable(NMXTileDrawableFactory.getTileDrawable(
                        i, this));
            } else {
                v.setBackground(NMXTileDrawableFactory.getTileDrawable(i,
                        this));
            }
            ll.addView(v);
        }
    }

    /**
     * Timer that drives the repeating wave; stopFooterAnimation cancels it.
     */
    private Timer footerTimer;

    /**
     * Starts the repeating wave: the first wave runs 500 ms after the call and a new one every 10
     * 000 ms after that. Any running wave is ended first, so its views jump to their final values
     * before the next set starts.
     */
    protected void animateFooterPoints() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (animatorSet != null)
                    animatorSet.end();
                TimerTask footerTask = new TimerTask() {

                    @Override
                    public void run() {
                        // A TimerTask runs on the timer's own thread, and animators and views must
                        // be used on the UI thread, so building and starting the set is posted
                        // back to it.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                animatorSet = getFooterScaleAnimator();
                                animatorSet.start();
                            }
                        });
                    }
                };

                footerTimer = new Timer();
                footerTimer.scheduleAtFixedRate(footerTask, 500, 10000);
            }
        });
    }

    /**
     * Purges and cancels the timer so no further waves are scheduled. It then puts every footer
     * child back to translation 0 and scale 1, so a wave cut off mid-shrink does not leave tiles
     * at 0.3.
     */
    protected void stopFooterAnimation() {
        if (footerTimer != null) {
            footerTimer.purge();
            footerTimer.cancel();
        }
        LinearLayout ll = (LinearLayout) findViewById(R.id.nmx__ll__footer);
        int childCount = ll.getChildCount();
        if (childCount > 0) {
            for (int i = 0; i < childCount; i++) {
                View v = ll.getChildAt(i);
                v.setTranslationX(0);
                v.setTranslationY(0);
                v.setScaleX(1);
                v.setScaleY(1);
            }
        }
    }

    /**
     * Builds one wave in two phases played one after the other. First every tile shrinks to 0.3,
     * then every tile grows back to 1. Each animation lasts 250 ms, and each tile is delayed 100
     * ms more than the one before. With 11 tiles the last shrink starts at 1000 ms and ends at
     * 1250 ms; the grow phase starts only then, and the last grow ends at 2500 ms, well inside the
     * 10 s period.
     */
    private AnimatorSet getFooterScaleAnimator() {
        LinearLayout ll = (LinearLayout) findViewById(R.id.nmx__ll__footer);
        AnimatorSet animatorSet = new AnimatorSet();
        AnimatorSet animatorSet1 = new AnimatorSet();
        AnimatorSet animatorSet2 = new AnimatorSet();
        long startDelay = 0L;

        for (int i = 0; i < ll.getChildCount(); i++) {
            View v = ll.getChildAt(i);

            //Animate scale down
            final ObjectAnimator scaleDown = ObjectAnimator.ofPropertyValuesHolder(
                    v,
                    PropertyValuesHolder.ofFloat("scaleX", 0.3f),
                    PropertyValuesHolder.ofFloat("scaleY", 0.3f));
            scaleDown.setDuration(250);
            scaleDown.setStartDelay(startDelay);

            // Each playTogether call adds this tile's animator to the shrink phase.
            animatorSet1.playTogether(scaleDown);

            //Animate scale normal
            final ObjectAnimator scaleUp = ObjectAnimator.ofPropertyValuesHolder(
                    v,
                    PropertyValuesHolder.ofFloat("scaleX", 1f),
                    PropertyValuesHolder.ofFloat("scaleY", 1f));
            scaleUp.setDuration(250);
            scaleUp.setStartDelay(startDelay);

            animatorSet2.playTogether(scaleUp);

            startDelay += 100L;
        }

        animatorSet.playSequentially(animatorSet1, animatorSet2);

        return animatorSet;
    }

    /**
     * Builds a staggered jump: each tile rises 50 pixels in 250 ms with deceleration, then falls
     * from -50 back to 0 over 2000 ms with a bounce. Tile start delays grow by 100 ms, so 11 tiles
     * finish at 1000 + 2250 = 3250 ms. It reads a different layout id than the other footer
     * methods.
     */
    private AnimatorSet getFooterBounceAnimator() {
        LinearLayout ll = (LinearLayout) findViewById(R.id.ll_points_footer);
        float jumpSize = -50f;
        AnimatorSet animatorSet = new AnimatorSet();
        long startDelay = 0L;

        for (int i = 0; i < ll.getChildCount(); i++) {
            View v = ll.getChildAt(i);
            AnimatorSet subSet = new AnimatorSet();

            final ObjectAnimator move = ObjectAnimator.ofPropertyValuesHolder(
                    v,
                    PropertyValuesHolder.ofFloat("translationY", jumpSize));
            move.setInterpolator(new DecelerateInterpolator());
            move.setDuration(250);

            final ObjectAnimator bounce = ObjectAnimator.ofPropertyValuesHolder(
                    v,
                    PropertyValuesHolder.ofFloat("translationY", jumpSize, 0));
            bounce.setInterpolator(new BounceInterpolator());
            bounce.setDuration(2000);

            subSet.playSequentially(move, bounce);
            subSet.setStartDelay(startDelay);
            animatorSet.playTogether(subSet);
            startDelay += 100L;
        }

        return animatorSet;
    }

    @Override
    public void onSignInFailed() {
    }

    @Override
    public void onSignInSucceeded() {
        // Requires a listener to be registered first; the current screen decides what sign-in
        // means for it.
        activityListener.onSignIn();
    }

    @Override
    public void onBackPressed() {
        // The listener gets the first chance; only when it returns false does the activity fall
        // back to its default back behaviour.
        boolean handled = activityListener.onBackPressed(false);
        if (!handled) {
            super.onBackPressed();
        }
    }

    public void setActivityListener(NMXActivityListener activityListener) {
        this.activityListener = activityListener;
    }

    /**
     * Callbacks the activity delivers to the screen in front; within this class only onSignIn and
     * onBackPressed are called.
     */
    public interface NMXActivityListener {
        boolean onBackPressed(boolean ignore);

        void onSignIn();

        void onInvitationRemoved(String invitationId);

        void onInvitationReceived(Invitation invitation);

        void onTurnBasedMatchReceived(TurnBasedMatch match);

        void onTurnBasedMatchRemoved(String s);
    }
}
