/*
 * Runs the shared screen for a timed number-grid game. It reads the game settings passed in as
 * JSON, creates an NMXGameEngine, and turns the engine's callbacks into views, sounds and
 * animations. Touches on the board go from the table layout to the engine, which answers through
 * the NMXGameInterface methods here. onTableCreated builds one view per cell, and later callbacks
 * find a cell's view by using its text-view index as the position in that list. combine, sequence,
 * dropDownCells and popCells each call gameEngine.onUiAnimationFinished when their animation ends
 * or is cancelled, and tapping the start overlay starts the clock.
 */
package eu.zentetix.numix.fragment;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.gson.Gson;

import eu.zentetix.numix.NMXApp;
import eu.zentetix.numix.R;
import eu.zentetix.numix.game.NMXCell;
import eu.zentetix.numix.game.NMXGameData;
import eu.zentetix.numix.game.NMXGameEngine;
import eu.zentetix.numix.game.NMXMove;
import eu.zentetix.numix.game.NMXMoveType;
import eu.zentetix.numix.game.NMXResult;
import eu.zentetix.numix.game.move.NMXCombineMove;
import eu.zentetix.numix.game.move.NMXDropDownMove;
import eu.zentetix.numix.game.move.NMXSequenceMove;
import eu.zentetix.numix.game.move.NMXWrongSequenceMove;
import eu.zentetix.numix.helper.NMXConfigHelper;
import eu.zentetix.numix.helper.NMXSoundHelper;
import eu.zentetix.numix.util.NMXGameUtils;
import eu.zentetix.numix.view.NMXFrameLayout;
import eu.zentetix.numix.view.NMXTextView;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Base game fragment. Contains general game logic used in specific game modes.
 */
