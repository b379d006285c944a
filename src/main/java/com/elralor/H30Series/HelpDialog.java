package com.elralor.H30Series;

import android.app.Dialog;
import android.content.Context;
import android.view.MotionEvent;

/**
 * A full-screen note on the gestures of a screen; a tap anywhere closes it.
 */
public class HelpDialog extends Dialog {

    public HelpDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            dismiss();
        }
        return true;
    }
}
