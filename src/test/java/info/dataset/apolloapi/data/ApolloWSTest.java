/*
 * Tests synchronous ApolloWS calls against the stub web service: typed query results and paging,
 * rejection of a bad password or an unknown device, retry counting, how errors are classified, and
 * abort. setUp configures the stub credentials. Individual tests then change the client's
 * behaviour by writing ws_password or ws_address into the default preferences, or by changing the
 * Android ID, before they construct a new ApolloWS.
 */
package info.dataset.apolloapi.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import info.dataset.apollo.StubWebService;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApolloWSTest {

    @Before
    public void setUp() throws Exception {
        StubWebService.configure("mario", "mario123");
    }

    private static void setPreference(String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString(key, value).commit();
    }

    @Test
    public void queryReturnsSeededRowsWithTheirTypes() {
        ApolloWS ws = new ApolloWS();
        // The joins pick a single appointment and a single image, so each of the 3 NOMI rows
        // carries all six column types in one result.
        ApolloWSCursor c = ws.executeQuery("SELECT N.RAGSOC, N.ID_NOME, N.FIDO, A.DATA, A.ORA, I.DATA AS IMG "
                + "FROM NOMI N JOIN APPUNTAMENTI A ON (A.ID = 1) JOIN STUB_IMAGES I ON (I.NAME = 'logo.png') ORDER BY N.ID_NOME");
        assertEquals(ApolloWS.ServiceStatus.Success, ws.getStatistics().getStatus());
        assertEquals(3, c.getCount());
        // These are the expected type names by column index, matching the select list in order.
        String[] types = {"String", "Int32", "Decimal", "DateTime", "TimeSpan", "Byte[]"};
        for (int i = 0; i < types.length; i++)
            assertEquals(types[i], c.getWSColumnType(i));
        assertTrue(c.moveToFirst());
        assertEquals("Rossi Impianti Srl", c.getString(0));
        assertEquals(1, c.getInt(1));
        assertEquals(15000.5, c.getDouble(2), 0.001);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // Only the day of the year is compared, because the appointment date is expected to be
        // tomorrow relative to the test's run time.
        assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), c.getCalendar(3).get(Calendar.DAY_OF_YEAR));
        // A time column is read as milliseconds since midnight: 10:30 is (10 × 60 + 30) × 60000 =
        // 37,800,000.
        assertEquals((10 * 60 + 30) * 60000L, c.getTime(4));
        // Only the first four bytes of the blob are compared, which is the start of the PNG
        // signature.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, java.util.Arrays.copyOf(c.getBlob(5), 4));
        assertTrue(c.moveToNext());
        assertTrue(c.isNull(2));

        // Rows 11 to 20 inclusive give 10 rows, and more rows follow, so hasMoreData is true.
        ApolloWSCursor page = ws.executeQuery("SELECT ID FROM DOCUMENTI ORDER BY ID", 11, 20);
        assertEquals(10, page.getCount());
        assertTrue(page.hasMoreData);
        assertTrue(page.moveToFirst());
        assertEquals(11, page.getInt(0));
        // Asking from row 111 up to 200 reaches the end of the table, so no further page is
        // reported.
        assertFalse(ws.executeQuery("SELECT ID FROM DOCUMENTI", 111, 200).hasMoreData);
    }

    @Test
    public void wrongPasswordIsInvalidAndRefused() {
        // With a wrong password, the device still checks out as enabled but the user is Invalid.
        // The query then returns null and the reason is kept in the statistics.
        setPreference("ws_password", "wrong");
        ApolloWS ws = new ApolloWS();
        assertEquals(ApolloWS.DeviceStatus.Enabled, ws.getDeviceStatus());
        assertEquals(ApolloWS.UserStatus.Invalid, ws.getUserStatus());
        assertNull(ws.executeQuery("SELECT * FROM NOMI"));
        assertEquals(ApolloWS.ServiceStatus.ErrorInWebService, ws.getStatistics().getStatus());
        assertEquals("Invalid user name or password", ws.getStatistics().getStatusText());
    }

    @Test
    public void unknownDeviceIsRecordedDisabledAndRefused() {
        android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, "unknown-device");
        ApolloWS ws = new ApolloWS();
        assertEquals(ApolloWS.DeviceStatus.Disabled, ws.getDeviceStatus());
        assertNull(ws.executeDownload("logo.png"));
        assertTrue(ws.getStatistics().getStatusText().startsWith("Device not enabled"));
    }

    /**
     * Port 1 on the loopback address is expected to refuse connections. A retry count of 2 gives 1
     * + 2 = 3 attempts before the call ends with Error.
     */
    @Test
    public void noAnswerIsErrorAfterRetriesAndBadSqlIsErrorInWebService() {
        setPreference("ws_address", "http://127.0.0.1:1");
        ApolloWS ws = new ApolloWS();
        ws.setRetryCount(2);
        assertNull(ws.executeQuery("SELECT 1 FROM RDB$DATABASE"));
        assertEquals(ApolloWS.ServiceStatus.Error, ws.getStatistics().getStatus());
        assertEquals(3, ws.getStatistics().RequestAttempts);

        // Back on the stub, a bad column is a server-side error. It is not retried, so there is 1
        // attempt, and the error text names the column.
        setPreference("ws_address", stubAddress());
        assertNull(ws.executeQuery("SELECT NOPE FROM NOMI"));
        assertEquals(ApolloWS.ServiceStatus.ErrorInWebService, ws.getStatistics().getStatus());
        assertTrue(ws.getStatistics().getStatusText().contains("NOPE"));
        assertEquals(1, ws.getStatistics().RequestAttempts);
    }

    /**
     * Wraps the checked exception so the address can be used inside a plain expression.
     */
    private static String stubAddress() {
        try {
            return StubWebService.get().getAddress();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void abortEndsTheCallAsCanceled() throws Exception {
        // Port 0 picks a free port. The socket is never accepted, so the request stays waiting
        // with no answer until abort ends it.
        java.net.ServerSocket silent = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
        try {
            setPreference("ws_address", "http://127.0.0.1:" + silent.getLocalPort());
            final ApolloWS ws = new ApolloWS();
            // A second thread calls abort after 300 ms while the main thread is blocked inside
            // executeQuery.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException ignored) {
                    }
                    ws.abort();
                }
            }).start();
            assertNull(ws.executeQuery("SELECT 1 FROM RDB$DATABASE"));
            assertEquals(ApolloWS.ServiceStatus.Canceled, ws.getStatistics().getStatus());
        } finally {
            // The socket is closed in finally so the port is released even when an assertion
            // fails.
            silent.close();
        }
    }
}
