/*
 * Exercises the background parts of the data layer against the stub web service: the status
 * polling task, the statement executor, the paged cursor loader, and an ApolloWSSyncTable subclass
 * that mirrors a remote table into a local SQLite file. Each test starts work off the calling
 * thread, then polls with StubWebService.await until a condition holds before it asserts. setUp
 * configures the stub's credentials and keeps the default preferences, which the status test seeds
 * and then reads back to see what the task wrote.
 */
package info.dataset.apolloapi.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

import info.dataset.apollo.StubWebService;
import info.dataset.apolloapi.app.ApolloConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApolloWSTasksTest {

    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        StubWebService.configure("mario", "mario123");
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void statusTaskReportsAndCopiesKeyAndGroups() throws Exception {
        // Membership is cleared and the device is marked disabled beforehand, so the later
        // assertions can only pass if the task wrote both values itself.
        prefs.edit().remove("user_membership").putBoolean("device_enabled", false).commit();
        final List<ApolloWSStatusInfo> results = new ArrayList<>();
        final List<String> events = new ArrayList<>();
        ApolloWSStatusTask task = new ApolloWSStatusTask();
        // The same kind of listener is registered for both the enabled and the disabled event. It
        // records the device status name, so the events list shows the order of the transitions.
        for (final int event : new int[]{ApolloWSStatusTask.EVENT_DEVICE_ENABLED, ApolloWSStatusTask.EVENT_DEVICE_DISABLED}) {
            task.setEventListener(event, new ApolloWSStatusTask.NotifyResult() {
                @Override
                public void onWSStatusResult(ApolloWSStatusInfo info) {
                    events.add(info.DeviceStatus.name());
                }
            });
        }
        // The wait below needs at least two callbacks, so the task must keep reporting after its
        // first answer until Stop is called.
        task.Start(500, new ApolloWSStatusTask.NotifyResult() {
            @Override
            public void onWSStatusResult(ApolloWSStatusInfo info) {
                results.add(info);
            }
        });
        try {
            StubWebService.await(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // The wait ends only when there are two results, a copied membership and at
                    // least one event. Checking results alone could assert before the preferences
                    // were written.
                    return results.size() >= 2 && ApolloConfiguration.getUserMembership() != null && !events.isEmpty();
                }
            });
            ApolloWSStatusInfo info = results.get(0);
            assertEquals(ApolloWS.ServiceStatus.Success, info.ServiceStatus);
            assertEquals(ApolloWS.DeviceStatus.Enabled, info.DeviceStatus);
            assertEquals(ApolloWS.UserStatus.Valid, info.UserStatus);
            assertEquals("ABCD-EFGH-IJ", prefs.getString("activation_key", null));
            assertEquals("vendite,tecnici", ApolloConfiguration.getUserMembership());
            // Re-enabled after the second Enabled answer.
            assertTrue(ApolloConfiguration.getDeviceEnabled());
            assertEquals("Enabled", events.get(0));

            // Changing the secure Android ID mid-run changes the device identity that later calls
            // carry. The test then expects a Disabled device, an Unknown user and a Disabled event
            // as the last entries.
            android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                    android.provider.Settings.Secure.ANDROID_ID, "disabled-device");
            StubWebService.await(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return !ApolloConfiguration.getDeviceEnabled();
                }
            });
            assertEquals(ApolloWS.DeviceStatus.Disabled, results.get(results.size() - 1).DeviceStatus);
            assertEquals(ApolloWS.UserStatus.Unknown, results.get(results.size() - 1).UserStatus);
            assertEquals("Disabled", events.get(events.size() - 1));
        } finally {
            // Stop runs in finally so the repeating task cannot outlive the test when an assertion
            // fails.
            task.Stop();
        }
    }

    @Test
    public void executorRunsStatementsInOneTransaction() throws Exception {
        final List<ApolloWSStatistics> stats = new ArrayList<>();
        ApolloWSExecutor.NotifyResult callback = new ApolloWSExecutor.NotifyResult() {
            @Override
            public void onWSStatusResult(ApolloWSStatistics result) {
                stats.add(result);
            }
        };
        // The first batch pairs a valid insert with an insert into a table that does not exist.
        // The single error report for the batch, together with the final count of zero, shows that
        // the T1 insert was rolled back with it.
        ApolloWSExecutor bad = new ApolloWSExecutor(0, callback);
        bad.addStatement("INSERT INTO SYS_DEL_NOMI (ID) VALUES ('T1')");
        bad.addStatement("INSERT INTO NO_SUCH_TABLE VALUES (1)");
        bad.executeStatements();
        // The second batch inserts T2 and deletes it again, so it succeeds while leaving the table
        // with no net change.
        ApolloWSExecutor good = new ApolloWSExecutor(0, callback);
        good.addStatement("INSERT INTO SYS_DEL_NOMI (ID) VALUES ('T2')");
        good.addStatement("DELETE FROM SYS_DEL_NOMI WHERE ID = 'T2'");
        good.executeStatements();
        StubWebService.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return stats.size() == 2;
            }
        });
        // The two executors report from the background in no fixed order, so the index of the
        // failed result is found rather than assumed. If stats[0] is Success, failed is 1 and the
        // success is at index 0.
        int failed = stats.get(0).getStatus() == ApolloWS.ServiceStatus.ErrorInWebService ? 0 : 1;
        assertEquals(ApolloWS.ServiceStatus.ErrorInWebService, stats.get(failed).getStatus());
        assertEquals(ApolloWS.ServiceStatus.Success, stats.get(1 - failed).getStatus());
        // A count of 0 read straight from the server proves that T1 was never committed and that
        // T2 was removed.
        ApolloWSCursor c = new ApolloWS().executeQuery("SELECT COUNT(*) AS N FROM SYS_DEL_NOMI");
        assertTrue(c.moveToFirst());
        assertEquals(0, c.getInt(0));
    }

    @Test
    public void cursorLoaderPagesAndAppends() throws Exception {
        // The first load asks for 50 rows and gets a full page, so hasMoreData stays true.
        ApolloWSCursorLoader first = new ApolloWSCursorLoader(RuntimeEnvironment.getApplication(), "SELECT ID FROM DOCUMENTI ORDER BY ID", 50, null);
        ApolloWSCursor page = (ApolloWSCursor) first.loadInBackground();
        assertEquals(50, page.getCount());
        assertTrue(page.hasMoreData);

        // The follow-up loader asks for rows 100 to 200 and is handed the first page. Only IDs 100
        // through 120 exist in that range, so 21 rows are appended, which gives 71 rows and clears
        // hasMoreData.
        ApolloWSCursorLoader next = new ApolloWSCursorLoader(RuntimeEnvironment.getApplication(), "SELECT ID FROM DOCUMENTI ORDER BY ID", 100, 200, page);
        final List<Cursor> delivered = new ArrayList<>();
        next.registerListener(0, new android.support.v4.content.Loader.OnLoadCompleteListener<Cursor>() {
            @Override
            public void onLoadComplete(android.support.v4.content.Loader<Cursor> loader, Cursor data) {
                delivered.add(data);
            }
        });
        next.startLoading();
        StubWebService.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !delivered.isEmpty();
            }
        });
        // The identity check shows that the loader delivers the same cursor it was given, grown in
        // place, rather than a new one.
        assertTrue(delivered.get(0) == page);
        assertEquals(50 + 21, page.getCount());
        assertFalse(page.hasMoreData);
        assertTrue(page.moveToLast());
        assertEquals(120, page.getInt(page.getColumnIndexOrThrow("ID")));

        // Started again (back from another app), the loader redelivers the merged cursor, open.
        next.stopLoading();
        next.startLoading();
        // The second delivery happens during startLoading itself, with the count unchanged at 71,
        // so the merged cursor is redelivered without being fetched again or closed.
        assertEquals(2, delivered.size());
        assertFalse(page.isClosed());
        assertEquals(50 + 21, page.getCount());
    }

    /** A local copy of the remote NOMI table, as a caller of the library writes one. */
    static class LocalDB extends ApolloSQLiteDB {
        /**
         * Every instance opens the same local.db file. The version argument decides whether
         * opening it runs UpdateDBStep.
         */
        LocalDB(int version) {
            super(RuntimeEnvironment.getApplication(), "local.db", version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE NOMI (ID_NOME INTEGER PRIMARY KEY, RAGSOC TEXT)");
        }

        /**
         * The upgrade rebuilds NOMI with the FIDO and SYS_CHANGED_TS columns. The sync test shows
         * that the existing row 99 survives with a null FIDO, so reCreateTable keeps the old rows.
         */
        @Override
        protected boolean UpdateDBStep(SQLiteDatabase db, int version) {
            reCreateTable(db, "NOMI", "ID_NOME INTEGER PRIMARY KEY, RAGSOC TEXT, FIDO REAL, SYS_CHANGED_TS INTEGER");
            return true;
        }
    }

    /**
     * Configures a sync of the remote NOMI table into the local NOMI table, keyed on ID_NOME. With
     * 2 records per request, the 3 remote rows need more than one request.
     */
    static class NomiTable extends ApolloWSSyncTable {
        /**
         * Version 2 means that a file left at version 1 is upgraded as soon as this helper opens
         * it.
         */
        final LocalDB db = new LocalDB(2);

        @Override
        protected SharedPreferences getActivityPreferences() {
            return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        }

        @Override
        protected SQLiteOpenHelper getLocalDataBase() {
            return db;
        }

        @Override
        protected String getLocalTableName() {
            return "NOMI";
        }

        @Override
        protected String getRemoteSQLQuery() {
            return "SELECT ID_NOME, RAGSOC, FIDO, SYS_CHANGED_TS FROM NOMI";
        }

        @Override
        protected int getRecordsPerRequest() {
            return 2;
        }

        @Override
        protected String getKeyFieldNames() {
            return "ID_NOME";
        }
    }

    @Test
    public void syncTableChecksCountsAndDownloadsIntoSQLite() throws Exception {
        // Deleting the file and closing the version-1 helper after seeding row 99 makes
        // NomiTable's version-2 helper run the upgrade path over real data.
        RuntimeEnvironment.getApplication().deleteDatabase("local.db");
        LocalDB v1 = new LocalDB(1);
        v1.ExecuteSQL("INSERT INTO NOMI (ID_NOME, RAGSOC) VALUES (99, 'Vecchio')");
        v1.close();
        final NomiTable table = new NomiTable();
        assertEquals("Vecchio", table.db.ExecuteScalarString("SELECT RAGSOC FROM NOMI WHERE ID_NOME = 99"));
        assertEquals(0, table.db.ExecuteScalarLong("SELECT COUNT(FIDO) FROM NOMI"));
        // Ready is reached after the remote rows have been counted. With a fresh database all 3
        // remote rows are pending and the table starts out selected.
        awaitStatus(table, ApolloWSSyncTable.SyncStatus.Ready);
        assertEquals(3, table.getRecordToDownload());
        assertTrue(table.isSelected());

        table.startSync();
        awaitStatus(table, ApolloWSSyncTable.SyncStatus.SyncDone);
        // The total is 4: the 3 downloaded rows plus the local row 99, which the sync leaves in
        // place.
        assertEquals(4, table.db.ExecuteScalarLong("SELECT COUNT(*) FROM NOMI"));
        assertEquals(15000.5, table.db.ExecuteScalarFloat("SELECT FIDO FROM NOMI WHERE ID_NOME = 1"), 0.01);
        assertEquals("Verdi Forniture", table.db.ExecuteScalarString("SELECT RAGSOC FROM NOMI WHERE ID_NOME = 3"));
        ApolloWSCursor newest = new ApolloWS().executeQuery("SELECT MAX(SYS_CHANGED_TS) AS TS FROM NOMI");
        assertTrue(newest.moveToFirst());
        // The last sync date is the newest remote SYS_CHANGED_TS truncated to whole seconds plus
        // 999 ms. For example, 1234567 ms becomes 1234000 + 999 = 1234999.
        assertEquals(newest.getDate(0) / 1000 * 1000 + 999, table.getLastSyncDate().getTimeInMillis());
    }

    @Test
    public void syncRunThatUploadsARowStillDownloadsEveryChangedRow() throws Exception {
        RuntimeEnvironment.getApplication().deleteDatabase("local.db");
        final List<Object> uploaded = new ArrayList<>();
        // The overrides supply one local row, ID 99, to upload and record it instead of sending it
        // anywhere. This isolates the question of whether an upload pass cuts the download short.
        final NomiTable table = new NomiTable() {
            @Override
            public Cursor getUploadCursor() {
                MatrixCursor Result = new MatrixCursor(new String[]{"ID_NOME"});
                Result.addRow(new Object[]{99});
                return Result;
            }

            @Override
            public void doUploadCursorRowBg(ApolloWS ws, Cursor dbCursor, SQLiteDatabase dbTable) {
                uploaded.add(dbCursor.getInt(0));
            }
        };
        awaitStatus(table, ApolloWSSyncTable.SyncStatus.Ready);
        table.startSync();
        awaitStatus(table, ApolloWSSyncTable.SyncStatus.SyncDone);
        assertEquals(1, uploaded.size());
        // The database was deleted first, so all 3 rows come from the download. Row 99 was only
        // uploaded and never written locally.
        assertEquals(3, table.db.ExecuteScalarLong("SELECT COUNT(*) FROM NOMI"));
    }

    /**
     * Polls the table's status through the stub's await helper until it equals the requested
     * value.
     */
    private static void awaitStatus(final ApolloWSSyncTable table, final ApolloWSSyncTable.SyncStatus status) throws Exception {
        StubWebService.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return table.getStatus() == status;
            }
        });
    }
}
