/*
 * Wraps a web-service query result, a JSON object with a "Fields" array of name/type descriptors
 * and a "Data" array of row objects, as an Android cursor. The constructor reads the timing
 * values, makes sure an "_id" column exists and caches the column names. The typed getters then
 * read the row at the current position by column name, so column indexes follow the "Fields"
 * order. Rows can be inserted in place or appended from another cursor with the same structure,
 * which is how paged results are merged. The public startRow, endRow and hasMoreData fields carry
 * paging state and are copied on append.
 */
package info.dataset.apolloapi.data;

import android.app.Activity;
import android.database.AbstractCursor;
import android.support.annotation.NonNull;
import android.view.View;

import info.dataset.commonlib.cl_ViewUtils;
import info.dataset.commonlib.data.cl_DataBinder;

import java.util.Calendar;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApolloWSCursor extends AbstractCursor {

  /**
   * Column descriptors, each an object with "Name" and "Type"; index i here matches
   * mColumnNames[i].
   */
  private JSONArray mColumns;
  /**
   * Row objects keyed by column name; a key missing from a row reads as null through isNull.
   */
  private JSONArray mRows;
  private String [] mColumnNames;
  // True when "_id" was added here: its values are row numbers, renumbered on append.
  private boolean mSyntheticId = false;

  /**
   * Type strings as they appear in a descriptor's "Type"; getType and the TimeSpan checks in
   * getInt and getLong compare against them.
   */
  public static final String COLUMN_TYPE_STRING = "String";
  public static final String COLUMN_TYPE_INT = "Int32";
  public static final String COLUMN_TYPE_DECIMAL = "Decimal";
  public static final String COLUMN_TYPE_BLOB = "Byte[]";
  public static final String COLUMN_TYPE_DATETIME = "DateTime";
  public static final String COLUMN_TYPE_TIMESPAN = "TimeSpan";

  /**
   * Timing values in milliseconds, as getInfoStr labels them; they stay 0 when the service omits
   * them.
   */
  private long mDatabaseConnectionTime = 0;
  private long mQueryExecutionTime = 0;

  /**
   * Paging state, public and copied from the source by appendFrom; getInfoStr prints the range
   * only when startRow > 0.
   */
  public int startRow = 0;
  public int endRow = 0;
  public boolean hasMoreData = false;

  /**
   * Throws a RuntimeException when "Fields" or "Data" is missing or a descriptor lacks "Name"; the
   * two timing keys are optional.
   */
  public ApolloWSCursor(JSONObject data) {
    try {
      if (data.has("ConnectionTime")) {
        mDatabaseConnectionTime = data.getLong("ConnectionTime");
      }
      if (data.has("ExecutionTime")) {
        mQueryExecutionTime = data.getLong("ExecutionTime");
      }

      mColumns = data.getJSONArray("Fields");
      mRows = data.getJSONArray("Data");

      // Without an "_id" column, one is added as the last column and each row gets its zero-based
      // index, e.g. three rows get 0, 1, 2; the JSON rows are changed in place.
      boolean createIDField = true;
      int i;
      for (i=0; i<mColumns.length(); i++){
        if (Objects.equals(mColumns.getJSONObject(i).getString("Name"), "_id"))
          createIDField = false;
      }

      if (createIDField == true) {
        mSyntheticId = true;
        JSONObject idField = new JSONObject();
        idField.put("Name", "_id");
        idField.put("Type", COLUMN_TYPE_INT);
        mColumns.put(idField);
        for (i = 0; i < mRows.length(); i++) {
          mRows.getJSONObject(i).put("_id", i);
        }
      }

      // Built after the possible "_id" column is added, so this array and mColumns always have the
      // same length.
      mColumnNames = new String[mColumns.length()];
      for (i = 0; i < mColumns.length(); i++) {
        JSONObject column = mColumns.getJSONObject(i);
        mColumnNames[i] = column.getString("Name");
      }

    } catch (JSONException e) {
      e.printStackTrace();
      throw new RuntimeException("Failed to create ApolloWSCursor " + e.getMessage());
    }
  }

  /**
   * Returns the index of the new last row, which equals the count before the insert.
   */
  public int appendRow() {
    return insertRow(getCount());
  }

  /**
   * Positions 0..getCount() are valid and any other value throws. Returns the position, or -1 if a
   * JSON error occurs.
   */
  public int insertRow(int position) {
    int Result = -1;
    try {
      if (position < 0 || position > getCount()) {
        throw new RuntimeException("Invalid position");
      }

      // In org.json, putting null removes the key, so the new row ends up holding only "_id" and
      // every other column reads as null.
      JSONObject newRow = new JSONObject();
      for (String columnName : mColumnNames) {
        newRow.put(columnName, null);
      }
      // The id is the count before insertion plus one, e.g. 2 when the cursor holds one row.
      newRow.put("_id",getCount() + 1);

      // Walks downward so each row is copied up before its slot is overwritten; the first put at
      // index length grows the array by one. Inserting at 1 into [A, B] gives [A, new, B].
      for (int i=mRows.length(); i>position; i--) {
        mRows.put(i, mRows.get(i - 1));
      }

      mRows.put(position, newRow);

      Result = position;
    } catch (JSONException ex) {
      ex.printStackTrace();
    }
    return Result;
  }

  /**
   * Null or the cursor itself is ignored. Throws if the column names or types differ. Source rows
   * are added by reference at the end, and the timing and paging values are taken from the source,
   * replacing this cursor's own.
   */
  public void appendFrom(ApolloWSCursor source) {
    if (source != null && source != this) {
      if (!compareStructure(source))
        throw new RuntimeException("Cursor structure mismatch");

      // Walking the source leaves its position past the last row. Synthetic ids of the source
      // start again from 0, so each appended row gets count + 1, as insertRow gives.
      if (source.moveToFirst()) {
        do {
          if (source.mSyntheticId) {
            try {
              source.getCurrentRow().put("_id", getCount() + 1);
            } catch (JSONException e) {
              throw new RuntimeException("Cannot renumber appended row : " + e.getMessage());
            }
          }
          mRows.put(source.getCurrentRow());
        } while (source.moveToNext());
      }
      mDatabaseConnectionTime = source.getDatabaseConnectionTime();
      mQueryExecutionTime = source.getQueryExecutionTime();

      startRow = source.startRow;
      endRow = source.endRow;
      hasMoreData = source.hasMoreData;
    }
  }

  /**
   * Matches only when the column counts are equal and every index holds the same name and
   * web-service type, so column order matters.
   */
  private boolean compareStructure(@NonNull ApolloWSCursor source) {
    boolean Result = true;

    if (getColumnCount() != source.getColumnCount())
      Result = false;

    for (int i=0; Result && i<getColumnCount(); i++) {
      if (!Objects.equals(getColumnName(i), source.getColumnName(i)))
        Result = false;
      if (!Objects.equals(getWSColumnType(i), source.getWSColumnType(i)))
        Result = false;
    }

    return Result;
  }

  /**
   * Row at the current position; this throws when the position is outside the rows, e.g. -1 before
   * the first move.
   */
  private JSONObject getCurrentRow() {
    return getCurrentRow(false);
  }

  /**
   * With asTable, the row is wrapped in a one-row object of the same "Fields"/"Data" shape the
   * constructor reads. It shares this cursor's column array and row object.
   */
  public JSONObject getCurrentRow(boolean asTable) {
    try {
      JSONObject Result;

      if (asTable) {
        Result = new JSONObject();
        Result.put("Fields", mColumns);
        JSONArray rows = new JSONArray();
        rows.put(mRows.getJSONObject(getPosition()));
        Result.put("Data", rows);
      } else {
        Result = mRows.getJSONObject(getPosition());
      }
      return Result;
    } catch (JSONException e) {
      e.printStackTrace();
      throw new RuntimeException("Cannot get current row : " + e.getMessage());
    }
  }

  /**
   * Builds JavaScript assignments for each column: first prev_<name> from the previous row, or
   * null on the first row, then <name> from the current row. Values are single-quoted strings with
   * backslash, quote, newline and carriage return escaped, e.g. it's becomes 'it\'s'. With
   * asLocalVars each line starts with var. The position ends where it started.
   */
  public String getJsVarDeclaration(boolean asLocalVars) {
    String Result = "";

    int currPos = getPosition();
    // On the first row moveToPrevious fails and leaves the position at -1, so the else branch
    // first moves back to currPos.
    if (moveToPrevious()) {
      for (int i=0; i<getColumnCount(); i++) {
        if (asLocalVars)
          Result += "var ";

        if (isNull(i))
          Result +=  "prev_" + getColumnName(i) + " = null;\n";
        else
          Result +=  "prev_" + getColumnName(i) + " = '" + getString(i).replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r") + "';\n";
      }

      // Steps back to the caller's row before the current values are read below.
      if (!moveToNext())
        throw new RuntimeException("Error moving cursor to next position");
    } else {
      if (!moveToPosition(currPos))
        throw new RuntimeException("Error moving cursor to position " + currPos);

      for (int i=0; i<getColumnCount(); i++) {
        if (asLocalVars)
          Result += "var ";

        Result +=  "prev_" + getColumnName(i) + " = null;\n";
      }
    }

    for (int i=0; i<getColumnCount(); i++) {
      if (asLocalVars)
        Result += "var ";

      if (isNull(i))
        Result +=  getColumnName(i) + " = null;\n";
      else
        Result +=  getColumnName(i) + " = '" + getString(i).replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r") + "';\n";
    }

    return Result;
  }

  public long getDatabaseConnectionTime() {
    return mDatabaseConnectionTime;
  }

  public long getQueryExecutionTime() {
    return mQueryExecutionTime;
  }

  /**
   * Puts one item per line, each followed by separator.
   */
  public String getInfoStr(String separator) {
    return new StringBuilder()
      .append("Database Connection Time ").append(getDatabaseConnectionTime()).append(" ms.").append(separator)
      .append("Query Execution Time ").append(getQueryExecutionTime()).append(" ms.").append(separator)
      .append((startRow > 0? "Requested Records (" + startRow + "-" + endRow + ")" + separator:""))
      .append("Records : ").append(getCount()).append(separator)
      .append("Has More Data : ").append(String.valueOf(hasMoreData)).append(separator)
      .toString();
  }

  /**
   * Returns "" when the index has no descriptor or the descriptor lacks "Type".
   */
  public String getWSColumnType(int columnIndex) {
    String Result = "";
    try {
      Result = mColumns.getJSONObject(columnIndex).getString("Type");
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return Result;
  }

  @Override
  public byte[] getBlob(int column) {
    // Blobs arrive as JSON arrays of numbers, and each number is cast to a byte, so 255 becomes
    // -1. A null column gives null.
    byte[] Result = null;
    if (!isNull(column)) {
      try {
        JSONArray r = getCurrentRow().getJSONArray(mColumnNames[column]);
        Result = new byte[r.length()];
        for (int i = 0; i < r.length(); i++) {
          Result[i] = (byte)r.getInt(i);
        }
      } catch (JSONException e) {
        e.printStackTrace();
        throw new RuntimeException("Cannot get blob value for column " + column + " : " + e.getMessage());
      }
    }
    return Result;
  }

  @Override
  public int getCount() {
    return mRows.length();
  }

  @Override
  public String[] getColumnNames() {
    // Returns the internal array rather than a copy.
    return mColumnNames;
  }

  public void bindViewsByTag(@NonNull Activity activity) {
    // Does nothing when no root view is found.
    View rootView = cl_ViewUtils.getRootView(activity);
    if (rootView != null) {
      bindViewsByTag(rootView);
    }
  }

  public void bindViewsByTag(@NonNull View rootView) {

    cl_DataBinder binder = new cl_DataBinder(rootView);
    binder.readContentByViewTag(this);
  }

  public void bindView(View view, int columnIndex) {
    cl_DataBinder.bindView(view, this, columnIndex);
  }

  public void bindView(View view, String columnName) {
    cl_DataBinder.bindView(view, this, columnName);
  }

  public class FormatOptions {
    public int DecimalPlaces = 2;
    public boolean IncludeThousandSeparator = true;
    public boolean ExcludeTime = false;
    public boolean IncludeTimeIfEmpty = false;
    public boolean IncludeSeconds = false;
    public boolean IncludeMilliseconds = false;
  }

  // Dates arrive as "/Date(<millis>)/"
  public long getDate(int column) {
    // Strips the wrapper and parses the rest as a long, e.g. "/Date(1000)/" gives 1000. A null
    // column gives 0, and other text throws NumberFormatException.
    long Result = 0;
    if (!isNull(column)) {
      Result = Long.valueOf(getString(column).replace("/Date(", "").replace(")/", ""));
    }
    return Result;
  }

  public Calendar getCalendar(int column) {
    // Calendar in the default time zone at that instant, or null for a null column.
    Calendar Result = null;
    if (!isNull(column)) {
      Result = Calendar.getInstance();
      Result.setTimeInMillis(getDate(column));
    }
    return Result;
  }

  public long getTime(int column) {
    // TimeSpan values are JSON objects; only their TotalMilliseconds member is read. A null column
    // gives 0.
    long Result = 0;
    if (!isNull(column)) {
      try {
        Result =  getCurrentRow().getJSONObject(mColumnNames[column]).getLong("TotalMilliseconds");
      } catch (JSONException e) {
        e.printStackTrace();
        throw new RuntimeException("Cannot get value for column " + column + " : " + e.getMessage());
      }
    }
    return Result;
  }

    @Override
    public int getType(int column) {
    // A null column returns FIELD_TYPE_NULL. TimeSpan reports INTEGER to match getTime. DateTime
    // and unknown types report STRING.
    int Result = android.database.Cursor.FIELD_TYPE_NULL;
    if (!isNull(column)) {
        switch (getWSColumnType(column)) {
          case COLUMN_TYPE_INT:
          case COLUMN_TYPE_TIMESPAN:
            Result = android.database.Cursor.FIELD_TYPE_INTEGER;
            break;
          case COLUMN_TYPE_DECIMAL:
            Result = android.database.Cursor.FIELD_TYPE_FLOAT;
            break;
          case COLUMN_TYPE_BLOB:
            Result = android.database.Cursor.FIELD_TYPE_BLOB;
            break;
          default:
            Result = android.database.Cursor.FIELD_TYPE_STRING;
            break;
        }
    }
    return Result;
  }

  @Override
  public String getString(int column) {
    // A null column gives an empty string, not null; other values come back as their JSON text, so
    // numbers are converted to strings.
    String Result = "";
    try {
      if (!isNull(column)) {
        Result = getCurrentRow().getString(mColumnNames[column]);
      }
    } catch (JSONException e) {
      e.printStackTrace();
      throw new RuntimeException("Cannot get value for column " + column + " : " + e.getMessage());
    }
    return Result;
  }

  public void setString(int column, String value) {
    try {
      // A null value removes the key, so the column then reads as null.
      getCurrentRow().put(mColumnNames[column], value);
    } catch (JSONException e) {
      e.printStackTrace();
      throw new RuntimeException("Cannot get value for column " + column + " : " + e.getMessage());
    }
  }

  @Override
  public short getShort(int column) {
    short Result = 0;
    try {
        // The narrowing cast keeps the low 16 bits, e.g. 70000 becomes 4464.
        Result = (short)getCurrentRow().getInt(mColumnNames[column]);
    } catch (JSONException e) {
      e.printStackTrace();
      throw new RuntimeException("Cannot get value for column " + column + " : " + e.getMessage());
    }
    return Result;
  }

  @Override
  public int getInt(int column) {
    int Result = 0;
    try {
      // A TimeSpan column reports INTEGER (see getType) and reads as its milliseconds.
      if (COLUMN_TYPE_TIMESPAN.equals(getWSColumnType(column)))
        Result = (int) getTime(column);
      else
        Result = getCurrentRow().getInt(mColumnNames[column]);
    } catch (JSONException e) {
      e.printStackTrace();
      throw new RuntimeException("Cannot get value for column " + column + " : " + e.getMessage());
    }
    return Result;
  }

  @Override
  public long getLong(int column) {
    long Result = 0;
    try {
      // Same TimeSpan rule as getInt, without the narrowing cast.
      if (COLUMN_TYPE_TIMESPAN.equals(getWSColumnType(column)))
        Result = getTime(column);
      else
        Result = getCurrentRow().getLong(mColumnNames[column]);
    } catch (JSONException e) {
      e.printStackTrace();
      throw new RuntimeException("Cannot get value for column " + column + " : " + e.getMessage());
    }
    return Result;
  }

  @Override
  public float getFloat(int column) {
    float Result = 0;
    try {
      // Read as a double, then narrowed to float.
      Result = (float)getCurrentRow().getDouble(mColumnNames[column]);
    } catch (JSONException e) {
      e.printStackTrace();
      throw new RuntimeException("Cannot get value for column " + column + " : " + e.getMessage());
    }
    return Result;
  }

  @Override
  public double getDouble(int column) {
    double Result = 0;
    try {
      Result = getCurrentRow().getDouble(mColumnNames[column]);
    } catch (JSONException e) {
      e.printStackTrace();
      throw new RuntimeException("Cannot get value for column " + column + " : " + e.getMessage());
    }
    return Result;
  }

  @Override
  public boolean isNull(int column) {
    // True for a JSON null or for a key absent from the row, such as the columns left unset by
    // insertRow.
    return getCurrentRow().isNull(mColumnNames[column]);
  }
}
