/*
 * Runs a SQL query through ApolloWS on a background thread and delivers the result as a cursor,
 * either the whole result or the row range mStartRow..mEndRow. When a cursor to append to is
 * given, directly or through an ApolloWSCursorRef in the args Bundle, each delivered page is
 * merged into that cursor and the same object is delivered again. The last delivered cursor is
 * cached, so a restart redelivers it without a new query. Stopping aborts the running request, and
 * a reset also drops the cache.
 */
package info.dataset.apolloapi.data;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

public class ApolloWSCursorLoader extends AsyncTaskLoader<Cursor> {

  /**
   * Bundle keys shared with ApolloWSCursorAdapter's buildLoaderArgs.
   */
  public static final String STARTROW = ApolloWSCursorLoader.class.getName() + ".start_row";
  public static final String ENDROW = ApolloWSCursorLoader.class.getName() + ".end_row";
  public static final String APPEND_TO_CURSOR_REF = ApolloWSCursorLoader.class.getName() + ".append_to_cursor";

  private ApolloWS mWebService;

  private ApolloWSStatistics mWebServiceStats;

  private ApolloWSCursor mAppendToCursor = null;
  private Cursor mLastCursor = null;

  private int mStartRow = 0;
  private int mEndRow = 0;
  private String mSQL;

  private static final String lTAG = "ApolloWSCursorLoader";

  /**
   * Without a cursor this fetches rows 1..bufferedRowCount. With a 40-row cursor and 20 buffered
   * rows, it fetches 41..60.
   */
  public ApolloWSCursorLoader(Context context, String aSQL, int bufferedRowCount, @Nullable ApolloWSCursor actualCursor) {
    this(context, aSQL);

    mStartRow = 1;
    mEndRow = bufferedRowCount;

    if (actualCursor != null) {
      mAppendToCursor = actualCursor;
      mStartRow = actualCursor.getCount() + 1;
      mEndRow = mStartRow + bufferedRowCount - 1;
    }
  }

  public ApolloWSCursorLoader(Context context, String aSQL, Bundle args) {
    this(context, aSQL);

    // Missing keys read as 0, which makes loadInBackground fetch the whole result.
    mStartRow = args.getInt(STARTROW);
    mEndRow = args.getInt(ENDROW);

    mAppendToCursor = null;
    ApolloWSCursorRef ref = args.getParcelable(APPEND_TO_CURSOR_REF);
    // get() returns null when the reference was empty or its cursor has been collected; the loader
    // then delivers the page alone.
    if (ref != null)
      mAppendToCursor = ref.get();

  }

  public ApolloWSCursorLoader(Context context, String aSQL, int startRow, int endRow, ApolloWSCursor appendToCursor) {
    this(context, aSQL);

    mStartRow = startRow;
    mEndRow = endRow;
    mAppendToCursor = appendToCursor;
  }

  public ApolloWSCursorLoader(Context context, String aSQL) {
    // Base constructor; leaving mStartRow at 0 means no row range.
    super(context);
    mSQL = aSQL;
  }

  @Override
  public Cursor loadInBackground() {
    Log.d(lTAG, "Load data from webservice");
    // A new service object is created for each load and kept in mWebService so onStopLoading can
    // abort it.
    mWebService = new ApolloWS();
    mWebService.setRetryCount(2);
    mWebServiceStats = null;

    ApolloWSCursor Result;
    // A start row of 0 requests the query without a range.
    if (mStartRow == 0) {
      Result = mWebService.executeQuery(mSQL);
    } else {
      Result = mWebService.executeQuery(mSQL, mStartRow, mEndRow);
    }

    // Statistics for this load, read later through getWebServiceStats.
    mWebServiceStats = mWebService.getStatistics();

    return Result;
  }

  @Override
  protected void onStartLoading() {
    super.onStartLoading();

    // Redelivers the cached cursor instead of querying again.
    if (mLastCursor != null) {
      deliverResult(mLastCursor);
    } else {
      forceLoad();
    }
  }

  @Override
  protected void onStopLoading() {
    super.onStopLoading();

    // Cancel operation
    if (mWebService != null) {
      mWebService.abort();
    }
  }

  @Override
  public void deliverResult(Cursor data) {
    // Results arriving while the loader is not started are closed and not cached.
    if (isStarted()) {

      // The page is merged into the existing cursor and the fetched cursor is closed. The same
      // cursor object is delivered again. The cached cursor, redelivered on a restart, is
      // already the merged one.
      if (mAppendToCursor != null && data instanceof ApolloWSCursor && data != mAppendToCursor) {

        mAppendToCursor.appendFrom((ApolloWSCursor) data);
        data.close();
        data = mAppendToCursor;
      }
      mLastCursor = data;
      super.deliverResult(data);
    } else if (data != null) {
      data.close();
    }
  }

  @Override
  protected void onReset() {
    super.onReset();
    // Cancel operation
    onStopLoading();

    // Only the cache reference is dropped; the cursor is not closed here.
    mLastCursor = null;
  }

  public ApolloWSStatistics getWebServiceStats() {
    return mWebServiceStats;
  }
}
