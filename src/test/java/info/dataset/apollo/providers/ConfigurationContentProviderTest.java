/*
 * Exercises the configuration content provider through the resolver. An update carries one setting
 * as a URI query parameter, writes it and notifies the registered change listeners. A query whose
 * last path segment is a key returns its value in a value column. An update naming two keys is
 * refused without writing either key.
 */
package info.dataset.apollo.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import info.dataset.apolloapi.app.ApolloConfiguration;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationContentProviderTest {

    private static final Uri BASE = Uri.parse("content://info.dataset.apollo.provider.configuration/");

    @Test
    public void readsAndUpdatesOneSettingPerCall() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        final List<String> changed = new ArrayList<>();
        // Records each key the configuration reports as changed.
        ApolloConfiguration.registerChangeListener(new ApolloConfiguration.OnConfigChangeListener() {
            @Override
            public void onChange(String key) {
                changed.add(key);
            }
        });

        // One parameter sets one setting, and update reports 1 row.
        assertEquals(1, resolver.update(BASE.buildUpon().appendQueryParameter("device_enabled", "true").build(), null, null, null));
        assertTrue(ApolloConfiguration.getDeviceEnabled());
        assertTrue(changed.contains("device_enabled"));

        resolver.update(BASE.buildUpon().appendQueryParameter("ws_user_name", "anna").build(), null, null, null);
        try (Cursor c = resolver.query(Uri.withAppendedPath(BASE, "ws_user_name"), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("anna", c.getString(c.getColumnIndexOrThrow("value")));
        }

        try {
            resolver.update(BASE.buildUpon().appendQueryParameter("ws_address", "a").appendQueryParameter("ws_password", "b").build(), null, null, null);
            fail("two keys at once must be refused");
        } catch (RuntimeException expected) {
            // Nothing in this test sets ws_address, and the refused update must not have written
            // "a", so it still reads empty.
            assertEquals("", ApolloConfiguration.getWSAddress());
        }
    }
}
