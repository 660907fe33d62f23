/*
 * Runs Main under Robolectric with chosen permissions and checks what needs no server. It covers
 * settings saved from the address field and the menu, the order of permission requests and the
 * snackbars shown for them, restore's alarm and receiver registration, and when the auto-start
 * button appears. Helpers open the menu, read the current snackbar and check the next scheduled
 * alarm. The @After method pauses Main and waits for its timers, so a status check does not run
 * into the next test.
 */
package com.torveren.callerid._3_Sections._1_Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.torveren.callerid.R;
import com.torveren.callerid.TestPhone;
import com.torveren.callerid._1_Components.ResettingEditText;
import com.torveren.callerid._2_Utils.SettingsManager;
import com.torveren.callerid._3_Sections._2_PhoneStateBroadcastReceiver.PhoneStateBroadcastReceiver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Main's jobs that need no server: settings, phone permission, restore and auto-start.
 */
@RunWith(RobolectricTestRunner.class)
public class MainTest {
    private final Context context = TestPhone.context();
    private ActivityController<Main> controller;

    @After
    public void pauseMain() {
        if (controller != null)
            controller.pause();
        // Status checks start in onResume even without a server, so their timer threads must end
        // before the next test.
        TestPhone.pumpUntilTimersEnd();
    }

    private Main startMain(String... grantedPermissions) {
        // Grants must be in place before setup, because onCreate starts the permission chain; with
        // none given, Main requests the phone state permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(grantedPermissions);
        controller = Robolectric.buildActivity(Main.class).setup();
        // Idling runs work posted during creation, such as showing a snackbar.
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    private static Dialog openMenu(Main main) {
        main.onMenuClicked(null);
        return ShadowDialog.getLatestDialog();
    }

    private static String snackbarText(Main main) {
        ShadowLooper.idleMainLooper();
        final TextView snackbarText = main.findViewById(com.google.android.material.R.id.snackbar_text);
        // Null means no snackbar is on screen.
        return snackbarText == null ? null : snackbarText.getText().toString();
    }

    private static boolean restoreAlarmArmed() {
        final AlarmManager alarmManager = (AlarmManager) TestPhone.context().getSystemService(Context.ALARM_SERVICE);
        // Only the next scheduled alarm is checked, and only for its target receiver class.
        final ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).getNextScheduledAlarm();
        return alarm != null && shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName()
                .equals(RestoreAlarmBroadcastReceiver.class.getName());
    }

    @Test
    public void addressAndMenuSettingsAreSavedAndReadBack() {
        // Saved before Main starts, so onCreate fills the field from it.
        SettingsManager.setValue(context, R.string.server_address_preference_key, "callerid.lan");
        final Main main = startMain(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG);
        final ResettingEditText addressEditText = main.findViewById(R.id.server_address_edit_text);
        assertEquals("callerid.lan", addressEditText.getText().toString());

        // Back before Enter puts back the saved text; Done saves and commits the new one.
        addressEditText.setText("other.lan");
        // Back is sent through onKeyPreIme, where the field resets its text to the committed
        // value.
        addressEditText.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("callerid.lan", addressEditText.getText().toString());
        addressEditText.setText("office.lan");
        // Done runs the Enter handler, which saves the text and commits it.
        addressEditText.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("office.lan", SettingsManager.getValue(context, R.string.server_address_preference_key, ""));
        addressEditText.setText("typo");
        addressEditText.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("office.lan", addressEditText.getText().toString());

        Dialog menu = openMenu(main);
        CompoundButton useBroadcastSwitch = menu.findViewById(R.id.use_broadcast_switch);
        assertTrue(useBroadcastSwitch.isChecked());
        // Both switches start checked by default; each click flips one and saves the new value at
        // once.
        useBroadcastSwitch.performClick();
        ((CompoundButton) menu.findViewById(R.id.show_on_error_switch)).performClick();
        EditText phoneLineEditText = menu.findViewById(R.id.phone_line_edit_text);
        assertEquals("1", phoneLineEditText.getText().toString());
        phoneLineEditText.setText("3");
        phoneLineEditText.onEditorAction(EditorInfo.IME_ACTION_DONE);
        menu.dismiss();

        assertFalse(SettingsManager.getValue(context, R.string.use_broadcast_preference_key, true));
        assertFalse(SettingsManager.getValue(context, R.string.show_on_error_preference_key, true));
        assertEquals(3, (int) SettingsManager.getValue(context, R.string.phone_line_preference_key, 1));
        // A new dialog reads the settings again, which shows the values were saved and not just
        // displayed.
        menu = openMenu(main);
        assertFalse(((CompoundButton) menu.findViewById(R.id.use_broadcast_switch)).isChecked());
        assertEquals("3", ((EditText) menu.findViewById(R.id.phone_line_edit_text)).getText().toString());
    }

