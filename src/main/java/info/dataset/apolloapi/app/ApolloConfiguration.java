/*
 * Static access to the app's settings. Initialize stores the application context and hooks one
 * preference listener that passes every changed key on to the OnConfigChangeListener list.
 * Initialize must run before any getter or setter, since each of them opens the default
 * preferences through the stored context. Getters fall back to an empty string (false for the
 * device flag, null for membership) when a key was never written. Setters use apply(), so the disk
 * write happens later, but listeners still hear of the change.
 */
package info.dataset.apolloapi.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * The app's settings, kept in the default SharedPreferences (ConfigurationContentProvider and the
 * settings screen read and write the same keys). Every change of a key, whoever writes it, reaches
 * the registered listeners on the main thread.
 */
public class ApolloConfiguration {

    public interface OnConfigChangeListener {
        void onChange(String key);
    }

    public static final String EXTRA_SECTION = "section";
    public static final String EXTRA_SECTION_WEBSERVICE = "webservice";
    private static final String ACTION_SETTINGS = "info.dataset.apollo.action.Settings";

    public static final String KEY_WS_ADDRESS = "ws_address";
    public static final String KEY_WS_USER_NAME = "ws_user_name";
    public static final String KEY_WS_PASSWORD = "ws_password";
    public static final String KEY_DEVICE_ENABLED = "device_enabled";
    public static final String KEY_ACTIVATION_KEY = "activation_key";
    public static final String KEY_USER_MEMBERSHIP = "user_membership";

    private static Context mContext;
    private static final ArrayList<OnConfigChangeListener> mListeners = new ArrayList<>();

    // SharedPreferences keeps its listeners weakly: this static field keeps this one alive.
    private static final SharedPreferences.OnSharedPreferenceChangeListener mPreferenceListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                    // Iterates over a copy, so a listener may register or unregister listeners
                    // inside onChange without a ConcurrentModificationException.
                    for (OnConfigChangeListener l : new ArrayList<>(mListeners))
                        l.onChange(key);
                }
            };

    public static void Initialize(Context context) {
        // On a repeated call, the bridge is first removed from the preferences of the previous
        // context, so it stays registered on one preferences object only.
        if (mContext != null)
            getPreferences().unregisterOnSharedPreferenceChangeListener(mPreferenceListener);
        mContext = context.getApplicationContext();
        // Re-initializing also drops every listener registered so far; callers must register again
        // afterwards.
        mListeners.clear();
        getPreferences().registerOnSharedPreferenceChangeListener(mPreferenceListener);
    }

    public static Context getContext() {
        return mContext;
    }

    private static SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    public static void registerChangeListener(OnConfigChangeListener listener) {
        // Registering the same listener twice has no effect, so one change calls it once.
        if (!mListeners.contains(listener))
            mListeners.add(listener);
    }

    public static void unregisterChangeListener(OnConfigChangeListener listener) {
        mListeners.remove(listener);
    }

    public static String getWSAddress() {
        return getPreferences().getString(KEY_WS_ADDRESS, "");
    }

    public static String getWSUserName() {
        return getPreferences().getString(KEY_WS_USER_NAME, "");
    }

    public static String getWSPassword() {
        return getPreferences().getString(KEY_WS_PASSWORD, "");
    }

    public static boolean isConfigurationValid() {
        // True only when the address, user name and password are all non-empty; a value made only
        // of spaces still counts as set here.
        return !TextUtils.isEmpty(getWSAddress()) && !TextUtils.isEmpty(getWSUserName()) && !TextUtils.isEmpty(getWSPassword());
    }

    public static boolean getDeviceEnabled() {
        return getPreferences().getBoolean(KEY_DEVICE_ENABLED, false);
    }

    public static void setDeviceEnabled(boolean value) {
        getPreferences().edit().putBoolean(KEY_DEVICE_ENABLED, value).apply();
    }

    public static void setActivationKey(String value) {
        getPreferences().edit().putString(KEY_ACTIVATION_KEY, value).apply();
    }

    public static String getUserMembership() {
        // Unlike the other getters, an unset membership comes back as null.
        return getPreferences().getString(KEY_USER_MEMBERSHIP, null);
    }

    public static void setUserMembership(String value) {
        getPreferences().edit().putString(KEY_USER_MEMBERSHIP, value).apply();
    }

    /**
     * Opens the settings screen at the given section; false when no screen could be started.
     */
    public static boolean Show(Context context, String section) {
        boolean Result = true;
        Intent i = new Intent(ACTION_SETTINGS);
        // setPackage keeps the settings action resolving only to this app's own activity.
        i.setPackage(context.getPackageName());
        i.putExtra(EXTRA_SECTION, section);
        // Starting an activity from a context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK, or startActivity throws; the catch turns that, or a missing
        // activity, into false.
        if (!(context instanceof Activity))
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(i);
        } catch (Exception ex) {
            ex.printStackTrace();
            Result = false;
        }
        return Result;
    }
}
