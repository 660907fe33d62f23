// Stand-in for the caller-ID server, the desktop program that the app talks to on the Wi-Fi.
// It is not the real server: it answers the app's two protocols so that the app can run and be
// tested here.
// - UDP port 25001: the discovery "Care e server TorveRen" is answered with "yo@<name>@<sender>"
//   to the sender; a call "Apel <number>;MAC <mac>; <line>" is printed.
// - HTTP (port given, 80 by default): GET /Iphone/index.php?query=<mac>$<user id>$<text>. The text
//   "echo" is answered with "echo"; any other text is SQL, run on an in-memory H2 database in
//   MySQL mode with the table apelandroid, and answered with its result or an error message.
// Run: java -cp h2.jar stubs/CallerIdServer.java [name] [http port]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class CallerIdServer {
    private static final int SOCKET_PORT = 25001;
    private static final String DISCOVERY_MESSAGE = "Care e server TorveRen";
    private static final String CALL_MESSAGE_START = "Apel ";
    private static final String ECHO_STRING = "echo";

    private static Connection database;

    public static void main(String[] args) throws Exception {
        final String name = args.length > 0 ? args[0] : "stand-in";
        final int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 80;

        database = DriverManager.getConnection("jdbc:h2:mem:callerid;MODE=MySQL;DB_CLOSE_DELAY=-1");
        try (Statement statement = database.createStatement()) {
            statement.execute("create table apelandroid (id int auto_increment primary key, numar varchar(64), operatiune int)");
        }

        final HttpServer httpServer = HttpServer.create(new InetSocketAddress(httpPort), 0);
        httpServer.createContext("/Iphone/index.php", CallerIdServer::answerQuery);
        httpServer.start();

        final DatagramSocket socket = new DatagramSocket(SOCKET_PORT);
        System.out.println("Server " + name + " listening on UDP " + SOCKET_PORT + " and HTTP " + httpPort);
        final byte[] buffer = new byte[1024];
        while (true) {
            final DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            socket.receive(packet);
            final String message = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
            final String sender = packet.getAddress().getHostAddress();
            if (message.equals(DISCOVERY_MESSAGE)) {
                final byte[] reply = ("yo@" + name + "@" + sender).getBytes(StandardCharsets.UTF_8);
                socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                System.out.println("Discovery from " + sender);
            } else if (message.startsWith(CALL_MESSAGE_START)) {
                // "Apel <number>;MAC <mac>; <line>"
                final String[] parts = message.substring(CALL_MESSAGE_START.length()).split(";", 3);
                final String line = parts.length > 2 ? parts[2].trim() : "";
                System.out.println("CALL number " + parts[0] + " line " + line + " from " + sender);
            }
        }
    }

    private static void answerQuery(HttpExchange exchange) throws java.io.IOException {
        final String rawQuery = exchange.getRequestURI().getRawQuery();
        String reply;
        if (rawQuery == null || !rawQuery.startsWith("query=")) {
            reply = "Error: no query";
        } else {
            // <mac>$<user id>$<text>: the text may hold "$" itself.
            final String[] parts = URLDecoder.decode(rawQuery.substring("query=".length()), StandardCharsets.UTF_8).split("\\$", 3);
            final String text = parts.length > 2 ? parts[2] : "";
            reply = text.equals(ECHO_STRING) ? ECHO_STRING : runSql(text);
            System.out.println("HTTP query from " + parts[0] + ": " + text + " -> " + reply);
        }
        final byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /**
     * A result set comes back one row a line, its columns separated by tabs; an update as the
     * number of rows it changed.
     */
    private static synchronized String runSql(String sql) {
        try (Statement statement = database.createStatement()) {
            if (!statement.execute(sql))
                return statement.getUpdateCount() + " rows";
            final StringBuilder result = new StringBuilder();
            final ResultSet resultSet = statement.getResultSet();
            final int columns = resultSet.getMetaData().getColumnCount();
            while (resultSet.next()) {
                for (int column = 1; column <= columns; column++)
                    result.append(column > 1 ? "\t" : "").append(resultSet.getString(column));
                result.append("\n");
            }
            return result.toString();
        } catch (SQLException exception) {
            return "SQL error: " + exception.getMessage();
        }
    }
}
