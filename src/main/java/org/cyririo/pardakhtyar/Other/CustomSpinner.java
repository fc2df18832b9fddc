/*
 * Spinner that tells a listener when its dropdown opens and closes: a click marks it open, and the
 * next time its window regains focus the close is reported.
 */
package org.cyririo.pardakhtyar.Other;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

//اسپینری که باز و بسته شدن لیست خود را خبر می دهد
public class CustomSpinner extends Spinner {

    public interface OnSpinnerEventsListener {
        void onSpinnerOpened(Spinner spinner);

        void onSpinnerClosed(Spinner spinner);
    }

    private OnSpinnerEventsListener listener;
    private boolean opened = false;

    public CustomSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSpinnerEventsListener(OnSpinnerEventsListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean performClick() {
        opened = true;
        if (listener != null) listener.onSpinnerOpened(this);
        return super.performClick();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Focus coming back without an earlier click reports nothing, and the flag is cleared
        // first so one opening gives one close.
        if (opened && hasWindowFocus) {
            opened = false;
            if (listener != null) listener.onSpinnerClosed(this);
        }
    }
}
