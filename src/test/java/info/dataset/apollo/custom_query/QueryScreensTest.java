/*
 * Drives the query screens end to end under Robolectric against the shared web service stub,
 * always configured as mario. Helpers read adapter rows by building each row view and wait with
 * StubWebService.await until a list shows the expected texts or count. Other helpers tap cells or
 * menu items and then drain the main looper so posted work runs. openQuery reaches a query through
 * the main screen's grid the way a user does. The tests then check the provider grid, a query list
 * with search, filter, share and paging, drill-down, and the details screen opened from a row.
 */
package info.dataset.apollo.custom_query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import info.dataset.apollo.MainActivity;
import info.dataset.apollo.R;
import info.dataset.apollo.StubWebService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class QueryScreensTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each one starts with the stub's address and mario's
        // credentials.
        StubWebService.configure("mario", "mario123");
    }

    /** The texts of the adapter's rows, as the bound views show them. */
    public static List<String> rows(final AbsListView list, final String tag) {
        List<String> Result = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Passing null as the convert view makes the adapter bind a fresh row each time, so
            // the text read is what that position binds now.
            View row = list.getAdapter().getView(i, null, list);
            // With no tag, the cell's query-name text is read, as the provider grid shows it;
            // otherwise the view carrying that tag is read, such as fld_RAGSOC.
            View text = tag == null ? row.findViewById(R.id.txt_Query_Name) : row.findViewWithTag(tag);
            Result.add(((TextView) text).getText().toString());
        }
        return Result;
    }

    public static void awaitRows(final AbsListView list, final String tag, final String... expected) throws Exception {
        StubWebService.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The adapter is null until the first load sets it, so the check must not touch it
                // earlier. The texts must match in both order and count, and passing no expected
                // texts means the list must be empty.
                return list.getAdapter() != null && rows(list, tag).equals(Arrays.asList(expected));
            }
        });
    }

    static void awaitCount(final AbsListView list, final int count) throws Exception {
        StubWebService.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() == count;
            }
        });
    }

    public static void click(AdapterView<?> list, int position) {
        // The click uses a freshly built row view and id 0. Idling afterwards runs whatever the
        // click handler posted to the main looper before the caller checks the result.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MenuItem menuItem(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++)
            if (title.equals(String.valueOf(menu.getItem(i).getTitle())))
                return menu.getItem(i);
        // A missing title fails the test instead of returning null.
        throw new AssertionError("no menu item " + title);
    }

    /** Opens the query at the grid position of the main screen's root provider, as a user does. */
    static ActivityController<CustomQueryActivity> openQuery(int position) throws Exception {
        // The main screen lives only for this block and is closed on return, after its started
        // intent has been read; the returned query controller belongs to the caller, who must
        // close it.
        try (ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup()) {
            GridView grid = main.get().findViewById(R.id.gwQueries);
            // Four cells is the seeded root provider: Anagrafiche, Clienti, Cartelle, Documenti.
            // So position 1 opens Clienti, 2 opens Cartelle and 3 opens Documenti.
            awaitCount(grid, 4);
            click(grid, position);
            Intent started = shadowOf(main.get()).getNextStartedActivity();
            assertEquals(CustomQueryActivity.class.getName(), started.getComponent().getClassName());
            // Draining every remaining started intent leaves none queued for later checks.
            while (shadowOf(main.get()).getNextStartedActivity() != null) {
                // the permission request of the main screen
            }
            // The query screen is built from the very intent the main screen started, so it
            // receives the same extras.
            return Robolectric.buildActivity(CustomQueryActivity.class, started).setup();
        }
    }

    @Test
    public void gridListsWhatTheUserMaySeeAndOpensSubProviders() throws Exception {
        try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
            GridView grid = c.get().findViewById(R.id.gwQueries);
            // Tapping cell 0, Anagrafiche, swaps the grid to that sub-provider in place; its first
            // cell, Indietro, leads back to the root.
            awaitRows(grid, null, "Anagrafiche", "Clienti", "Cartelle", "Documenti");
            click(grid, 0);
            awaitRows(grid, null, "Indietro", "Vendite", "Appuntamenti");
            click(grid, 0);
            awaitRows(grid, null, "Anagrafiche", "Clienti", "Cartelle", "Documenti");

            // After pointing the address where no connection succeeds and restarting the loader,
            // the connection error panel must become visible with its message.
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString("ws_address", "http://127.0.0.1:1").commit();
            ((QueryProviderFragment) c.get().getSupportFragmentManager().findFragmentById(R.id.frgQueryProvider)).RestartLoader();
            final View error = c.get().findViewById(R.id.lyConnectionError);
            StubWebService.await(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return error.getVisibility() == View.VISIBLE;
                }
            });
            assertEquals("Problema di connessione con il server.", ((TextView) error.findViewById(R.id.txt_ConnectionStatus)).getText().toString());
        }
        // The factory must return exactly a QueryProviderFragment, not some other class.
        assertEquals(QueryProviderFragment.class, QueryProviderFragment.newInstace(1, "{}").getClass());
        // A provider built with master data hands it on to the queries it opens.
        StubWebService.configure("mario", "mario123");
        String master = "{\"Fields\":[{\"Name\":\"CODICE\",\"Type\":\"String\"}],\"Data\":[{\"CODICE\":\"C001\"}]}";
        FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
        QueryProviderFragment provider = QueryProviderFragment.newInstace(0, master);
        // commitNow attaches the fragment at once, so its view already exists on the next line.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, provider).commitNow();
        GridView grid = provider.getView().findViewById(R.id.gwQueries);
        awaitCount(grid, 4);
        // Cell 1 is Clienti, and the query it starts must carry the master JSON unchanged as
        // json_data.
        click(grid, 1);
        assertEquals(master, shadowOf(host).getNextStartedActivity().getStringExtra("json_data"));
    }

    @Test
    public void queryScreenShowsRowsSearchesFiltersAndShares() throws Exception {
        try (ActivityController<CustomQueryActivity> c = openQuery(1)) {
            assertEquals("Clienti", c.get().getTitle().toString());
            ListView list = c.get().findViewById(R.id.lwQuery);
            // The seeded customers appear as Bianchi first, then Rossi.
            awaitRows(list, "fld_RAGSOC", "Bianchi Costruzioni SpA", "Rossi Impianti Srl");
            View rossi = list.getAdapter().getView(1, null, list);
            assertEquals("Fido: 15000.5", ((TextView) rossi.findViewWithTag("txt_FIDO")).getText().toString());
            // txt_FIDO shows "Fido: " plus the value for Rossi, and for Bianchi it is GONE, so it
            // takes no space.
            assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewWithTag("txt_FIDO").getVisibility());

            Menu menu = shadowOf(c.get()).getOptionsMenu();
            SearchView search = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.mnuSearch));
            // Submitting a query reloads the list with only the matching rows; "Rossi $1" matches
            // none, so the list empties.
            search.setQuery("Rossi", true);
            awaitRows(list, "fld_RAGSOC", "Rossi Impianti Srl");
            search.setQuery("Rossi $1", true);
            awaitRows(list, "fld_RAGSOC");
            search.setQuery("", false);
            // Clearing the text is not submitted. Moving the looper 600 ms ahead lets delayed work
            // run, after which the full list returns.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
            awaitRows(list, "fld_RAGSOC", "Bianchi Costruzioni SpA", "Rossi Impianti Srl");

            invoke(menu, "Filtra Clienti");
            Dialog dialog = ShadowDialog.getLatestDialog();
            ((EditText) dialog.getWindow().getDecorView().findViewWithTag("par_CITTA")).setText("Torino");
            // par_CITTA is the filter field in the dialog, and button1 is its positive button;
            // pressing it applies the filter, so only the Torino customer remains.
            dialog.findViewById(android.R.id.button1).performClick();
            awaitRows(list, "fld_RAGSOC", "Bianchi Costruzioni SpA");

            invoke(shadowOf(c.get()).getOptionsMenu(), "Condividi");
            // The share action starts a chooser, and the text sits in the intent it wraps as
            // EXTRA_INTENT: one line per shown row, here name and city joined by " - ".
            Intent chooser = shadowOf(c.get()).getNextStartedActivity();
            Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("Bianchi Costruzioni SpA - Torino\n", share.getStringExtra(Intent.EXTRA_TEXT));

            // A reload that fails leaves no cursor: sharing then shares no rows.
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString("ws_address", "http://127.0.0.1:1").commit();
            // The search view is read again from the options menu as it stands now, not taken from
            // the earlier reference.
            search = (SearchView) MenuItemCompat.getActionView(shadowOf(c.get()).getOptionsMenu().findItem(R.id.mnuSearch));
            search.setQuery("Bianchi", true);
            // With the address unreachable, the reload yields no rows, and sharing then gives
            // empty text.
            awaitCount(list, 0);
            invoke(shadowOf(c.get()).getOptionsMenu(), "Condividi");
            share = shadowOf(c.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("", share.getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    /** Clicks the item: the items added by title alone all have id 0. */
    static void invoke(Menu menu, String title) throws Exception {
        MenuItem item = menuItem(menu, title);
        // MenuItem declares no invoke method, so it is looked up on the item's runtime class and
        // called reflectively. Idling then runs what the item's handler posted.
        item.getClass().getMethod("invoke").invoke(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void queryScreenPagesWhileScrolling() throws Exception {
        try (ActivityController<CustomQueryActivity> c = openQuery(3)) {
            ListView list = c.get().findViewById(R.id.lwQuery);
            // The first load brings 50 rows. Binding row 40, near the end, asks for the next page,
            // which brings the count to 100.
            awaitCount(list, 50);
            list.getAdapter().getView(40, null, list);
            awaitCount(list, 100);
            // Row 99 is the last row of the second page, and its NUMERO reads 1100.
            assertEquals("1100", ((TextView) list.getAdapter().getView(99, null, list).findViewWithTag("fld_NUMERO")).getText().toString());
            // The first rows of the two pages have different ids, so appended rows don't reuse the
            // first page's ids.
            assertNotEquals(list.getAdapter().getItemId(0), list.getAdapter().getItemId(50));
        }
    }

    @Test
    public void queryScreenDrillsDownAndBack() throws Exception {
        try (ActivityController<CustomQueryActivity> c = openQuery(2)) {
            ListView list = c.get().findViewById(R.id.lwQuery);
            // Cartelle lists folders. Tapping Anagrafiche shows its child Vendite, and the
            // Indietro menu item goes back up one level.
            awaitRows(list, "fld_DESCRIZIONE", "Anagrafiche", "Amministrazione");
            click(list, 0);
            awaitRows(list, "fld_DESCRIZIONE", "Vendite");
            invoke(shadowOf(c.get()).getOptionsMenu(), "Indietro");
            awaitRows(list, "fld_DESCRIZIONE", "Anagrafiche", "Amministrazione");
        }
    }

    @Test
    public void rowOpensDetailsBoundToTheRow() throws Exception {
        Intent details;
        try (ActivityController<CustomQueryActivity> c = openQuery(1)) {
            ListView list = c.get().findViewById(R.id.lwQuery);
            awaitCount(list, 2);
            // Row 1 is Rossi Impianti Srl, and tapping it starts the details screen instead of
            // drilling down.
            click(list, 1);
            details = shadowOf(c.get()).getNextStartedActivity();
            assertEquals(CustomQueryDetailsActivity.class.getName(), details.getComponent().getClassName());
        }
        // The details screen is built from the intent the list started, after the list screen has
        // already been closed.
        try (ActivityController<CustomQueryDetailsActivity> d = Robolectric.buildActivity(CustomQueryDetailsActivity.class, details).setup()) {
            View root = d.get().findViewById(android.R.id.content);
            assertEquals("Rossi Impianti Srl", ((TextView) root.findViewWithTag("fld_RAGSOC")).getText().toString());
            TextView phone = root.findViewWithTag("fld_TELEFONO");
            assertEquals("02/1234567", phone.getText().toString());
            // Tapping the phone field starts a dial intent whose tel: URI is made from the shown
            // text, unchanged.
            phone.performClick();
            Intent dial = shadowOf(d.get()).getNextStartedActivity();
            assertEquals(Intent.ACTION_DIAL, dial.getAction());
            assertEquals("tel:02/1234567", dial.getDataString());

            final ImageView logo = root.findViewWithTag("img_LOGO");
            // The logo loads in the background and counts as shown once the image view holds a
            // bitmap drawable.
            StubWebService.await(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return logo.getDrawable() instanceof BitmapDrawable;
                }
            });

            // A one-slot array lets the anonymous callable hand the found view back, since it
            // can't assign a captured local. The embedded list appears only after the details
            // layout loads.
            final View[] embedded = new View[1];
            StubWebService.await(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    embedded[0] = d.get().findViewById(R.id.lwQuery);
                    return embedded[0] != null;
                }
            });
            // The embedded query lists Rossi's sites, and the head repeats the row's RAGSOC.
            awaitRows((ListView) embedded[0], "fld_DESCRIZIONE", "Magazzino Rossi", "Cantiere Lodi");
            View head = d.get().findViewById(R.id.lyCustomQueryHead);
            assertEquals("Rossi Impianti Srl", ((TextView) head.findViewWithTag("fld_RAGSOC")).getText().toString());

            invoke(shadowOf(d.get()).getOptionsMenu(), "Condividi");
            Intent share = shadowOf(d.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            // The details share text is the bound fields joined by a newline, with no trailing
            // newline, unlike the list's share text.
            assertEquals("Rossi Impianti Srl\n02/1234567", share.getStringExtra(Intent.EXTRA_TEXT));
        }
        // The row's data travel to the details screen as the detail_data extra.
        assertNotNull(details.getStringExtra("detail_data"));
    }
}
