/*
 * Shows the servers found on the network and lets the user pick one. Each time the activity
 * resumes, a timer runs QueryServersTask right away and then every three seconds on the timer's
 * thread. The task asks ServerHelper for space-separated server entries, using the broadcast
 * address from settings, and sorts them. It then passes the list to a callback on the UI thread,
 * which updates the adapter and the "no servers" label and hides the loading panel. Tapping a row
 * saves its address to settings and finishes with RESULT_OK. onPause cancels the timer and closes
 * the socket.
 */
package com.torveren.callerid._3_Sections._3_ServersPanel;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.torveren.callerid.R;
import com.torveren.callerid._2_Utils.BlockingUIThreadCaller;
import com.torveren.callerid._2_Utils.GenericRunnable;
import com.torveren.callerid._2_Utils.ServerHelper;
import com.torveren.callerid._2_Utils.SettingsManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

public class ServersPanel extends AppCompatActivity {


    /**
     * A static flag, so any class can ask through isAlive() whether an instance is between
     * onResume and onPause.
     */
    private static boolean isAlive = false;

    /**
     * The period in milliseconds between queries. The first query runs with no delay.
     */
    private static final int TIMER_DELAY = 3000;
    private Timer queryServersTimer;

    private View headerFrame;
    private TextView serversLabel;
    private ListView serversListView;
    private TextView noServersLabel;
    private View serversListPanel;

    private View loadingPanel;
    private TextView loadingPanelLabel;

    private ServerRowAdapter serversAdapter;

    public static boolean isAlive() {
        return isAlive;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.servers_panel);

        headerFrame = findViewById(R.id.headerFrame);

        serversLabel = findViewById(R.id.serversLabel);
        serversListView = findViewById(R.id.serversListView);
        serversListPanel = findViewById(R.id.serversListPanel);

        loadingPanel = findViewById(R.id.loadingPanel);
        loadingPanelLabel = findViewById(R.id.loading_panel_label_text);

        noServersLabel = findViewById(R.id.noServersTextView);

        loadingPanelLabel.setText(R.string.servers_loading_label_text);

        // Configure Servers List View
        serversAdapter = new ServerRowAdapter(this);

        serversListView.setAdapter(serversAdapter);
        serversListView.setOnItemClickListener((parent, v, position, id) -> {

            String selectedServerItem = (String) parent.getAdapter().getItem(position);
            String[] selectedServerComponents = selectedServerItem.split("@");
            // split drops trailing empty strings, so an entry of "@" gives an empty array and the
            // tap is ignored. An entry of "x" gives ["x"].
            if (selectedServerComponents.length == 0) {
                return;
            }
            String selectedIpAddress = selectedServerComponents[0];

            SettingsManager.setValue(ServersPanel.this, R.string.server_address_preference_key, selectedIpAddress);

            // The result must be set before finish so that the calling activity receives
            // RESULT_OK.
            setResult(RESULT_OK);

            finish();
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        isAlive = true;

        Log.i("CallerIDLog", "RESUME");

        // Start timer for querying for SERVERS
        queryServersTimer = new Timer();

        // Schedule searching servers task
        queryServersTimer.scheduleAtFixedRate(new QueryServersTask(this, new GenericRunnable<ArrayList<String>>() {
            @Override
            public void run(ArrayList<String> serversList) {

                // Update List of Servers in Adapter
                serversAdapter.setServersList(serversList);

                // Show or hide "No servers found" label
                noServersLabel.setVisibility(serversList.size() > 0 ? View.GONE : View.VISIBLE);

                // Server list is available now, we can hide the Waiting Screen
                hideWaitingScreen();
            }
        }), 0, TIMER_DELAY);
    }

    @Override
    public void onPause() {
        super.onPause();

        isAlive = false;

        Log.i("CallerIDLog", "PAUSE");

        if (queryServersTimer != null) {
            Log.i("CallerIDLog", "Server Check Timer OFF");
            // cancel stops any further runs, but a task that is already running still finishes.
            queryServersTimer.cancel();
        }

        ServerHelper.closeSocket();
    }


    /**
     * Takes a View parameter, which matches the signature needed for a layout onClick handler.
     */
    public void onBackClicked(View target) {
        onBackPressed();
    }

    private void hideWaitingScreen() {
        loadingPanel.setVisibility(View.GONE);

        headerFrame.setVisibility(View.VISIBLE);
        serversLabel.setVisibility(View.VISIBLE);
        serversListPanel.setVisibility(View.VISIBLE);
    }


    private static class QueryServersTask extends TimerTask {

        /**
         * A weak reference, so a pending task does not keep a finished activity in memory. If the
         * activity has been collected, the run does nothing.
         */
        private final WeakReference<AppCompatActivity> contextActivityReference;
        private final GenericRunnable<ArrayList<String>> serversQueriedRunnable;

        private static final String BROADCAST_IP_ADDRESS = "255.255.255.255";


        QueryServersTask(AppCompatActivity contextActivity, GenericRunnable<ArrayList<String>> serversQueriedRunnable) {
            contextActivityReference = new WeakReference<>(contextActivity);
            this.serversQueriedRunnable = serversQueriedRunnable;
        }

        @Override
        public void run() {
            Log.i("CallerIDLog", "QUERY SERVERS");

            AppCompatActivity contextActivity = contextActivityReference.get();
            // When the device is offline, no callback is made and the screen keeps its last state.
            if(contextActivity != null && ServerHelper.isNetworkOnline(contextActivity)) {

                String serverAddresses = ServerHelper.getServerAddresses(
                        SettingsManager.getValue(contextActivity, R.string.broadcast_address_preference_key, BROADCAST_IP_ADDRESS));
                ArrayList<String> serversList = new ArrayList<>();

                if (serverAddresses.length() > 0) {
                    for (String address : serverAddresses.split(" ")) {
                        Log.i("CallerIDLog", "FOUND: " + address);
                        serversList.add(address);
                    }
                    Collections.sort(serversList);
                }

                // Hands the finished list to the UI thread, because views may only be changed
                // there.
                new BlockingUIThreadCaller().runOnUIThreadAndWait(contextActivity, () -> serversQueriedRunnable.run(serversList));
            }
        }
    }
}
