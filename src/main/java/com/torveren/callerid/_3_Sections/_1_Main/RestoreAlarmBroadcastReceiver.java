/*
 * Hands every received broadcast straight to Main.restore with the receiving context, ignoring the
 * intent's contents.
 */
package com.torveren.callerid._3_Sections._1_Main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class RestoreAlarmBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive( Context context, Intent intent ) {
		Main.restore( context );
	}
}
