/*
 * Fills a spinner from a SQL query that ApolloWS runs on a background task, and remembers the
 * wanted key until rows arrive. setKeyValue stores the key and, while there is no cursor and no
 * task yet, starts WsTask. On success the task swaps in the new cursor and calls setKeyValue
 * again, which now finds a cursor and hands the key to the superclass. On failure or cancel the
 * cursor is cleared and mTask reset, so the next setKeyValue starts a fresh query.
 */
package info.dataset.apollo.data;

import android.database.Cursor;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.Spinner;

import info.dataset.apolloapi.data.ApolloWS;
import info.dataset.apolloapi.data.ApolloWSCursor;
import info.dataset.commonlib.data.cl_SpinnerCursorAdapter;

public class ApolloWsSpinnerAdapter extends cl_SpinnerCursorAdapter {

    private WsTask mTask;
    private String mSql;
    private String mKeyValue;

    public ApolloWsSpinnerAdapter(@NonNull Spinner spinner,
                                  int layout,
                                  Cursor c,
                                  String[] from,
                                  int[] to,
                                  @NonNull String sqlQuery,
                                  @NonNull String keyFieldName,
                                  int flags) {
        // Passes a null key, so no row is chosen until a key is set later.
        this(spinner, layout, c, from, to, sqlQuery, keyFieldName, null, flags);
    }

    public ApolloWsSpinnerAdapter(@NonNull Spinner spinner,
                                  int layout,
                                  Cursor c,
                                  String[] from,
                                  int[] to,
                                  @NonNull String sqlQuery,
                                  @NonNull String keyFieldName,
                                  String keyValue,
                                  int flags) {
        // The superclass gets a null cursor and flags 0, whatever c and flags were passed, so the
        // setKeyValue call below finds no cursor and starts the query.
        super(spinner, layout, null, from, to, keyFieldName, 0);
        mSql = sqlQuery;
        setKeyValue(keyValue);
    }

    public static void setSpinnerSource(@NonNull Spinner spinner,
                                        @NonNull String sql,
                                        @NonNull String keyField,
                                        @NonNull String displayField,
                                        @Nullable String InitalKeyValue) {
        // Shows displayField in android.R.id.text1 of the stock one-line row; a displayField of
        // "NAME" puts that column's text in each row.
        ApolloWsSpinnerAdapter SpinAdapter = new ApolloWsSpinnerAdapter(spinner,
                android.R.layout.simple_spinner_item, null, new String[]{displayField},
                new int[]{android.R.id.text1}, sql, keyField, InitalKeyValue, 0);
        SpinAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    @Override
    public void setKeyValue(String value) {
        mKeyValue = value;
        // While no cursor is loaded the key is only stored, and mTask stops a second query from
        // starting while one is running. After a successful load mTask is kept, so a cursor that
        // later becomes null does not start another query.
        if (getCursor() == null) {
            if (mTask == null) {
                mTask = new WsTask();
                // The empty argument is a placeholder; doInBackground reads mSql from the adapter.
                mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
            }
        } else {
            super.setKeyValue(value);
        }
    }

    @Override
    public String getKeyValue() {
        String Result = mKeyValue;
        // Until the cursor loads, the superclass has no rows to select, so the pending key is
        // returned as it was set.
        if (getCursor() != null) {
            Result = super.getKeyValue();
        }
        return Result;
    }

    private class WsTask extends AsyncTask<String, Void, String> {

        private ApolloWS WS = new ApolloWS();
        private ApolloWSCursor mCursor;

        public WsTask() {
        }

        @Override
        protected String doInBackground(String... params) {
            // Runs off the UI thread; the cursor is kept in a field for onPostExecute, which runs
            // on the UI thread.
            mCursor = WS.executeQuery(mSql);
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Clearing mTask lets a later setKeyValue start a new query.
            changeCursor(null);
            mTask = null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // The status is read from the same WS instance that ran the query.
            if (WS.getStatistics().getStatus() == ApolloWS.ServiceStatus.Success) {
                changeCursor(mCursor);
                // With the cursor now set, this call reaches super.setKeyValue and selects the row
                // for the stored key.
                setKeyValue(mKeyValue);
            } else {
                changeCursor(null);
                mTask = null;
            }
        }
    }
}
