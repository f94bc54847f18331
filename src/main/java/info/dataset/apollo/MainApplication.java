/*
 * Application-wide setup and sync management. onCreate loads the account name and type, installs a
 * global uncaught exception handler, initializes the configuration and listens for changes. The
 * static methods delegate to the instance stored in onCreate, so they work only after onCreate has
 * run. startSyncServices needs a valid configuration, creates the sync account when the device is
 * enabled, makes sure an app calendar exists, then requests a contacts and a calendar sync for
 * each permission pair granted. Turning device_enabled off instead cancels syncs and deletes the
 * account's contacts and calendar.
 */
package info.dataset.apollo;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import info.dataset.apolloapi.app.ApolloConfiguration;
import info.dataset.apolloapi.app.ApolloExceptionHandler;
import info.dataset.commonlib.cl_Utils;

import java.util.Objects;
import java.util.TimeZone;

public class MainApplication extends Application {

    public static final String lTAG = "MainApplication";
    public static final int LOADER_QUERY_START_RANGE = 2000;
    public static final int LOADER_QUERY_PARAM_START_RANGE = 4000;
    public static final int LOADER_QUERY_PROVIDER_START_RANGE = 2000;
    /**
     * Filled from string resources in onCreate; null before then. They identify both the sync
     * account and the rows the app owns in the contacts and calendar providers.
     */
    public static String ACCOUNT_TYPE;
    public static String ACCOUNT_NAME;
    /**
     * Set in onCreate; each static accessor below dereferences it.
     */
    @SuppressLint("StaticFieldLeak") private static MainApplication mCurrentInstance;
    @SuppressLint("StaticFieldLeak") private static Context mContext = null;

    public static Context getContext() {
        return mContext;
    }

    public static void startSyncServices(boolean startImmediately) {
        mCurrentInstance._startSyncServices(startImmediately);
    }

    /**
     * Returns 0 when no calendar for the app account exists or the query fails.
     */
    public static long getApolloCalendarId() {
        return mCurrentInstance._getApolloCalendarId();
    }

    public static Resources getAppResources() {
        return mCurrentInstance.getResources();
    }

    @Override
    public void onCreate() {
        // Read before anything else in onCreate so later setup and the listeners already see the
        // account identifiers.
        ACCOUNT_TYPE = getResources().getString(R.string.app_account_type);
        ACCOUNT_NAME = getResources().getString(R.string.app_account_name);
        super.onCreate();
        mCurrentInstance = this;
        Thread.setDefaultUncaughtExceptionHandler(new ApolloExceptionHandler(getResources().getString(R.string.app_name), cl_Utils.getAppVersion(this)));
        mContext = getApplicationContext();
        // Initialized before the listener is registered and before any static call reads
        // configuration values.
        ApolloConfiguration.Initialize(mContext);
        ApolloConfiguration.registerChangeListener(settingsChange);
    }

