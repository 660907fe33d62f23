/*
 * Runs a runtime permission flow for an activity in two halves. checkIfGranted runs the granted
 * callback at once when the permission is already held. Otherwise it shows a rationale snackbar
 * whose confirm action makes the request, or it requests directly. The request goes through
 * ActivityCompat, so its outcome arrives later in the activity's permission result callback.
 * checkIfResultsGranted handles that outcome's grant array, runs one of two callbacks and always
 * ends with a result snackbar.
 */
package com.torveren.callerid._3_Sections._1_Main;

import android.content.pm.PackageManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.torveren.callerid._2_Utils.SnackbarUtils;

class RuntimePermissionChecker {
	/**
	 * The rationale path only requests once the user confirms the snackbar, so the granted
	 * callback never runs during this call unless the permission was already held.
	 */
	static void checkIfGranted(
			AppCompatActivity contextActivity,
			String runtimePermission,
			int runtimePermissionRationaleMessage,
			int requestingRuntimePermissionMessage,
			int runtimePermissionRequestCode,
			Runnable runtimePermissionGrantedRunnable
	) {
		if( ContextCompat.checkSelfPermission( contextActivity, runtimePermission ) == PackageManager.PERMISSION_GRANTED ) {
			// We already have the permission, do normal stuff:
			runtimePermissionGranted( runtimePermissionGrantedRunnable );

		} else {
			// We don't have the required permissions, request them:
			if( ActivityCompat.shouldShowRequestPermissionRationale( contextActivity, runtimePermission ) ) {
				// Explain to the user why we need the permission:
				SnackbarUtils.showConfirmableSnackBarMessage( contextActivity, runtimePermissionRationaleMessage, () -> requestRuntimePermission( contextActivity, runtimePermission, runtimePermissionRequestCode, requestingRuntimePermissionMessage ) );

			} else {
				// No explanation required, request the permissions:
				requestRuntimePermission( contextActivity, runtimePermission, runtimePermissionRequestCode, requestingRuntimePermissionMessage );
			}
		}
	}

	/**
	 * Only grantResults is inspected, not the request code, so the caller must match the code
	 * before calling.
	 */
	static void checkIfResultsGranted(
			AppCompatActivity contextActivity,
			int[] grantResults,
			int runtimePermissionGrantedMessage,
			int runtimePermissionDeniedMessage,
			Runnable runtimePermissionGrantedRunnable,
			Runnable runtimePermissionNotGrantedRunnable
	) {
		// The message defaults to the denied text and is switched only on a grant, so exactly one
		// snackbar follows either callback.
		int permissionMessageResource = runtimePermissionDeniedMessage;
		// Only the first result is read because each request asks for a single permission; an
		// empty array, as when a request is cancelled, counts as denied.
		if( (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) ) {
			permissionMessageResource = runtimePermissionGrantedMessage;
			runtimePermissionGranted( runtimePermissionGrantedRunnable );
		} else {
			// The required permission was not granted:
			runtimePermissionNotGrantedRunnable.run();
		}
		SnackbarUtils.showSnackBarMessage( contextActivity, permissionMessageResource );
	}

	private static void requestRuntimePermission(
			AppCompatActivity contextActivity,
			String runtimePermission,
			int runtimePermissionRequestCode,
			int requestingRuntimePermissionMessage
	) {
		// The snackbar is shown before the system dialog opens, so it is visible behind the
		// dialog.
		SnackbarUtils.showSnackBarMessage( contextActivity, requestingRuntimePermissionMessage );
		ActivityCompat.requestPermissions( contextActivity, new String[]{runtimePermission}, runtimePermissionRequestCode );
	}

	private static void runtimePermissionGranted(
			Runnable runtimePermissionGrantedRunnable
	) {
		runtimePermissionGrantedRunnable.run();
	}
}
