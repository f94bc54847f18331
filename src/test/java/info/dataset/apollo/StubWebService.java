package info.dataset.apollo;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import info.dataset.stubs.device.CalendarStubProvider;
import info.dataset.stubs.device.ContactsStubProvider;
import info.dataset.stubs.webservice.WebServiceStub;

import java.io.File;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Test support: one web service stand-in per test JVM, on a free loopback port, with its own
 * freshly seeded database; the configuration pointed at it.
 */
public final class StubWebService {

    public static final String DEVICE_ID = "test-device-1";
    private static WebServiceStub sStub;

    public static synchronized WebServiceStub get() throws Exception {
        if (sStub == null) {
            File db = new File("target/test-webservice.fdb");
            db.delete();
            sStub = WebServiceStub.start(0, db);
            sStub.enableDevice(DEVICE_ID);
        }
        return sStub;
    }

    /**
     * Address, user and password of the stand-in, this device's id, device_enabled, and the
     * groups the status poll copies for mario.
     */
    public static void configure(String user, String password) throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("ws_address", get().getAddress())
                .putString("ws_user_name", user)
                .putString("ws_password", password)
                .putBoolean("device_enabled", true)
                .putString("user_membership", "vendite,tecnici")
                .commit();
    }

    /**
     * The contacts and calendar stand-ins, in place of the device's providers.
     */
    public static void registerDeviceProviders() {
        Robolectric.setupContentProvider(ContactsStubProvider.class, "com.android.contacts");
        Robolectric.setupContentProvider(CalendarStubProvider.class, "com.android.calendar");
    }

    /**
     * Runs the main looper until the condition holds (background tasks post their results there).
     */
    public static void await(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (Boolean.TRUE.equals(condition.call()))
                return;
            if (System.currentTimeMillis() > deadline)
                fail("condition not reached in time");
            Thread.sleep(20);
        }
    }
}
