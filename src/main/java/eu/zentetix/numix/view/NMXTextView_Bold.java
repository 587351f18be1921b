/*
 * A text view that sets the bold font from the main activity's font manager in each of its three
 * constructors, so instances inflated from XML and those built in code look the same.
 */
package eu.zentetix.numix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import eu.zentetix.numix.activity.NMXMainActivity;
import eu.zentetix.numix.helper.NMXFontHelper;

public class NMXTextView_Bold extends TextView {

    public NMXTextView_Bold(Context context) {
        super(context);
        setTypeFace(context);
    }

    public NMXTextView_Bold(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setTypeFace(context);
    }

    public NMXTextView_Bold(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        setTypeFace(context);
    }

    /**
     * Needs NMXMainActivity.getInstance() to return an instance with a font manager whenever one
     * of these views is built.
     */
    private void setTypeFace(Context context) {
        setTypeface(NMXMainActivity.getInstance().getFontManager().getTypeface(NMXFontHelper
                .COMFORTAA_BOLD, context));
    }

}