public abstract class NMXGameFragment extends NMXAbstractFragment implements NMXGameEngine.NMXGameInterface,
        View.OnClickListener {

    /**
     * One view per table cell, in the order onTableCreated received the cells; a cell's
     * getTextViewIndex is used directly as a position in this list, so the two orders must agree.
     */
    private ArrayList<NMXTextView> cellTextViewArrayList;
    /**
     * Created in onCreateView; protected so game-mode subclasses can reach it.
     */
    protected NMXGameEngine gameEngine;
    private TextView currentSumTextView;
    private TextView currentPointsTextView;
    private TextView currentTimeTextView;

    /**
     * Covers the board until it is tapped; onClick then hides it and starts the game.
     */
    private FrameLayout overlayFrameLayout;
    /**
     * Forwards board touches to the engine while the engine is its listener; onGameEnd clears the
     * listener so input stops once the game is over.
     */
    private NMXFrameLayout tableFrameLayout;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment__game, container, false);
        overlayFrameLayout = (FrameLayout) v.findViewById(R.id.fl__game_overlay);
        overlayFrameLayout.setOnClickListener(this);
        // The caller must put the game settings as JSON under ARG__GAME_DATA in the fragment
        // arguments.
        NMXGameData gameData = new Gson().fromJson(getArguments().getString("ARG__GAME_DATA"),
                NMXGameData.class);
        currentSumTextView = (TextView) v.findViewById(R.id.tv__current_sum);
        currentPointsTextView = (TextView) v.findViewById(R.id.tv__current_points);
        tableFrameLayout = (NMXFrameLayout) v.findViewById(R.id.fl_table);
        currentTimeTextView = (TextView) v.findViewById(R.id.tv__current_time);
        gameEngine = new NMXGameEngine(gameData, false);
        // The interface is set before init so that any callbacks the engine makes while
        // initialising reach this fragment.
        tableFrameLayout.setListener(gameEngine);
        gameEngine.setGameInterface(this);
        gameEngine.init();
        int seconds = gameData.getDuration();

        // Splits the duration into whole minutes and leftover seconds: 95 s gives 1 minute and 95
        // - 60 = 35 seconds, shown as 1:35; 5 s shows as 0:05.
        String time = String.format("%d:%02d",
                                    TimeUnit.SECONDS.toMinutes(seconds),
                                    TimeUnit.SECONDS.toSeconds(seconds) - TimeUnit.MINUTES
                                            .toSeconds(TimeUnit.SECONDS.toMinutes(seconds)));
        currentTimeTextView.setText(time);
        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The running-sum helper is on if the config allows it for the current count, the user is
        // premium, or a temporary unlock is active; any one of the three is enough.
        gameEngine.setCurrentSumHelpEnabled(getNMXActivity().getConfigManager().isSumHelperEnabledForCount(getNMXActivity())
                                                    || NMXApp.getInstance().isPremium() || getNMXActivity().isSumTempEnabled());
    }

    @Override
    public void onCellSelected(NMXCell cell, int sequenceLength) {
        // The tile sound is chosen from the current sequence length.
        getNMXActivity().getSoundManager().playSound(NMXGameUtils.getTileSound(sequenceLength));
        NMXTextView textView = cellTextViewArrayList.get(cell.getTextViewIndex());
        textView.setBackgroundResource(R.drawable.rounded_selected);
        textView.setTextColor(getResources().getColor(R.color.cell_border_normal));
        // Enlarged to 110 % to mark the selection; clearCurrentMove cancels this animation and
        // puts the scale back to 1.
        textView.animate().scaleX(1.1f).scaleY(1.1f).setDuration(NMXConfigHelper.ANIMATION_LENGTH).start();
    }

    @Override
    public void updatePoints(NMXResult result) {
        currentPointsTextView.setText(String.valueOf(result.getBasicPoints()));
    }

    /**
     * visibility is a View visibility constant and is applied as given; move types other than
     * NONE, COMBINE and SEQUENCE leave the previous text in place while colour and visibility
     * still change.
     */
    @Override
    public void updateCurrentMoveValue(int sum, int visibility, boolean highlight, NMXMoveType moveType) {
        currentSumTextView.setVisibility(visibility);
        if (moveType == NMXMoveType.NONE) {
            currentSumTextView.setText(getString(R.string.pattern__current_sum, sum));
        } else if (moveType == NMXMoveType.COMBINE) {
            currentSumTextView.setText(getString(R.string.pattern__union, sum));
        } else if (moveType == NMXMoveType.SEQUENCE) {
            currentSumTextView.setText(R.string.current_sum_ok);
        }
        // highlight turns the sum red; otherwise it gets the default light colour.
        if (highlight) {
            currentSumTextView.setTextColor(getResources().getColor(R.color.red_text_color));
        } else {
            currentSumTextView.setTextColor(getResources().getColor(R.color.default_text_color_light));
        }
    }

    /**
     * Refills the given cells: each view is hidden, given its new value, shrunk to half size and
     * grown back to full size in one shared set, becoming visible when the set starts.
     */
    @Override
    public void popCells(final ArrayList<NMXCell> cells) {
        getNMXActivity().getSoundManager().playSound(R.raw.rientro_tile_1);
        AnimatorSet animatorSet = new AnimatorSet();
        for (final NMXCell cellObject : cells) {
            final NMXTextView cell = cellTextViewArrayList.get(cellObject.getTextViewIndex());
            cell.setVisibility(View.INVISIBLE);
            cell.setValueAndAdjustBackground(cellObject.getValue());
            cell.setScaleX(0.5f);
            cell.setScaleY(0.5f);
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(cell, "scaleY", 1);
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(cell, "scaleX", 1);
            // Each pass adds its animators to the same set, so all cells grow at once over
            // ANIMATION_LENGTH.
            animatorSet.playTogether(scaleY, scaleX);
            // This listener is attached to the whole set, so it runs for this cell when the set as
            // a whole starts, ends or is cancelled; the model cell's refill flags are cleared only
            // after the growth.
            animatorSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    cell.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    cellObject.setRefillMode(null);
                    cellObject.setNeedRefill(false);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    cellObject.setRefillMode(null);
                    cellObject.setNeedRefill(false);
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        }

        // Added after the per-cell listeners, so when the set ends the refill flags are cleared
        // before the engine is told.
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                gameEngine.onUiAnimationFinished();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                gameEngine.onUiAnimationFinished();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animatorSet.setDuration(NMXConfigHelper.ANIMATION_LENGTH);
        animatorSet.start();
    }

    /**
     * Builds one positioned view per cell and adds it both to the lookup list and to the board.
     */
    @Override
    public void onTableCreated(ArrayList<NMXCell> tableCells) {
        cellTextViewArrayList = new ArrayList<>();
        for (NMXCell cell : tableCells) {
            final NMXTextView tv = new NMXTextView(getNMXActivity());
            // The id is row-major, column + row * COLUMNS, so row 1, column 2 gets COLUMNS + 2.
            tv.setId(cell.getColumn() + cell.getRow() * NMXConfigHelper.COLUMNS);
            tv.setGravity(Gravity.CENTER);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    getResources().getDimensionPixelSize(R.dimen.cell_size),
                    getResources().getDimensionPixelSize(R.dimen.cell_size));
            // Each step moves one cell size plus one margin: with a 100 px cell and a 10 px
            // margin, column 2 starts 2 * 100 + 2 * 10 = 220 px from the left; rows give the top
            // offset the same way.
            params.leftMargin = (getResources().getDimensionPixelSize(R.dimen.cell_size) * cell.getColumn())
                    + (getResources().getDimensionPixelSize(R.dimen.cell_margin) * cell.getColumn());
            params.topMargin = (getResources().getDimensionPixelSize(R.dimen.cell_size) * cell.getRow())
                    + (getResources().getDimensionPixelSize(R.dimen.cell_margin) * cell.getRow());
            tv.setLayoutParams(params);
            tv.setValueAndAdjustBackground(cell.getValue());
            cellTextViewArrayList.add(tv);
            tableFrameLayout.addView(tv);
        }
    }

    /**
     * Plays the failure sound, then resets every cell view through clearCurrentMove.
     */
    private void wrongMove() {
        getNMXActivity().getSoundManager().playSound(R.raw.combo_failed);
        clearCurrentMove();
    }

    /**
     * Slides the views of all combined cells onto the view of lastObjectCell, then shows the
     * combined value there.
     */
    private void combine(final ArrayList<NMXCell> move, final NMXCell lastObjectCell) {
        AnimatorSet animatorSet = new AnimatorSet();

        final ArrayList<NMXTextView> cellsToMove = new ArrayList<>();
        final NMXTextView lastCell = cellTextViewArrayList.get(lastObjectCell.getTextViewIndex());

        for (NMXCell cell : move) {
            cellsToMove.add(cellTextViewArrayList.get(cell.getTextViewIndex()));
        }

        for (NMXTextView cell : cellsToMove) {
            // Raised above its neighbours so the sliding view is not drawn behind the cells it
            // passes over.
            cell.bringToFront();

            // The translation is the distance between the two current positions, so at the end the
            // view sits exactly over the target.
            ObjectAnimator translateY = ObjectAnimator.ofFloat(cell, "translationY", lastCell.getY() - cell.getY());
            ObjectAnimator translateX = ObjectAnimator.ofFloat(cell, "translationX", lastCell.getX() - cell.getX());

            animatorSet.playTogether(translateY, translateX);
        }
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The target shows lastObjectCell's new value; the slid views are hidden and their
                // translation reset so each sits back in its own grid slot. Cancel does the same,
                // so the board ends in one state either way.
                lastCell.setValueAndAnimateBackgroundChange(lastObjectCell.getValue());
                for (NMXTextView cell : cellsToMove) {
                    cell.setVisibility(View.INVISIBLE);
                    cell.setTranslationY(0);
                    cell.setTranslationX(0);
                }
                // Called only after the views have been reset.
                gameEngine.onUiAnimationFinished();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                lastCell.setValueAndAnimateBackgroundChange(lastObjectCell.getValue());
                for (NMXTextView cell : cellsToMove) {
                    cell.setVisibility(View.INVISIBLE);
                    cell.setTranslationY(0);
                    cell.setTranslationX(0);
                }
                gameEngine.onUiAnimationFinished();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animatorSet.setDuration(NMXConfigHelper.ANIMATION_LENGTH);
        animatorSet.start();

    }

    /**
     * Shrinks the matched cells to nothing together, then hides them.
     */
    private void sequence(final ArrayList<NMXCell> move) {
        AnimatorSet scaleAnimatorSet = new AnimatorSet();
        for (NMXCell cell : move) {
            NMXTextView textView = cellTextViewArrayList.get(cell.getTextViewIndex());
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(textView, "scaleX", 0);
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(textView, "scaleY", 0);
            scaleAnimatorSet.playTogether(scaleX, scaleY);
        }
        scaleAnimatorSet.setDuration(NMXConfigHelper.ANIMATION_LENGTH);
        scaleAnimatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                for (NMXCell cell : move) {
                    NMXTextView nmxTextView = cellTextViewArrayList.get(cell.getTextViewIndex());
                    nmxTextView.setVisibility(View.INVISIBLE);
                    // The scale goes back to 1 while the view is hidden, so a reused view is not
                    // left at size zero.
                    nmxTextView.setScaleX(1f);
                    nmxTextView.setScaleY(1f);
                }
                gameEngine.onUiAnimationFinished();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                for (NMXCell cell : move) {
                    NMXTextView nmxTextView = cellTextViewArrayList.get(cell.getTextViewIndex());
                    nmxTextView.setVisibility(View.INVISIBLE);
                    nmxTextView.setScaleX(1f);
                    nmxTextView.setScaleY(1f);
                }
                gameEngine.onUiAnimationFinished();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        scaleAnimatorSet.start();
    }

    /**
     * Every move in the list must be an NMXDropDownMove, or the cast throws ClassCastException.
     * Each dropped cell's view slides onto its destination view; the destination then shows the
     * new value, and the source view is hidden and put back in place.
     */
    private void dropDownCells(ArrayList<NMXMove> moves) {
        AnimatorSet masterAnimatorSet = new AnimatorSet();
        for (NMXMove move : moves) {
            final NMXDropDownMove dropDownMove = (NMXDropDownMove) move;
            final NMXTextView textView = cellTextViewArrayList.get(dropDownMove.getToCell().getTextViewIndex());
            final NMXTextView aboveTextView = cellTextViewArrayList.get(dropDownMove.getCell().getTextViewIndex());
            // One set per dropped cell, so each cell has its own end listener; the master set runs
            // all of them together.
            AnimatorSet cellAnimator = new AnimatorSet();
            ObjectAnimator translateY = ObjectAnimator.ofFloat(aboveTextView, "translationY",
                                                               textView.getY() - aboveTextView.getY());
            ObjectAnimator translateX = ObjectAnimator.ofFloat(aboveTextView, "translationX",
                                                               textView.getX() - aboveTextView.getX());
            cellAnimator.playTogether(translateY, translateX);
            cellAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    aboveTextView.setVisibility(View.INVISIBLE);
                    aboveTextView.setTranslationY(0);
                    aboveTextView.setTranslationX(0);
                    // The destination's scale is reset to 1 in case its view was left scaled.
                    textView.setScaleY(1f);
                    textView.setScaleX(1f);
                    textView.setValueAndAdjustBackground(dropDownMove.getToCell().getValue());
                    textView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    aboveTextView.setVisibility(View.INVISIBLE);
                    aboveTextView.setTranslationY(0);
                    aboveTextView.setTranslationX(0);
                    textView.setScaleY(1f);
                    textView.setScaleX(1f);
                    textView.setValueAndAdjustBackground(dropDownMove.getToCell().getValue());
                    textView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            masterAnimatorSet.playTogether(cellAnimator);
        }

        // The master listener reports to the engine once all slides are over, whether they ended
        // or were cancelled.
        masterAnimatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                gameEngine.onUiAnimationFinished();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                gameEngine.onUiAnimationFinished();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        masterAnimatorSet.setDuration(NMXConfigHelper.ANIMATION_LENGTH);
        masterAnimatorSet.start();
    }

    @Override
    public void clearCurrentMove() {
        // Posted to the view's queue so the reset runs on the UI thread whatever thread calls
        // this; once the view is gone, nothing is reset.
        if (getView() != null) {
            getView().post(new Runnable() {
                @Override
                public void run() {
                    currentSumTextView.setVisibility(View.INVISIBLE);
                    for (NMXTextView cell : cellTextViewArrayList) {
                        // Stops any running selection scale so it cannot overwrite the reset
                        // values below.
                        cell.animate().cancel();
                        cell.setScaleX(1f);
                        cell.setScaleY(1f);
                        cell.setVisibility(View.VISIBLE);
                        cell.setTranslationY(0);
                        cell.setTranslationX(0);
                        // Redraws each view from its own stored value, replacing the selection
                        // background set in onCellSelected.
                        cell.setValueAndAdjustBackground(cell.getCellValue());
                    }
                }
            });
        }
    }

    @Override
    public void onGameEnd(NMXGameData updatedData) {
        // With the listener removed, board touches no longer reach the engine after the game ends.
        tableFrameLayout.setListener(null);
        getNMXActivity().getSoundManager().playSound(R.raw.end_game);
    }

    @Override
    public void onGameStart(int seconds) {
        // Uses the same minutes:seconds format as onCreateView; posting the text lets this be
        // called from any thread.
        final String time = String.format("%d:%02d",
                                          TimeUnit.SECONDS.toMinutes(seconds),
                                          TimeUnit.SECONDS.toSeconds(seconds) - TimeUnit.MINUTES
                                                  .toSeconds(TimeUnit.SECONDS.toMinutes(seconds)));
        if (getView() != null) {
            getView().post(new Runnable() {
                @Override
                public void run() {
                    currentTimeTextView.setText(time);
                }
            });
        }
    }

    @Override
    public void onGameTimeUpdated(int seconds) {
        final String time = String.format("%d:%02d",
                                          TimeUnit.SECONDS.toMinutes(seconds),
                                          TimeUnit.SECONDS.toSeconds(seconds) - TimeUnit.MINUTES
                                                  .toSeconds(TimeUnit.SECONDS.toMinutes(seconds)));
        if (getView() != null) {
            getView().post(new Runnable() {
                @Override
                public void run() {
                    currentTimeTextView.setText(time);
                }
            });
        }
        // The warning sound plays whenever the reported value is exactly 5, even if the view is
        // already gone.
        if (seconds == 5) {
            getNMXActivity().getSoundManager().playSound(R.raw.clock5);
        }
    }

    @Override
    public void makeMove(ArrayList<NMXMove> moves) {
        NMXSoundHelper soundManager = getNMXActivity().getSoundManager();
        // Only the first move's type chooses the branch; the whole list is used only for
        // drop-downs.
        NMXMove move = moves.get(0);
        if (move instanceof NMXCombineMove) {
            soundManager.playSound(R.raw.combo_already_done);
            NMXCombineMove combineMove = (NMXCombineMove) (move);
            combine(combineMove.getCells(), combineMove.getLastCell());
        } else if (move instanceof NMXSequenceMove) {
            // A bonus level other than 0, 1 or 2 plays no sound, but the cells are still removed.
            NMXSequenceMove sequenceMove = (NMXSequenceMove) (move);
            // bonus level: 0 easy, 1 medium, 2 hard
            switch (sequenceMove.getBonusLevel()) {
                case 0:
                    soundManager.playSound(R.raw.combo_easy);
                    break;
                case 1:
                    soundManager.playSound(R.raw.combo_medium);
                    break;
                case 2:
                    soundManager.playSound(R.raw.combo_hard);
                    break;
            }
            sequence(sequenceMove.getCells());
        } else if (move instanceof NMXDropDownMove) {
            // Drop-down moves arrive as a batch and are animated together.
            soundManager.playSound(R.raw.rientro_tile_2);
            dropDownCells(moves);
        } else if (move instanceof NMXWrongSequenceMove) {
            // A wrong sequence has no animation, so no onUiAnimationFinished call is made here.
            wrongMove();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fl__game_overlay:
                // The overlay is removed for good, and the clock starts only with this tap.
                overlayFrameLayout.setVisibility(View.GONE);
                gameEngine.startGame();
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing the fragment pauses the engine; onResume resumes it.
        gameEngine.pauseGame();
    }

    @Override
    public void onResume() {
        super.onResume();
        gameEngine.resumeGame();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A game left before the time is up stops its clock.
        gameEngine.stopGame();
    }

}
