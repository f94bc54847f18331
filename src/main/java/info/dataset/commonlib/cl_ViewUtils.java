package info.dataset.commonlib;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import info.dataset.commonlib.data.cl_SpinnerAdapter;
import info.dataset.commonlib.data.cl_SpinnerCursorAdapter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

public class cl_ViewUtils {
	/**
	 * Stored values for the two checkbox states. On write, anything other than
	 * checkBoxValueChecked unchecks the box.
	 */
	public static String checkBoxValueChecked = "S";
	public static String checkBoxValueUnChecked = "N";

	public enum ContentType {
		UNKNOWN,
		TEXT,
		INTEGER,
		DECIMAL,
		DATETIME,
		DATE,
		TIME
	}

	/**
	 * The first child of android.R.id.content, i.e. the layout given to setContentView. Null when
	 * there is none or it is not a ViewGroup.
	 */
	public static ViewGroup getRootView(@NonNull Activity activity){
		ViewGroup Result = null;
		View content = activity.findViewById(android.R.id.content);
		if (content instanceof ViewGroup){
			ViewGroup wgContent = (ViewGroup) content;
			if (wgContent.getChildCount()>0) {
				content = wgContent.getChildAt(0);
				if (content instanceof ViewGroup)
					Result = (ViewGroup) content;
			}
		}
		return Result;
	}

	/**
	 * Get Value by view with specified tag
	 * @param activity Calling activity
	 * @param viewTag Tag of the View containing requested value
	 * @return Value contained into the view
	 */
	public static String getViewValueByTag(@NonNull Activity activity, String viewTag){
		return getViewValueByTag(getRootView(activity), viewTag);
	}

	/**
	 * Get Value by view with specified tag
	 * @param rootView View Container to search
	 * @param viewTag Tag of the View containing requested value
	 * @return Value contained into the view
	 */
	public static String getViewValueByTag(View rootView, @NonNull String viewTag){
		String Result = null;
		ArrayList<View> R = new ArrayList<>();
		findViewsWithTag(R, viewTag, rootView);
		// The first match in depth-first pre-order wins; a null root yields null.
		if (R.size() > 0)
			Result = getViewValue(R.get(0));
		return Result;
	}

	/**
	 * Get Value contained into the specified view
	 * @param v View from which extract value
	 * @return Value contained into view
	 */
	public static String getViewValue(@Nullable View v){
		String Result = null;
		// CheckBox must be tested before TextView because CheckBox is a TextView subclass;
		// otherwise its label would be returned.
		if (v instanceof CheckBox) {
			Result = checkBoxValueUnChecked;
			if (((CheckBox) v).isChecked())
				Result = checkBoxValueChecked;
		} else if (v instanceof Spinner) {
			Spinner spinner = (Spinner) v;
			SpinnerAdapter adapter = spinner.getAdapter();
			// Spinners with any other adapter return null.
			if (adapter instanceof cl_SpinnerAdapter)
				Result = ((cl_SpinnerAdapter) adapter).getKeyValue();
		} else if (v instanceof TextView) {
			Result = String.valueOf(((TextView) v).getText());
		}
		return Result;
	}

