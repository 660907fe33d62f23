/*
 * An edit text that remembers a committed value and, when back is released while the keyboard is
 * up, throws away uncommitted typing by restoring that value and dropping focus; callers must call
 * commitString to accept what was typed.
 */
package com.torveren.callerid._1_Components;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

public class ResettingEditText extends AppCompatEditText {
    private String commitedString = "";

    public ResettingEditText(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public void commitString() {
        final Editable currentText = getText();
        if (currentText != null)
            commitedString = currentText.toString();
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event != null && event.getAction() == KeyEvent.ACTION_UP) {
            setText(commitedString);
            clearFocus();
            // Returning false lets the back event still reach the keyboard, which then closes.
            return false;
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
