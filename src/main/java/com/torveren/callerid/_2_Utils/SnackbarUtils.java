package com.torveren.callerid._2_Utils;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;

/**
 * Shows messages at the bottom of the activity's content.
 */
public class SnackbarUtils {
    public static void showSnackBarMessage(final AppCompatActivity activity, final int messageResource) {
        Snackbar.make(activity.findViewById(android.R.id.content), messageResource, Snackbar.LENGTH_LONG).show();
    }

    /**
     * The message stays until its OK action is tapped, which runs the runnable.
     */
    public static void showConfirmableSnackBarMessage(final AppCompatActivity activity, final int messageResource, final Runnable confirmedRunnable) {
        Snackbar.make(activity.findViewById(android.R.id.content), messageResource, Snackbar.LENGTH_INDEFINITE)
                .setAction(android.R.string.ok, view -> confirmedRunnable.run())
                .show();
    }
}
