/*
 * Manual end-to-end run. It seeds the device id and web service settings from system properties,
 * starts MainActivity and waits for the status polling to settle. It then prints the visible
 * panel, the drawer header, the status dialog texts and the query names, and saves a PNG of the
 * main screen. The contacts and calendar providers are stub classes, so no device data is needed;
 * everything else goes over the network to the configured service.
 */
package info.dataset.apollo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import info.dataset.apollo.dialogs.WebserviceStatusDialog;
import info.dataset.stubs.device.CalendarStubProvider;
import info.dataset.stubs.device.ContactsStubProvider;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host (Robolectric) against a running web service stand-in, as the README
 * says; not part of the default test run. Settings: app.address, app.user, app.password,
 * app.device (the device id the stand-in enabled), app.screenshot (the PNG to write).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
public class AppHostRunner {

    /**
     * Reads a JVM system property with the app. prefix, so setting("user", …) reads -Dapp.user=…,
     * falling back to the given default.
     */
    private static String setting(String name, String fallback) {
        return System.getProperty("app." + name, fallback);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Lets real time pass while draining the main looper every 50 ms, so work posted from other
     * threads reaches the UI during the wait.
     */
    private static void runFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    @Test
    public void run() throws Exception {
        // Registering the stubs under the contacts and calendar authorities makes content queries
        // to them resolve inside the test.
        Robolectric.setupContentProvider(ContactsStubProvider.class, "com.android.contacts");
        Robolectric.setupContentProvider(CalendarStubProvider.class, "com.android.calendar");
        // ApolloWS reads the device id from ANDROID_ID, so this must be the id the service knows
        // as enabled.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, setting("device", "my-device-id"));
        // commit() writes synchronously, so the settings are in place before the activity reads
        // them in setup().
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("ws_address", setting("address", "http://127.0.0.1:8090"))
                .putString("ws_user_name", setting("user", "mario"))
                .putString("ws_password", setting("password", "mario123"))
                .commit();

        try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity a = c.get();
            // The status poll runs every 5 s; a device is enabled after two Enabled answers.
            long end = System.currentTimeMillis() + 20000;
            GridView grid = a.findViewById(R.id.gwQueries);
            // Waits up to 20 s for the query panel to show with at least one query in the grid; if
            // that never happens, the run goes on and reports whichever panel is visible.
            while (System.currentTimeMillis() < end && (a.findViewById(R.id.lyQuery).getVisibility() != View.VISIBLE
                    || grid.getAdapter() == null || grid.getAdapter().getCount() == 0))
                runFor(200);
            // A last half second lets work queued behind the final update finish before the views
            // are read.
            runFor(500);

            String panel = a.findViewById(R.id.lyNoConfig).getVisibility() == View.VISIBLE ? "configurazione mancante"
                    : a.findViewById(R.id.lyLocked).getVisibility() == View.VISIBLE ? "dispositivo non abilitato (" + text(a.getWindow().getDecorView(), R.id.txt_device_id) + ")"
                    : "query";
            System.out.println("Pannello: " + panel);
            View header = ((android.support.design.widget.NavigationView) a.findViewById(R.id.nav_main)).getHeaderView(0);
            System.out.println("Server: " + text(header, R.id.txt_Server_Name));
            System.out.println("Utente: " + text(header, R.id.txt_User_Name));

            ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(0, 0);
            Intent status = shadowOf(a).getNextStartedActivity();
            // Skips other activities started earlier until the status dialog's intent is found.
            while (status != null && !"info.dataset.apollo.action.WSStatusDialog".equals(status.getAction()))
                status = shadowOf(a).getNextStartedActivity();
            try (ActivityController<WebserviceStatusDialog> d = Robolectric.buildActivity(WebserviceStatusDialog.class, status).setup()) {
                System.out.println("Stato: servizio " + text(d.get().getWindow().getDecorView(), R.id.txt_ws_status) + ", dispositivo "
                        + text(d.get().getWindow().getDecorView(), R.id.txt_device_status) + ", utente " + text(d.get().getWindow().getDecorView(), R.id.txt_user_status));
            }

            if (grid.getAdapter() != null) {
                for (int i = 0; i < grid.getAdapter().getCount(); i++)
                    System.out.println("Voce: " + text(grid.getAdapter().getView(i, null, grid), R.id.txt_Query_Name));
            }

            View screen = a.getWindow().getDecorView();
            // Draws the decor view into a bitmap of its laid-out size; native graphics mode
            // renders real pixels, and the qualifiers fix the screen size.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File png = new File(setting("screenshot", "target/main-screen.png")).getAbsoluteFile();
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Schermata: " + png);
        }
    }
}
