/*
 * Runs a task on an activity's UI thread and blocks the calling thread, polling every 10 ms, until
 * that task has finished.
 */
package com.torveren.callerid._2_Utils;

import androidx.appcompat.app.AppCompatActivity;

public class BlockingUIThreadCaller {
    private volatile Boolean isRunnableFinished;

    public void runOnUIThreadAndWait(final AppCompatActivity activity, final Runnable runnable) {
        // Reset before posting, so a flag left true by an earlier call can't end this wait early.
        isRunnableFinished = false;
        activity.runOnUiThread(() -> {
            runnable.run();
            isRunnableFinished = true;
        });
        while (!isRunnableFinished) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException ex) {
            }
        }
    }
}
