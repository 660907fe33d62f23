/*
 * Talks to a local-network server: checks that the device is on Wi-Fi, sends HTTP queries to
 * SERVER_ADDRESS, finds servers by UDP broadcast, and sends call notices over UDP. SERVER_ADDRESS
 * must be set before getFromServer or sendUDPBroadcast is used. Failures are reported through the
 * shared SERVER_ERROR string rather than exceptions; getFromServer clears it first. Both UDP
 * methods bind the same port, so they can't run at once.
 */
package com.torveren.callerid._2_Utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.torveren.callerid.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

public class ServerHelper {
    private static final int SOCKET_PORT = 25001;
    /**
     * Receive timeout in ms; discovery treats one timeout with no packet as the end of the
     * replies.
     */
    private static final int SOCKET_TIMEOUT = 3000;
    private static final int CONNECTION_TIMEOUT = 10000;
    public static String SERVER_ADDRESS;
    private final static Handler handler = new Handler();
    /**
     * Discovery's socket, which closeSocket closes. Call broadcasts bind port 25001 too, so a
     * second bind while one is open throws.
     */
    private static DatagramSocket socket = null;
    public static String SERVER_ERROR = null;

    public static Boolean isNetworkOnline(final Context context) {
        boolean result = false;

        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            // From API 29 the active network's transports are checked, and older releases use the
            // NetworkInfo type; either way only Wi-Fi counts as online, so mobile data gives
            // false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                final NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
                result = networkCapabilities != null
                        && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
            } else {
                final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                result = networkInfo != null
                        && networkInfo.getType() == ConnectivityManager.TYPE_WIFI
                        && networkInfo.isConnectedOrConnecting();
            }
        }
        if (result == false) {
            SERVER_ERROR = context.getString(R.string.wifi_network_offine);
            // The toast goes through the static handler, which is bound to the looper of the
            // thread that first loaded this class.
            handler.post(() -> Toast.makeText(context, SERVER_ERROR, Toast.LENGTH_LONG).show());
        }

        return result;
    }

    private static String getMacAddress(final Context context) {
        return "02:00:00:00:00:00";
    }

    public static String getFromServer(final Context context, final String query) {
        SERVER_ERROR = null;
        final int userId = -1004;
        String addressQuery;
        try {
            // After the query path, fields are joined by '$': device id, user id, then the
            // URL-encoded query, so "a b" becomes "a+b"; Locale.US keeps %d from using locale
            // digits.
            addressQuery = String.format(Locale.US, "http://%s/Iphone/index.php?query=%s$%d$%s",
                    SERVER_ADDRESS, getMacAddress(context), userId, URLEncoder.encode(query, "UTF-8"));
        } catch (UnsupportedEncodingException exception) {
            SERVER_ERROR = exception.toString();
            return null;
        }

        final StringBuilder stringResult = new StringBuilder();
        HttpURLConnection connection = null;
        try {
            final URL queryUrl = new URL(addressQuery);
            connection = (HttpURLConnection) queryUrl.openConnection();
            connection.setConnectTimeout(CONNECTION_TIMEOUT);
            connection.setReadTimeout(CONNECTION_TIMEOUT);

            final InputStream inputStream = connection.getInputStream();
            final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            // readLine strips line endings and the lines are joined with no separator, so a
            // multi-line reply comes back as one string.
            while ((line = reader.readLine()) != null) {
                stringResult.append(line);
            }
            reader.close();
            inputStream.close();
        } catch (Exception exception) {
            // Any failure, including timeouts and HTTP error statuses that make getInputStream
            // throw, returns null with the message in SERVER_ERROR.
            if (connection != null)
                connection.disconnect();
            SERVER_ERROR = exception.toString();
            Log.i("CallerIDLog", "Server Request Error: " + SERVER_ERROR);
            return null;
        }
        return stringResult.toString();
    }

    public static String getServerAddresses(String queryIpAddress) {
        final StringBuilder addresses = new StringBuilder();
        try {

            // A bind failure lands in the SocketException catch below and yields an empty result.
            socket = new DatagramSocket(SOCKET_PORT);
            socket.setBroadcast(true);
            socket.setSoTimeout(SOCKET_TIMEOUT);
            final String packetMessage = "Care e server TorveRen";
            DatagramPacket packet = new DatagramPacket(packetMessage.getBytes(), packetMessage.length(),
                    InetAddress.getByName(queryIpAddress), SOCKET_PORT);
            socket.send(packet);

            byte[] buf = new byte[1024];
            boolean serversQueryDone = false;
            // Collects replies until a receive waits SOCKET_TIMEOUT ms with nothing arriving; each
            // reply starts that wait again.
            while (!serversQueryDone) {
                try {
                    packet = new DatagramPacket(buf, buf.length);
                    socket.receive(packet);

                    final String response = new String(packet.getData(), 0, packet.getLength());
                    Log.i("CallerIDLog", "Received response " + response);
                    // Only replies starting with "yo", in any case, count; the text after the
                    // first '@' is stored with the sender's address.
                    if (response.substring(0, 2).equalsIgnoreCase("yo")) {
                        final String currentAddress = packet.getAddress().getHostAddress();
                        if (addresses.indexOf(currentAddress + "@") == -1) {
                            Log.i("CallerIDLog", "Added address: " + currentAddress + "@" + response.split("@")[1]);
                            addresses.append(currentAddress);
                            addresses.append("@");
                            addresses.append(response.split("@")[1]);
                            addresses.append(" ");
                        }
                    }
                } catch (InterruptedIOException exception) {
                    serversQueryDone = true;
                    Log.i("CallerIDLog", "Server query done.");
                }
            }

        } catch (SocketException exception) {
            // Server not available or not accessible
        } catch (Exception exception) {
            // Other failures are logged and put in SERVER_ERROR; any addresses already collected
            // are still returned.
            Log.i("CallerIDLog", "!!! Error: " + exception);
            SERVER_ERROR = exception.toString();
        }

        if (socket != null)
            socket.close();

        return addresses.toString();
    }

    public static Boolean sendUDPBroadcast(final Context context, final String number) {
        boolean result = true;
        // Its own socket, so a failed bind can't close discovery's:
        DatagramSocket socket = null;
        try {

            socket = new DatagramSocket(SOCKET_PORT);
            socket.setBroadcast(true);
            socket.setSoTimeout(SOCKET_TIMEOUT);
            // The phone line setting is read with an Integer default of 1, so it must be stored as
            // an int or getInt throws.
            String message = String.format("Apel %s;MAC %s; %s",
                    number,
                    getMacAddress(context),
                    SettingsManager.getValue(context, R.string.phone_line_preference_key, 1));
            DatagramPacket packet = new DatagramPacket(message.getBytes(), message.length(), InetAddress.getByName(SERVER_ADDRESS), SOCKET_PORT);
            socket.send(packet);

        } catch (Exception exception) {
            Log.i("CallerIDLog", "!!! Error: " + exception);
            // Any failure, including the port being held by a running discovery, returns false.
            result = false;
        }

        if (socket != null)
            socket.close();

        return result;
    }

    public static void closeSocket() {
        // Does nothing when no discovery ran or its socket is already closed; closing it
        // mid-receive makes that receive throw, which ends discovery with the addresses gathered
        // so far.
        if (socket != null && !socket.isClosed())
            socket.close();
    }
}
