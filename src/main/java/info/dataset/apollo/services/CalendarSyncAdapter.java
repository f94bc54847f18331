/*
 * Pulls changed appointment rows from a remote web service with a SQL query built from the stored
 * last-sync time, and mirrors them into one local calendar through the calendar provider.
 * onPerformSync builds the query and calls SyncCalendarItems, which walks the result cursor, looks
 * up each row's local event by its sync id, and queues delete, insert or update operations plus
 * reminder changes, applying them in batches. The newest change timestamp seen is returned and
 * stored as the next starting point only when no row failed. onSyncCanceled sets a volatile flag
 * that the row loop and the final save both check.
 */
package info.dataset.apollo.services;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.text.TextUtils;
import android.util.Log;

import info.dataset.apollo.MainApplication;
import info.dataset.apollo.SettingsActivity;
import info.dataset.apolloapi.app.ApolloConfiguration;
import info.dataset.apolloapi.data.ApolloWS;
import info.dataset.apolloapi.data.ApolloWSCursor;
import info.dataset.apolloapi.data.ApolloWSStatistics;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/*************************************************************************************************
 *
 * Sync Remote Calendar items with our Dedicated Calendar (sync only Appointments).
 *
 ************************************************************************************************/
class CalendarSyncAdapter extends AbstractThreadedSyncAdapter {

    private static final String lTAG = "CalendarSyncAdapter";
    /**
     * One web-service client is built per adapter and reused for the query and the keep-alive
     * pings of every sync.
     */
    private ApolloWS ws;
    /**
     * Written by onSyncCanceled on another thread and read in the row loop; volatile so the loop
     * sees the change without locking. Reset to false at the start of each sync.
     */
    private volatile boolean mCanceled;
    // const
    private static final int MAX_DAYS_TO_SYNC = 60; // Sync appointments dated within the last 60 days
    /**
     * Reminder lead time for events with a time of day; EVENT_ALL_DAY_REMINDER_MINUTES is used
     * when the time part is local midnight.
     */
    private static final int EVENT_REMINDER_MINUTES = 60;
    /**
     * Length given to timed events, since rows carry only a start: a 09:00 start ends at 10:00.
     */
    private static final int EVENT_DURATION_MINUTES = 60;
    // All-day event reminder (minutes before the start)
    private static final int EVENT_ALL_DAY_REMINDER_MINUTES = 60;

