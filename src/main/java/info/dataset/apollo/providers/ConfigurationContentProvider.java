/*
 * Serves shared preference values to other components through the ContentProvider interface. query
 * reads one setting named by the URI's last path segment, and update writes one setting passed as
 * a URI query parameter. Both read the default shared preferences. The key device_enabled is
 * handled as a boolean and every other key as a string. Insert, delete and getType do nothing.
 */
package info.dataset.apollo.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import info.dataset.apollo.MainApplication;

import java.util.Objects;
import java.util.Set;

/********************************************************************************************************************
 *
 * Implement a Content Provider for Configuration (Shared Preference) values.
 *
 *******************************************************************************************************************/

public class ConfigurationContentProvider extends ContentProvider {

    private static String lTAG = "ConfigProvider";

    public ConfigurationContentProvider() {
    }

    @Override
    public boolean onCreate() {
        // Returning true reports that the provider loaded; no setup is needed because the
        // preferences are fetched on each call.
        return true;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        // Not Implemented.
        return null;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        // Not Implemented. Cannot insert Rows.
        return null;
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        // Not Implemented. Cannot  delete Rows.
        return 0;
    }

    /**
     * values, selection and selectionArgs are ignored, and the key and value come only from the
     * URI, e.g. ?device_enabled=true. Returns 1 whether or not anything changed, including when
     * the URI has no parameters at all.
     */
    @Override
    public int update(@NonNull Uri uri,
                      @Nullable ContentValues values,
                      @Nullable String selection,
                      @Nullable String[] selectionArgs) {

        // Each query parameter of the Uri is a setting key with its new value.
        try {
            Set<String> keys = uri.getQueryParameterNames();
            // A URI with more than one parameter is rejected; the exception is logged and rethrown
            // by the catch below.
            if (keys.size() > 1) {
                throw new RuntimeException("Cannot update more than one setting key at the time");
            }
            for (String key : keys) {
                String value = uri.getQueryParameter(key);
                boolean isChanged = false;

                if (Objects.equals(key, "device_enabled")) {
                    boolean lOldEnabled = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean(key, false);
                    // Boolean.valueOf gives true only for 'true' in any letter case, so 'yes', '1'
                    // or a missing value all become false.
                    boolean lNewEnabled = Boolean.valueOf(value);
                    if (lOldEnabled != lNewEnabled)
                        isChanged = true;
                } else {
                    String lOldValue = PreferenceManager.getDefaultSharedPreferences(getContext()).getString(key, "");
                    // A missing string setting reads as '', so writing '' to an unset key counts
                    // as no change.
                    if (Objects.equals(lOldValue, value) == false)
                        isChanged = true;
                }

                // Writing and notifying only on a real change keeps observers of this URI from
                // being woken by no-op updates.
                if (isChanged) {
                    SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(MainApplication.getContext()).edit();
                    if (Objects.equals(key, "device_enabled"))
                        e.putBoolean(key, Boolean.valueOf(value));
                    else
                        e.putString(key, value);
                    // apply() updates the in-memory preferences at once and saves to disk in the
                    // background, so a read right after sees the new value.
                    e.apply();
                    getContext().getContentResolver().notifyChange(uri, null);
                }
            }
            return 1;
        }
        catch (Exception Ex)
        {
            Log.w(lTAG, "Exception in update " + uri );
            Ex.printStackTrace();
            // Rethrowing lets the caller see the failure; the try body throws only unchecked
            // exceptions, so no throws clause is needed.
            throw Ex;
        }
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri,
                        @Nullable String[] projection,
                        @Nullable String selection,
                        @Nullable String[] selectionArgs,
                        @Nullable String sortOrder) {
        // Query Configuration Settings.
        try
        {
            MatrixCursor Result = null;
            // The setting key is the URI's last path segment, e.g. .../device_enabled; an empty or
            // missing segment returns a null cursor.
            String configKey = uri.getLastPathSegment();
            if (!TextUtils.isEmpty(configKey))
            {
                String value = null;
                if (Objects.equals(configKey, "device_enabled")) {
                    // The boolean is turned into 'true' or 'false' so both kinds of setting fit
                    // the single text value column.
                    value = String.valueOf(PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean(configKey, false));
                } else {
                    value = PreferenceManager.getDefaultSharedPreferences(getContext()).getString(configKey, "");
                }
                // One row with _id 1, the key and its value; an unset string key yields ''.
                Result = new MatrixCursor(new String[]{"_id", "key", "value"});
                Result.addRow(new Object[]{1, configKey, value});
            }
            return Result;
        }
        catch (Exception Ex)
        {
            Log.w(lTAG, "Exception in query " + uri );
            Ex.printStackTrace();
            throw Ex;
        }
    }

}
