package com.torveren.callerid;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.telephony.TelephonyManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * What the tests and the launcher set on the phone that Robolectric plays, and how they wait for
 * the app's background threads.
 */
public class TestPhone {
    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    public static void setWifi(boolean on) {
        final ConnectivityManager connectivityManager = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkCapabilities networkCapabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(networkCapabilities).addTransportType(on ? NetworkCapabilities.TRANSPORT_WIFI : NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(connectivityManager).setNetworkCapabilities(connectivityManager.getActiveNetwork(), networkCapabilities);
    }

    /**
     * The stand-in server's address, which stubs/with-server.sh passes on.
     */
    public static String serverAddress() {
        final String address = System.getenv("CALLERID_SERVER");
        if (address == null)
            fail("CALLERID_SERVER is not set: run under stubs/with-server.sh");
        return address;
    }

    /**
     * The broadcast that Android sends when the phone rings.
     */
    public static void ring(String number) {
        final Intent phoneStateIntent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        phoneStateIntent.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING);
        phoneStateIntent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        context().sendBroadcast(phoneStateIntent);
    }

    /**
     * Once cancelled, the app's timers end when their last check is done; until then that check
     * may hold UDP port 25001.
     */
    public static void pumpUntilTimersEnd() {
        pumpUntil("the app's timers to end", 10000, () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.isAlive() && thread.getName().startsWith("Timer-")));
    }

    /**
     * Runs the UI thread's queue until the condition holds, so that timer and AsyncTask threads
     * can hand their results to it.
     */
    public static void pumpUntil(String what, long timeoutMillis, BooleanSupplier condition) {
        final long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("Timed out waiting for " + what);
            pump(50);
        }
    }

    /**
     * The phone's clock moves on with the wait.
     */
    public static void pump(long millis) {
        ShadowLooper.idleMainLooper();
        try {
            Thread.sleep(millis);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }
}
