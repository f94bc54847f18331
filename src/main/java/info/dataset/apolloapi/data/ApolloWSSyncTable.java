/*
 * Keeps one local SQLite table in step with a remote query run through ApolloWS, using two
 * AsyncTasks that share this object's status and counters. The constructor starts a CheckTask,
 * which counts the remote rows and the local rows waiting for upload, then marks the table Ready
 * or ErrorChecking. startSync runs a SyncTask that uploads the pending rows, then pages through
 * the remote query, updating or inserting rows matched on the key fields. It stores the newest
 * SYS_CHANGED_TS it saw in SharedPreferences. Starting either task first cancels both, and each
 * phase reports to the listener through notifyChanges.
 */
package info.dataset.apolloapi.data;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Objects;

public abstract class ApolloWSSyncTable {
    /**
     * The preference key is this prefix plus the local table name, and its value is the time in
     * epoch milliseconds.
     */
    public static final String SYNC_DATE_SUFFIX = "SYNC_DATE_";
    public interface SyncChangeEvent {
        void onSyncNotifyChanges(ApolloWSSyncTable sender);
    }
    public enum SyncStatus {
        Unknown,
        Checking,
        Ready,
        ErrorChecking ,
        SyncRunning,
        SyncDone,
        SyncCanceled,
        SyncError
    }
    /**
     * Set only inside SyncTask, when the check found nothing to sync; the table is then wiped and
     * reloaded in one transaction, and the flag is reset to false in a finally block.
     */
    private boolean mGlobalSync = false;
    private boolean mSelected = false;
    private SyncStatus mStatus = SyncStatus.Unknown;
    /**
     * Stays -1 until a check has run; CheckTask sets both counts to 0 before counting.
     */
    private int mRecordToDownload = -1;
    private int mRecordToUpload = -1;
    /**
     * Counts the uploaded rows plus the downloaded rows of the current sync, including rows that
     * failed; it drives progress and the download SKIP offset.
     */
    private int mCurrentStep = 0;
    private int mErrorCount = 0;
    private SyncChangeEvent mChangeEvent = null;
    private CheckTask mCheckTask;
    private SyncTask mSyncTask;

    /**
     * Checking starts as soon as the object exists; onPreExecute runs at once on the calling
     * thread, and the counting runs on the thread pool.
     */
    public ApolloWSSyncTable() {
        startCheck();
    }