    /**
     * Runs the base constructor first, then builds the web-service client used by all later syncs.
     */
    CalendarSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);

        // Prepare the WebService
        ws = new ApolloWS();
    }

    /**
     * Each run rebuilds the remote query from the stored last-sync time and stores a new time only
     * when the run was not canceled and finished without failures.
     */
    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        // currentLastSync is the stored starting point; lastSync collects the new one and is set
        // to -1 once a step fails so it is not saved.
        long currentLastSync = 0;
        long lastSync = 0;
        Calendar cl;
        String dateSync;
        String timeSync;
        String timeWhere;

        mCanceled = false;

        Log.d(lTAG, "Sync Started");

        try {
            // Get last sync
            currentLastSync = SettingsActivity.getLastCalendarSync();

            cl = Calendar.getInstance();
            cl.setTimeInMillis(currentLastSync);

            // Builds month/day/year text from the stored millis in the device's zone;
            // Calendar.MONTH is 0-based, hence the +1. Hours, minutes and seconds are not
            // zero-padded while milliseconds are: day 5 of month index 2 at 14:07:09.045 gives
            // '3/5/Y 14:7:9.045', with Y the four-digit year.
            dateSync = (cl.get(Calendar.MONTH) + 1) + "/" + (cl.get(Calendar.DAY_OF_MONTH)) + "/" + (cl.get(Calendar.YEAR));
            timeSync = (cl.get(Calendar.HOUR_OF_DAY)) + ":" + (cl.get(Calendar.MINUTE)) + ":" + (cl.get(Calendar.SECOND)) + "." + String.format(Locale.US, "%03d", cl.get(Calendar.MILLISECOND));
            // Wrapped in single quotes so it drops into the SQL text as a literal, used by the
            // WHERE clause of both SELECTs.
            timeWhere = "'" + dateSync + " " + timeSync + "'";

            Log.d(lTAG, "Get records with SYS_CHANGED_TS > " + timeWhere);

            String query;
            long syncOpTime;

            if (!mCanceled) {

                // The first SELECT returns changed rows of the operator joins, taking a row's
                // change time as the later of its own and its linked record's; rows whose operator
                // user differs from the configured web-service user come back with FLAG_DELETED
                // 'S' so they are removed locally. The second SELECT returns ids from the deletion
                // table, all flagged 'S', with null fields. Doubling single quotes keeps the user
                // name inside its SQL literal, and MAX_DAYS_TO_SYNC limits the first part to
                // recent dates.
                query = "SELECT\n" +
                        "  A.ID AS APPOINTMENT_ID,\n" +
                        "  IIF (UPPER(O.USER_NAME) IS DISTINCT FROM '" + ApolloConfiguration.getWSUserName().toUpperCase().replace("'", "''") + "', 'S','N') AS FLAG_DELETED,\n" +
                        "  IIF (COALESCE(D.SYS_CHANGED_TS,'01/01/0001') > A.SYS_CHANGED_TS, D.SYS_CHANGED_TS, A.SYS_CHANGED_TS) AS SYS_CHANGED_TS,\n" +
                        "  A.DATA,\n" +
                        "  A.ORA,\n" +
                        "  IIF (D.NUMERO IS NOT NULL, 'Ch.' || CAST(NUMERO AS VARCHAR(10)) || ' - ' || N.RAGSOC, A.OGGETTO) AS DISPLAY_NAME,\n" +
                        "  COALESCE(A.NOTE, SUBSTRING(D.ANNOTAZIONI FROM 1 FOR 4096)) AS DESCRIZIONE,\n" +
                        "  IIF (D.IDDESTINAZIONE IS NULL, 'Sede Legale', DS.DESCRIZIONE) AS DESCR_LOCATION,\n" +
                        "  IIF (D.IDDESTINAZIONE IS NULL, N.INDIRIZZO, DS.INDIRIZZO) AS INDIRIZZO,\n" +
                        "  IIF (D.IDDESTINAZIONE IS NULL, N.CAP, DS.CAP) AS CAP,\n" +
                        "  IIF (D.IDDESTINAZIONE IS NULL, N.CITTA, DS.CITTA) AS CITTA,\n" +
                        "  IIF (D.IDDESTINAZIONE IS NULL, N.PROVINCIA, DS.PROVINCIA) AS PROVINCIA,\n" +
                        "  IIF (D.IDDESTINAZIONE IS NULL, N.COD_NAZIONE, DS.NAZIONE) AS COD_NAZIONE\n" +
                        "FROM\n" +
                        "  OPERATORI O\n" +
                        "  LEFT JOIN APPUNTAMENTI A ON (A.COD_OPERATORE = O.CODICE)\n" +
                        "  LEFT JOIN DOCUMENTI D ON (D.ID = A.ID_CHIAMATA)\n" +
                        "  LEFT JOIN DESTINAZIONI DS ON (DS.ID = D.IDDESTINAZIONE)\n" +
                        "  LEFT JOIN NOMI N ON (N.CODICE = D.COD_NOME_D)\n" +
                        "WHERE\n" +
                        "  IIF (COALESCE(D.SYS_CHANGED_TS,'01/01/0001') > A.SYS_CHANGED_TS, D.SYS_CHANGED_TS, A.SYS_CHANGED_TS) > " + timeWhere + "  AND A.DATA > (CURRENT_DATE - " + MAX_DAYS_TO_SYNC + ")\n" +
                        "UNION ALL\n" +
                        "SELECT\n" +
                        "  ID AS APPINTMENT_ID,\n" +
                        "  'S' AS FLAG_DELETED,\n" +
                        "  SYS_CHANGED_TS,\n" +
                        "  NULL AS DATA,\n" +
                        "  NULL AS ORA,\n" +
                        "  NULL AS DISPLAY_NAME,\n" +
                        "  NULL AS DESCRIZIONE,\n" +
                        "  NULL AS DESCR_LOCATION,\n" +
                        "  NULL AS INDIRIZZO,\n" +
                        "  NULL AS CAP,\n" +
                        "  NULL AS CITTA,\n" +
                        "  NULL AS PROVINCIA,\n" +
                        "  NULL AS COD_NAZIONE\n" +
                        "FROM\n" +
                        "  SYS_DEL_APPUNTAMENTI\n" +
                        "WHERE\n" +
                        "  SYS_CHANGED_TS > " + timeWhere;

                // Sync Appointments
                syncOpTime = SyncCalendarItems(provider, query, "Appuntamenti / Chiamate");
                // A negative result marks a failure; lastSync then stays -1 so the saving step
                // below skips it.
                if (syncOpTime < 0) {
                    lastSync = -1;
                }
                if (lastSync >= 0) {
                    // lastSync is still 0 at this point, so it simply becomes syncOpTime.
                    lastSync = Math.max(syncOpTime, lastSync);
                }
            }

        } catch (Exception Ex) {
            // An exception escaping to here leaves lastSync at 0, so nothing is stored below.
            Ex.printStackTrace();
        }

        if (!mCanceled) {
            // Only a positive time is stored: 0 comes from a run with no rows or no usable
            // calendar, so the old value stays as well.
            if (lastSync > 0) {
                // On errors the last sync time is kept, so the same job is repeated on the next sync.
                SettingsActivity.setLastCalendarSync(lastSync);
            }
        } else {
            Log.i(lTAG, "Sync Canceled.");
        }

        Log.d(lTAG, "Sync Terminated");
    }

    @Override
    public void onSyncCanceled() {
        super.onSyncCanceled();
        // Only sets the flag; the row loop and the final save check it, and batches already
        // applied are kept.
        mCanceled = true;
    }


    /**
     * Returns the largest SYS_CHANGED_TS among processed rows, 0 when there are none, or -1 when
     * the query fails or any row or batch throws. Operations gather in opList and are applied
     * every 100 rows and once more after the loop.
     */
    private long SyncCalendarItems(ContentProviderClient provider, String remoteQuery, String syncInfo) throws RemoteException, OperationApplicationException {

        long Result = 0;
        boolean readyToGo = true;

        // Execute Remote Query

        Log.d(lTAG, "Sync " + syncInfo + "...");

        Log.d(lTAG, "Executing Remote Query (" + ApolloWS.getWebserviceUrl() + ")...");

        // The statistics read next describe this call; only a Success status lets the rows be
        // used.
        ApolloWSCursor c = ws.executeQuery(remoteQuery);

        ApolloWSStatistics wsStat = ws.getStatistics();

        readyToGo = (wsStat.getStatus() == ApolloWS.ServiceStatus.Success);

        if (readyToGo) {

            Log.d(lTAG, "Remote Query executed : " + wsStat.toString(" - ") + c.toString());

            ArrayList<ContentProviderOperation> opList = new ArrayList<ContentProviderOperation>();
            // An id of 0 means no dedicated calendar; then nothing is touched and the result stays
            // 0, so the stored time does not move.
            long CalendarID = MainApplication.getApolloCalendarId();

            if (CalendarID == 0) {
                Log.d(lTAG, "Missing Calendar cannot Sync.");
                readyToGo = false;
            }

            if (readyToGo) {

                if (c.getCount() == 0)
                    Log.d(lTAG, "Nothing to Sync.");

                // The cancel flag is checked before each row, so a cancel lets the current row
                // finish and the operations already queued are still applied below.
                while (c.moveToNext() && (!mCanceled)) {

                    try {
                        // Position is 0-based, so the ping fires at positions 199, 399, ... while
                        // handling the 200th, 400th row.
                        if (((c.getPosition() + 1) % 200) == 0) {
                            Log.d(lTAG, "Executing Webservice ping (To keep Sync alive).");
                            ws.ping();
                        }

                        // getCValue turns blank text into null, so a missing flag counts as not
                        // deleted.
                        boolean apolloDeletedFlag = Objects.equals(getCValue(c, "FLAG_DELETED"), "S");
                        // Braces wrap the remote id to form the _SYNC_ID stored on the event, e.g.
                        // id 42 becomes '{42}'; getEventId searches by this exact text.
                        String targetEventId = "{" + getCValue(c, "APPOINTMENT_ID") + "}";
                        String apolloDisplayName = getCValue(c, "DISPLAY_NAME");
                        String apolloText = getCValue(c, "DESCRIZIONE");
                        String apolloLocation = null;

                        // The location is built only when an address is present, appending each
                        // non-empty part: address A, postcode P, city C and province R give 'A P C
                        // (R)'. Without an address it stays null even if the other parts exist.
                        if (TextUtils.isEmpty(getCValue(c, "INDIRIZZO")) == false) {
                            apolloLocation = getCValue(c, "INDIRIZZO");
                            if (TextUtils.isEmpty(getCValue(c, "CAP")) == false)
                                apolloLocation += " " + getCValue(c, "CAP");
                            if (TextUtils.isEmpty(getCValue(c, "CITTA")) == false)
                                apolloLocation += " " + getCValue(c, "CITTA");
                            if (TextUtils.isEmpty(getCValue(c, "PROVINCIA")) == false)
                                apolloLocation += " (" + getCValue(c, "PROVINCIA") + ")";
                        }

                        // Compute Event Date

                        Calendar apolloDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                        // The epoch value is the sum of the DATA and ORA column values; its time
                        // part later decides, through isTimeSet, whether the event is timed or
                        // all-day.
                        apolloDate.setTimeInMillis(c.getDate(c.getColumnIndexOrThrow("DATA")) + c.getTime(c.getColumnIndexOrThrow("ORA")));

                        String lAppointmentInfo = syncInfo + " [" + (c.getPosition() + 1) + " / " + c.getCount() + "] " + targetEventId + " " + apolloDisplayName + " - ";

                        // Get the Event ID

                        long EventId = getEventId(provider, CalendarID, targetEventId);

                        // A deleted row with no matching local event needs no work; otherwise one
                        // delete is queued for that event id.
                        if (apolloDeletedFlag) {

                            if (EventId != 0) {

                                // Delete Event

                                Log.d(lTAG, lAppointmentInfo + "Deleting Appointment.");

                                // The sync-adapter flag and account parameters let the calendar
                                // provider accept the change as coming from this account's sync
                                // adapter; every operation below uses the same URI shape.
                                Builder op = ContentProviderOperation.newDelete(Events.CONTENT_URI.buildUpon()
                                        .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                                        .appendQueryParameter(Events.ACCOUNT_TYPE, MainApplication.ACCOUNT_TYPE)
                                        .appendQueryParameter(Events.ACCOUNT_NAME, MainApplication.ACCOUNT_NAME)
                                        .build());

                                // Filter operation to exact Entry

                                op.withSelection(Events._ID + " = ?", new String[]{String.valueOf(EventId)});
                                opList.add(op.build());

                            } else {
                                Log.d(lTAG, lAppointmentInfo + "Skip Appointment.");
                            }

                        } else {

                            Builder op;
                            // Stays -1 for updates; for inserts it holds the batch index of the
                            // insert so the reminder can point at the new row.
                            int eventBackId = -1;

                            if (EventId == 0) {

                                // Add Event

                                Log.d(lTAG, lAppointmentInfo + "Adding Appointment.");

                                // Read before adding, so it is the index the insert will take:
                                // with 3 operations queued, the insert lands at index 3. The
                                // commit check runs only after the reminder is queued too, so both
                                // sit in the same batch and the index stays valid.
                                eventBackId = opList.size();

                                op = ContentProviderOperation.newInsert(Events.CONTENT_URI.buildUpon()
                                        .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                                        .appendQueryParameter(Events.ACCOUNT_TYPE, MainApplication.ACCOUNT_TYPE)
                                        .appendQueryParameter(Events.ACCOUNT_NAME, MainApplication.ACCOUNT_NAME)
                                        .build());
                                // The sync id is written so later syncs find this event through
                                // getEventId instead of adding it again.
                                op.withValue(Events.CALENDAR_ID, CalendarID);
                                op.withValue(Events._SYNC_ID, targetEventId);

                                updateEventData(op, apolloDisplayName, apolloText, apolloLocation, apolloDate.getTimeInMillis());
                                opList.add(op.build());
                            } else {

                                // Update Event

                                Log.d(lTAG, lAppointmentInfo + "Update Appointment.");

                                op = ContentProviderOperation.newUpdate(Events.CONTENT_URI.buildUpon()
                                        .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                                        .appendQueryParameter(Events.ACCOUNT_TYPE, MainApplication.ACCOUNT_TYPE)
                                        .appendQueryParameter(Events.ACCOUNT_NAME, MainApplication.ACCOUNT_NAME)
                                        .build());

                                // Filter operation to exact Entry

                                op.withSelection(Events._ID + " = ?", new String[]{String.valueOf(EventId)});

                                updateEventData(op, apolloDisplayName, apolloText, apolloLocation, apolloDate.getTimeInMillis());
                                opList.add(op.build());

                                //Delete all Reminders for this Event.

                                op = ContentProviderOperation.newDelete(Reminders.CONTENT_URI.buildUpon()
                                        .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                                        .appendQueryParameter(Events.ACCOUNT_TYPE, MainApplication.ACCOUNT_TYPE)
                                        .appendQueryParameter(Events.ACCOUNT_NAME, MainApplication.ACCOUNT_NAME)
                                        .build());

                                // Old reminders are removed before the new one below is queued, so
                                // an updated event ends with that one reminder rather than piling
                                // them up.
                                op.withSelection(Reminders.EVENT_ID + " = ?", new String[]{String.valueOf(EventId)});
                                opList.add(op.build());
                            }

                            // Add a new Reminder

                            op = ContentProviderOperation.newInsert(Reminders.CONTENT_URI.buildUpon()
                                    .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                                    .appendQueryParameter(Events.ACCOUNT_TYPE, MainApplication.ACCOUNT_TYPE)
                                    .appendQueryParameter(Events.ACCOUNT_NAME, MainApplication.ACCOUNT_NAME)
                                    .build());

                            if (eventBackId >= 0) {
                                // New event: refer to the id produced by its insert operation in this batch.
                                op.withValueBackReference(Reminders.EVENT_ID, eventBackId);
                            } else {
                                op.withValue(Reminders.EVENT_ID, EventId);
                            }
                            op.withValue(Reminders.METHOD, Reminders.METHOD_ALERT);
                            // Both constants are 60, so the lead time is the same either way; the
                            // branch lets them differ.
                            if (isTimeSet(apolloDate.getTimeInMillis())) {
                                op.withValue(Reminders.MINUTES, EVENT_REMINDER_MINUTES);
                            } else {
                                op.withValue(Reminders.MINUTES, EVENT_ALL_DAY_REMINDER_MINUTES);
                            }
                            opList.add(op.build());
                        }

                        // Commit changes every 100 items.

                        if (((c.getPosition() + 1) % 100) == 0) {
                            // Runs at positions 99, 199, ..., i.e. every 100 rows; the list is
                            // cleared after applying so no operation is sent twice.
                            if (opList.size() > 0) {
                                Log.d(lTAG, "Executing Batch Operations...");
                                provider.applyBatch(opList);
                            }
                            opList.clear();
                        }

                        // Update the Sync Time Stamp.
                        if (Result >= 0) {
                            // Advances the result to the newest change time seen; once a row has
                            // failed the guard keeps -1. Rows changed at t1, t3 and t2 leave it at
                            // t3.
                            Result = Math.max(Result, c.getDate(c.getColumnIndexOrThrow("SYS_CHANGED_TS")));
                        }

                    } catch (Exception Ex) {
                        // The failing row's operations and any queued by earlier rows since the
                        // last commit are dropped; -1 keeps the stored time where it was, so those
                        // rows come back on the next sync.
                        Result = -1;
                        opList.clear();
                        Log.w(lTAG, "Sync Exception : " + Ex.getMessage());
                        Ex.printStackTrace();
                    }
                }

                // Apply all operations on the Dedicated Calendar

                if (opList.size() > 0) {

                    try {
                        Log.d(lTAG, "Executing Batch Operations...");
                        // The remaining operations, fewer than 100, are applied here, also after a
                        // cancel.
                        provider.applyBatch(opList);
                    } catch (Exception Ex) {
                        Result = -1;
                        opList.clear();
                        Log.w(lTAG, "Sync Exception : " + Ex.getMessage());
                        Ex.printStackTrace();
                    }
                }
            }
        } else {
            // Remote Query Failed
            Result = -1;
            Log.d(lTAG, "Remote Query Failed.");
        }

        return Result;
    }

    /**
     * Sets the fields shared by insert and update on the given builder; whether eventDate falls on
     * local midnight picks timed or all-day values.
     */
    private void updateEventData(Builder op, String displayName, String eventText, String eventLocation, long eventDate)
    {
        op.withValue(Events.TITLE, displayName);
        op.withValue(Events.DESCRIPTION, eventText);
        op.withValue(Events.EVENT_LOCATION, eventLocation);
        // Marked as having an alarm because a reminder is queued for every event written here.
        op.withValue(Events.HAS_ALARM, true);

        if (isTimeSet(eventDate)) {
            // Regular Event

            op.withValue(Events.ALL_DAY, 0);
            op.withValue(Events.DTSTART, eventDate);
            // Every Event has one hour duration.
            // There is no End Date in apollo events (only start date/time).
            op.withValue(Events.DTEND, eventDate + TimeUnit.MINUTES.toMillis(EVENT_DURATION_MINUTES));
            // Timed events use the device's current zone for both start and end.
            op.withValue(Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
            op.withValue(Events.EVENT_END_TIMEZONE, TimeZone.getDefault().getID());

        } else {
            // All Day events

            Log.v(lTAG, "Event is (All Day Event)");
            // The provider wants an all-day event from UTC midnight of the meeting day to UTC
            // midnight of the next day, in the UTC zone.
            Calendar startDate = Calendar.getInstance();
            startDate.setTimeInMillis(eventDate);
            Calendar utcDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            // clear() zeroes every field, so only the year, month and day set next remain and the
            // value is exactly UTC midnight.
            utcDate.clear();
            // Year, month and day come from the device zone, so the local day is kept: local day
            // 14 gives DTSTART at UTC midnight of day 14 and DTEND at UTC midnight of day 15,
            // 86,400,000 ms later.
            utcDate.set(startDate.get(Calendar.YEAR), startDate.get(Calendar.MONTH), startDate.get(Calendar.DAY_OF_MONTH));
            long ALL_DAY_START_DATE = utcDate.getTimeInMillis();
            utcDate.add(Calendar.DAY_OF_MONTH, 1);
            long ALL_DAY_END_DATE = utcDate.getTimeInMillis();

            op.withValue(Events.ALL_DAY, 1);
            op.withValue(Events.DTSTART, ALL_DAY_START_DATE);
            op.withValue(Events.DTEND, ALL_DAY_END_DATE);
            op.withValue(Events.EVENT_TIMEZONE, "UTC");
            op.withValue(Events.EVENT_END_TIMEZONE, "UTC");
        }
    }

    /**
     * Returns false only when localTime falls exactly on midnight in the device's zone: 09:30
     * gives true, 00:00:00.000 gives false and marks an all-day event.
     */
    private boolean isTimeSet(long localTime)
    {
        // localTime contains the Appointment Date and Time.
        Calendar T = Calendar.getInstance();
        T.setTimeInMillis(localTime);
        T.set(Calendar.HOUR_OF_DAY, 0);
        T.set(Calendar.MINUTE, 0);
        T.set(Calendar.SECOND, 0);
        T.set(Calendar.MILLISECOND, 0);

        // If T != localTime then our time is != 0:0:00:000 so Time is set.
        // If T == localTime then our time is == 0:0:00:000 so Time is NOT set (this is an AllDay event).
        return (T.getTimeInMillis() != localTime);
    }

    /**
     * Returns the trimmed text of the named column, or null when the value is SQL null or blank: '
     * ' gives null, ' x ' gives 'x'. An unknown column name throws from getColumnIndexOrThrow.
     */
    private String getCValue(Cursor C, String fieldName) {
        String Result = null;

        int i = C.getColumnIndexOrThrow(fieldName);
        if (C.isNull(i) == false) {
            Result = C.getString(i).trim();
            if (TextUtils.isEmpty(Result))
                Result = null;
        }

        return Result;
    }

    /**
     * Looks up the local event by calendar id and braced sync id; returns the first match's _ID,
     * or 0 when nothing matches or the cursor is null. The cursor is closed in finally even when
     * reading its id fails.
     */
    private long getEventId(ContentProviderClient provider, long CalendarId, String aplAppointmentId) {
        long Result = 0;

        String where = Events.CALENDAR_ID + " = ? AND " + Events._SYNC_ID + " = ? ";
        String[] args = new String[]{String.valueOf(CalendarId), aplAppointmentId};

        try {

            Cursor cLocal = provider.query(Events.CONTENT_URI, null, where, args, null);

            if (cLocal != null) {
                try {
                    if (cLocal.moveToFirst())
                        Result = cLocal.getLong(cLocal.getColumnIndexOrThrow(Events._ID));
                } finally {
                    cLocal.close();
                }
            }

        } catch (Exception Ex) {
            // A failed look-up is not "no event": the row fails instead of adding a duplicate.
            throw new RuntimeException(Ex);
        }

        return Result;
    }

}
