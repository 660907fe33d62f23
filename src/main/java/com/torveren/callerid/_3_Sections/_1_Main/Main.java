/*
 * Shows the saved server address and a status line that a timer refreshes while the activity is
 * visible, and hosts the settings menu and the servers panel launch. Pressing Enter in the address
 * field saves the typed address. onCreate runs a chain of permission checks in which each callback
 * starts the next: phone state, then call log on Android 9 and later, then restore. restore
 * registers the call receiver if needed and arms a repeating alarm whose receiver brings the app
 * back to restore. ServerHelper.SERVER_ERROR is static and shared with the call path; the timer
 * shows it on failure, and onCreate shows it when a failed call opens Main.
 */
package com.torveren.callerid._3_Sections._1_Main;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.torveren.callerid.R;
import com.torveren.callerid._1_Components.MenuDialog;
import com.torveren.callerid._1_Components.ResettingEditText;
import com.torveren.callerid._2_Utils.AutoStartHelper;
import com.torveren.callerid._2_Utils.GenericRunnable;
import com.torveren.callerid._2_Utils.KeyboardUtils;
import com.torveren.callerid._2_Utils.ServerHelper;
import com.torveren.callerid._2_Utils.SettingsManager;
import com.torveren.callerid._3_Sections._2_PhoneStateBroadcastReceiver.PhoneStateBroadcastReceiver;
import com.torveren.callerid._3_Sections._3_ServersPanel.ServersPanel;

public class Main extends AppCompatActivity {
	/**
	 * The three request codes must differ, because onActivityResult and onRequestPermissionsResult
	 * tell their results apart only by these values.
	 */
	private static final int SERVERS_PANEL_REQUEST_CODE = 1;
	private static final int READ_PHONE_STATE_REQUEST_CODE = 2;
	private static final int READ_CALL_LOG_REQUEST_CODE = 3;

