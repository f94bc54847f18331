/*
 * Main screen: it shows one of three panels (query view, missing or invalid configuration, device
 * locked) chosen from the configuration, and a drawer whose header shows the server, the user and
 * a sync indicator. A status task started in onCreate reports each web service result to
 * wsStatusResult. That callback updates the sync indicator and stores the result in
 * mWebServiceStatus, and a menu invalidation makes onCreateOptionsMenu redraw the toolbar status
 * icon from it. configChange reacts to configuration edits by re-choosing the panel. The task and
 * the listener are tied to the lifecycle: started and registered in onCreate, paused and resumed
 * with the activity, stopped and unregistered in onDestroy.
 */
package info.dataset.apollo;

import android.Manifest;
import android.content.ContentResolver;
import android.content.SyncInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import info.dataset.apolloapi.app.ApolloConfiguration;
import info.dataset.apolloapi.data.ApolloWS;
import info.dataset.apolloapi.data.ApolloWSStatusInfo;
import info.dataset.apolloapi.data.ApolloWSStatusTask;
import info.dataset.commonlib.cl_Dialogs;
import info.dataset.commonlib.cl_Utils;
import info.dataset.commonlib.cl_ViewUtils;

import java.util.Objects;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    private static final String lTAG = "MainActivity";

    private NavigationView mNavigationView;
    /**
     * Last status received from the task; null before the first result and again after a
     * device_enabled change, which onCreateOptionsMenu draws as the neutral presence_invisible
     * icon.
     */
    private ApolloWSStatusInfo mWebServiceStatus = null;
    private ApolloWSStatusTask wsStatusTask = new ApolloWSStatusTask();

    /**
     * Exactly one of these three panels is visible at a time; updateContentMain picks which.
     */
    private View mQueryProviderView;
    private View mWrongConfigView;
    private View mDeviceDisabledView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        mNavigationView = (NavigationView) findViewById(R.id.nav_main);
        mNavigationView.setNavigationItemSelectedListener(this);

        mQueryProviderView = this.findViewById(R.id.lyQuery);
        mDeviceDisabledView = this.findViewById(R.id.lyLocked);
        cl_ViewUtils.setViewValue(mDeviceDisabledView.findViewById(R.id.txt_device_id), "ID Dispositivo : " + ApolloWS.getDeviceID());
        mWrongConfigView = this.findViewById(R.id.lyNoConfig);
        // The configuration panel is clickable so the user can jump straight to the web service
        // settings section.
        mWrongConfigView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ApolloConfiguration.Show(MainActivity.this, ApolloConfiguration.EXTRA_SECTION_WEBSERVICE);
            }
        });

        //On Drawer State Change
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            // Refreshes the header as soon as a drag starts, so values changed in settings are
            // shown before the drawer is fully open.
            @Override
            public void onDrawerStateChanged(int newState) {
                if (newState == DrawerLayout.STATE_DRAGGING) {
                    // Drawer is being dragged
                    updateAccountInfo();
                }
                super.onDrawerStateChanged(newState);
            }
        };
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        // Registered before the first updateContentMain call; onDestroy unregisters it, so the two
        // calls must stay paired.
        ApolloConfiguration.registerChangeListener(configChange);
        updateAccountInfo();

        updateContentMain();

        // From here on wsStatusResult runs for every status result until Pause or Stop.
        wsStatusTask.Start(5000, wsStatusResult);

        this.askRequiredPermissions();

        //Ensure the sync service is started
        if (savedInstanceState == null) {
            // Only on a fresh start: a recreated activity, for example after rotation, has a
            // non-null bundle and skips it. false asks for a normal, non-expedited sync.
            MainApplication.startSyncServices(false);
        }
    }

    /**
     * Fills the two drawer header fields, with a fallback label when a value is empty. The address
     * is lowercased; the user name gets its first letter uppercased, e.g. "admin" becomes "Admin".
     * substring(0, 1) cannot fail here because the isEmpty check has already ruled out an empty
     * name.
     */
    private void updateAccountInfo() {
        if (mNavigationView != null) {
            TextView lWebService = (TextView) (mNavigationView.getHeaderView(0)).findViewById(R.id.txt_Server_Name);
            String wsAddress = ApolloConfiguration.getWSAddress();
            if (TextUtils.isEmpty(wsAddress)) wsAddress = "Nessun Server";
            lWebService.setText(wsAddress.toLowerCase());

            TextView lUserName = (TextView) (mNavigationView.getHeaderView(0)).findViewById(R.id.txt_User_Name);
            String wsUserName = ApolloConfiguration.getWSUserName();
            if (TextUtils.isEmpty(wsUserName)) {
                wsUserName = "Utente non specificato";
            } else {
                wsUserName = wsUserName.substring(0, 1).toUpperCase() + wsUserName.substring(1);
            }
            lUserName.setText(wsUserName);
        }
    }

    private void updateContentMain() {
        // Hides all panels first so a previously shown panel never stays visible alongside the new
        // one.
        mWrongConfigView.setVisibility(View.GONE);
        mQueryProviderView.setVisibility(View.GONE);
        mDeviceDisabledView.setVisibility(View.GONE);

        // An invalid configuration takes priority: the device flag is only consulted once the
        // configuration is valid.
        if (!ApolloConfiguration.isConfigurationValid()) {
            mWrongConfigView.setVisibility(View.VISIBLE);
        } else if (ApolloConfiguration.getDeviceEnabled()) {
            mQueryProviderView.setVisibility(View.VISIBLE);
        } else {
            mDeviceDisabledView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPause() {
        // Polling is paused before super.onPause so no result arrives while the activity is in the
        // background.
        wsStatusTask.Pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        wsStatusTask.Resume();
    }

    @Override
    protected void onDestroy() {
        // Stops the task and drops the listener before the activity is torn down, so neither calls
        // back into a destroyed activity.
        wsStatusTask.Stop();
        ApolloConfiguration.unregisterChangeListener(configChange);
        super.onDestroy();
    }

    /**
     * Looks the navigation view up again and reads the header's progress bar and label. INVISIBLE
     * rather than GONE keeps their space, so the header layout does not shift when a sync starts
     * or ends.
     */
    private void updateSyncProgress(boolean syncInProgress) {
        NavigationView navView = (NavigationView) findViewById(R.id.nav_main);
        if (navView != null) {
            View pbSync = navView.getHeaderView(0).findViewById(R.id.pbSyncAdapter);
            View txtSync = navView.getHeaderView(0).findViewById(R.id.txtSyncAdapter);
            if (pbSync != null) {
                if (syncInProgress) {
                    pbSync.setVisibility(View.VISIBLE);
                    txtSync.setVisibility(View.VISIBLE);
                } else {
                    pbSync.setVisibility(View.INVISIBLE);
                    txtSync.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back first closes an open drawer; only with the drawer closed does it leave the
        // activity.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //Toolbar Menu
        MenuItem mnuStatus = menu.add("Stato del Server");
        // Each invalidateOptionsMenu call rebuilds the menu through this method. Success maps to
        // online, ErrorInWebService to error and any other status to offline. A disabled device or
        // an invalid user then overrides that to error. Example: ServiceStatus Success with
        // DeviceStatus Disabled ends as stat_notify_error.
        int imgResource = android.R.drawable.presence_invisible;
        if (mWebServiceStatus != null) {
            if (mWebServiceStatus.ServiceStatus == ApolloWS.ServiceStatus.Success) {
                imgResource = android.R.drawable.presence_online;
            } else if (mWebServiceStatus.ServiceStatus == ApolloWS.ServiceStatus.ErrorInWebService) {
                imgResource = android.R.drawable.stat_notify_error;
            } else {
                imgResource = android.R.drawable.presence_offline;
            }
            if (mWebServiceStatus.DeviceStatus == ApolloWS.DeviceStatus.Disabled) {
                imgResource = android.R.drawable.stat_notify_error;
            }
            if (mWebServiceStatus.UserStatus == ApolloWS.UserStatus.Invalid) {
                imgResource = android.R.drawable.stat_notify_error;
            }
        }
        mnuStatus.setIcon(imgResource);
        mnuStatus.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        mnuStatus.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Passes the current status, which can still be null if no result has arrived yet.
                ApolloWSStatusInfo.Show(MainActivity.this, mWebServiceStatus);
                return true;
            }
        });
        return true;
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        // Every item closes the drawer except refresh, which sets this to false so the header's
        // sync progress stays in view.
        boolean closeDrawer = true;
        if (id == R.id.nav_settings) {
            ApolloConfiguration.Show(this, ApolloConfiguration.EXTRA_SECTION_WEBSERVICE);
        } else if (id == R.id.nav_refresh) {
            // GET_ACCOUNTS is needed to find the sync account. Contacts and calendar each count as
            // granted only when both their read and write permissions are granted.
            if (cl_Utils.CheckPermission(this, Manifest.permission.GET_ACCOUNTS)) {
                boolean pContacts = cl_Utils.CheckPermissions(this, new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS});
                boolean pCalendar = cl_Utils.CheckPermissions(this, new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR});

                // The sync starts expedited if either pair is granted, and a warning names
                // whatever is missing. Example: contacts granted and calendar denied starts the
                // sync and shows only the calendar warning.
                if (pContacts || pCalendar) {
                    MainApplication.startSyncServices(true);
                    Toast.makeText(this, "Sincronizzazione Avviata", Toast.LENGTH_LONG).show();
                    updateSyncProgress(true);
                }

                if (!pContacts && !pCalendar) {
                    cl_Dialogs.ShowMessage(this, "Attenzione", "Non è possibile avviare la sincronizzazione in quanto non sono state concesse le autorizzazioni per accedere ai contatti e al calendario.", null);
                } else if (!pContacts) {
                    cl_Dialogs.ShowMessage(this, "Attenzione", "Non verranno  sincronizzati i contatti in quanto non sono state concesse le autorizzazioni per acedere ai contatti.", null);
                } else if (!pCalendar) {
                    cl_Dialogs.ShowMessage(this, "Attenzione", "Non verrà sincronizzato il calendario in quanto non sono state concesse le autorizzazioni per accedere al calendario.", null);
                }
            } else {
                cl_Dialogs.ShowMessage(this, "Attenzione", "Non è possibile avviare la sincronizzazione in quanto non sono state concesse le autorizzazioni per accedere agli account.", null);
            }
            closeDrawer = false;
        } else if (id == R.id.nav_quit) {
            this.finish();
        }
        if (closeDrawer) {
            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            drawer.closeDrawer(GravityCompat.START);
        }
        return true;
    }

    public void askRequiredPermissions() {
        // The accounts, contacts and calendar permissions here are the ones that gate the refresh
        // action and MainApplication's sync calls.
        String[] permissions = new String[]{
                Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.READ_CALENDAR,
                Manifest.permission.WRITE_CALENDAR,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        cl_Utils.CheckPermissions(this, permissions, true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Whatever the answer or request code, sync startup is retried non-expedited, since
        // account lookup and each sync request depend on permissions that may now be granted.
        MainApplication.startSyncServices(false);
    }

    private static final int REQUIRED_PERMISSIONS = 1;

    /**
     * Only four keys are handled. device_enabled also clears the cached status and rebuilds the
     * menu, because the old icon may reflect a device state that no longer holds. Address, user
     * and password changes only re-choose the panel; the drawer header picks them up on the next
     * drag.
     */
    private ApolloConfiguration.OnConfigChangeListener configChange = new ApolloConfiguration.OnConfigChangeListener() {
        @Override
        public void onChange(String key) {
            if (Objects.equals(key, "device_enabled")) {
                mWebServiceStatus = null;
                MainActivity.this.invalidateOptionsMenu();
                updateContentMain();
            }
            if (Objects.equals(key, "ws_address")) {
                updateContentMain();
            }
            if (Objects.equals(key, "ws_user_name")) {
                updateContentMain();
            }
            if (Objects.equals(key, "ws_password")) {
                updateContentMain();
            }
        }
    };

    private ApolloWSStatusTask.NotifyResult wsStatusResult = new ApolloWSStatusTask.NotifyResult() {
        @Override
        public void onWSStatusResult(ApolloWSStatusInfo wsInfo) {
            Log.i(lTAG, wsInfo.toString());
            // True when any sync now running belongs to the app's own account, matched by both
            // name and type.
            boolean mSyncInProgress = false;

            for (SyncInfo sInfo : ContentResolver.getCurrentSyncs()) {
                if (Objects.equals(sInfo.account.name, MainApplication.ACCOUNT_NAME) && Objects.equals(sInfo.account.type, MainApplication.ACCOUNT_TYPE)) {
                    mSyncInProgress = true;
                }
            }

            updateSyncProgress(mSyncInProgress);
            // The menu is rebuilt only when the new result differs from the stored one, so
            // repeated identical results do not redraw the toolbar on every poll.
            if (!wsInfo.equals(mWebServiceStatus)) {
                mWebServiceStatus = wsInfo;
                MainActivity.this.invalidateOptionsMenu();
            }
        }
    };
}