    public int getRecordToDownload(){ return mRecordToDownload; }
    public int getRecordToUpload(){ return mRecordToUpload; }
    /**
     * Before any check both counts are -1, so this returns -2, not 0, and that does not trigger a
     * global sync.
     */
    public int getRecordToSync() { return mRecordToDownload + mRecordToUpload; }
    /**
     * By default there is nothing to upload. The cursor is opened twice: once by CheckTask to
     * count rows and once by SyncTask to walk them.
     */
    public Cursor getUploadCursor(){ return null; }
    /**
     * Called on the background thread for the cursor's current row, inside a transaction that is
     * committed only if this returns normally.
     */
    public void doUploadCursorRowBg(ApolloWS ws, Cursor dbCursor, SQLiteDatabase dbTable){}
    public int getCurrentStep(){ return mCurrentStep; }
    public int getErrorCount(){ return mErrorCount; }
    public SyncStatus getStatus(){ return mStatus; }
    public void setChangeEvent(SyncChangeEvent changeEvent){
        mChangeEvent = changeEvent;
    }
    /**
     * Called from the AsyncTask callbacks, which AsyncTask runs on the main thread, so listeners
     * can update the UI.
     */
    public void notifyChanges(){
        if(mChangeEvent != null){
            mChangeEvent.onSyncNotifyChanges(this);
        }
    }
    public void startCheck(){
        // Cancelling first stops two tasks from writing the shared status and counters at the same
        // time.
        this.AbortTasks();
        mCheckTask = new CheckTask();
        mCheckTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }
    public void startSync(){
        this.AbortTasks();
        mSyncTask = new SyncTask();
        mSyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }
    /**
     * A cancelled task gets onCancelled instead of onPostExecute, and the sync loops also poll
     * isCancelled to stop between rows and pages.
     */
    public void AbortTasks(){
        if(mCheckTask != null){
            mCheckTask.cancel(true);
        }
        mCheckTask = null;
        if(mSyncTask != null){
            mSyncTask.cancel(true);
        }
        mSyncTask = null;
    }
    public Boolean isGlobalSync(){
        return mGlobalSync;
    }
    public boolean isSelected() {
        return mSelected;
    }
    public void setSelected(boolean value) {
        this.mSelected = value;
    }
    public String getDisplayName() { return getLocalTableName(); }
    protected abstract SharedPreferences getActivityPreferences();
    protected abstract SQLiteOpenHelper getLocalDataBase();
    protected abstract String getLocalTableName();
    protected abstract String getRemoteSQLQuery();
    /**
     * Sets the page size of the FIRST/SKIP download queries, and how far ItemsLeft drops per
     * request.
     */
    protected int getRecordsPerRequest() { return 300; }
    protected abstract String getKeyFieldNames();
    /**
     * apply writes the preference asynchronously.
     */
    protected void setLastSyncDate(Calendar LastSync){
        SharedPreferences wPref = this.getActivityPreferences();
        SharedPreferences.Editor wPrefEditor = wPref.edit();
        wPrefEditor.putLong(SYNC_DATE_SUFFIX + this.getLocalTableName(), LastSync.getTimeInMillis());
        wPrefEditor.apply();
    }
    /**
     * With no stored value (0), or during a global sync, this falls back to the 1900 minimum. The
     * result is pushed to the end of its second, so a stored 12:00:00.250 becomes 12:00:00.999.
     */
    protected Calendar getLastSyncDate(){
        Calendar LastSync = null;

        // Get the last sync date
        long wSyncDatePref = this.getActivityPreferences()
                .getLong(SYNC_DATE_SUFFIX + this.getLocalTableName(),0);
        if(wSyncDatePref > 0) {
            LastSync = Calendar.getInstance();
            LastSync.setTimeInMillis(wSyncDatePref);
        }

        // Reset last sync date if needed
        if(LastSync == null || mGlobalSync){
            LastSync = this.getMinSyncDate();
        }
        LastSync.set(Calendar.MILLISECOND, 999);
        return LastSync;
    }
    /**
     * Returns 1 January 1900, 00:00:00.000, in the default time zone. SyncTask uses this as its
     * "nothing seen yet" value and stores a sync date only if it moved past it.
     */
    protected Calendar getMinSyncDate(){
        Calendar LastSync = Calendar.getInstance();
        LastSync.set(Calendar.DAY_OF_MONTH , 1);
        LastSync.set(Calendar.MONTH , 0);
        LastSync.set(Calendar.YEAR , 1900);
        LastSync.set(Calendar.HOUR_OF_DAY , 0);
        LastSync.set(Calendar.MINUTE , 0);
        LastSync.set(Calendar.SECOND , 0);
        LastSync.set(Calendar.MILLISECOND , 0);
        return LastSync;
    }
    /**
     * During a global sync this runs inside the open transaction, so the delete is undone unless
     * the whole reload commits.
     */
    protected void deleteLocalTable(SQLiteDatabase dbTable) {
        dbTable.execSQL("DELETE FROM " + this.getLocalTableName());
    }
    /**
     * Returning true makes the sync delete the local row matched by the key fields, instead of
     * updating or inserting it.
     */
    protected boolean isRecordDeleted(ApolloWSCursor wsCursor){
        return false;
    }
    /**
     * Copies a value according to its web-service column type. A type code not listed leaves the
     * column out of dbValues, so the insert or update does not touch it.
     */
    protected void setContentValue(ContentValues dbValues, ApolloWSCursor wsCursor, String ColumnName) {
        int wColumnIndex = wsCursor.getColumnIndexOrThrow(ColumnName);
        switch (wsCursor.getWSColumnType(wColumnIndex)) {
            case ApolloWSCursor.COLUMN_TYPE_STRING:
                dbValues.put(ColumnName, wsCursor.getString(wColumnIndex));
                break;
            case ApolloWSCursor.COLUMN_TYPE_INT:
                dbValues.put(ColumnName, wsCursor.getLong(wColumnIndex));
                break;
            case ApolloWSCursor.COLUMN_TYPE_DECIMAL:
                dbValues.put(ColumnName, wsCursor.getDouble(wColumnIndex));
                break;
            case ApolloWSCursor.COLUMN_TYPE_BLOB:
                dbValues.put(ColumnName, wsCursor.getBlob(wColumnIndex));
                break;
            case ApolloWSCursor.COLUMN_TYPE_DATETIME:
                dbValues.put(ColumnName, wsCursor.getDate(wColumnIndex));
                break;
        }
    }

