/*
 * Soft keyboard helpers: hide the keyboard for whatever view holds focus in an activity, show it
 * for a given view, and run an action when an edit text's done action or enter key fires.
 */
package com.torveren.callerid._2_Utils;

import android.content.Context;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

public class KeyboardUtils {
    public static void dismissKeyboard(final AppCompatActivity activity) {
        final View currentFocusedView = activity.getCurrentFocus();
        // With nothing focused there is no window token to hide the keyboard from.
        if (currentFocusedView == null) return;

        final IBinder currentFocusedViewWindowToken = currentFocusedView.getWindowToken();
        if (currentFocusedViewWindowToken == null) return;

        final InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(currentFocusedViewWindowToken, 0);
            // Focus is read again after hiding and cleared, so the field no longer holds a cursor.
            final View view = activity.getCurrentFocus();
            if (view != null)
                view.clearFocus();
        }
    }

    public static void showKeyboard(final View inView) {
        final InputMethodManager inputMethodManager = (InputMethodManager) inView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null)
            inputMethodManager.showSoftInput(inView, 0);
    }

    public static void onEnterKeyPressed(EditText inEditText, final Runnable performAction) {
        // Replaces any editor-action listener already set on the field.
        inEditText.setOnEditorActionListener((inTextView, inActionId, inKeyEvent) -> {
            boolean result = false;
            // Matches the IME done action, or the enter key only on its down event, so a hardware
            // enter runs the action once rather than for both down and up; returning true consumes
            // the event.
            if (inActionId == EditorInfo.IME_ACTION_DONE
                    || inKeyEvent != null
                    && inKeyEvent.getAction() == KeyEvent.ACTION_DOWN
                    && inKeyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                performAction.run();
                result = true;
            }
            return result;
        });
    }
}
