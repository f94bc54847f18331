/*
 * Each public query builds a JSON request and passes it to call(). call() adds the device id and
 * stored credentials, normalizes the configured address, posts and retries, and the caller then
 * parses the bytes into a cursor, a status enum or raw data. Statistics are replaced at the start
 * of every call, so a reference taken earlier keeps that earlier outcome. abort() may come from
 * another thread: it sets a volatile flag and disconnects the live connection, which ends the
 * loop. Calls on one instance must not overlap, since they share the statistics, the flag and the
 * connection field.
 */
package info.dataset.apolloapi.data;

import android.content.Context;
import android.provider.Settings;

import info.dataset.apolloapi.app.ApolloConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the Apollo web service. Every call is a POST of a JSON object to
 * &lt;address&gt;/&lt;Method&gt; carrying DeviceID, UserName and Password; the answer is JSON (raw
 * bytes for Download), and an error is HTTP 500 with {"Error": text}. The outcome of the last call
 * is in getStatistics(): no answer gives Error, an error answer ErrorInWebService, abort()
 * Canceled; a failed call returns null.
 */
public class ApolloWS {

    public enum ServiceStatus {
        Unknown,
        Success,
        Error,
        ErrorInWebService,
        Canceled
    }

    public enum DeviceStatus {
        Unknown,
        Enabled,
        Disabled
    }

    public enum UserStatus {
        Unknown,
        Valid,
        Invalid
    }

    private ApolloWSStatistics mStatistics = new ApolloWSStatistics();
    /**
     * Extra attempts after the first, for calls that get no answer: 0 means one attempt, and 2
     * means up to three.
     */
    private int mRetryCount = 0;
    /**
     * In milliseconds; applied to both the connect and the read timeout of each attempt.
     */
    private int mConnectionTimeout = 15000;
    private volatile boolean mAborted = false;
    /**
     * The connection of the attempt in progress, kept so abort() can disconnect it from another
     * thread; null between attempts.
     */
    private volatile HttpURLConnection mConnection = null;

