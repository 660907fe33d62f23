/*
 * Turns ringing-phone broadcasts into server notifications while a partial wake lock keeps the CPU
 * running. onReceive takes the lock, reads the incoming number only for the RINGING state and
 * passes it to handleCall; every other path releases the lock at once. handleCall either sends the
 * number as a UDP broadcast, retrying failed sends within a five-second window from the ring, or
 * runs an SQL insert over HTTP. Over HTTP, error or warning replies are recorded in
 * ServerHelper.SERVER_ERROR and can bring up Main. The lock is released when a send succeeds,
 * gives up, completes over HTTP, or the network is offline.
 */
package com.torveren.callerid._3_Sections._2_PhoneStateBroadcastReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.torveren.callerid.R;
import com.torveren.callerid._2_Utils.GenericRunnable;
import com.torveren.callerid._2_Utils.ServerHelper;
import com.torveren.callerid._2_Utils.ServerTasks;
import com.torveren.callerid._2_Utils.SettingsManager;
import com.torveren.callerid._3_Sections._1_Main.Main;

import java.util.List;

public class PhoneStateBroadcastReceiver extends BroadcastReceiver {
	/**
	 * One static lock for all calls; toggleWakeLock releases any held lock before taking a new
	 * one, so this class never holds two.
	 */
	private static PowerManager.WakeLock wakeLock = null;
	private static final String WARNING_STRING = "warning";
	private static final String ERROR_STRING = "error";
	private static final int UDP_RETRY_TIME = 5000;
	/**
	 * Deadline in elapsedRealtime milliseconds: a ring at 100000 allows UDP retries until 105000.
	 */
	private static long udpRetryEnd = 0;

	@SuppressWarnings("all")
	public static boolean isActive( Context context ) {
		final PackageManager packageManager = context.getPackageManager();
		final String packageName = context.getPackageName();

		// Asks the package manager which receivers resolve PHONE_STATE; the result is true as soon
		// as one belongs to this app.
		final List<ResolveInfo> registeredPhoneStateReceivers = packageManager.queryBroadcastReceivers( new Intent( "android.intent.action.PHONE_STATE" ), 0 );

		for( ResolveInfo registeredPhoneStateReceiverInfo: registeredPhoneStateReceivers ) {
			if( registeredPhoneStateReceiverInfo.activityInfo.packageName.equals( packageName ) ) {
				return true;
			}
		}
		return false;
	}

	public static void register( final Context context ) {
		// Each call registers a new instance, so calling it twice makes two receivers handle the
		// same broadcast.
		context.registerReceiver(
				new PhoneStateBroadcastReceiver(),
				new IntentFilter(
						"android.intent.action.PHONE_STATE"
				)
		);
	}

