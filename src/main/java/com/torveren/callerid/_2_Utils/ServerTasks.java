/*
 * Wraps the two ServerHelper network calls in AsyncTasks: each task runs its call in the
 * background with the first argument given to execute, then hands the result to an optional
 * GenericRunnable on the main thread. The context is held weakly so a pending task does not keep
 * an activity alive.
 */
package com.torveren.callerid._2_Utils;

import android.content.Context;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

public class ServerTasks {
    public static class GetFromServerTask extends AsyncTask<String, Void, String> {
        private final WeakReference<Context> contextReference;
        private final GenericRunnable<String> postExecuteRunnable;

        public GetFromServerTask(final Context context, final GenericRunnable<String> postExecuteRunnable) {
            contextReference = new WeakReference<>(context);
            this.postExecuteRunnable = postExecuteRunnable;
        }

        @Override
        protected String doInBackground(String... queryStrings) {
            // Only the first argument is used; a null result means the request failed, with the
            // reason in ServerHelper.SERVER_ERROR.
            return ServerHelper.getFromServer(contextReference.get(), queryStrings[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            if (postExecuteRunnable != null)
                postExecuteRunnable.run(result);
        }
    }

    public static class SendUDPBroadcastTask extends AsyncTask<String, Void, Boolean> {
        private final WeakReference<Context> contextReference;
        private final GenericRunnable<Boolean> postExecuteRunnable;

        public SendUDPBroadcastTask(final Context context, final GenericRunnable<Boolean> postExecuteRunnable) {
            contextReference = new WeakReference<>(context);
            this.postExecuteRunnable = postExecuteRunnable;
        }

        @Override
        protected Boolean doInBackground(String... number) {
            // True means the packet was sent, not that the server received it.
            return ServerHelper.sendUDPBroadcast(contextReference.get(), number[0]);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (postExecuteRunnable != null)
                postExecuteRunnable.run(result);
        }
    }
}
