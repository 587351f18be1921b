package eu.zentetix.numix.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import eu.zentetix.numix.R;
import eu.zentetix.numix.util.NMXTileDrawableFactory;

/**
 * This is container for the game cells. It implements touch listeners in order to handle swiping
 * Intercept touch events on any childView inside container and fire listeners for specific events
 */
public class NMXFrameLayout extends FrameLayout {
    /**
     * Stores the hashCode of the last cell reported, so one cell is reported once per swipe until
     * the touch ends; 0 means no cell has been reported yet.
     */
    private int lastTextViewSelected = 0;
    /**
     * Listener object used to make calls to the game engine
     */
    public NMXTableListener listener;

    public NMXFrameLayout(Context context) {
        super(context);
    }

    public NMXFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NMXFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public NMXFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    private static boolean isContained(View v, float x, float y) {
        float mnY = v.getY();
        // Height-like bounds use getWidth and width-like bounds use getHeight; the two are equal
        // only for square cells.
        float mxY = v.getY() + v.getWidth();
        float mnX = v.getX();
        float mxX = v.getX() + v.getHeight();

        float localX = x - v.getX();
        float localY = y - v.getY();

        // The bounding box is checked first, then the circle test uses coordinates local to the
        // view, so touches in the corners of a tile are ignored.
        return (x >= mnX && x <= mxX && y >= mnY && y <= mxY && isInCircle(v, localX, localY));
    }

    public static boolean isInCircle(View view, float x, float y) {
        float differenceX = (x - view.getWidth() / 2.0F);
        float differenceY = (y - view.getHeight() / 2.0F);
        double distance = Math.sqrt((differenceX * differenceX) + (differenceY * differenceY));
        // The radius is half the width, so the circle fits the tile only when the tile is square.
        return (distance < view.getWidth() / 2.0F);
    }

    public void setListener(NMXTableListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int i = getChildCount();
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            // Clearing the marker lets the same cell be selected again at the start of the next
            // swipe.
            lastTextViewSelected = 0;
            if (listener != null) {
                listener.onActionUp();
            }
        } else {

            for (int k = 0; k < i; k++) {
                View v = getChildAt(k);
                if (v instanceof NMXTextView) {
                    if (isContained(v, ev.getX(), ev.getY())) {
                        if (ev.getAction() != MotionEvent.ACTION_UP) {
                            // A cell is reported only when the finger enters a cell other than the
                            // last one, not again on every move event over it.
                            if (lastTextViewSelected != v.hashCode()) {
                                //notify listener of selection
                                NMXTextView textView = (NMXTextView) v;
                                lastTextViewSelected = v.hashCode();
                                if (listener != null) {
                                    listener.onCellSelected(textView);
                                }
                            }
                        }
                    }

                    // This branch sits in the non-UP path, so it never runs for ACTION_UP here.
                    if (ev.getAction() == MotionEvent.ACTION_UP) {
                        NMXTextView cell = ((NMXTextView) v);
                        cell.resetSelection();
                        /**
                         * Prevent view size and background from changing
                         */
                        cell.animate().cancel();
                        cell.setScaleY(1f);
                        cell.setScaleX(1f);
                        cell.setBackgroundDrawable(NMXTileDrawableFactory
                                .getTileDrawable(cell.getCellValue(), getContext()));
                        cell.setTextColor(getResources().getColor(R.color.cell_text_color));
                    }
                }
            }
        }
        // Consuming every event keeps the stream of move events coming to this layout for the
        // whole swipe.
        return true;
    }

    /**
     * Listener interface which is being used for ouputting actions from the ui to the caller
     */
    public interface NMXTableListener {
        /**
         * Called when touch up action is fired
         */
        void onActionUp();

        /**
         * Called when cell is selected
         *
         * @param cell - selected cell
         */
        void onCellSelected(NMXTextView cell);
    }
}