	public static void handleCall( final Context context, final String phoneNumber ) {
		// Reloaded on every call, including retries, so a changed address setting takes effect.
		ServerHelper.SERVER_ADDRESS = SettingsManager.getValue( context, R.string.server_address_preference_key, "" );

		if( ServerHelper.isNetworkOnline( context ) ) {
			if( SettingsManager.getValue( context, R.string.use_broadcast_preference_key, true ) ) {
				// Use UDP broadcast (no answer expected):
				Log.i( "CallerIDLog", "Sending call via UDP..." );
				new ServerTasks.SendUDPBroadcastTask(
						context,
						new GenericRunnable<Boolean>() {
							@Override
							public void run( Boolean response ) {
								super.run();
								Log.i( "CallerIDLog", "Send call via UDP: " + response );
								// A successful send ends handling and releases the lock; a failure
								// retries only while the window set in onReceive is open.
								if( response ) {
									toggleWakeLock( context, false );

								} else if( SystemClock.elapsedRealtime() < udpRetryEnd ) {
									// A failed send is tried again until UDP_RETRY_TIME has passed since the call came:
									handleCall( context, phoneNumber );
								} else {
									toggleWakeLock( context, false );
								}
							}
						}
				).execute( phoneNumber );
			} else {
				// Use HTTP (answer is expected):
				Log.i( "CallerIDLog", "Sending call via HTTP..." );
				new ServerTasks.GetFromServerTask(
						context,
						new GenericRunnable<String>() {
							@Override
							public void run( String response ) {
								super.run();
								Log.i( "CallerIDLog", "Send call via HTTP: " + response );
								// A null reply is treated as no answer, and replies containing
								// "error" or "warning" in any case become the error text.
								// SERVER_ERROR is not reset here, so an error already recorded
								// elsewhere also reaches the display below.
								if( response == null ) {
									ServerHelper.SERVER_ERROR = context.getString( R.string.server_status_no_answer );

								} else if( response.toLowerCase().contains( ERROR_STRING ) || response.toLowerCase().contains( WARNING_STRING ) ) {
									ServerHelper.SERVER_ERROR = response;
								}

								if( ServerHelper.SERVER_ERROR != null ) {
									// Inform user there's a problem with the server:
									Log.i( "CallerIDLog", "!!! Error: " + ServerHelper.SERVER_ERROR );
									if( SettingsManager.getValue( context, R.string.show_on_error_preference_key, true ) ) {
										// Display error:
										Intent activityIntent = new Intent( context, Main.class );
										// Starting an activity from a receiver's context, which is
										// not an activity, needs a new task.
										activityIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
										context.startActivity( activityIntent );
									}
								}
								// Released on every HTTP completion, whether or not an error was
								// shown.
								toggleWakeLock( context, false );
							}
						}
				// Quotes in the number are doubled so they stay inside the SQL string literal:
				).execute( "insert into apelandroid (numar, operatiune) values ('" + phoneNumber.replace( "'", "''" ) + "', 1)" );
			}
		} else {
			// Offline means nothing is sent and no retry is attempted.
			toggleWakeLock( context, false );
		}
	}

	@Override
	public void onReceive( Context context, Intent intent ) {
		// Taken before any checks so the device stays awake through the asynchronous send; every
		// branch below must release it.
		toggleWakeLock( context, true );

		String intentAction = intent.getAction();
		Bundle extras = intent.getExtras();

		if( (intentAction != null) && (extras != null) ) {
			if( intentAction.equals( "android.intent.action.PHONE_STATE" ) ) {
				String state = extras.getString( "state" );
				// Only the ringing state is handled; other states just release the lock.
				if( (state != null) && (state.equals( TelephonyManager.EXTRA_STATE_RINGING )) ) {
					String phoneNumber = extras.getString( "incoming_number" );
					Log.i( "CallerIDLog", "Call received from: " + phoneNumber );
					if( phoneNumber != null ) {
						// The window is set only here, so recursive retries from handleCall never
						// extend it.
						udpRetryEnd = SystemClock.elapsedRealtime() + UDP_RETRY_TIME;
						handleCall( context, phoneNumber );
					} else {
						toggleWakeLock( context, false );
					}
				} else {
					toggleWakeLock( context, false );
				}
			} else {
				toggleWakeLock( context, false );
			}
		} else {
			toggleWakeLock( context, false );
		}
	}

	private static void toggleWakeLock( final Context context, Boolean on ) {
		// Any held lock is released first, whether the call turns the lock on or off.
		if( (wakeLock != null) && wakeLock.isHeld() ) {
			wakeLock.release();
		}

		if( on ) {
			PowerManager powerManager = (PowerManager)context.getSystemService( Context.POWER_SERVICE );
			if( powerManager != null ) {
				// The lock is acquired with no timeout, so it stays held until one of the release
				// paths runs; without a power service no lock is taken.
				wakeLock = powerManager.newWakeLock( PowerManager.PARTIAL_WAKE_LOCK, "CallerId:BroadcastWakeLock" );
				wakeLock.acquire();
			}
		}
	}
}
