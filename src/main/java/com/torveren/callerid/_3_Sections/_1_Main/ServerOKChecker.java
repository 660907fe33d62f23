/*
 * Polls the configured server every three seconds on a background Timer and reports its health to
 * the UI. Each tick clears ServerHelper.SERVER_ERROR, reloads SERVER_ADDRESS from settings, and
 * then either treats broadcast mode as answered or sends "echo" over HTTP and expects the same
 * text back. A missing or different answer, or an empty address list, records an error. When the
 * network is online and the activity is still alive, exactly one of the two callbacks then runs on
 * the UI thread while the timer thread waits. The static timer field allows one timer at a time,
 * so start does nothing until stop has cancelled it.
 */
package com.torveren.callerid._3_Sections._1_Main;

import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.torveren.callerid.R;
import com.torveren.callerid._2_Utils.BlockingUIThreadCaller;
import com.torveren.callerid._2_Utils.ServerHelper;
import com.torveren.callerid._2_Utils.SettingsManager;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

class ServerOKChecker {

    private static final int TIMER_DELAY = 3000;
	/**
	 * Shared by both static methods; null means no polling is running.
	 */
	private static Timer serverOkTimer = null;

    private static class ServerOkTask extends TimerTask {
        private static final String ECHO_STRING = "echo";
        /**
         * Held weakly so the repeating task does not keep a destroyed activity alive; once it is
         * collected, each tick does nothing.
         */
        private final WeakReference<AppCompatActivity> contextActivityReference;
        private final Runnable serverOKRunnable;
		private final Runnable serverErrorRunnable;

        ServerOkTask(
        	AppCompatActivity contextActivity,
        	Runnable serverOKRunnable,
			Runnable serverErrorRunnable
		) {
			this.contextActivityReference = new WeakReference<>( contextActivity );
            this.serverOKRunnable = serverOKRunnable;
			this.serverErrorRunnable = serverErrorRunnable;
		}

        @Override
        public void run() {
            Log.i( "CallerIDLog", "CHECK SERVER" );
            // Reset at the start of each tick so an error from the previous tick cannot linger;
            // any error found below is a fresh one.
            ServerHelper.SERVER_ERROR = null;
            final AppCompatActivity contextActivity = contextActivityReference.get();
            if( contextActivity != null ) {
                if( ServerHelper.isNetworkOnline( contextActivity ) ) {
                    // Check connection and address:
                    ServerHelper.SERVER_ADDRESS = SettingsManager.getValue( contextActivity, R.string.server_address_preference_key, "" );
                    String echoResponseString;

                    if( SettingsManager.getValue( contextActivity, R.string.use_broadcast_preference_key, true ) ) {
                        // Use broadcast (no answer expected):
                        echoResponseString = ECHO_STRING;

                    } else {
                        // Use HTTP (answer is expected):
                        echoResponseString = ServerHelper.getFromServer( contextActivity, ECHO_STRING );
                    }
                    if( echoResponseString != null ) {
                        if( echoResponseString.equals( ECHO_STRING ) ) {
                        	// An address setting that yields no addresses is reported as closed
                        	// rather than as OK.
                        	if( ServerHelper.getServerAddresses( ServerHelper.SERVER_ADDRESS ).length() > 0 ) {
                        		// Any error recorded since the reset at the start of the tick
                        		// suppresses the OK callback and is reported by the error branch
                        		// below instead.
                        		if( ServerHelper.SERVER_ERROR == null ) {
                        			Log.i( "CallerIDLog", "Server OK" );
                        			new BlockingUIThreadCaller().runOnUIThreadAndWait( contextActivity, serverOKRunnable );
								}

							} else {
								ServerHelper.SERVER_ERROR = contextActivity.getString( R.string.server_status_closed );
							}

                        } else {
							// The unexpected reply is appended to the mismatch text so the user
							// sees what actually came back.
							ServerHelper.SERVER_ERROR = contextActivity.getString( R.string.server_status_mismatch ) +  echoResponseString;
						}

                    } else {
                    	ServerHelper.SERVER_ERROR = contextActivity.getString( R.string.server_status_no_answer );
					}
                }
				// Also reached after the OK branch, but it only fires when some step above
				// recorded an error; an offline network records none, so neither callback runs.
				if( ServerHelper.SERVER_ERROR != null ) {
					// Inform user there's a problem with the server:
					new BlockingUIThreadCaller().runOnUIThreadAndWait( contextActivity, serverErrorRunnable );
				}
            }
        }
    }

	static void startServerOkTimer(
			final AppCompatActivity contextActivity,
			Runnable serverOKRunnable,
			Runnable serverErrorRunnable
	) {
		Log.i( "CallerIDLog", "Server Check Timer ON" );
		if( serverOkTimer == null ) {
			// Run a timer every 3 seconds:
			serverOkTimer = new Timer();
			// A zero delay makes the first check immediate. Fixed-rate scheduling means that if a
			// tick is held up waiting on the UI thread, the missed runs follow in quick
			// succession.
			serverOkTimer.scheduleAtFixedRate(
					new ServerOkTask( contextActivity, serverOKRunnable, serverErrorRunnable ),
					0,
					TIMER_DELAY
			);
		}
	}

	static void stopServerOkTimer() {
		Log.i( "CallerIDLog", "Server Check Timer OFF" );
		if( serverOkTimer != null ) {
			// A cancelled Timer cannot be reused, so the field is cleared and the next start
			// builds a new one.
			serverOkTimer.cancel();
			serverOkTimer = null;
		}
	}
}
