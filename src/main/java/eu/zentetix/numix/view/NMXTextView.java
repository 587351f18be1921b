/*
 * Shows one numeric board cell as a text view: its text is the cell's integer value and its view
 * id encodes its grid position. A value can be written at once, with the matching tile background
 * from NMXTileDrawableFactory, or with a 250 ms background, color and scale animation. A selection
 * flag and an optional listener track whether the cell is chosen, and only resetSelection clears
 * the flag.
 */
package eu.zentetix.numix.view;

import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;

import eu.zentetix.numix.R;
import eu.zentetix.numix.helper.NMXConfigHelper;
import eu.zentetix.numix.util.NMXTileDrawableFactory;

public class NMXTextView extends NMXTextView_Regular {

    // Member variables
    private OnCellSelectedListener listener;
    private boolean isSelected = false;

    public NMXTextView (Context context) {
        super(context);
    }

    public NMXTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NMXTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnCellSelectedListener(OnCellSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Notifies the listener before setting the flag, so a listener that calls isCellSelected
     * during the callback still sees false.
     */
    public void onCellSelected() {
        if (listener != null) {
            listener.onCellSelected(this);
        }
        isSelected = true;
    }

    public void resetSelection() {
        isSelected = false;
    }

    /**
     * Parses the displayed text, so it throws NumberFormatException if the text is not a plain
     * integer.
     */
    public int getCellValue() {
        return Integer.parseInt(getText().toString());
    }

    /**
     * The id is a row-major index: with COLUMNS of 5, id 12 gives column 12 % 5 = 2 and row 12 / 5
     * = 2.
     */
    public int getColumn() {
        return getId() % NMXConfigHelper.COLUMNS;
    }

    public int getRow() {
        return getId() / NMXConfigHelper.COLUMNS;
    }

    public boolean isCellSelected() {
        return isSelected;
    }

    /**
     * Sets the value without animation; getDimension returns pixels, which is why the size unit is
     * COMPLEX_UNIT_PX.
     */
    public void setValueAndAdjustBackground(int cellValue) {
        setText(String.valueOf(cellValue));
        setBackgroundDrawable(NMXTileDrawableFactory.getTileDrawable(cellValue, getContext()));
        setTextColor(getResources().getColor(R.color.cell_text_color));
        setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.cell_text_size));
    }

    public void setValueAndAnimateBackgroundChange(final int cellValue) {

        // The first layer must read getCellValue before setText below replaces the text, or both
        // layers would show the new value.
        TransitionDrawable transitionDrawable = new TransitionDrawable(new Drawable[]{
                NMXTileDrawableFactory.getTileDrawable(getCellValue(), getContext()),
                NMXTileDrawableFactory.getTileDrawable(cellValue, getContext())});
        setBackgroundDrawable(transitionDrawable);
        setText(String.valueOf(cellValue));
        int timeMillis = 250;
        transitionDrawable.startTransition(timeMillis);

        Integer colorFrom = getCurrentTextColor();
        Integer colorTo = getResources().getColor(R.color.cell_text_color);
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                setTextColor((Integer) animator.getAnimatedValue());
            }

        });

        AnimatorSet animatorSet = new AnimatorSet();
        // Scales from the view's current scale back to 1, together with the color fade and over
        // the same 250 ms as the background transition.
        ObjectAnimator objectAnimatorX = ObjectAnimator.ofFloat(this, "scaleX", new float[]{getScaleX(), 1.0F});
        ObjectAnimator objectAnimatorY = ObjectAnimator.ofFloat(this, "scaleY", new float[]{getScaleY(), 1.0F});
        animatorSet.playTogether(objectAnimatorX, objectAnimatorY, colorAnimation);
        animatorSet.setDuration(timeMillis);
        animatorSet.start();

    }

    public interface OnCellSelectedListener {
        void onCellSelected(NMXTextView cell);
    }

}