	private ResettingEditText serverAddressEditText;
	private TextView serverStatusText;

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.main );

		serverAddressEditText = findViewById( R.id.server_address_edit_text );
		serverStatusText = findViewById( R.id.server_status_text );

		showServerAddress();
		// First use of ServerHelper: its Handler binds to this (the UI) thread.
		if( ServerHelper.SERVER_ERROR != null ) {
			// A call's error opened Main:
			serverStatusText.setText( ServerHelper.SERVER_ERROR );
		}

		// commitString makes the saved text the one the field reverts to; MainTest shows that Back
		// before Enter puts the last committed address back.
		KeyboardUtils.onEnterKeyPressed( serverAddressEditText, () -> {
			SettingsManager.setValue( this, R.string.server_address_preference_key, serverAddressEditText.getText().toString() );
			serverAddressEditText.commitString();
			KeyboardUtils.dismissKeyboard( this );
		} );

		// Starts the permission chain; restore is reached only when every permission in the chain
		// is held.
		checkPhoneStatePermission();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Started in each onResume and stopped in onPause, so checks run only while Main is in
		// front; the failure callback reads SERVER_ERROR when it runs, not when the timer starts.
		ServerOKChecker.startServerOkTimer(
				this,
				() -> serverStatusText.setText( R.string.server_status_ok ),
				() -> serverStatusText.setText( ServerHelper.SERVER_ERROR )
		);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stopping before the socket closes means no later check expects the socket to be open.
		ServerOKChecker.stopServerOkTimer();
		// Frees port 25001 for the servers panel, as it does when it pauses:
		ServerHelper.closeSocket();
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
		super.onActivityResult( requestCode, resultCode, data );
		// Any other result, such as a cancelled panel, leaves the field unchanged.
		if( (requestCode == SERVERS_PANEL_REQUEST_CODE) && (resultCode == RESULT_OK) ) {
			// The panel saved the chosen server's address:
			showServerAddress();
		}
	}

	private void showServerAddress() {
		// With no saved address the field is empty; committing makes it the text that Back reverts
		// to.
		serverAddressEditText.setText( SettingsManager.getValue( this, R.string.server_address_preference_key, "" ) );
		serverAddressEditText.commitString();
	}

	public void onMenuClicked( View target ) {
		// The runnable receives the dialog, so its views are found and wired on each opening; the
		// switches and fields therefore always show the saved values.
		new MenuDialog( this ).show( R.layout.main_menu, new GenericRunnable<MenuDialog>() {
			@Override
			public void run( MenuDialog menuDialog ) {
				menuDialog.findViewById( R.id.find_servers_button ).setOnClickListener( view -> {
					menuDialog.dismiss();
					// The result comes back to onActivityResult under SERVERS_PANEL_REQUEST_CODE.
					startActivityForResult( new Intent( Main.this, ServersPanel.class ), SERVERS_PANEL_REQUEST_CODE );
				} );

				bindSettingSwitch( menuDialog.findViewById( R.id.use_broadcast_switch ), R.string.use_broadcast_preference_key );
				bindSettingSwitch( menuDialog.findViewById( R.id.show_on_error_switch ), R.string.show_on_error_preference_key );

				final EditText phoneLineEditText = menuDialog.findViewById( R.id.phone_line_edit_text );
				phoneLineEditText.setText( String.valueOf( SettingsManager.getValue( Main.this, R.string.phone_line_preference_key, 1 ) ) );
				KeyboardUtils.onEnterKeyPressed( phoneLineEditText, () -> {
					final String phoneLine = phoneLineEditText.getText().toString();
					// Empty input keeps the previous line. For example, typing 3 and pressing
					// Enter stores the integer 3.
					if( !phoneLine.isEmpty() ) {
						SettingsManager.setValue( Main.this, R.string.phone_line_preference_key, Integer.parseInt( phoneLine ) );
					}
				} );

				final View autoStartButton = menuDialog.findViewById( R.id.auto_start_button );
				// The button is shown only on devices that AutoStartHelper reports as restricted,
				// and is otherwise removed from the layout.
				autoStartButton.setVisibility( AutoStartHelper.isAutoStartRestrictedDevice( Main.this ) ? View.VISIBLE : View.GONE );
				autoStartButton.setOnClickListener( view -> AutoStartHelper.showAutoStartManagementActivity( Main.this ) );
			}
		} );
	}

	private void bindSettingSwitch( CompoundButton settingSwitch, int preferenceKey ) {
		// Each switch reads true when its setting has never been saved.
		settingSwitch.setChecked( SettingsManager.getValue( this, preferenceKey, true ) );
		// Every toggle is saved at once, so dismissing the menu needs no extra step.
		settingSwitch.setOnCheckedChangeListener( ( button, isChecked ) -> SettingsManager.setValue( this, preferenceKey, isChecked ) );
	}

	private void checkPhoneStatePermission() {
		RuntimePermissionChecker.checkIfGranted(
				this,
				Manifest.permission.READ_PHONE_STATE,
				R.string.phone_state_permission_rationale,
				R.string.requesting_phone_state_permission,
				READ_PHONE_STATE_REQUEST_CODE,
				this::checkCallLogPermission
		);
	}

	private void checkCallLogPermission() {
		// Below Android 9 restore runs at once and the call log permission is never requested.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ) {
			// Android 9 and later give the incoming number only with this permission:
			RuntimePermissionChecker.checkIfGranted(
					this,
					Manifest.permission.READ_CALL_LOG,
					R.string.call_log_permission_rationale,
					R.string.requesting_call_log_permission,
					READ_CALL_LOG_REQUEST_CODE,
					() -> restore( this )
			);
		} else {
			restore( this );
		}
	}

	@Override
	public void onRequestPermissionsResult( int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults ) {
		super.onRequestPermissionsResult( requestCode, permissions, grantResults );
		if( requestCode == READ_PHONE_STATE_REQUEST_CODE ) {
			// On denial the empty action ends the chain, so restore is not reached and no alarm is
			// armed; the next onCreate asks again.
			RuntimePermissionChecker.checkIfResultsGranted( this, grantResults, R.string.phone_state_permission_granted, R.string.phone_state_permission_denied, this::checkCallLogPermission, () -> {} );
		} else if( requestCode == READ_CALL_LOG_REQUEST_CODE ) {
			RuntimePermissionChecker.checkIfResultsGranted( this, grantResults, R.string.call_log_permission_granted, R.string.call_log_permission_denied, () -> restore( this ), () -> {} );
		}
	}

	/**
	 * Registers the call receiver when the manifest's is missing, and arms the alarm that calls
	 * this again.
	 */
	public static void restore( Context context ) {
		// A receiver's context may not register receivers, so the application's is used:
		final Context applicationContext = context.getApplicationContext();
		// The check keeps repeated restores, from the alarm or from Main, from adding a second
		// registration; MainTest shows one extra registration only after the manifest receiver is
		// disabled.
		if( !PhoneStateBroadcastReceiver.isActive( applicationContext ) ) {
			PhoneStateBroadcastReceiver.register( applicationContext );
		}

		final AlarmManager alarmManager = (AlarmManager)applicationContext.getSystemService( Context.ALARM_SERVICE );
		// If the alarm service is missing, the receiver is still registered but no alarm is set.
		if( alarmManager != null ) {
			// Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent each time, so
			// re-arming replaces the earlier alarm instead of stacking a new one.
			final PendingIntent restoreAlarmIntent = PendingIntent.getBroadcast(
					applicationContext,
					0,
					new Intent( applicationContext, RestoreAlarmBroadcastReceiver.class ),
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
			);
			// The first run comes about fifteen minutes from now and then repeats at roughly that
			// interval; RTC_WAKEUP lets it fire while the device sleeps, and the inexact timing
			// lets the system batch it.
			alarmManager.setInexactRepeating(
					AlarmManager.RTC_WAKEUP,
					System.currentTimeMillis() + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
					AlarmManager.INTERVAL_FIFTEEN_MINUTES,
					restoreAlarmIntent
			);
		}
	}
}
