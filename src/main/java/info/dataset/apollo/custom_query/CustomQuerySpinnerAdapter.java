package info.dataset.apollo.custom_query;

import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import info.dataset.apollo.R;
import info.dataset.apolloapi.data.ApolloWS;
import info.dataset.apolloapi.data.ApolloWSCursor;
import info.dataset.commonlib.cl_Utils;
import info.dataset.commonlib.data.cl_SpinnerAdapter;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class extends ArrayAdapter: it shows the looked-up item for the current key value
 * in a Spinner and opens a CustomQueryFragment to pick a new one when the Spinner is touched
 * 
 */
public class CustomQuerySpinnerAdapter extends ArrayAdapter<CustomQuerySpinnerAdapter.MySpinnerItem> implements cl_SpinnerAdapter {


	/**
	 * WsTask performs the query request
	 */
	private class WsTask extends AsyncTask<String, Void, String> {

		private ApolloWSCursor mCursor;
		private ApolloWS WS = new ApolloWS();

		public WsTask() {
		}

		@Override
		protected String doInBackground(String... params) {
			// Fill parameters
			String SQL = mLookupSql;
			Pattern pattern = Pattern.compile(":\\w+");
			Matcher matcher = pattern.matcher(SQL);

			while (matcher.find()) {
				// TODO: IMPORTANTE verificare funzionamento (presi da CustomQuery)
				SQL = SQL.replaceAll(matcher.group() + "\\b", Matcher.quoteReplacement(cl_Utils.QuotedStr(mKeyValue)));
			}
			mCursor = WS.executeQuery(SQL);
			return null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// A lookup replaced by a newer one leaves the newer task in place.
			if (mTask == this) mTask = null;
		}

		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);

			if (WS.getStatistics().getStatus() == ApolloWS.ServiceStatus.Success) {
				if (mCursor != null) {
					if (mCursor.moveToFirst()){
						MySpinnerItem Item = new MySpinnerItem(mKeyValue, mCursor.getString(mCursor.getColumnIndexOrThrow(mDisplayFieldName)));
						add(Item);
					}
				}
			}
			mTask = null;
		}

	}

	/**
	 * Spinner item class
	 */
	public class MySpinnerItem {

		private String mKey;
		private String mValue;

		public MySpinnerItem(String key, String value) {
			mKey = key;
			mValue = value;
		}

		public String getKey() {
			return mKey;
		}

		public String getValue() {
			return mValue;
		}

		public String toString() {
			return mValue;
		}

	}

	private Spinner mSpinner;
	private WsTask mTask;
	private String mKeyValue;
	private String mKeyFieldName;
	private String mDisplayFieldName;
	private String mLookupSql;
	private int mQueryID;
	private String mSql;

	/**
	 * Constructor
	 *
	 * @param spinner the spinner this adapter is attached to
	 * @param layout spinner item layout
	 * @param dropDownLayout spinner drop down item layout
	 * @param customQueryId ID of query, if it was defined
	 * @param pSql sql which, if defined, will be used instead of the id
	 * @param pLookupSql sql which will lookup the spinner item
	 * @param pKeyFieldName key's item name
	 * @param pDisplayFieldName item's display name
	 * @param pKeyValue key's item value
	 */
	protected CustomQuerySpinnerAdapter(@NonNull Spinner spinner, int layout, int dropDownLayout, int customQueryId, @Nullable String pSql, @NonNull String pLookupSql, @NonNull String pKeyFieldName,
	                                    @NonNull String pDisplayFieldName, @Nullable String pKeyValue) {
		super(spinner.getContext(), layout);
		setDropDownViewResource(dropDownLayout);

		mSpinner = spinner;
		mSql = pSql;
		mQueryID = customQueryId;
		mLookupSql = pLookupSql;
		mKeyFieldName = pKeyFieldName;
		mDisplayFieldName = pDisplayFieldName;

		mSpinner.setAdapter(this);
		mSpinner.setOnTouchListener(onTouchListener);
		setKeyValue(pKeyValue);
	}

	// setKeyValue performs a loading of the current spinner element
	@Override
	public void setKeyValue(String keyValue) {
		if (!Objects.equals(mKeyValue, keyValue)) {
			// A pending lookup is replaced: its result is dropped (onCancelled runs instead of onPostExecute).
			if (mTask != null) mTask.cancel(false);
			clear();
			mKeyValue = keyValue;
			mTask = new WsTask();
			mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
		}
	}

	@Override
	public String getKeyValue() {
		return mKeyValue;
	}

	//TODO: Testare
	private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Start DialogFragment ...
			if (event.getAction() == MotionEvent.ACTION_UP) {
				// Opens alert dialog
				if (mSpinner.getContext() instanceof FragmentActivity) {
					CustomQueryFragment.Builder builder = new CustomQueryFragment.Builder();
					if (mQueryID != 0) builder.setQueryId(String.valueOf(mQueryID));
					else {
						// TODO: Verificare correttezza di questo
						builder.setXmlItemLayout("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
								"<TextView xmlns:android=\"http://schemas.android.com/apk/res/android\"\n" +
								"          android:singleLine=\"true\"\n" +
								"          android:layout_width=\"match_parent\"\n" +
								"          android:layout_height=\"40dp\"\n" +
								"          android:tag=\"fld_" + mDisplayFieldName + "\"/>");
					}
					if (!cl_Utils.isEmptyOrWhiteSpace(mSql)) {
						// Se specificato, usa mSql come query
						builder.setSqlQuery(mSql);
					}
					builder.setSetViewValueTag(String.valueOf(mSpinner.getTag()));
					builder.setSetViewValueFieldName(mKeyFieldName);
					CustomQueryFragment fragment = builder.build();
					fragment.showDialog((FragmentActivity) mSpinner.getContext());
				}
			}
			return true;
		}
	};

	/**
	 * The Builder class simplifies the creation of an CustomQuerySpinnerAdapter
	 */
	public static class Builder {
		private Spinner spinner;

		private int queryId;
		private String sql;
		private String lookUpSql;
		private String keyField;
		private String displayField;

		private int layout;
		private int dropDownLayout;
		private String keyValue;

		public Builder(@NonNull Spinner spinner, int queryId, @NonNull String keyField, @NonNull String displayField, @NonNull String lookUpSql) {
			this(spinner, keyField, displayField, lookUpSql);
			this.queryId = queryId;
		}

		public Builder(@NonNull Spinner spinner, String sql, @NonNull String keyField, @NonNull String displayField, @NonNull String lookUpSql) {
			this(spinner, keyField, displayField, lookUpSql);
			this.sql = sql;
		}

		protected Builder(@NonNull Spinner spinner, @NonNull String keyField, @NonNull String displayField, @NonNull String lookUpSql) {
			this.spinner = spinner;
			this.keyField = keyField;
			this.displayField = displayField;
			this.lookUpSql = lookUpSql;

			// Default values
			layout = R.layout.support_simple_spinner_dropdown_item;
			dropDownLayout = android.R.layout.simple_spinner_dropdown_item;
		}

		public CustomQuerySpinnerAdapter build(){
			return new CustomQuerySpinnerAdapter(spinner, layout, dropDownLayout,queryId, sql, lookUpSql, keyField, displayField, keyValue);
		}

		public void setLayout(int layout) {
			this.layout = layout;
		}

		public void setDropDownLayout(int dropDownLayout) {
			this.dropDownLayout = dropDownLayout;
		}

		public void setKeyValue(String keyValue) {
			this.keyValue = keyValue;
		}
	}
}