    @Test
    public void phonePermissionAskedThenGrantedRestoresOrDeniedSaysSo() {
        Main main = startMain();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_PHONE_STATE, request.requestedPermissions[0]);
        // A denial shows the denied snackbar and stops the chain, so restore never arms the alarm.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(main.getString(R.string.phone_state_permission_denied), snackbarText(main));
        assertFalse(restoreAlarmArmed());

        // Granted: the call log is asked for next, and once it is granted too the receiver is restored.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        request = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_CALL_LOG, request.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALL_LOG);
        // Once the call log is granted, restore runs and its alarm is found scheduled.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(main.getString(R.string.call_log_permission_granted), snackbarText(main));
        assertTrue(restoreAlarmArmed());
    }

    @Test
    public void rationaleIsShownBeforeAskingWhereAndroidWantsOne() {
        // With a rationale due, the rationale snackbar appears first and no request is made until
        // its OK action is tapped.
        shadowOf(context.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, true);
        final Main main = startMain();
        assertEquals(main.getString(R.string.phone_state_permission_rationale), snackbarText(main));
        assertEquals(null, shadowOf(main).getLastRequestedPermission());

        // Tapping OK runs the confirmed action, which makes the permission request.
        main.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void restoreBroadcastArmsAlarmAndRegistersReceiverOnlyWhenManifestOneIsGone() {
        // Robolectric lists the manifest's receiver among the registered ones.
        final int manifestReceivers = phoneStateReceiversRegistered();
        // After the boot broadcast the alarm is armed, and the count is unchanged because the
        // manifest receiver is still enabled.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertTrue(restoreAlarmArmed());
        assertEquals(manifestReceivers, phoneStateReceiversRegistered());

        // With the manifest receiver disabled, a restore adds exactly one registration.
        context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, PhoneStateBroadcastReceiver.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        new RestoreAlarmBroadcastReceiver().onReceive(context, new Intent());
        assertEquals(manifestReceivers + 1, phoneStateReceiversRegistered());
    }

    private static int phoneStateReceiversRegistered() {
        int count = 0;
        // Counts only PhoneStateBroadcastReceiver instances among all registered receivers.
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
            if (wrapper.getBroadcastReceiver() instanceof PhoneStateBroadcastReceiver)
                count++;
        return count;
    }

    @Test
    public void autoStartEntryOnlyForListedBrandWhoseScreenResolves() {
        // This screen is the one the test installs for the listed brand; the final assertion
        // expects this exact component to start.
        final ComponentName xiaomiScreen = new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
        // A brand that is not on the list hides the button.
        ShadowBuild.setBrand("google");
        final Main main = startMain(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG);
        assertEquals(View.GONE, openMenu(main).findViewById(R.id.auto_start_button).getVisibility());

        ShadowBuild.setBrand("Xiaomi");
        // A listed brand still hides the button until its settings screen resolves.
        assertEquals(View.GONE, openMenu(main).findViewById(R.id.auto_start_button).getVisibility());

        shadowOf(context.getPackageManager()).addActivityIfNotPresent(xiaomiScreen);
        // Each openMenu builds a new dialog, so the button's visibility is computed again after
        // the screen is added.
        final View autoStartButton = openMenu(main).findViewById(R.id.auto_start_button);
        assertEquals(View.VISIBLE, autoStartButton.getVisibility());
        autoStartButton.performClick();
        final Intent started = shadowOf(main).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(xiaomiScreen, started.getComponent());
    }
}
