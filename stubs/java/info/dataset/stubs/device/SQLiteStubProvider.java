/*
 * STAND-IN for a device's own content provider, which Robolectric doesn't have: a small
 * SQLite-backed ContentProvider whose tables are the first path segment of the uri. It serves
 * selection, projection and sort order, and applyBatch (with back references) in one transaction.
 * Subclasses name the tables, their columns and what a delete takes along.
 */
package info.dataset.stubs.device;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.ArrayList;

public abstract class SQLiteStubProvider extends ContentProvider {

    private SQLiteOpenHelper mHelper;

    /** CREATE TABLE statements of the provider's tables. */
    protected abstract String[] getCreateStatements();

    /** Runs before rows of table matching where are deleted, to delete what belongs to them. */
    protected abstract void deleteChildren(SQLiteDatabase db, String table, String where, String[] args);

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), getClass().getSimpleName() + ".db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String sql : getCreateStatements())
                    db.execSQL(sql);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static String table(Uri uri) {
        return uri.getPathSegments().get(0);
    }

    /** A uri ending in an id selects that row. */
    private static String where(Uri uri, String selection) {
        if (uri.getPathSegments().size() < 2)
            return selection;
        String byId = "_id = " + ContentUris.parseId(uri);
        return selection == null ? byId : "(" + selection + ") AND " + byId;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return mHelper.getReadableDatabase().query(table(uri), projection, where(uri, selection), selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mHelper.getWritableDatabase().insertOrThrow(table(uri), null, values);
        return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        String where = where(uri, selection);
        deleteChildren(db, table(uri), where, selectionArgs);
        return db.delete(table(uri), where, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mHelper.getWritableDatabase().update(table(uri), values, where(uri, selection), selectionArgs);
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentProviderResult[] Result = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return Result;
        } finally {
            db.endTransaction();
        }
    }
}
