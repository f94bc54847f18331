/*
 * Base adapter for lists backed by an ApolloWSCursor that is fetched page by page. loadData asks
 * the subclass's loadMoreData for rows 1..pageSize. Each bindView checks whether the bound
 * position is within pageMargin rows of the end. If the cursor reports hasMoreData, it requests
 * the next range and attaches the current cursor so the new rows are appended. mLoadingMoreData
 * blocks repeat requests until a cursor is swapped in or notifyDataSetChanged runs. An optional
 * layout supplies row views, and a registered SwipeRefreshLayout triggers a full reload.
 */
package info.dataset.apolloapi.data;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import info.dataset.commonlib.cl_Utils;

public abstract class ApolloWSCursorAdapter extends CursorAdapter {

  /**
   * Set when a page is requested and cleared by swapCursor and notifyDataSetChanged; read through
   * isLoadingMoreData.
   */
  protected boolean mLoadingMoreData = false;
  protected int mPageSize = 0;
  protected int mPageMargin = 0;
  private Context mContext = null;

  /**
   * pageMargin must be smaller than pageSize, e.g. 20 and 5; equal values throw. The adapter
   * starts with no cursor.
   */
  public ApolloWSCursorAdapter(Context context, int pageSize, int pageMargin) {
    super(context, null, 0);

    if (pageMargin >= pageSize)
      throw new RuntimeException("pageSize must be bigger than pageMargin");

    mContext = context;
    mPageSize = pageSize;
    mPageMargin = pageMargin;
  }

  private int mLayout = 0;
  private LayoutInflater mInflater = null;

  /**
   * Adds a layout resource that newView inflates for each row.
   */
  public ApolloWSCursorAdapter(Context context, int pageSize, int pageMargin, int layout) {
    this(context, pageSize, pageMargin);
    mLayout = layout;
    mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  public void loadData(boolean reload) {
    // Starts at row 1 with no cursor to append to, so the loaded result replaces the current one
    // rather than extending it.
    loadMoreData(buildLoaderArgs(1, mPageSize, null), reload);
  }

  public abstract void loadMoreData(@NonNull Bundle args, boolean reload);

  @Override
  public void notifyDataSetChanged() {
    mLoadingMoreData = false;

    super.notifyDataSetChanged();
  }

  @Override
  public Cursor swapCursor(Cursor newCursor) {
    // Only null or an ApolloWSCursor is accepted, because paging reads hasMoreData from it.
    if (newCursor != null && !(newCursor instanceof ApolloWSCursor))
      throw new RuntimeException("Cursor must be an instance of ApolloWSCursor");

    mLoadingMoreData = false;
    return super.swapCursor(newCursor);
  }

  @Override
  public View newView(Context context, Cursor cursor, ViewGroup parent) {
    View Result = null;
    // Without a layout this returns null; only the layout constructor sets both mLayout and
    // mInflater.
    if (mLayout != 0) {
      Result = mInflater.inflate(mLayout, null);
    }
    return Result;
  }

  @Override
  public void bindView(View view, Context context, Cursor cursor) {
    if (cursor != null && cursor instanceof ApolloWSCursor) {
      // Checked before binding, using the cursor position, which CursorAdapter has already moved
      // to the row being bound.
      checkLoadMoreData();
      ((ApolloWSCursor) cursor).bindViewsByTag(view);
    }
  }

  public boolean isLoadingMoreData() { return mLoadingMoreData; }

  private Bundle buildLoaderArgs(int startRow, int endRow, ApolloWSCursor appendToCursor) {
    // The cursor goes in as a parcelable reference so the Bundle can carry it; a null cursor gives
    // a reference whose get() returns null.
    Bundle Result = new Bundle();
    Result.putInt(ApolloWSCursorLoader.STARTROW, startRow);
    Result.putInt(ApolloWSCursorLoader.ENDROW, endRow);
    Result.putParcelable(ApolloWSCursorLoader.APPEND_TO_CURSOR_REF, new ApolloWSCursorRef(appendToCursor));
    return Result;
  }

  // Requests the next page once the bound position gets within mPageMargin rows of the end
  private void checkLoadMoreData() {
    if (!mLoadingMoreData
      && getCursor() instanceof ApolloWSCursor
      && getCursor().getPosition() >= getCursor().getCount() - mPageMargin
      && ((ApolloWSCursor) getCursor()).hasMoreData) {

      mLoadingMoreData = true;

      // Continues after the last held row, e.g. 40 rows with a page size of 20 requests rows
      // 41..60.
      int startRow = mCursor.getCount() + 1;
      int endRow = mCursor.getCount() + mPageSize;

      loadMoreData(buildLoaderArgs(startRow, endRow, (ApolloWSCursor) getCursor()), true);
    }
  }

  private SwipeRefreshLayout mSwipeRefreshLayout = null;

  public void registerSwipeRefreshLayout(SwipeRefreshLayout refreshLayout) {
    mSwipeRefreshLayout = refreshLayout;
    if (mSwipeRefreshLayout != null) {
      mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
          // Reloads from row 1 when the network is up; otherwise it shows a short toast and stops
          // the refresh spinner.
          if (cl_Utils.isNetworkConnected(mContext))
            loadData(true);
          else {
            Toast.makeText(mContext, "Rete non disponibile.", Toast.LENGTH_SHORT).show();
            updateSwipeRefershing(false);
          }
        }
      });
    }
  }

  public void updateSwipeRefershing(boolean isRefreshing) {
    // Any exception from setRefreshing is ignored.
    try {
      if (mSwipeRefreshLayout != null) {
        mSwipeRefreshLayout.setRefreshing(isRefreshing);
      }
    } catch (Exception ex) {
    }
  }
}
