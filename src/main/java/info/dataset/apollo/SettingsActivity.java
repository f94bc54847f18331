/*
 * Builds the settings screen in code rather than from a resource: the activity places a preference
 * fragment in its content area, and the fragment creates three edit-text preferences under the
 * ApolloConfiguration keys plus a read-only entry showing the device id. The static getters and
 * setters keep the last contacts and calendar sync times in the same default shared preferences.
 * They reach those preferences through MainApplication's context, so they can be called without an
 * activity instance.
 */
package info.dataset.apollo;

import android.content.Context;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;

import info.dataset.apolloapi.app.ApolloConfiguration;
import info.dataset.apolloapi.data.ApolloWS;

/**
 * The configuration screen: web service address, user and password (stored under the keys that
 * ApolloConfiguration reads), and the device id to give to the server's administrator. It also
 * keeps the time of the last contacts and calendar sync.
 */
public class SettingsActivity extends AppCompatActivity {

    /**
     * Keys in the default shared preferences; both read back as 0 until a sync time has been
     * stored.
     */
    private static final String KEY_LAST_CONTACT_SYNC = "last_contact_sync";
    private static final String KEY_LAST_CALENDAR_SYNC = "last_calendar_sync";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a fresh start: after recreation the fragment manager restores the fragment
        // already placed, and replacing again would build a second one.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new WebServicePreferences())
                    .commit();
        }
    }

    public static class WebServicePreferences extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Context context = getActivity();
            // Each EditTextPreference added here persists its text under its key in the preference
            // manager's default shared preferences, the same store the sync getters below read.
            PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(context);
            screen.addPreference(newEditText(context, ApolloConfiguration.KEY_WS_ADDRESS, "Indirizzo del server", InputType.TYPE_TEXT_VARIATION_URI));
            screen.addPreference(newEditText(context, ApolloConfiguration.KEY_WS_USER_NAME, "Utente", InputType.TYPE_CLASS_TEXT));
            screen.addPreference(newEditText(context, ApolloConfiguration.KEY_WS_PASSWORD, "Password", InputType.TYPE_TEXT_VARIATION_PASSWORD));
            Preference deviceId = new Preference(context);
            deviceId.setTitle("ID Dispositivo");
            deviceId.setSummary(ApolloWS.getDeviceID());
            // Shown for reading only; tapping the entry does nothing.
            deviceId.setSelectable(false);
            screen.addPreference(deviceId);
            setPreferenceScreen(screen);
        }

        private static EditTextPreference newEditText(Context context, String key, String title, int inputVariation) {
            EditTextPreference Result = new EditTextPreference(context);
            Result.setKey(key);
            Result.setTitle(title);
            Result.setDialogTitle(title);
            // TYPE_CLASS_TEXT is or-ed in because a variation such as URI or password has no input
            // class by itself; for the user field the argument is already TYPE_CLASS_TEXT, so the
            // result is unchanged.
            Result.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | inputVariation);
            return Result;
        }
    }

    public static long getLastContactSync() {
        return PreferenceManager.getDefaultSharedPreferences(MainApplication.getContext()).getLong(KEY_LAST_CONTACT_SYNC, 0);
    }

    public static void setLastContactSync(long value) {
        // apply writes to disk asynchronously but updates the in-memory values at once, so
        // getLastContactSync sees the new time immediately.
        PreferenceManager.getDefaultSharedPreferences(MainApplication.getContext()).edit().putLong(KEY_LAST_CONTACT_SYNC, value).apply();
    }

    public static long getLastCalendarSync() {
        return PreferenceManager.getDefaultSharedPreferences(MainApplication.getContext()).getLong(KEY_LAST_CALENDAR_SYNC, 0);
    }

    public static void setLastCalendarSync(long value) {
        PreferenceManager.getDefaultSharedPreferences(MainApplication.getContext()).edit().putLong(KEY_LAST_CALENDAR_SYNC, value).apply();
    }
}
