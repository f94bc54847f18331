package info.dataset.commonlib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class cl_Utils {

	/**
	 * True for null, for "" and for whitespace-only strings such as "  \t".
	 */
	static public boolean isEmptyOrWhiteSpace(String value) {
		return (value == null || TextUtils.isEmpty(value.trim()));
	}

	//region SQLITE utils
	@NonNull
	public static String QuotedStr(String Value) {
		// Null becomes ''; embedded quotes are doubled, so it's becomes 'it''s'.
		String Result = (Value == null) ? "" : Value;
		return "'" + Result.replace("'", "''") + "'";
	}

	@NonNull
	public static String QuotedStrNull(String Value) {
		return QuotedStrNull(Value, false);
	}

	@NonNull
	public static String QuotedStrNull(String Value, boolean IncludeIS_EQ) {
		String Result;
		// Null or empty yields an unquoted NULL. With IncludeIS_EQ the operator is prepended (" IS
		// NULL" or " = 'x'"), so the result can follow a column name in a WHERE clause.
		if (TextUtils.isEmpty(Value)) {
			Result = "NULL";
			if (IncludeIS_EQ)		Result = " IS " + Result;
		} else {
			Result = QuotedStr(Value);
			if (IncludeIS_EQ)		Result = " = " + Result;
		}
		return Result;
	}

	@SuppressLint("SimpleDateFormat")
	public static String CalendarToSQLDate(Calendar date) {
		String Result = null;
		if (date != null) {
			// Month-first date, with a new formatter on each call because SimpleDateFormat is not
			// thread-safe. A null date gives NULL.
			SimpleDateFormat DF = new SimpleDateFormat("MM/dd/yyyy");
			Result = DF.format(date.getTime());
		}
		return QuotedStrNull(Result);
	}

	@SuppressLint("SimpleDateFormat")
	public static String CalendarToSQLTime(Calendar date) {
		String Result = null;
		if (date != null) {
			// SSS gives the milliseconds as three digits, the fraction of a second Firebird reads:
			// 45 ms prints as "045".
			SimpleDateFormat TF = new SimpleDateFormat("HH:mm:ss.SSS");
			Result = TF.format(date.getTime());
		}
		return QuotedStrNull(Result);
	}

	@SuppressLint("SimpleDateFormat")
	public static String	CalendarToSQLDateTime(Calendar date) {
		String Result = null;
		if (date != null) {
			SimpleDateFormat DF = new SimpleDateFormat("MM/dd/yyyy");
			SimpleDateFormat TF = new SimpleDateFormat("HH:mm:ss.SSS");
			Result = DF.format(date.getTime()) + ' ' + TF.format(date.getTime());
		}
		return QuotedStrNull(Result);
	}
	//endregion SQLITE utils

	//region Android Utils
	/**
	 * Checks if we have this permission.
	 * @param activity Calling activity
	 * @param permission Permission Request String (i.e. Manifest.permission.ACCESS_COARSE_LOCATION)
	 * @return if permission is available
	 */
	public static boolean CheckPermission(@NonNull Activity activity, @NonNull String permission) {
		return CheckPermissions(activity, new String[] {permission});
	}

	/**
	 * Checks if we have this permission, or request it.
	 * @param activity Calling activity
	 * @param permission Permission Request String (i.e. Manifest.permission.ACCESS_COARSE_LOCATION)
	 * @param askPermission Ask for the permission
	 * @return if permission is available
	 */
	public static boolean	CheckPermission(@NonNull Activity activity, @NonNull String permission, boolean askPermission) {
		return CheckPermissions(activity, new String[] {permission}, askPermission);
	}

	/**
	 * Checks if we have this permissions set.
	 * @param activity Calling activity
	 * @param permissions Permission Request Strings Array (i.e. new String[] { Manifest.permission.ACCESS_COARSE_LOCATION })
	 * @return if all permissions are available
	 */
	public static boolean	CheckPermissions(@NonNull Activity activity, @NonNull String[] permissions) {
		return CheckPermissions(activity, permissions, false);
	}

	/**
	 * Checks if we have this permissions set, or request it.
	 * @param activity Calling activity
	 * @param permissions Permission Request Strings Array (i.e. new String[] { Manifest.permission.ACCESS_COARSE_LOCATION })
	 * @param askPermissions Ask for the permissions
	 * @return if all permissions are available
	 */
	public static boolean	CheckPermissions(@NonNull Activity activity, @NonNull String[] permissions, boolean askPermissions) {
		ArrayList<String>	MissingPermissions = new ArrayList<>();
		for (String permission : permissions) {
			if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_DENIED)
				MissingPermissions.add(permission);
		}
		if (MissingPermissions.size() > 0 && askPermissions) {
			String[] names = MissingPermissions.toArray(new String[1]);
			// The request is asynchronous: the user's answer arrives later in
			// onRequestPermissionsResult with request code 0. The re-check below reflects only the
			// state at this moment. An empty array returns true.
			ActivityCompat.requestPermissions(activity, names, 0);
			MissingPermissions.clear();
			for (String permission : permissions) {
				if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_DENIED)
					MissingPermissions.add(permission);
			}
		}
		return MissingPermissions.size() == 0;
	}

	@Nullable
	public static String getFileExtension(String FileName) {
		String Result = null;
		if (!TextUtils.isEmpty(FileName)) {
			// Returns the last dot-separated part, lowercased: "Report.PDF" gives "pdf" and
			// "a.tar.gz" gives "gz". "README" and "name." give null, because split drops trailing
			// empty parts.
			String[] filenameArray = FileName.split("\\.");
			if (filenameArray.length > 1)
				Result = filenameArray[filenameArray.length - 1].toLowerCase();
		}
		return Result;
	}

	@Nullable
	public static Drawable getFileTypeIcon(Context context, String fileExtension) {
		Drawable Result = null;
		MimeTypeMap mime = MimeTypeMap.getSingleton();
		String type = mime.getMimeTypeFromExtension(fileExtension);
		if (!TextUtils.isEmpty(type)) {
			Intent I = new Intent();
			I.setAction(Intent.ACTION_VIEW);
			// The dummy file only supplies a data URI carrying the extension. The icon is that of
			// the first matching activity, or null if none matches.
			I.setDataAndType(Uri.fromFile(new File("dummy_name." + fileExtension)), type);
			I.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PackageManager pm = context.getPackageManager();
			List<ResolveInfo> matches = pm.queryIntentActivities(I, 0);
			if (matches.size() > 0)
				Result = matches.get(0).loadIcon(pm);
		}
		return Result;
	}

	public static String FormatFloat(@Nullable Float value, int nDecimals) {
		String		Result = null;
		if (value != null) {
			// Always exactly nDecimals digits in the default locale's format, with no grouping so
			// that the text parses back: 3.14159 with 2 gives "3.14" or "3,14" depending on locale,
			// 1234.5 gives "1234.50" or "1234,50". Null gives null.
			DecimalFormat NumFmt = (DecimalFormat) DecimalFormat.getInstance(Locale.getDefault());
			NumFmt.setMinimumFractionDigits(nDecimals);
			NumFmt.setMaximumFractionDigits(nDecimals);
			NumFmt.setGroupingUsed(false);
			Result = NumFmt.format(value);
		}
		return Result;
	}

	public static String getAppVersion(Context context) {
		String Result = "";
		PackageManager manager = context.getPackageManager();
		try {
			PackageInfo apkInfo = manager.getPackageInfo(context.getPackageName(), 0);
			Result = apkInfo.versionName;
			// Falls back to versionCode when versionName is empty; any lookup failure returns "".
			if (TextUtils.isEmpty(Result))
				Result = String.valueOf(apkInfo.versionCode);
		}
		catch (Exception ignored) { }
		return Result;
	}

	public static void copyToClipboard(Context context, String label, String textToCopy){
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		if (clipboard != null) {
			ClipData clip = ClipData.newPlainText(label, textToCopy);
			clipboard.setPrimaryClip(clip);
		}
	}
	//endregion Android Utils

	//region Security Utils
	public static String EncodeStr(String aText){
		return cryptStr(aText, true);
	}

	public static String DecodeStr(String encodedString){
		return cryptStr(encodedString, false);
	}

	private static String cryptStr(String AString, boolean Crypt){
		String	Key = "ZC;VN<:MueL0K>JHyt8rGFD91S+AER]TY?2U=I)OPzx*cv3\\bn[mp4oiXwq@as_5d(fQWghBj6k7l";
		final int KeyLen = 77;
		StringBuilder bResult = new StringBuilder("");
		if (AString == null)	AString = "";
		if (!Crypt) {
			// The escapes added at the end of encoding must be undone before the character
			// mapping.
			AString = AString.replace("$-", " ");
			AString = AString.replace("-$", ".");
		}
		final int SLen = AString.length();
		for (int i=0; i<SLen; i++) {
			// The per-position shift is floor(sqrt(2(i+1))): positions 0, 1, 3 and 7 get 1, 2, 2
			// and 4.
			double sq = Math.sqrt((i + 1) * 2);
			int Sh = (int) sq;
			int Index;
			if(Crypt) {
				// Characters are mapped by their offset from '0'; those outside the range are
				// copied unchanged.
				Index = AString.charAt(i) - '0';
				if(Index>=0 && Index<=KeyLen)
					bResult.append(Key.charAt((Index + Sh) % KeyLen));
				else
					bResult.append(AString.charAt(i));
			}
			else {
				Index = Key.indexOf(AString.charAt(i));
				// Reverses the encoding by subtracting the same shift modulo KeyLen and adding
				// back '0'. Characters not found in Key pass through.
				char c = (char)( '0' + (Index + KeyLen - Sh % KeyLen) % KeyLen );
				if(Index>=0 && Index<KeyLen)
					bResult.append(c);
				else
					bResult.append(AString.charAt(i));
			}
		}
		String Result = bResult.toString();
		if(Crypt){
			// Spaces and dots in the output are escaped as "$-" and "-$".
			Result = Result.replace(" ","$-").replace(".","-$");
		}
		return Result;
	}
	//endregion Security Utils

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo activeNetwork = null;
		if (cm != null)
			activeNetwork = cm.getActiveNetworkInfo();
		// False when the service is missing or there is no active network; a network that is still
		// connecting counts as connected.
		return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
	}

	public static Date toDate(String value){
		Date Result = null;
		// Accepts only the "/Date(ms)/" form; for example, "/Date(1000)/" is one second after the
		// epoch. Zero gives null, and any extra suffix such as an offset makes Long.valueOf throw
		// NumberFormatException.
		if (!cl_Utils.isEmptyOrWhiteSpace(value) && value.startsWith("/Date(") && value.endsWith(")/")) {
			Long lDate = Long.valueOf(value.replace("/Date(", "").replace(")/", ""));
			if (lDate != 0)
				Result = new Date(lDate);
		}
		return Result;
	}

	public static Calendar toCalendar(String value){
		Calendar Result = null;
		Date d = toDate(value);
		if (d != null){
			Result = Calendar.getInstance();
			Result.setTimeInMillis(d.getTime());
		}
		return Result;
	}

}