    /**
     * Returns null without the GET_ACCOUNTS permission, without an account manager or with no
     * account of the app type; when several exist, the first is used.
     */
    private Account _getSyncAccount() {
        Account result = null;

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED) {
            AccountManager accountManager = (AccountManager) getApplicationContext().getSystemService(ACCOUNT_SERVICE);
            if (accountManager != null) {
                Account[] mAccounts = accountManager.getAccountsByType(ACCOUNT_TYPE);
                if (mAccounts.length > 0) {
                    result = mAccounts[0];
                }
            }
        }
        return result;
    }

    /**
     * Runs only while the device is enabled and no account exists. Automatic sync for contacts and
     * calendar is switched on only if adding the account succeeds; a failed add leaves no account,
     * so _startSyncServices then requests nothing.
     */
    private void _checkCreateSyncAccount() {
        if (ApolloConfiguration.getDeviceEnabled()) {
            if (_getSyncAccount() == null) {
                Log.d(lTAG, "Creating Account");
                Account account = new Account(ACCOUNT_NAME, ACCOUNT_TYPE);
                AccountManager accountManager = (AccountManager) getApplicationContext().getSystemService(ACCOUNT_SERVICE);
                if (accountManager != null) {
                    if (accountManager.addAccountExplicitly(account, "irmfda", null)) {
                        ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true);
                        ContentResolver.setSyncAutomatically(account, CalendarContract.AUTHORITY, true);
                    }
                }
            }
        }
    }

    private void _checkCreateApolloCalendar() {
        // 0 is the "not found" value from _getApolloCalendarId, so a calendar is created only when
        // none exists for the account.
        if (getApolloCalendarId() == 0) {
            _createApolloCalendar();
        }
    }

    private void _createApolloCalendar() {

        Log.d(lTAG, "Creating Calendar...");
        try {
            Uri insertCalendarUri = CalendarContract.Calendars.CONTENT_URI;
            // The Android calendar provider accepts a new calendar only from a sync adapter, so
            // the URI carries CALLER_IS_SYNCADAPTER together with the owning account's name and
            // type.
            insertCalendarUri = insertCalendarUri.buildUpon()
                    .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                    .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, ACCOUNT_TYPE)
                    .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, ACCOUNT_NAME)
                    .build();
            ContentValues val = new ContentValues();
            val.put(CalendarContract.Calendars.NAME, "Apollo");
            val.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Agenda Apollo");
            val.put(CalendarContract.Calendars.ACCOUNT_TYPE, ACCOUNT_TYPE);
            val.put(CalendarContract.Calendars.ACCOUNT_NAME, ACCOUNT_NAME);
            val.put(CalendarContract.Calendars.OWNER_ACCOUNT, ACCOUNT_NAME);
            val.put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, TimeZone.getDefault().getID());
            val.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
            // Read-only access level, so calendar apps show the synced events but do not offer to
            // edit them.
            val.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_READ);
            this.getContentResolver().insert(insertCalendarUri, val);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (this.getApolloCalendarId() != 0) {
            Log.d(lTAG, "Calendar Created.");
        }
    }

    /**
     * Selects the _id of calendars owned by the app account and takes the first row. The cursor is
     * closed in finally even if reading fails, and any exception leaves the result at 0.
     */
    private long _getApolloCalendarId() {
        long calendarId = 0;
        try {
            Uri selectUri = Uri.parse(CalendarContract.Calendars.CONTENT_URI.toString());
            String[] fields = new String[]{"_id"};
            String filter = "account_type = ? AND account_name = ? ";
            String[] filterValues = new String[]{ACCOUNT_TYPE, ACCOUNT_NAME};

            Cursor results = this.getContentResolver().query(selectUri, fields, filter, filterValues, null);
            if (results != null) {
                try {
                    if (results.moveToNext()) {
                        calendarId = results.getLong(0);
                    }
                } finally {
                    results.close();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return calendarId;
    }

    private void _deleteApolloCalendar(long calendarID) {
        try {
            Log.d(lTAG, "Deleting Calendar.");
            // Without WRITE_CALENDAR nothing is deleted and nothing is reported.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
                this.getContentResolver().delete(
                        CalendarContract.Calendars.CONTENT_URI,
                        CalendarContract.Calendars._ID + " = ? ",
                        new String[]{String.valueOf(calendarID)}
                );
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Does nothing when no account is found. Otherwise pending syncs are cancelled first so they
     * do not refill the data being deleted. Each data set is cleared only when both of its read
     * and write permissions are granted: its last-sync time is reset to 0 so the next sync starts
     * over, and the deletion runs on the thread pool, off the calling thread.
     */
    private void _clearAccountData() {
        Account account = _getSyncAccount();
        if (account != null) {
            _canelSyncServices();
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                SettingsActivity.setLastContactSync(0);
                new AsyncTask<String, Void, String>() {
                    @Override
                    protected String doInBackground(String... params) {
                        Log.d(lTAG, "Deleting Contacts...");
                        String where = ContactsContract.RawContacts.ACCOUNT_TYPE + " = ? AND " + ContactsContract.RawContacts.ACCOUNT_NAME + " = ? ";
                        String[] args = new String[]{ACCOUNT_TYPE, ACCOUNT_NAME};

                        // The sync adapter flag makes the provider remove the raw contacts instead
                        // of only marking them deleted; delCount is logged.
                        int delCount = MainApplication.this.getContentResolver().delete(
                                ContactsContract.RawContacts.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build(),
                                where,
                                args
                        );
                        Log.d(lTAG, delCount + " contacts deleted.");
                        return null;
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
            }
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
                SettingsActivity.setLastCalendarSync(0);
                new AsyncTask<String, Void, String>() {
                    @Override
                    protected String doInBackground(String... params) {

                        //Clearing Calendar Events
                        Log.d(lTAG, "Deleting calendar...");
                        // Re-reads the id on the background thread; 0 means there is no calendar
                        // to delete.
                        long calendarID = getApolloCalendarId();
                        if (calendarID != 0) {
                            _deleteApolloCalendar(calendarID);
                        }
                        Log.d(lTAG, "Calendar deleted");

                        return null;
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
            }
        }
    }

    /**
     * Each step depends on the one before: no valid configuration means no account, and no account
     * means no calendar and no sync requests. The calendar is ensured even without calendar
     * permission, in which case creation fails quietly. startImmediately adds the expedited extra
     * to both requests.
     */
    private void _startSyncServices(boolean startImmediately) {
        if (ApolloConfiguration.isConfigurationValid()) {

            _checkCreateSyncAccount();

            Account account = _getSyncAccount();
            if (account != null) {
                _checkCreateApolloCalendar();

                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                    Bundle extras = new Bundle();
                    if (startImmediately) {
                        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
                    }
                    Log.d(lTAG, "Sync Contact Requested.");
                    ContentResolver.requestSync(account, ContactsContract.AUTHORITY, extras);
                }
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
                    Bundle extras = new Bundle();
                    if (startImmediately) {
                        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
                    }
                    Log.d(lTAG, "Sync Calendar Requested.");
                    ContentResolver.requestSync(account, CalendarContract.AUTHORITY, extras);
                }
            }
        }
    }

    /**
     * Cancels pending syncs for each authority whose read and write permissions are both granted;
     * does nothing without an account.
     */
    private void _canelSyncServices() {
        Account account = _getSyncAccount();
        if (account != null) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                Log.d(lTAG, "Canceling Pending Sync Contacts...");
                ContentResolver.cancelSync(account, ContactsContract.AUTHORITY);
            }
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
                Log.d(lTAG, "Canceling Pending Sync Calendar...");
                ContentResolver.cancelSync(account, CalendarContract.AUTHORITY);
            }
        }
    }

    /**
     * Reacts only to device_enabled. Enabling starts an expedited sync, which also creates the
     * account and calendar if needed; disabling clears the account's contacts and calendar.
     */
    private ApolloConfiguration.OnConfigChangeListener settingsChange = new ApolloConfiguration.OnConfigChangeListener() {
        @Override
        public void onChange(String key) {
            if (Objects.equals(key, "device_enabled")) {
                if (ApolloConfiguration.getDeviceEnabled()) {
                    //If Enabled Device Then Start a Sync
                    Log.d(lTAG, "Device has been enabled. Start Sync Request");
                    _startSyncServices(true);
                } else {
                    //Clear Account Related Data
                    Log.d(lTAG, "Device has been disabled. Clear Account Data.");
                    _clearAccountData();
                }
            }
        }
    };
}
