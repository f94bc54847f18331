/*
 * Tests the static helpers in cl_Utils and cl_IntentUtils. These cover SQL literal quoting and
 * date formatting, including a round trip through the stub server, parsing of /Date(...)/ values,
 * file extensions, number formatting, a reversible string encoding, device helpers, and intents
 * that expose a local file through a content provider. The intent test registers a fake viewer
 * activity so that intent resolution has something to find.
 */
package info.dataset.commonlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import info.dataset.apollo.StubWebService;
import info.dataset.apolloapi.data.ApolloWS;
import info.dataset.apolloapi.data.ApolloWSCursor;

import java.io.File;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CommonLibTest {

    @Test
    public void sqlTextDatesAndFileRules() throws Exception {
        // Quotes inside the text are doubled, and null becomes an empty literal rather than NULL.
        assertEquals("'it''s'", cl_Utils.QuotedStr("it's"));
        assertEquals("''", cl_Utils.QuotedStr(null));
        // An empty string maps to the NULL keyword. With the second flag set, the helper returns a
        // ready comparison, either IS NULL or = 'x'.
        assertEquals("NULL", cl_Utils.QuotedStrNull(""));
        assertEquals(" IS NULL", cl_Utils.QuotedStrNull(null, true));
        assertEquals(" = 'x'", cl_Utils.QuotedStrNull("x", true));
        Calendar c = Calendar.getInstance();
        c.set(2026, Calendar.DECEMBER, 31, 10, 5, 3);
        c.set(Calendar.MILLISECOND, 45);
        // The date format is month/day/year inside quotes. The time form adds milliseconds padded
        // to three digits, so 45 becomes 045.
        assertEquals("'12/31/2026'", cl_Utils.CalendarToSQLDate(c));
        assertEquals("'12/31/2026 10:05:03.045'", cl_Utils.CalendarToSQLDateTime(c));
        assertEquals("NULL", cl_Utils.CalendarToSQLTime(null));
        StubWebService.configure("mario", "mario123");
        // Setting 450 ms and casting the literal on the server checks that the formatted text
        // reads back as exactly the same instant, milliseconds included.
        c.set(Calendar.MILLISECOND, 450);
        ApolloWSCursor back = new ApolloWS().executeQuery("SELECT CAST(" + cl_Utils.CalendarToSQLDateTime(c) + " AS TIMESTAMP) AS TS FROM RDB$DATABASE");
        assertTrue(back.moveToFirst());
        assertEquals(c.getTimeInMillis(), back.getDate(0));

        // Only the /Date(ms)/ form is parsed. A zero value yields null, and so does a bare number.
        assertEquals(1000L, cl_Utils.toDate("/Date(1000)/").getTime());
        assertNull(cl_Utils.toDate("/Date(0)/"));
        assertNull(cl_Utils.toCalendar("1000"));
        // The extension comes back in lower case, and a name without a dot yields null.
        assertEquals("pdf", cl_Utils.getFileExtension("Report.PDF"));
        assertNull(cl_Utils.getFileExtension("README"));
        assertEquals("3.14", cl_Utils.FormatFloat(3.14159f, 2));
        assertEquals("Hello World 1.5", cl_Utils.DecodeStr(cl_Utils.EncodeStr("Hello World 1.5")));
    }

    @Test
    public void deviceHelpers() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("1.0", cl_Utils.getAppVersion(context));
        assertTrue(cl_Utils.isNetworkConnected(context));
        cl_Utils.copyToClipboard(context, "label", "testo");
        assertEquals("testo", ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());

        Activity activity = Robolectric.setupActivity(Activity.class);
        String[] permissions = {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};
        // The check stays false until both permissions are granted.
        assertFalse(cl_Utils.CheckPermissions(activity, permissions));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        assertTrue(cl_Utils.CheckPermissions(activity, permissions));
    }

    @Test
    public void openFileIntentUsesTheVirtualFilesProvider() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        File pdf = new File(context.getFilesDir(), "doc.pdf");
        // With no activity able to handle the intent, openFileIntent returns null rather than an
        // intent nothing can handle.
        assertNull(cl_IntentUtils.openFileIntent(context, pdf.getPath()));

        // The fake viewer accepts VIEW and EDIT for application/pdf over the content scheme, plus
        // SEND for text/plain, which gives all three file intents a target.
        ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.View");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addAction(Intent.ACTION_EDIT);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType("application/pdf");
            send.addDataType("text/plain");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        filter.addDataScheme("content");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(viewer, filter);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(viewer, send);
        Intent open = cl_IntentUtils.openFileIntent(context, pdf.getPath());
        // The file is exposed through the virtualfiles provider under files/ plus its name, not as
        // a file path.
        String contentUri = "content://info.dataset.apollo.provider.virtualfiles/files/doc.pdf";
        assertEquals(contentUri, open.getDataString());
        assertEquals("application/pdf", open.getType());
        Intent edit = cl_IntentUtils.editFileIntent(context, pdf.getPath());
        assertEquals(contentUri, edit.getDataString());
        // The edit intent must grant write access to the URI. The mail intent carries the URI as
        // EXTRA_STREAM and grants read access.
        assertTrue((edit.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
        Intent mail = cl_IntentUtils.sendEmailFileIntent(context, pdf.getPath(), "a@example.com", "Doc", null);
        assertEquals(contentUri, String.valueOf(mail.<Uri>getParcelableExtra(Intent.EXTRA_STREAM)));
        assertTrue((mail.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
}