    public static String getDeviceID() {
        Context context = ApolloConfiguration.getContext();
        // Without Initialize there is no context, and the request goes out without a DeviceID.
        if (context == null)
            return null;
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getWebserviceUrl() {
        return ApolloConfiguration.getWSAddress();
    }

    public static String getUserName() {
        return ApolloConfiguration.getWSUserName();
    }

    public ApolloWSStatistics getStatistics() {
        return mStatistics;
    }

    /**
     * How many more times a call that got no answer is tried.
     */
    public void setRetryCount(int retryCount) {
        mRetryCount = retryCount;
    }

    public void setConnectionTimeout(int milliseconds) {
        mConnectionTimeout = milliseconds;
    }

    /**
     * Ends the running call, which then reports Canceled.
     */
    public void abort() {
        mAborted = true;
        HttpURLConnection c = mConnection;
        if (c != null)
            c.disconnect();
    }

    public ApolloWSCursor executeQuery(String sql) {
        return executeQuery(sql, 0, 0);
    }

    /**
     * Rows startRow..endRow (1-based, inclusive) of the query; 0, 0 gives all of them.
     */
    public ApolloWSCursor executeQuery(String sql, int startRow, int endRow) {
        ApolloWSCursor Result = null;
        try {
            JSONObject request = new JSONObject();
            request.put("Sql", sql);
            request.put("StartRow", startRow);
            request.put("EndRow", endRow);
            byte[] answer = call("ExecuteQuery", request);
            if (answer != null) {
                long start = System.currentTimeMillis();
                JSONObject data = new JSONObject(new String(answer, StandardCharsets.UTF_8));
                // Example: startRow 11 and endRow 20 ask for the second page of ten. The cursor
                // records both, plus the HasMoreData flag, which is false when the answer leaves
                // it out.
                Result = new ApolloWSCursor(data);
                Result.startRow = startRow;
                Result.endRow = endRow;
                Result.hasMoreData = data.optBoolean("HasMoreData", false);
                mStatistics.ParseTime = System.currentTimeMillis() - start;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any exception here, including one from building the request or from a body that is
            // not a JSON object, is reported as an invalid answer from the service.
            failed(ServiceStatus.ErrorInWebService, "Invalid answer : " + ex.getMessage());
            Result = null;
        }
        return Result;
    }

    /**
     * Runs the statements in one transaction: all of them or none.
     */
    public void executeStatements(List<String> statements) {
        try {
            JSONObject request = new JSONObject();
            request.put("Statements", new JSONArray(statements));
            // The answer body is not read: success or failure shows only in getStatistics().
            call("ExecuteStatements", request);
        } catch (JSONException ex) {
            failed(ServiceStatus.Error, ex.getMessage());
        }
    }

    public byte[] executeDownload(String name) {
        try {
            JSONObject request = new JSONObject();
            request.put("Name", name);
            return call("Download", request);
        } catch (JSONException ex) {
            failed(ServiceStatus.Error, ex.getMessage());
            return null;
        }
    }

    public void ping() {
        call("Ping", new JSONObject());
    }

    public DeviceStatus getDeviceStatus() {
        // A status string other than the enum names, a missing Status field or a failed call all
        // give Unknown; getStatistics() tells these apart.
        String status = callStatus("GetDeviceStatus");
        if (DeviceStatus.Enabled.name().equals(status))
            return DeviceStatus.Enabled;
        if (DeviceStatus.Disabled.name().equals(status))
            return DeviceStatus.Disabled;
        return DeviceStatus.Unknown;
    }

    public UserStatus getUserStatus() {
        String status = callStatus("GetUserStatus");
        if (UserStatus.Valid.name().equals(status))
            return UserStatus.Valid;
        if (UserStatus.Invalid.name().equals(status))
            return UserStatus.Invalid;
        return UserStatus.Unknown;
    }

    private String callStatus(String method) {
        byte[] answer = call(method, new JSONObject());
        if (answer == null)
            return null;
        try {
            // optString with a null fallback yields null when Status is absent.
            return new JSONObject(new String(answer, StandardCharsets.UTF_8)).optString("Status", null);
        } catch (JSONException ex) {
            failed(ServiceStatus.ErrorInWebService, "Invalid answer : " + ex.getMessage());
            return null;
        }
    }

    private void failed(ServiceStatus status, String text) {
        mStatistics.setStatus(status);
        mStatistics.setStatusText(text);
    }

    /**
     * Posts the request, trying again while no answer comes, up to the retry count. Returns the
     * answer's body, or null with the failure in the statistics.
     */
    private byte[] call(String method, JSONObject request) {
        // The abort flag is cleared here too, so an abort() sent before this call started has no
        // effect on it.
        mStatistics = new ApolloWSStatistics();
        mAborted = false;
        byte[] Result = null;
        try {
            request.put("DeviceID", getDeviceID());
            request.put("UserName", ApolloConfiguration.getWSUserName());
            request.put("Password", ApolloConfiguration.getWSPassword());
        } catch (JSONException ex) {
            failed(ServiceStatus.Error, ex.getMessage());
            return null;
        }
        byte[] body = request.toString().getBytes(StandardCharsets.UTF_8);
        String address = getWebserviceUrl();
        if (address == null || address.trim().isEmpty()) {
            failed(ServiceStatus.Error, "No web service address");
            return null;
        }
        address = address.trim();
        if (!address.contains("://"))
            address = "http://" + address;
        if (address.endsWith("/"))
            address = address.substring(0, address.length() - 1);

        do {
            mStatistics.RequestAttempts++;
            mStatistics.resetTime();
            HttpURLConnection connection = null;
            try {
                long start = System.currentTimeMillis();
                connection = (HttpURLConnection) new URL(address + "/" + method).openConnection();
                mConnection = connection;
                // An abort that arrived while the connection was being opened ends the loop before
                // anything is sent; the finally block still disconnects.
                if (mAborted)
                    break;
                connection.setConnectTimeout(mConnectionTimeout);
                connection.setReadTimeout(mConnectionTimeout);
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
                int code = connection.getResponseCode();
                // RequestTime covers connecting, sending and waiting for the status line;
                // ResponseTime below covers reading the body.
                mStatistics.RequestTime = System.currentTimeMillis() - start;

                start = System.currentTimeMillis();
                // Codes of 400 and above carry their body on the error stream, which can be null;
                // that case counts as an empty answer.
                InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
                byte[] answer = in == null ? new byte[0] : readAll(in);
                mStatistics.ResponseTime = System.currentTimeMillis() - start;
                mStatistics.ResponseSize = answer.length;

                // Only 200 counts as success; any other code, even one below 400, is a service
                // error, and its body is not returned.
                if (code == HttpURLConnection.HTTP_OK) {
                    mStatistics.setStatus(ServiceStatus.Success);
                    Result = answer;
                } else {
                    String text = "HTTP " + code;
                    try {
                        // Example: a 500 whose body is {"Error":"Bad SQL"} reports Bad SQL; a body
                        // that is not JSON, or that lacks Error, keeps "HTTP 500".
                        text = new JSONObject(new String(answer, StandardCharsets.UTF_8)).optString("Error", text);
                    } catch (JSONException ignored) {
                    }
                    failed(ServiceStatus.ErrorInWebService, text);
                }
                // Any answer, good or bad, ends the loop; only an IOException, meaning no answer,
                // leads to another attempt.
                break;
            } catch (IOException ex) {
                // A timeout or the disconnect from abort() lands here; the loop condition then
                // decides whether to try again.
                failed(ServiceStatus.Error, ex.getMessage());
            } finally {
                mConnection = null;
                if (connection != null)
                    connection.disconnect();
            }
        } while (!mAborted && mStatistics.RequestAttempts <= mRetryCount);

        // An abort overrides whatever the last attempt produced, even a successful body.
        if (mAborted) {
            failed(ServiceStatus.Canceled, null);
            Result = null;
        }
        return Result;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // Reads 8 KiB at a time until the end of the stream; try-with-resources closes the
            // stream in every case.
            while ((n = input.read(buffer)) > 0)
                out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }
}
