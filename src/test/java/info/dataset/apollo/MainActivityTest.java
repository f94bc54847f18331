/*
 * Robolectric tests of the main screen and the screens it opens. They check which panel shows as
 * the configuration and device flag change, and how back and quit work with the drawer. They also
 * check that the settings screen writes through to ApolloConfiguration and its listeners, and that
 * the toolbar status icon opens the status dialog, whose texts come from an ApolloWSStatusInfo
 * passed in the intent. Each test builds its own activity through an ActivityController closed by
 * try-with-resources, and setUp fixes the device id every test expects.
 */
package info.dataset.apollo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import info.dataset.apollo.dialogs.WebserviceStatusDialog;
import info.dataset.apolloapi.app.ApolloConfiguration;
import info.dataset.apolloapi.data.ApolloWS;
import info.dataset.apolloapi.data.ApolloWSStatusInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // The locked panel and the status dialog both show this id, which ApolloWS reads back from
        // ANDROID_ID.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "test-device-1");
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static int visibility(MainActivity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    @Test
    public void showsOnePanelForConfigurationAndDevice() {
        try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity a = c.get();
            // With nothing stored, the configuration is incomplete, so only the
            // missing-configuration panel shows and the header shows its placeholder for the
            // server.
            assertEquals(View.VISIBLE, visibility(a, R.id.lyNoConfig));
            assertEquals(View.GONE, visibility(a, R.id.lyQuery));
            TextView server = a.findViewById(R.id.nav_main).findViewById(R.id.txt_Server_Name);
            assertEquals("nessun server", server.getText().toString());

            // apply() followed by idling the main looper delivers the change to the configuration
            // listener before the checks run.
            prefs.edit().putString("ws_address", "http://127.0.0.1:1").putString("ws_user_name", "mario").putString("ws_password", "pw").apply();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.GONE, visibility(a, R.id.lyNoConfig));
            // With a full configuration but the device flag still at its default of false, the
            // locked panel takes over and shows this device's id.
            assertEquals(View.VISIBLE, visibility(a, R.id.lyLocked));
            assertEquals("ID Dispositivo : test-device-1", ((TextView) a.findViewById(R.id.txt_device_id)).getText().toString());

            // Setting the flag directly, without any web service answer, is enough to switch to
            // the query panel.
            ApolloConfiguration.setDeviceEnabled(true);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.VISIBLE, visibility(a, R.id.lyQuery));
            assertEquals(View.GONE, visibility(a, R.id.lyLocked));
        }
    }

    @Test
    public void drawerBackClosesAndQuitFinishes() {
        try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity a = c.get();
            DrawerLayout drawer = a.findViewById(R.id.drawer_layout);
            // Passing false opens the drawer without animation, so it is already open when back is
            // pressed.
            drawer.openDrawer(GravityCompat.START, false);
            a.onBackPressed();
            assertFalse("back with the drawer open only closes it", a.isFinishing());
            // The quit item is passed to the handler directly rather than clicked in the drawer.
            a.onNavigationItemSelected(((NavigationView) a.findViewById(R.id.nav_main)).getMenu().findItem(R.id.nav_quit));
            assertTrue(a.isFinishing());
        }
    }

    @Test
    public void configurationScreenChangeReachesListeners() {
        try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
            // Show returns true when startActivity did not throw; Robolectric captures the intent
            // instead of launching it.
            assertTrue(ApolloConfiguration.Show(c.get(), ApolloConfiguration.EXTRA_SECTION_WEBSERVICE));
            Intent started = shadowOf(c.get()).getNextStartedActivity();
            // Resolving the captured intent shows that the settings action and package map to
            // SettingsActivity.
            assertEquals(SettingsActivity.class.getName(),
                    RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(started, 0).activityInfo.name);

            final List<String> changed = new ArrayList<>();
            ApolloConfiguration.registerChangeListener(new ApolloConfiguration.OnConfigChangeListener() {
                @Override
                public void onChange(String key) {
                    changed.add(key);
                }
            });
            // The settings activity is built from the very intent Show produced, section extra
            // included.
            try (ActivityController<SettingsActivity> s = Robolectric.buildActivity(SettingsActivity.class, started).setup()) {
                PreferenceFragment f = (PreferenceFragment) s.get().getFragmentManager().findFragmentById(android.R.id.content);
                ((EditTextPreference) f.findPreference("ws_address")).setText("http://server:8080");
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue(changed.contains("ws_address"));
            assertEquals("http://server:8080", ApolloConfiguration.getWSAddress());
        }
    }

    @Test
    public void statusIconOpensStatusDialog() {
        try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
            Toolbar toolbar = c.get().findViewById(R.id.toolbar);
            // Item id 0 is the status icon; performIdentifierAction returns true only if an item
            // handled it.
            assertTrue(toolbar.getMenu().performIdentifierAction(0, 0));
            Intent started = shadowOf(c.get()).getNextStartedActivity();
            assertEquals(WebserviceStatusDialog.class.getName(),
                    RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(started, 0).activityInfo.name);
        }

        ApolloWSStatusInfo info = new ApolloWSStatusInfo();
        info.ServiceStatus = ApolloWS.ServiceStatus.Success;
        info.DeviceStatus = ApolloWS.DeviceStatus.Disabled;
        info.UserStatus = ApolloWS.UserStatus.Invalid;
        android.os.Parcel parcel = android.os.Parcel.obtain();
        info.writeToParcel(parcel, 0);
        // Rewinding is needed because after writing, the position is at the end and reading would
        // find nothing.
        parcel.setDataPosition(0);
        ApolloWSStatusInfo copy = ApolloWSStatusInfo.CREATOR.createFromParcel(parcel);
        // Equality follows the status fields: the copy matches, and changing UserStatus alone
        // makes it differ.
        assertTrue(copy.equals(info));
        copy.UserStatus = ApolloWS.UserStatus.Valid;
        assertFalse(copy.equals(info));
        Intent i = new Intent("info.dataset.apollo.action.WSStatusDialog").putExtra(ApolloWSStatusInfo.EXTRA_STATUS_INFO, info);
        try (ActivityController<WebserviceStatusDialog> d = Robolectric.buildActivity(WebserviceStatusDialog.class, i).setup()) {
            WebserviceStatusDialog dlg = d.get();
            // Each status value maps to its own label; Success, Disabled and Invalid are the ones
            // checked here.
            assertEquals("Connesso (on-line)", ((TextView) dlg.findViewById(R.id.txt_ws_status)).getText().toString());
            assertEquals("Non Abilitato", ((TextView) dlg.findViewById(R.id.txt_device_status)).getText().toString());
            assertEquals("Autenticazione Fallita", ((TextView) dlg.findViewById(R.id.txt_user_status)).getText().toString());
            assertEquals("test-device-1", ((TextView) dlg.findViewById(R.id.txt_device_id)).getText().toString());
        }
    }
}
