/*
 * Launches the app's launcher activity, resolved from the package manager rather than a fixed
 * class, on a phone with Wi-Fi and both phone permissions, pointed at the server from
 * stubs/with-server.sh. It prints Main's status once the first check fills it, rings each number
 * given, then prints the status again and pauses so the timers can end.
 */
package com.torveren.callerid;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.torveren.callerid._2_Utils.SettingsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as the phone does, on Wi-Fi with the phone permissions granted, against the
 * server that stubs/with-server.sh starts, and prints what Main shows. Given numbers
 * (-Dnumbers=0721234567,...), the phone rings with each. Not part of the test run: README says
 * how to start it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws ClassNotFoundException {
        final Context context = TestPhone.context();
        TestPhone.setWifi(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG);
        SettingsManager.setValue(context, R.string.server_address_preference_key, TestPhone.serverAddress());
        SettingsManager.setValue(context, R.string.broadcast_address_preference_key, System.getenv("CALLERID_BROADCAST"));

        final Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Loads whatever activity the manifest marks as the launcher; the status lookup then
        // assumes that activity has the status text view.
        final Class<? extends Activity> launcher = Class.forName(launchIntent.getComponent().getClassName()).asSubclass(Activity.class);
        final ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launchIntent).setup();
        final TextView statusText = controller.get().findViewById(R.id.server_status_text);
        TestPhone.pumpUntil("Main's server status", 15000, () -> statusText.getText().length() > 0);
        System.out.println("Main shows: " + statusText.getText());

        // With no numbers given, split yields one empty string, which the isEmpty check skips.
        for (String number : System.getProperty("numbers", "").split(",")) {
            if (number.isEmpty())
                continue;
            System.out.println("Ringing: " + number);
            TestPhone.ring(number);
            // Two seconds between rings lets each call's background send run before the next ring.
            TestPhone.pump(2000);
        }
        TestPhone.pump(1000);
        System.out.println("Main shows: " + statusText.getText());
        // Pausing and then waiting ends the status timer and frees the app's socket before the run
        // exits.
        controller.pause();
        TestPhone.pumpUntilTimersEnd();
    }
}