    private class CheckTask extends AsyncTask<String, Void, String> {
        private ApolloWS ws = new ApolloWS();
        @Override
        protected void onPreExecute() {
            // Initialize variables
            mSelected = false;
            mStatus = SyncStatus.Checking;
            mRecordToDownload = 0;
            mRecordToUpload = 0;
            mCurrentStep = 0;
            mErrorCount = 0;
            ws.setRetryCount(3);
            super.onPreExecute();
            notifyChanges();
        }
        @Override
        protected String doInBackground(String... params) {
            // Wrapping the remote query as a subquery makes the count match the rows the download
            // pages will return.
            try (ApolloWSCursor cDownload = ws.executeQuery("SELECT COUNT(*) AS N_MAX FROM " +  "(" +   getRemoteSQLQuery() + ")")) {
                // A failed service call or an empty result counts as an error, and
                // mRecordToDownload stays 0.
                if (ws.getStatistics().getStatus() == ApolloWS.ServiceStatus.Success && cDownload.moveToFirst()) {
                    mRecordToDownload = cDownload.getInt(cDownload.getColumnIndexOrThrow("N_MAX"));
                }else{
                    mErrorCount++;
                }
                // The upload count is the local cursor's row count; a null cursor means nothing to
                // upload.
                try (Cursor cUpload = getUploadCursor()) {
                    if(cUpload != null){
                        mRecordToUpload = cUpload.getCount();
                    }
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
                mErrorCount++;
            }
            return null;
        }

        @Override
        protected void onPostExecute(String aVoid) {
            super.onPostExecute(aVoid);
            // Notify checking finished
            if(ws.getStatistics().getStatus() == ApolloWS.ServiceStatus.Success) {
                mStatus = SyncStatus.Ready;
                // Selects the table only when there is work; for example, 0 downloads and 2
                // uploads selects it.
                setSelected(getRecordToSync() > 0);
            }else{
                mStatus = SyncStatus.ErrorChecking;
            }
            notifyChanges();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Notify checking cancelled
            mStatus = SyncStatus.SyncCanceled;
            notifyChanges();
        }
    }

    private class SyncTask extends AsyncTask<String, Void, String> {

        private ApolloWS ws = new ApolloWS();
        /**
         * Raised to the newest SYS_CHANGED_TS among the downloaded rows, then saved in
         * onPostExecute.
         */
        private Calendar mLastSyncDate = getMinSyncDate();

