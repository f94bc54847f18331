/*
 * STAND-IN for the device's calendar provider (authority com.android.calendar), which Robolectric
 * doesn't have: calendars, events and reminders, with the columns the app reads and writes.
 * Deleting a calendar deletes its events, and deleting an event its reminders. Registered by the
 * tests and by the start.
 */
package info.dataset.stubs.device;

import android.database.sqlite.SQLiteDatabase;

public class CalendarStubProvider extends SQLiteStubProvider {

    @Override
    protected String[] getCreateStatements() {
        return new String[]{
                "CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, calendar_displayName TEXT,"
                        + " account_type TEXT, account_name TEXT, ownerAccount TEXT, calendar_timezone TEXT,"
                        + " sync_events INTEGER, calendar_access_level INTEGER)",
                "CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER NOT NULL, _sync_id TEXT,"
                        + " title TEXT, description TEXT, eventLocation TEXT, hasAlarm INTEGER, allDay INTEGER,"
                        + " dtstart INTEGER, dtend INTEGER, eventTimezone TEXT, eventEndTimezone TEXT)",
                "CREATE TABLE reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER NOT NULL, method INTEGER, minutes INTEGER)"
        };
    }

    @Override
    protected void deleteChildren(SQLiteDatabase db, String table, String where, String[] args) {
        String selected = " IN (SELECT _id FROM " + table + (where == null ? "" : " WHERE " + where) + ")";
        if (table.equals("calendars")) {
            db.delete("reminders", "event_id IN (SELECT _id FROM events WHERE calendar_id" + selected + ")", args);
            db.delete("events", "calendar_id" + selected, args);
        } else if (table.equals("events")) {
            db.delete("reminders", "event_id" + selected, args);
        }
    }
}
