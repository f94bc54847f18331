/*
 * STAND-IN for the Apollo web service, which can't be had here. A small HTTP server (the JDK's
 * HttpServer, on 127.0.0.1) that answers the protocol ApolloWS speaks and hands every SQL text to a
 * real embedded Firebird 3 database, created from stubs/schema.sql and stubs/seed.sql. It keeps its
 * own users (STUB_USERS), devices (STUB_DEVICES: an unknown device is recorded as disabled) and
 * downloadable images (STUB_IMAGES). Queries, statements and downloads from a disabled device or
 * with a wrong user or password get an error answer.
 *
 *   java ... info.dataset.stubs.webservice.WebServiceStub [--port N] [--db FILE] [--enable-device ID]
 */
package info.dataset.stubs.webservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.firebirdsql.management.FBManager;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebServiceStub {

    private static final String DB_USER = "SYSDBA";
    private static final String DB_PASSWORD = "stub";

    private final HttpServer mServer;
    private final Connection mConnection;

    private WebServiceStub(int port, Connection connection) throws IOException {
        mConnection = connection;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    /**
     * Opens the database (created and seeded when the file doesn't exist) and starts answering on
     * the port (0: a free one).
     */
    public static WebServiceStub start(int port, File database) throws Exception {
        String path = database.getAbsolutePath();
        boolean create = !database.exists();
        if (create) {
            FBManager manager = new FBManager("EMBEDDED");
            manager.start();
            try {
                manager.createDatabase(path, DB_USER, DB_PASSWORD);
            } finally {
                manager.stop();
            }
        }
        Properties props = new Properties();
        props.setProperty("user", DB_USER);
        props.setProperty("password", DB_PASSWORD);
        props.setProperty("charSet", "UTF-8");
        Connection connection = DriverManager.getConnection("jdbc:firebirdsql:embedded:" + path, props);
        if (create) {
            runScript(connection, "schema.sql");
            runScript(connection, "seed.sql");
        }
        return new WebServiceStub(port, connection);
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public String getAddress() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() throws SQLException {
        mServer.stop(0);
        mConnection.close();
    }

    /**
     * Runs a script of stubs/: statements end with ';' at the end of a line; a PSQL body
     * (CREATE FUNCTION / PROCEDURE / TRIGGER) ends with a line that is "END;".
     */
    private static void runScript(Connection connection, String name) throws IOException, SQLException {
        String script;
        try (InputStream in = WebServiceStub.class.getResourceAsStream("/stubs/" + name)) {
            script = new String(readAll(in), StandardCharsets.UTF_8);
        }
        StringBuilder statement = new StringBuilder();
        try (Statement st = connection.createStatement()) {
            for (String line : script.split("\n")) {
                if (statement.length() == 0 && (line.trim().isEmpty() || line.trim().startsWith("--")))
                    continue;
                statement.append(line).append('\n');
                String text = statement.toString().trim();
                boolean psql = text.matches("(?is)^CREATE\\s+(OR\\s+ALTER\\s+)?(FUNCTION|PROCEDURE|TRIGGER).*|^EXECUTE\\s+BLOCK.*");
                if (psql ? line.trim().equalsIgnoreCase("END;") : line.trim().endsWith(";")) {
                    st.execute(text.substring(0, text.length() - 1));
                    statement.setLength(0);
                }
            }
        }
    }

    public synchronized void enableDevice(String deviceId) throws SQLException {
        try (PreparedStatement st = mConnection.prepareStatement(
                "UPDATE OR INSERT INTO STUB_DEVICES (DEVICE_ID, ENABLED) VALUES (?, 'S') MATCHING (DEVICE_ID)")) {
            st.setString(1, deviceId);
            st.executeUpdate();
        }
    }

    private boolean isDeviceEnabled(String deviceId) throws SQLException {
        if (deviceId == null || deviceId.isEmpty())
            return false;
        try (PreparedStatement st = mConnection.prepareStatement("SELECT ENABLED FROM STUB_DEVICES WHERE DEVICE_ID = ?")) {
            st.setString(1, deviceId);
            try (ResultSet rs = st.executeQuery()) {
                if (rs.next())
                    return "S".equals(rs.getString(1));
            }
        }
        try (PreparedStatement st = mConnection.prepareStatement("INSERT INTO STUB_DEVICES (DEVICE_ID, ENABLED) VALUES (?, 'N')")) {
            st.setString(1, deviceId);
            st.executeUpdate();
        }
        return false;
    }

    private boolean isUserValid(String userName, String password) throws SQLException {
        try (PreparedStatement st = mConnection.prepareStatement(
                "SELECT 1 FROM STUB_USERS WHERE LOWER(USER_NAME) = LOWER(?) AND PASSWORD = ?")) {
            st.setString(1, userName);
            st.setString(2, password);
            try (ResultSet rs = st.executeQuery()) {
                return rs.next();
            }
        }
    }

    private static class Refused extends Exception {
        Refused(String message) {
            super(message);
        }
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        byte[] answer;
        String contentType = "application/json; charset=utf-8";
        try {
            String path = exchange.getRequestURI().getPath();
            String method = path.substring(path.lastIndexOf('/') + 1);
            JSONObject request = new JSONObject(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            String deviceId = request.optString("DeviceID", null);
            JSONObject result = new JSONObject();
            byte[] raw = null;
            switch (method) {
                case "Ping":
                    break;
                case "GetDeviceStatus":
                    result.put("Status", isDeviceEnabled(deviceId) ? "Enabled" : "Disabled");
                    break;
                case "GetUserStatus":
                    result.put("Status", isUserValid(request.optString("UserName"), request.optString("Password")) ? "Valid" : "Invalid");
                    break;
                case "ExecuteQuery":
                    checkAccess(request, deviceId);
                    result = executeQuery(request.getString("Sql"), request.optInt("StartRow"), request.optInt("EndRow"));
                    break;
                case "ExecuteStatements":
                    checkAccess(request, deviceId);
                    executeStatements(request.getJSONArray("Statements"));
                    break;
                case "Download":
                    checkAccess(request, deviceId);
                    raw = download(request.getString("Name"));
                    contentType = "application/octet-stream";
                    break;
                default:
                    throw new Refused("Unknown method " + method);
            }
            answer = raw != null ? raw : result.toString().getBytes(StandardCharsets.UTF_8);
        } catch (Refused | SQLException | JSONException ex) {
            code = 500;
            answer = errorAnswer(ex.getMessage());
        } catch (RuntimeException ex) {
            code = 500;
            answer = errorAnswer(String.valueOf(ex));
        }
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private static byte[] errorAnswer(String text) {
        try {
            return new JSONObject().put("Error", text == null ? "Error" : text).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void checkAccess(JSONObject request, String deviceId) throws SQLException, Refused {
        if (!isDeviceEnabled(deviceId))
            throw new Refused("Device not enabled : " + deviceId);
        if (!isUserValid(request.optString("UserName"), request.optString("Password")))
            throw new Refused("Invalid user name or password");
    }

    private static String typeName(int sqlType) {
        switch (sqlType) {
            case Types.SMALLINT:
            case Types.INTEGER:
            case Types.BIGINT:
                return "Int32";
            case Types.NUMERIC:
            case Types.DECIMAL:
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                return "Decimal";
            case Types.TIMESTAMP:
            case Types.DATE:
                return "DateTime";
            case Types.TIME:
                return "TimeSpan";
            case Types.BLOB:
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
                return "Byte[]";
            default:
                return "String";
        }
    }

    private static Object value(ResultSet rs, int column, String type) throws SQLException, JSONException {
        Object Result;
        switch (type) {
            case "Int32":
                Result = rs.getLong(column);
                break;
            case "Decimal":
                BigDecimal d = rs.getBigDecimal(column);
                Result = d == null ? null : d.doubleValue();
                break;
            case "DateTime":
                Timestamp ts = rs.getTimestamp(column);
                Result = ts == null ? null : "/Date(" + ts.getTime() + ")/";
                break;
            case "TimeSpan":
                // java.sql.Time would drop the milliseconds.
                LocalTime t = rs.getObject(column, LocalTime.class);
                Result = t == null ? null : new JSONObject().put("TotalMilliseconds",
                        t.toNanoOfDay() / 1000000L);
                break;
            case "Byte[]":
                byte[] bytes = rs.getBytes(column);
                if (bytes == null) {
                    Result = null;
                } else {
                    JSONArray array = new JSONArray();
                    for (byte b : bytes)
                        array.put(b & 0xff);
                    Result = array;
                }
                break;
            default:
                Result = rs.getString(column);
                break;
        }
        return rs.wasNull() || Result == null ? JSONObject.NULL : Result;
    }

    /**
     * The payload ApolloWSCursor reads; with startRow > 0 only rows startRow..endRow.
     */
    private JSONObject executeQuery(String sql, int startRow, int endRow) throws SQLException, JSONException {
        long start = System.currentTimeMillis();
        JSONObject Result = new JSONObject();
        // The stand-in keeps one connection: getting it is readying it for this query.
        mConnection.setAutoCommit(true);
        long connectionTime = System.currentTimeMillis() - start;
        try (Statement st = mConnection.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            ResultSetMetaData meta = rs.getMetaData();
            JSONArray fields = new JSONArray();
            String[] types = new String[meta.getColumnCount() + 1];
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                int sqlType = meta.getColumnType(i);
                if (sqlType == Types.BLOB && meta.getColumnTypeName(i).toUpperCase().contains("TEXT"))
                    sqlType = Types.VARCHAR;
                types[i] = typeName(sqlType);
                fields.put(new JSONObject().put("Name", meta.getColumnLabel(i)).put("Type", types[i]));
            }
            JSONArray data = new JSONArray();
            int row = 0;
            boolean more = false;
            while (rs.next()) {
                row++;
                if (startRow > 0 && row < startRow)
                    continue;
                if (startRow > 0 && row > endRow) {
                    more = true;
                    break;
                }
                JSONObject values = new JSONObject();
                for (int i = 1; i < types.length; i++)
                    values.put(meta.getColumnLabel(i), value(rs, i, types[i]));
                data.put(values);
            }
            Result.put("ConnectionTime", connectionTime);
            Result.put("ExecutionTime", System.currentTimeMillis() - start);
            Result.put("Fields", fields);
            Result.put("Data", data);
            Result.put("HasMoreData", more);
        }
        return Result;
    }

    private void executeStatements(JSONArray statements) throws SQLException, JSONException {
        mConnection.setAutoCommit(false);
        try (Statement st = mConnection.createStatement()) {
            for (int i = 0; i < statements.length(); i++)
                st.execute(statements.getString(i));
            mConnection.commit();
        } catch (SQLException ex) {
            mConnection.rollback();
            throw ex;
        } finally {
            mConnection.setAutoCommit(true);
        }
    }

    private byte[] download(String name) throws SQLException, Refused {
        try (PreparedStatement st = mConnection.prepareStatement("SELECT DATA FROM STUB_IMAGES WHERE NAME = ?")) {
            st.setString(1, name);
            try (ResultSet rs = st.executeQuery()) {
                if (!rs.next())
                    throw new Refused("File not found : " + name);
                return rs.getBytes(1);
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0)
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.getInteger("stub.port", 8090);
        File database = new File("target/stub-webservice.fdb");
        List<String> enable = new ArrayList<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[i + 1]); break;
                case "--db": database = new File(args[i + 1]); break;
                case "--enable-device": enable.add(args[i + 1]); break;
                default: throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        WebServiceStub stub = start(port, database);
        for (String id : enable) {
            stub.enableDevice(id);
            System.out.println("Device enabled: " + id);
        }
        System.out.println("Web service stand-in on " + stub.getAddress() + " (database " + database.getAbsolutePath() + ")");
    }
}
