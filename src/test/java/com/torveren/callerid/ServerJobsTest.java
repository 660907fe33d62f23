/*
 * Drives Main, the servers panel and the ringing broadcast against the server that
 * stubs/with-server.sh starts, whose address and log path come from environment variables.
 * Background work is awaited by pumping the UI thread until a condition holds. Each test leaves
 * the activity it opened through the controller field, which the @After method pauses, and then
 * waits for the app's timers to end so that UDP port 25001 is free for the next test. callsSent
 * keeps count of HTTP sends across the several rings within one test.
 */
package com.torveren.callerid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torveren.callerid._2_Utils.ServerHelper;
import com.torveren.callerid._2_Utils.SettingsManager;
import com.torveren.callerid._3_Sections._1_Main.Main;
import com.torveren.callerid._3_Sections._3_ServersPanel.ServersPanel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

import java.net.DatagramSocket;
import java.net.SocketException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The jobs that talk to the caller-ID server, here the stand-in that stubs/with-server.sh starts.
 * 127.0.0.1 stands for a server that does not answer: on UDP only the app's own socket is there,
 * and nothing listens on TCP port 1.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    private static final String NO_UDP_SERVER = "127.0.0.1";
    private static final String NO_HTTP_SERVER = "127.0.0.1:1";

    /**
     * serverAddress fails the test at construction when CALLERID_SERVER is unset.
     */
    private final Context context = TestPhone.context();
    private final String server = TestPhone.serverAddress();
    /**
     * This holds whichever activity is currently open, so the cleanup pauses it; mainController
     * keeps Main alive while the panel is open, so the panel's result can be delivered back to
     * Main.
     */
    private ActivityController<? extends Activity> controller;
    private ActivityController<Main> mainController;
    private ShadowActivity.IntentForResult panelRequest;
    /**
     * Each wait for an HTTP send looks for one more logged send than this count.
     */
    private int callsSent = 0;

    @Before
    public void setUpPhone() {
        TestPhone.setWifi(true);
        // Both permissions are granted, so Main's onCreate reaches restore without a prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG);
        SettingsManager.setValue(context, R.string.server_address_preference_key, server);
        // SERVER_ERROR is static and outlives a test, so it is cleared here; otherwise an error
        // from one test would show up in the next.
        ServerHelper.SERVER_ERROR = null;
    }

    @After
    public void pauseActivity() {
        if (controller != null)
            controller.pause();
        // Cleared, so that the @After call that follows a helper's own pause does not pause the
        // same activity twice.
        controller = null;
        TestPhone.pumpUntilTimersEnd();
    }

    private String statusShownByMain() {
        controller = Robolectric.buildActivity(Main.class).setup();
        final TextView statusText = controller.get().findViewById(R.id.server_status_text);
        // setup runs onResume, which starts the status timer; the field starts empty and is filled
        // by the first check, whether it passes or fails.
        TestPhone.pumpUntil("Main's server status", 15000, () -> statusText.getText().length() > 0);
        // Pausing at once frees the port and the timer before the next call to this helper builds
        // another Main.
        pauseActivity();
        return statusText.getText().toString();
    }

    @Test
    public void mainShowsServerOkByUdpAndByHttp() {
        // The broadcast setting defaults to true, so the first check goes over UDP and the second,
        // after it is switched off, goes over HTTP.
        assertEquals(context.getString(R.string.server_status_ok), statusShownByMain());
        SettingsManager.setValue(context, R.string.use_broadcast_preference_key, false);
        assertEquals(context.getString(R.string.server_status_ok), statusShownByMain());
    }

    @Test
    public void mainShowsWhyTheServerIsNotOk() {
        // Without Wi-Fi the check reports the offline message before reaching any server.
        TestPhone.setWifi(false);
        assertEquals(context.getString(R.string.wifi_network_offine), statusShownByMain());

        TestPhone.setWifi(true);
        SettingsManager.setValue(context, R.string.server_address_preference_key, NO_UDP_SERVER);
        // Over UDP, an address with no server gives the closed status.
        assertEquals(context.getString(R.string.server_status_closed), statusShownByMain());

        SettingsManager.setValue(context, R.string.use_broadcast_preference_key, false);
        SettingsManager.setValue(context, R.string.server_address_preference_key, NO_HTTP_SERVER);
        // Over HTTP, an unanswered port gives the no-answer status instead.
        assertEquals(context.getString(R.string.server_status_no_answer), statusShownByMain());
    }

    /**
     * Main's menu opens the panel for a result; Main pauses first, as it does on the phone.
     */
    private ServersPanel openServersPanelFromMenu(String broadcastAddress) {
        // Set before Main is built, so it is already saved when the panel opens.
        SettingsManager.setValue(context, R.string.broadcast_address_preference_key, broadcastAddress);
        mainController = Robolectric.buildActivity(Main.class).setup();
        // The View argument may be null, since onMenuClicked never reads it.
        mainController.get().onMenuClicked(null);
        ShadowDialog.getLatestDialog().findViewById(R.id.find_servers_button).performClick();
        mainController.pause();
        // Main's pause closes its socket, and waiting for its timer to end leaves port 25001 free
        // for the panel.
        TestPhone.pumpUntilTimersEnd();
        // The same intent that Main started for a result is used to build the panel, so the panel
        // runs as that request.
        panelRequest = shadowOf(mainController.get()).getNextStartedActivityForResult();
        controller = Robolectric.buildActivity(ServersPanel.class, panelRequest.intent).setup();
        return (ServersPanel) controller.get();
    }

    @Test
    public void serversPanelListsTheServerAndTappingItMakesItMainsAddress() {
        // The address is blanked, so that the later checks prove it came from tapping the row and
        // not from setUp.
        SettingsManager.setValue(context, R.string.server_address_preference_key, "");
        final ServersPanel serversPanel = openServersPanelFromMenu(System.getenv("CALLERID_BROADCAST"));
        final ListView serversListView = serversPanel.findViewById(R.id.serversListView);
        // The search finishes off the UI thread, and pumping lets its results reach the adapter.
        TestPhone.pumpUntil("the stand-in in the servers list", 15000, () -> serversListView.getAdapter().getCount() > 0);
        // getView builds the row just as the list would, so its text fields can be read.
        final View row = serversListView.getAdapter().getView(0, null, serversListView);
        assertEquals(server, ((TextView) row.findViewById(R.id.server_ip_text)).getText().toString());
        assertEquals("stand-in-server", ((TextView) row.findViewById(R.id.server_name_text)).getText().toString());

        // Tapping saves the address and finishes the panel before any result reaches Main.
        serversListView.performItemClick(row, 0, 0);
        assertTrue(serversPanel.isFinishing());
        assertEquals(server, SettingsManager.getValue(context, R.string.server_address_preference_key, ""));
        // Delivering the panel's result code makes Main run onActivityResult, which reloads the
        // saved address into the field.
        shadowOf(mainController.get()).receiveResult(panelRequest.intent, shadowOf(serversPanel).getResultCode(), null);
        assertEquals(server, ((EditText) mainController.get().findViewById(R.id.server_address_edit_text)).getText().toString());
    }

    @Test
    public void serversPanelSaysSoWhenNoServerAnswers() {
        // No server answers at this broadcast address, so the search ends with no results.
        final ServersPanel serversPanel = openServersPanelFromMenu(NO_UDP_SERVER);
        final View noServersLabel = serversPanel.findViewById(R.id.noServersTextView);
        TestPhone.pumpUntil("the no-servers label", 15000, () -> noServersLabel.getVisibility() == View.VISIBLE);
        // The list panel stays visible with an empty list and the label, rather than being hidden.
        assertEquals(View.VISIBLE, serversPanel.findViewById(R.id.serversListPanel).getVisibility());
        assertEquals(0, ((ListView) serversPanel.findViewById(R.id.serversListView)).getAdapter().getCount());
    }

    private static String serverLog() {
        try {
            // The whole log is reread on every poll, so pumpUntil keeps trying until the line
            // appears; a read failure fails the test instead of being thrown as a checked
            // exception.
            return new String(Files.readAllBytes(Paths.get(System.getenv("CALLERID_SERVER_LOG"))));
        } catch (java.io.IOException exception) {
            throw new AssertionError(exception);
        }
    }

    @Test
    public void ringingCallReachesTheServerByUdpWithItsLine() throws SocketException {
        SettingsManager.setValue(context, R.string.phone_line_preference_key, 2);
        TestPhone.ring("0721000004");
        TestPhone.pumpUntil("the stand-in to print the call", 10000, () -> serverLog().contains("CALL number 0721000004 line 2"));

        // While another socket holds UDP 25001 every send fails: the receiver gives up and lets the phone sleep.
        try (DatagramSocket portHolder = new DatagramSocket(25001)) {
            TestPhone.ring("0721000008");
            // pump(0) lets the receiver start without moving the clock, so the wake lock is still
            // held when it is checked.
            TestPhone.pump(0);
            assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
            // The lock is released only once the receiver has given up, which may take several
            // seconds of retries.
            TestPhone.pumpUntil("the receiver to give up", 15000, () -> !ShadowPowerManager.getLatestWakeLock().isHeld());
        }
    }

    /**
     * True once the receiver has logged one more HTTP call than was counted before.
     */
    private boolean callSentByHttp() {
        final long callsLogged = ShadowLog.getLogsForTag("CallerIDLog").stream()
                .filter(logItem -> logItem.msg.startsWith("Send call via HTTP: ")).count();
        // For example, with callsSent at 1 and two send lines logged, this returns true and
        // callsSent becomes 2; with one line logged it returns false.
        if (callsLogged <= callsSent)
            return false;
        callsSent++;
        return true;
    }

    @Test
    public void ringingCallIsStoredByHttp() {
        SettingsManager.setValue(context, R.string.use_broadcast_preference_key, false);
        TestPhone.ring("0721000005");
        TestPhone.pumpUntil("the call to be sent", 10000, this::callSentByHttp);
        // Reads the stored row back through the HTTP path; the expected value holds the two
        // selected columns separated by a tab.
        assertEquals("0721000005\t1", ServerHelper.getFromServer(context, "select numar, operatiune from apelandroid where numar = '0721000005'"));
        // A successful send opens no activity.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void callThatFailsByHttpOpensMainShowingTheError() {
        SettingsManager.setValue(context, R.string.use_broadcast_preference_key, false);
        // The stand-in's table takes numbers of up to 64 characters.
        TestPhone.ring("0".repeat(65));
        TestPhone.pumpUntil("the call to be sent", 10000, this::callSentByHttp);
        // The show-on-error setting defaults to true, so the failed call opens Main with the
        // server's message.
        assertTrue(errorShownByOpenedMain().startsWith("SQL error"));

        SettingsManager.setValue(context, R.string.server_address_preference_key, NO_HTTP_SERVER);
        TestPhone.ring("0721000006");
        TestPhone.pumpUntil("the call to be sent", 10000, this::callSentByHttp);
        // An unanswered port yields the no-answer message rather than an SQL one.
        assertEquals(context.getString(R.string.server_status_no_answer), errorShownByOpenedMain());

        SettingsManager.setValue(context, R.string.show_on_error_preference_key, false);
        TestPhone.ring("0721000007");
        TestPhone.pumpUntil("the call to be sent", 10000, this::callSentByHttp);
        // With show-on-error off, the failed call still logs a send but opens nothing.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    private String errorShownByOpenedMain() {
        // getNextStartedActivity takes the intent off the queue, so each call checks the activity
        // opened by the latest ring.
        final Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Main.class.getName(), opened.getComponent().getClassName());
        // Only create runs, so no status timer starts and the field still holds the SERVER_ERROR
        // text that onCreate put there.
        final Activity main = Robolectric.buildActivity(Main.class, opened).create().get();
        return ((TextView) main.findViewById(R.id.server_status_text)).getText().toString();
    }
}
