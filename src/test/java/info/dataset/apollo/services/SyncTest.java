/*
 * Runs the contacts and calendar sync adapters, the drawer refresh and the device status poll
 * against stub device providers and the web service stub, then checks what landed in the device
 * tables. The stub and its database exist once per test JVM, so every test that edits server rows
 * with execute undoes them in a finally block. Two tests set the last sync time just past a whole
 * second and change a row later in that same second, checking that the sync still fetches it. Each
 * test grants only the permissions its scenario needs.
 */
package info.dataset.apollo.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.support.design.widget.NavigationView;

import info.dataset.apollo.MainActivity;
import info.dataset.apollo.MainApplication;
import info.dataset.apollo.R;
import info.dataset.apollo.SettingsActivity;
import info.dataset.apollo.StubWebService;
import info.dataset.apolloapi.app.ApolloConfiguration;
import info.dataset.apolloapi.data.ApolloWS;
import info.dataset.apolloapi.data.ApolloWSStatusInfo;
import info.dataset.apolloapi.data.ApolloWSStatusTask;

import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    /**
     * The account, contacts and calendar permissions that the calendar and disable tests grant up
     * front.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR};

    private ContentResolver resolver;

    @Before
    public void setUp() throws Exception {
        StubWebService.configure("mario", "mario123");
        // Puts the stub contacts and calendar providers in place of the device's before each test.
        StubWebService.registerDeviceProviders();
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    private static Account account() {
        return new Account(MainApplication.ACCOUNT_NAME, MainApplication.ACCOUNT_TYPE);
    }

    private int count(android.net.Uri uri, String where, String... args) {
        // Calling with no arguments passes null selection arguments.
        try (Cursor c = resolver.query(uri, null, where, args.length == 0 ? null : args, null)) {
            return c.getCount();
        }
    }

    private String dataValue(String sourceId, String sync1) {
        try (Cursor c = resolver.query(ContactsContract.Data.CONTENT_URI, null,
                "data_sync1 = ? AND raw_contact_id IN (SELECT _id FROM raw_contacts WHERE sourceid = ?)", new String[]{sync1, sourceId}, null)) {
            // Finds a data row by its data_sync1 key within the raw contact whose sourceid
            // matches, or returns null when there is none.
            return c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow("data1")) : null;
        }
    }

    private static void execute(String... statements) {
        ApolloWS ws = new ApolloWS();
        ws.executeStatements(Arrays.asList(statements));
        // Fails at once unless the server reports success, so later assertions never run on
        // half-applied changes.
        assertEquals(ApolloWS.ServiceStatus.Success, ws.getStatistics().getStatus());
    }

    @Test
    public void drawerRefreshCreatesAccountAndCalendarAndRequestsSyncs() {
        try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
            android.view.MenuItem refresh = ((NavigationView) c.get().findViewById(R.id.nav_main)).getMenu().findItem(R.id.nav_refresh);
            c.get().onNavigationItemSelected(refresh);
            // Without permissions, the refresh only shows a dialog explaining why account access
            // is needed.
            assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("accedere agli account"));

            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS,
                    Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
            // With the account and contacts permissions granted, the refresh starts syncing and
            // shows the toast. The calendar permissions are still missing, so a dialog about the
            // calendar follows.
            c.get().onNavigationItemSelected(refresh);
            assertEquals("Sincronizzazione Avviata", ShadowToast.getTextOfLatestToast());
            assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("calendario"));
            // Exactly one account of the app's type exists and a calendar id is set. The contacts
            // sync was requested as expedited, while no calendar sync was requested.
            assertEquals(1, AccountManager.get(RuntimeEnvironment.getApplication()).getAccountsByType(MainApplication.ACCOUNT_TYPE).length);
            assertTrue(MainApplication.getApolloCalendarId() != 0);
            ShadowContentResolver.Status contacts = ShadowContentResolver.getStatus(account(), ContactsContract.AUTHORITY);
            assertTrue(contacts.syncRequests > 0);
            assertTrue(contacts.syncExtras.getBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED));
            assertEquals(0, ShadowContentResolver.getStatus(account(), CalendarContract.AUTHORITY).syncRequests);
        }
    }

    @Test
    public void contactsSyncAddsUpdatesAndRemovesContacts() throws Exception {
        // Binding with the sync adapter action must return a binder.
        assertNotNull(Robolectric.setupService(ContactsSyncService.class).onBind(new Intent("android.content.SyncAdapter")));
        ContactsSyncAdapter adapter = new ContactsSyncAdapter(RuntimeEnvironment.getApplication(), true);
        ContentProviderClient client = resolver.acquireContentProviderClient(ContactsContract.AUTHORITY);
        adapter.onPerformSync(account(), new Bundle(), ContactsContract.AUTHORITY, client, new SyncResult());

        // The seed gives five raw contacts. Each is found by sourceid, such as {1} or {1-1}, and
        // each of its data rows by the data_sync1 key.
        assertEquals(5, count(ContactsContract.RawContacts.CONTENT_URI, null));
        assertEquals("Rossi Impianti Srl", nameOf("{1}"));
        assertEquals("021234567", dataValue("{1}", "T1"));
        assertEquals("+393331112222", dataValue("{1}", "T2"));
        assertEquals("info@rossi.example", dataValue("{1}", "E1"));
        assertEquals("www.rossi.example", dataValue("{1}", "U1"));
        assertEquals("Cantiere Lodi", postalLabel("{1}", "P2"));
        assertEquals("+393471234567", dataValue("{1-1}", "C1"));
        // A successful run stores the last sync time, and the next run must move it forward.
        long lastSync = SettingsActivity.getLastContactSync();
        assertTrue(lastSync > 0);

        try {
            // Renames Bianchi with a fresh change timestamp and lists id 3 as deleted, so the next
            // sync must update {2} and remove {3}.
            execute("UPDATE NOMI SET RAGSOC = 'Bianchi Edilizia SpA', SYS_CHANGED_TS = CURRENT_TIMESTAMP WHERE ID_NOME = 2",
                    "INSERT INTO SYS_DEL_NOMI (ID) VALUES ('3')");
            adapter.onPerformSync(account(), new Bundle(), ContactsContract.AUTHORITY, client, new SyncResult());
            assertEquals("Bianchi Edilizia SpA", nameOf("{2}"));
            assertEquals(0, count(ContactsContract.RawContacts.CONTENT_URI, "sourceid = ?", "{3}"));
            assertTrue(SettingsActivity.getLastContactSync() > lastSync);
        } finally {
            // Restores the shared database for later tests, even when an assertion fails.
            execute("UPDATE NOMI SET RAGSOC = 'Bianchi Costruzioni SpA' WHERE ID_NOME = 2", "DELETE FROM SYS_DEL_NOMI");
        }
    }

    @Test
    public void contactsSyncAfterALastSyncUnder100msFetchesALaterChangeInThatSecond() throws Exception {
        Calendar lastSync = Calendar.getInstance();
        lastSync.set(2030, Calendar.JANUARY, 2, 10, 0, 0);
        lastSync.set(Calendar.MILLISECOND, 45);
        // The last sync is 45 ms past a whole second. The change is stamped 300 ms past that same
        // second, 255 ms later, and must still be fetched.
        SettingsActivity.setLastContactSync(lastSync.getTimeInMillis());
        try {
            execute("UPDATE NOMI SET RAGSOC = 'Bianchi Edilizia SpA', SYS_CHANGED_TS = '01/02/2030 10:00:00.300' WHERE ID_NOME = 2");
            new ContactsSyncAdapter(RuntimeEnvironment.getApplication(), true).onPerformSync(account(), new Bundle(), ContactsContract.AUTHORITY,
                    resolver.acquireContentProviderClient(ContactsContract.AUTHORITY), new SyncResult());
            assertEquals("Bianchi Edilizia SpA", nameOf("{2}"));
        } finally {
            // Resets the change timestamp to now as well as restoring the name.
            execute("UPDATE NOMI SET RAGSOC = 'Bianchi Costruzioni SpA', SYS_CHANGED_TS = CURRENT_TIMESTAMP WHERE ID_NOME = 2");
        }
    }

    private String nameOf(String sourceId) {
        try (Cursor c = resolver.query(ContactsContract.Data.CONTENT_URI, null,
                "mimetype = ? AND raw_contact_id IN (SELECT _id FROM raw_contacts WHERE sourceid = ?)",
                new String[]{ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, sourceId}, null)) {
            return c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow("data1")) : null;
        }
    }

    private String postalLabel(String sourceId, String sync1) {
        try (Cursor c = resolver.query(ContactsContract.Data.CONTENT_URI, null,
                "data_sync1 = ? AND raw_contact_id IN (SELECT _id FROM raw_contacts WHERE sourceid = ?)", new String[]{sync1, sourceId}, null)) {
            return c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredPostal.LABEL)) : null;
        }
    }

    @Test
    public void calendarSyncCreatesEventsWithRemindersAndDeletesCancelled() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        MainApplication.startSyncServices(false);
        assertNotNull(Robolectric.setupService(CalendarSyncService.class).onBind(new Intent("android.content.SyncAdapter")));
        CalendarSyncAdapter adapter = new CalendarSyncAdapter(RuntimeEnvironment.getApplication(), true);
        ContentProviderClient client = resolver.acquireContentProviderClient(CalendarContract.AUTHORITY);
        adapter.onPerformSync(account(), new Bundle(), CalendarContract.AUTHORITY, client, new SyncResult());

        // The two seeded appointments become two events.
        assertEquals(2, count(CalendarContract.Events.CONTENT_URI, null));
        try (Cursor c = resolver.query(CalendarContract.Events.CONTENT_URI, null, "_sync_id = '{2}'", null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Riunione commerciale", c.getString(c.getColumnIndexOrThrow("title")));
            // An all-day appointment is stored in UTC, from midnight of its date (two days after
            // local today) to the next midnight, 86400000 ms later.
            assertEquals(1, c.getInt(c.getColumnIndexOrThrow("allDay")));
            // All day on the appointment's date (two days from now): UTC midnight to UTC midnight.
            Calendar day = Calendar.getInstance();
            day.add(Calendar.DAY_OF_MONTH, 2);
            Calendar start = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            start.clear();
            start.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
            assertEquals(start.getTimeInMillis(), c.getLong(c.getColumnIndexOrThrow("dtstart")));
            assertEquals(start.getTimeInMillis() + 86400000L, c.getLong(c.getColumnIndexOrThrow("dtend")));
            assertEquals("UTC", c.getString(c.getColumnIndexOrThrow("eventTimezone")));
        }
        // Each event gets one reminder set 60 minutes ahead.
        assertEquals(2, count(CalendarContract.Reminders.CONTENT_URI, "minutes = 60"));
        assertTrue(SettingsActivity.getLastCalendarSync() > 0);

        try {
            // Listing appointment 1 as deleted removes its event and its reminder with it, leaving
            // one reminder.
            execute("INSERT INTO SYS_DEL_APPUNTAMENTI (ID) VALUES (1)");
            adapter.onPerformSync(account(), new Bundle(), CalendarContract.AUTHORITY, client, new SyncResult());
            assertEquals(0, count(CalendarContract.Events.CONTENT_URI, "_sync_id = '{1}'"));
            assertEquals(1, count(CalendarContract.Reminders.CONTENT_URI, null));
        } finally {
            execute("DELETE FROM SYS_DEL_APPUNTAMENTI");
        }
    }

    @Test
    public void calendarSyncAfterALastSyncUnder100msFetchesALaterChangeInThatSecond() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        MainApplication.startSyncServices(false);
        Calendar lastSync = Calendar.getInstance();
        lastSync.set(2030, Calendar.JANUARY, 2, 10, 0, 0);
        lastSync.set(Calendar.MILLISECOND, 45);
        // This is the same timing case as the contacts test: the last sync is 45 ms past a second
        // and the change 300 ms past it.
        SettingsActivity.setLastCalendarSync(lastSync.getTimeInMillis());
        try {
            execute("UPDATE APPUNTAMENTI SET SYS_CHANGED_TS = '01/02/2030 10:00:00.300' WHERE ID = 1");
            new CalendarSyncAdapter(RuntimeEnvironment.getApplication(), true).onPerformSync(account(), new Bundle(), CalendarContract.AUTHORITY,
                    resolver.acquireContentProviderClient(CalendarContract.AUTHORITY), new SyncResult());
            assertEquals(1, count(CalendarContract.Events.CONTENT_URI, "_sync_id = '{1}'"));
        } finally {
            execute("UPDATE APPUNTAMENTI SET SYS_CHANGED_TS = CURRENT_TIMESTAMP WHERE ID = 1");
        }
    }

    @Test
    public void authenticatorServiceBinds() {
        // Binding with the authenticator action must return a binder.
        assertNotNull(Robolectric.setupService(ApolloAuthenticatorService.class).onBind(new Intent("android.accounts.AccountAuthenticator")));
    }

    @Test
    public void disabledDeviceClearsAccountDataAndEnablingRequestsSync() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        MainApplication.startSyncServices(false);
        // A first sync fills in contacts, so the clearing below has something to remove.
        new ContactsSyncAdapter(RuntimeEnvironment.getApplication(), true).onPerformSync(account(), new Bundle(),
                ContactsContract.AUTHORITY, resolver.acquireContentProviderClient(ContactsContract.AUTHORITY), new SyncResult());
        assertTrue(count(ContactsContract.RawContacts.CONTENT_URI, null) > 0);

        // The stub enabled only StubWebService.DEVICE_ID, so with this id the status poll finds
        // the device disabled.
        android.provider.Settings.Secure.putString(resolver, android.provider.Settings.Secure.ANDROID_ID, "disabled-device");
        ApolloWSStatusTask task = new ApolloWSStatusTask();
        // Starts the poll with 500 and an empty callback, because the test watches the device
        // tables rather than the result.
        task.Start(500, new ApolloWSStatusTask.NotifyResult() {
            @Override
            public void onWSStatusResult(ApolloWSStatusInfo info) {
            }
        });
        try {
            StubWebService.await(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return count(ContactsContract.RawContacts.CONTENT_URI, null) == 0
                            && count(CalendarContract.Calendars.CONTENT_URI, null) == 0;
                }
            });
        } finally {
            // Stopping in finally keeps the poller from running on into later tests, even after a
            // timeout.
            task.Stop();
        }
        // Clearing the account data also resets the last contact sync time to 0.
        assertEquals(0, SettingsActivity.getLastContactSync());

        int before = ShadowContentResolver.getStatus(account(), ContactsContract.AUTHORITY).syncRequests;
        // Enabling the device again requests exactly one more expedited contacts sync and sets a
        // calendar id again.
        ApolloConfiguration.setDeviceEnabled(true);
        ShadowContentResolver.Status contacts = ShadowContentResolver.getStatus(account(), ContactsContract.AUTHORITY);
        assertEquals(before + 1, contacts.syncRequests);
        assertTrue(contacts.syncExtras.getBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED));
        assertTrue(MainApplication.getApolloCalendarId() != 0);
    }
}