        @Override
        protected void onPreExecute() {
            ws.setRetryCount(3);
            ws.setConnectionTimeout(30000);
            mStatus = SyncStatus.SyncRunning;
            // The download and upload counts are kept from the last check, because doInBackground
            // reads them to decide what to do.
            mErrorCount = 0;
            mCurrentStep = 0;
            super.onPreExecute();
            notifyChanges();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // Get a writable database
                SQLiteDatabase dbTable = getLocalDataBase().getWritableDatabase();
                // A sum of exactly 0 means the check found nothing, and that triggers a full
                // reload of the table instead of an incremental download.
                mGlobalSync = getRecordToSync() == 0;

                try {
                    // Sync upload
                    if(getRecordToUpload() > 0) {
                        try (Cursor cUpload = getUploadCursor()) {
                            if (cUpload != null && cUpload.moveToFirst()) {
                                do {
                                    dbTable.beginTransaction();
                                    try {
                                        doUploadCursorRowBg(ws, cUpload, dbTable);
                                        dbTable.setTransactionSuccessful();
                                        mCurrentStep++;
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                        mErrorCount++;
                                    } finally {
                                        // Progress is published in the finally block, so failed
                                        // rows also update the display.
                                        publishProgress();
                                        dbTable.endTransaction();
                                    }
                                } while (cUpload.moveToNext() && !this.isCancelled());
                            }
                        }
                    }

                    // Delete local dbTable first if it is a global sync
                    if (mGlobalSync) {
                        // This transaction stays open across the recount, the delete and every
                        // page, and is committed only at the end, so a failed reload keeps the old
                        // rows.
                        dbTable.beginTransaction();
                        // Try to get the record count first
                        try(ApolloWSCursor cDownload = ws.executeQuery("SELECT COUNT(*) AS N_MAX FROM " +  "(" +   getRemoteSQLQuery() + ")")) {
                            if(ws.getStatistics().getStatus() == ApolloWS.ServiceStatus.Success && cDownload.moveToFirst()) {
                                mRecordToDownload = cDownload.getInt(cDownload.getColumnIndexOrThrow("N_MAX"));
                            }
                            else{
                                // Throw this error to avoid deleting all data if there is any problem
                                throw new RuntimeException("SyncError getting record count.");
                            }
                        }
                        // Delete the local dbTable
                        deleteLocalTable(dbTable);
                    }

                    // Loop until there are no more records to synchronize
                    int ItemsLeft = getRecordToDownload();
                    // mCurrentStep also counts the rows uploaded above: SKIP counts only the rows
                    // downloaded since this point.
                    int downloadStartStep = mCurrentStep;
                    // With 650 rows and 300 per request, ItemsLeft goes 650, 350, 50, -250, so
                    // three pages are requested, at SKIP 0, 300 and 600, if each page comes back
                    // full.
                    while (ItemsLeft > 0 && !this.isCancelled()) {
                        // Update remaining items
                        ItemsLeft -= getRecordsPerRequest();
                        publishProgress();
                        try (ApolloWSCursor dbResults = ws.executeQuery(
                                "SELECT FIRST " + getRecordsPerRequest() + " SKIP " + (mCurrentStep - downloadStartStep) + " * FROM (" + getRemoteSQLQuery() + ")")) {
                            if (ws.getStatistics().getStatus() == ApolloWS.ServiceStatus.Success) {
                                // LIMIT 0 returns no rows but still exposes the local column
                                // names, so remote columns the table lacks are skipped.
                                try (Cursor cDB = dbTable.rawQuery("SELECT * FROM " + getLocalTableName() + " LIMIT 0", null);) {
                                    while (dbResults.moveToNext()) {
                                        try {
                                            // Store on the local sqlite dbTable
                                            ContentValues dbValues = new ContentValues();
                                            for (int i = 0; i < dbResults.getColumnCount(); i++) {

                                                // If the dbTable contains the Column
                                                if(cDB.getColumnIndex(dbResults.getColumnName(i)) >= 0) {
                                                    // Copy the value, or store null
                                                    if (!dbResults.isNull(i)) {
                                                        setContentValue(dbValues, dbResults, dbResults.getColumnName(i));
                                                    } else {
                                                        dbValues.putNull(dbResults.getColumnName(i));
                                                    }
                                                }
                                            }

                                            // Build Where clause
                                            String WhereClause = "";
                                            // The key names are comma-separated and trimmed only
                                            // for the lookup. For example, "ID, CODE" gives "ID =
                                            // ?  AND  CODE = ? ". A null key becomes IS NULL and
                                            // binds no argument.
                                            String[] KeyFieldNames = getKeyFieldNames().split(",");
                                            ArrayList<String> WhereValues = new ArrayList<>();
                                            for (String FieldName : KeyFieldNames) {
                                                if(!TextUtils.isEmpty(WhereClause)){
                                                    WhereClause += " AND ";
                                                }
                                                if (!dbResults.isNull(dbResults.getColumnIndexOrThrow(FieldName.trim()))) {
                                                    WhereClause += FieldName + " = ? ";
                                                    WhereValues.add(dbResults.getString(dbResults.getColumnIndexOrThrow(FieldName.trim())));
                                                } else {
                                                    WhereClause += FieldName + " IS NULL ";
                                                }
                                            }
                                            String[] aWhereValues = null;
                                            if (WhereValues.size() > 0) {
                                                // The list is non-empty here, so toArray returns an
                                                // array of exactly its size. When every key is null,
                                                // the arguments stay null.
                                                aWhereValues = WhereValues.toArray(new String[1]);
                                            }

                                            // Delete deleted records
                                            if(isRecordDeleted(dbResults)){
                                                dbTable.delete(getLocalTableName(), WhereClause, aWhereValues);
                                            }
                                            // Try to update or insert
                                            else if (dbTable.update(getLocalTableName(), dbValues, WhereClause, aWhereValues) == 0) {
                                                if(dbTable.insert(getLocalTableName(), null, dbValues) == -1){
                                                    mErrorCount++;
                                                }
                                            }
                                            // Each remote row needs a SYS_CHANGED_TS column; if it
                                            // is missing, the lookup throws after the row was
                                            // stored, and the row is counted as an error.
                                            Calendar sTime = dbResults.getCalendar(dbResults.getColumnIndexOrThrow("SYS_CHANGED_TS"));
                                            if (sTime != null && sTime.compareTo(mLastSyncDate) > 0) {
                                                mLastSyncDate = sTime;
                                            }
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                            mErrorCount++;
                                        }
                                        // The step advances even for failed rows, so the next SKIP
                                        // moves past them and does not fetch them again.
                                        mCurrentStep++;
                                        publishProgress();
                                    }
                                }
                            } else {
                                // A failed page counts one error, and none of its rows are counted
                                // as steps.
                                mErrorCount++;
                            }
                        }
                    }

                    // Commit if everything was OK
                    if ( mGlobalSync && mErrorCount == 0 && !this.isCancelled() ) {
                        dbTable.setTransactionSuccessful();
                    }
                }
                finally {
                    // Only the global path opened a transaction here. Resetting the flag keeps
                    // getLastSyncDate and the next sync from treating the table as a full reload.
                    if(mGlobalSync){
                        // Only end transaction after mGlobal sync
                        dbTable.endTransaction();
                    }
                    mGlobalSync = false;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                mErrorCount++;
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            // Notify sync has updated count info
            notifyChanges();
        }

        @Override
        protected void onPostExecute(String aVoid) {
            super.onPostExecute(aVoid);
            // Update last sync date
            if(getErrorCount() == 0) {
                mStatus = SyncStatus.SyncDone;
                if(!Objects.equals(mLastSyncDate, getMinSyncDate())) {
                    setLastSyncDate(mLastSyncDate);
                }
            }else {
                mStatus = SyncStatus.SyncError;
            }
            // Notify sync finished
            notifyChanges();
        }

        @Override
        protected void onCancelled() {
            // A cancelled sync saves no date, and a global reload is not committed because the
            // commit checks isCancelled.
            super.onCancelled();
            // Notify sync canceled
            mStatus = SyncStatus.SyncCanceled;
            notifyChanges();
        }
    }
}