	/**
	 * Get Image contained into the specified view
	 * @param imgView View from which extract image
	 * @return JPEG ByteArray
	 */
	public static byte[] getViewImage(@NonNull ImageView imgView) {
		byte[] Result = null;
		Drawable D = imgView.getDrawable();
		// A BitmapDrawable with no bitmap (setImageBitmap(null)) holds no image.
		if (D != null && ((BitmapDrawable) D).getBitmap() != null) {
			// Assumes a BitmapDrawable; any other drawable type throws ClassCastException. Quality
			// 100 keeps JPEG loss minimal.
			Bitmap bitmap = ((BitmapDrawable) D).getBitmap();
			try (ByteArrayOutputStream stream = new ByteArrayOutputStream()) {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
				Result = stream.toByteArray();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return Result;
	}

	/**
	 * Set Value into the specified view
	 * @param v View to set
	 * @param Text Value to set
	 */
	public static boolean setViewValue(@Nullable View v, @Nullable CharSequence Text){
		// Returns false only for null or unsupported views. CheckBox is tested before the TextView
		// branches for the same reason as in getViewValue.
		boolean Result = true;
		if (v instanceof CheckBox) {
			if (Objects.equals(Text, checkBoxValueChecked))
				((CheckBox) v).setChecked(true);
			else
				((CheckBox) v).setChecked(false);
		} else if (v instanceof Spinner) {
			Spinner spinner = (Spinner) v;
			Adapter adapter = spinner.getAdapter();
			// Text must be a String or null here; any other CharSequence throws
			// ClassCastException.
			if (adapter instanceof cl_SpinnerAdapter)
				((cl_SpinnerAdapter) adapter).setKeyValue((String) Text);
		} else if (v instanceof EditText) {
			((EditText) v).setText(Text);
		} else if (v instanceof TextView) {
			((TextView) v).setText(Text);
		} else
			Result = false;
		return Result;
	}

	/**
	 * Set Data for Spinner
	 * @param activity Calling activity
	 * @param spinnerId ID of spinner to fill
	 * @param data SpinnerSource (DataSet)
	 * @param keyField Key Field
	 * @param displayField Field to show on spinner
	 */
	public static void setSpinnerSource(@NonNull Activity activity, int spinnerId, Cursor data, String keyField, String displayField){
		setSpinnerSource(getRootView(activity), spinnerId, data, keyField, displayField);
	}

	/**
	 * Set Data for Spinner
	 * @param mRootView Root View Container
	 * @param spinnerId ID of spinner to fill
	 * @param data SpinnerSource (mDataSet)
	 * @param keyField Key Field
	 * @param displayField Field to show on spinner
	 */
	public static void setSpinnerSource(View mRootView, int spinnerId, Cursor data, String keyField, String displayField){
		// mRootView must not be null. An id that is missing or does not belong to a Spinner is
		// silently ignored.
		View v = mRootView.findViewById(spinnerId);
		if (v instanceof Spinner) {
			Spinner spinner = (Spinner) v;
			cl_SpinnerCursorAdapter Adapter = new cl_SpinnerCursorAdapter(spinner, android.R.layout.simple_spinner_item, data, new String[]{displayField}, new int[]{android.R.id.text1}, keyField, 0);
			Adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		}
	}

	/**
	 * Set KeyFiedl Property for Spinner
	 * @param spinner Spinner view to set
	 * @param keyFieldName Field Name
	 */
	public static void setSpinnerKeyField(Spinner spinner, String keyFieldName){
		// The spinner's own id serves as the tag key, so spinners without an id are skipped.
		if ((spinner != null) && (spinner.getId() != View.NO_ID))
			spinner.setTag(spinner.getId(), keyFieldName);
	}

	/**
	 * Get CheckBox View checked status
	 * @param view CheckBox View
	 * @return CheckStatus
	 */
	public static boolean getViewChecked(@Nullable View view){
		// True for a checked CheckBox, and also for a TextView whose text is exactly
		// checkBoxValueChecked.
		return Objects.equals(getViewValue(view), checkBoxValueChecked);
	}

	/**
	 * Set CheckBox View checked status
	 * @param view CheckBox View
	 * @param checked Check Status
	 * @return if operation succeded
	 */
	public static boolean setViewChecked(@Nullable View view, boolean checked) {
		return setViewValue(view, checked ? checkBoxValueChecked : checkBoxValueUnChecked);
	}

	/**
	 * Get ContentType for View
	 * @param view View
	 * @return ContentType
	 */
	public static ContentType getViewContentType(@Nullable View view) {
		ContentType Result = ContentType.UNKNOWN;
		if (view instanceof TextView) {
			Result = ContentType.TEXT;
			int inputType = ((TextView) view).getInputType();
			// Number inputs start as INTEGER and become DECIMAL only with
			// TYPE_NUMBER_FLAG_DECIMAL; other text inputs stay TEXT.
			if ((inputType & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_NUMBER) {
				Result = ContentType.INTEGER;
				if ((inputType & InputType.TYPE_NUMBER_FLAG_DECIMAL) == InputType.TYPE_NUMBER_FLAG_DECIMAL)
					Result = ContentType.DECIMAL;
			}
			if ((inputType & InputType.TYPE_CLASS_DATETIME) == InputType.TYPE_CLASS_DATETIME) {
				Result = ContentType.DATETIME;
				// A plain datetime field stays DATETIME; the variation bits narrow it to DATE or
				// TIME, and TIME is tested last.
				if ((inputType & InputType.TYPE_DATETIME_VARIATION_DATE) == InputType.TYPE_DATETIME_VARIATION_DATE)
					Result = ContentType.DATE;
				if ((inputType & InputType.TYPE_DATETIME_VARIATION_TIME) == InputType.TYPE_DATETIME_VARIATION_TIME)
					Result = ContentType.TIME;
			}
		}
		return Result;
	}

	/**
	 * Set Image Bitmap
	 * @param v View to set
	 * @param bmp Image
	 */
	public static void setViewImageBitmap(@Nullable View v, Bitmap bmp){
		if (v instanceof ImageView)
			((ImageView) v).setImageBitmap(bmp);
	}

	/**
	 * Searches for Views with given tag in given root view
	 * @param outViews Resulting views list
	 * @param tag Selection Tag
	 * @param startView Start view (i.e. root Activity container)
	 */
	public static void findViewsWithTag(@NonNull ArrayList<View> outViews, @NonNull String tag, View startView) {
		// Tags are compared with equals, so only tags equal to the given String match. The start
		// view itself is included, and children are visited in index order.
		if ((startView != null) && (Objects.equals(tag, startView.getTag())))
			outViews.add(startView);
		if (startView instanceof ViewGroup) {
			int childCount = ((ViewGroup) startView).getChildCount();
			for (int i = 0; i < childCount; i++)
				findViewsWithTag(outViews, tag, ((ViewGroup) startView).getChildAt(i));
		}
	}

	/**
	 * Searches for ContentValues and return value's contentType
	 * @param values Where to search for
	 * @param columnName Column to search for
	 * @return ContentType
	 */
	public static ContentType getContentValueType(@NonNull ContentValues values, @NonNull String columnName){
		ContentType Result = ContentType.UNKNOWN;
		Object value = values.get(columnName);
		// Only Integer and Float get a numeric type; Long, Double and other values stay UNKNOWN
		// unless they parse as a date.
		if (value instanceof Integer)
			Result = ContentType.INTEGER;
		if (value instanceof Float)
			Result = ContentType.DECIMAL;
		// A null value becomes "null", which toDate rejects.
		Date dateValue = cl_Utils.toDate(String.valueOf(value));
		if (dateValue != null) {
			Result = ContentType.DATETIME;
			// Se non vi è componente temporale è un DATE
			Calendar T = Calendar.getInstance();
			T.setTimeInMillis(dateValue.getTime());
			T.set(Calendar.HOUR_OF_DAY, 0);
			T.set(Calendar.MINUTE, 0);
			T.set(Calendar.SECOND, 0);
			T.set(Calendar.MILLISECOND, 0);
			// Midnight in the default time zone counts as having no time part: a value at local
			// 00:00:00.000 is a DATE, anything else a DATETIME.
			boolean hasTime = (T.getTimeInMillis() != dateValue.getTime());
			if (!hasTime)
				Result = ContentType.DATE;
		}
		return Result;
	}
}
