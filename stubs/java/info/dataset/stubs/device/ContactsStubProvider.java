/*
 * STAND-IN for the device's contacts provider (authority com.android.contacts), which Robolectric
 * doesn't have: raw_contacts and data, with the columns the contacts sync reads and writes.
 * Deleting a raw contact deletes its data rows. Registered by the tests and by the start.
 */
package info.dataset.stubs.device;

import android.database.sqlite.SQLiteDatabase;

public class ContactsStubProvider extends SQLiteStubProvider {

    @Override
    protected String[] getCreateStatements() {
        StringBuilder dataColumns = new StringBuilder();
        for (int i = 1; i <= 15; i++)
            dataColumns.append(", data").append(i);
        return new String[]{
                "CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_type TEXT, account_name TEXT,"
                        + " sourceid TEXT, aggregation_mode INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0)",
                "CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL, mimetype TEXT,"
                        + " data_sync1 TEXT, data_sync2 TEXT, data_sync3 TEXT, data_sync4 TEXT" + dataColumns + ")"
        };
    }

    @Override
    protected void deleteChildren(SQLiteDatabase db, String table, String where, String[] args) {
        if (table.equals("raw_contacts"))
            db.delete("data", "raw_contact_id IN (SELECT _id FROM raw_contacts" + (where == null ? "" : " WHERE " + where) + ")", args);
    }
}
