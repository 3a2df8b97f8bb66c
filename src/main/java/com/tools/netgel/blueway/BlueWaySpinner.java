/*
 * Tracks whether the spinner's dropdown is showing and reports each change to one optional
 * listener. A click marks it open and notifies onOpened before the popup is shown. When the window
 * later regains focus while marked open, close() clears the flag and notifies onClosed.
 */
package com.tools.netgel.blueway;

import android.content.Context;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;
import android.widget.Spinner;

public class BlueWaySpinner
        extends AppCompatSpinner {
    /**
     * Set only by performClick and cleared only by close(); the dropdown itself is never queried.
     */
    private boolean opened = false;
    private SpinnerStateListener listener;

    public BlueWaySpinner(Context context) {
        super(context);
    }

    public BlueWaySpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BlueWaySpinner(Context context, AttributeSet attrs,
                          int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setSpinnerStateListener(SpinnerStateListener listener) {
        this.listener = listener;
    }

    /**
     * Resets the flag and notifies even when not open, so a direct caller always triggers onClosed
     * if a listener is set.
     */
    public void close() {
        opened = false;
        if (listener != null) {
            listener.onClosed(this);
        }
    }

    public boolean isOpened() {
        return opened;
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);

        // The dropdown was dismissed once the window regains focus
        if (isOpened() && hasWindowFocus) {
            close();
        }
    }

    @Override
    public boolean performClick() {
        opened = true;
        if (listener != null) {
            listener.onOpened(this);
        }
        return super.performClick();
    }

    public interface SpinnerStateListener {
        public void onOpened(Spinner spinner);

        public void onClosed(Spinner spinner);
    }
}
