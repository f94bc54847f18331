/*
 * Checks that layouts written as XML text with dataset: attributes become wired-up views. show
 * inflates the markup into a plain FragmentActivity and idles the main looper. The tests then run
 * JavaScript against the views for text, visibility, intents and spinner contents. They also bind
 * rows to views by tag and read them back, and call the JavaScript and XML helpers directly to pin
 * their rules. Spinners fed by SQL and embedded query providers load from the shared web service
 * stub, so those checks wait for the load.
 */
package info.dataset.apollo.dynlayouts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.text.InputType;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import info.dataset.apollo.R;
import info.dataset.apollo.StubWebService;
import info.dataset.apollo.custom_query.CustomQueryFragment;
import info.dataset.apollo.custom_query.QueryScreensTest;
import info.dataset.apollo.data.ApolloWsSpinnerAdapter;
import info.dataset.apolloapi.data.ApolloWS;
import info.dataset.apolloapi.data.ApolloWSCursor;
import info.dataset.commonlib.cl_ViewUtils;
import info.dataset.commonlib.data.cl_DataBinder;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.EvaluatorException;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DynamicLayoutsTest {

    /**
     * Each root element declares both prefixes so that android: and dataset: attributes resolve.
     */
    private static final String NS = "xmlns:android=\"http://schemas.android.com/apk/res/android\" xmlns:dataset=\"http://schemas.dataset.info/apollo\"";
    private FragmentActivity activity;

    @Before
    public void setUp() throws Exception {
        StubWebService.configure("mario", "mario123");
        // A bare FragmentActivity hosts the views, so fragments named in the markup have a
        // fragment manager to join.
        activity = Robolectric.setupActivity(FragmentActivity.class);
    }

    private View show(String xml) {
        // Every call here passes null for the last two arguments; a null result means the markup
        // could not be parsed.
        View Result = DynamicLayoutInflator.inflate(activity, xml, null, null);
        activity.setContentView(Result);
        // Idling lets loads and fragment transactions started during inflation run before the test
        // checks the views.
        shadowOf(Looper.getMainLooper()).idle();
        return Result;
    }

    @Test
    public void inflatesViewsWithDatasetAttributes() throws Exception {
        final View root = show("<LinearLayout " + NS + " android:orientation=\"vertical\" android:padding=\"4dp\">"
                + "<TextView android:tag=\"title\" android:text=\"x\" android:textSize=\"10sp\" dataset:js_text=\"NOME.toUpperCase()\" dataset:js_visible=\"NOME != 'nascosto'\"/>"
                + "<Spinner android:tag=\"js\" dataset:spinner_js=\"[['a','Alfa'],['b','Beta']]\"/>"
                + "<Spinner android:tag=\"sql\" dataset:spinner_sql=\"SELECT CODICE, USER_NAME FROM OPERATORI ORDER BY CODICE\" dataset:spinner_key_field=\"CODICE\" dataset:spinner_display_field=\"USER_NAME\"/>"
                + "<Button android:tag=\"open\" android:text=\"Apri\" dataset:intent_action=\"android.intent.action.VIEW\" dataset:intent_data=\"'http://example.com/' + NOME\" dataset:intent_extras=\"({k: NOME, u: 'id-' + NOME})\" dataset:intent_enabled=\"NOME != 'nessuno'\"/>"
                + "<android.widget.ImageView android:tag=\"img\" android:layout_width=\"20dp\" android:layout_height=\"wrap_content\" dataset:image_url=\"'http://127.0.0.1:1/' + NOME\"/>"
                + "</LinearLayout>");
        assertEquals(LinearLayout.VERTICAL, ((LinearLayout) root).getOrientation());
        assertEquals(5, ((LinearLayout) root).getChildCount());
        TextView title = root.findViewWithTag("title");
        // 10sp is converted with the display metrics and compared within half a pixel.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, activity.getResources().getDisplayMetrics()), title.getTextSize(), 0.5);
        // 20dp is scaled by density and rounded; at density 2.0, for example, that is 40 pixels.
        assertEquals(Math.round(20 * activity.getResources().getDisplayMetrics().density), root.findViewWithTag("img").getLayoutParams().width);
        // The expression is kept on the view, keyed by the attribute's resource id, and runs
        // later, not at inflation.
        assertEquals("NOME.toUpperCase()", title.getTag(R.attr.js_text));
        ArrayList<DynamicLayoutInflator.SpecialViewInfo> special = new ArrayList<>();
        DynamicLayoutInflator.getViewsWithDatasetTagAttributes(root, special);
        // Eleven is one entry per dataset: attribute in the markup: two on the TextView, one and
        // three on the spinners, four on the button and one on the image.
        assertEquals(11, special.size());

        // The script defines NOME before each expression runs. With 'mario' the title reads MARIO,
        // is visible, and the button stays enabled.
        DynamicLayoutInflator.applyJavascriptAttributes(root, "var NOME = 'mario';");
        assertEquals("MARIO", title.getText().toString());
        assertEquals(View.VISIBLE, title.getVisibility());
        // The button builds its intent from its expressions when clicked: the action, a data URI,
        // and one string extra per object key.
        root.findViewWithTag("open").performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("http://example.com/mario", open.getDataString());
        assertEquals("mario", open.getStringExtra("k"));
        assertEquals("id-mario", open.getStringExtra("u"));

        // Applying again with new values updates the same views: 'nascosto' makes js_visible false
        // and the title GONE, and 'nessuno' makes intent_enabled false.
        DynamicLayoutInflator.applyJavascriptAttributes(root, "var NOME = 'nascosto';");
        assertEquals(View.GONE, title.getVisibility());
        DynamicLayoutInflator.applyJavascriptAttributes(root, "var NOME = 'nessuno';");
        assertFalse(root.findViewWithTag("open").isEnabled());

        Spinner js = root.findViewWithTag("js");
        // Each spinner_js pair is key then label; the adapter item keeps the key and displays the
        // label.
        assertEquals("a", ((DynamicJsSpinnerAdapter) js.getAdapter()).getItem(0).getKey());
        assertEquals("Beta", js.getAdapter().getItem(1).toString());
        final Spinner sql = root.findViewWithTag("sql");
        // spinner_sql gives a web service adapter that fills in the background, and the seeded
        // OPERATORI table has two rows.
        assertTrue(sql.getAdapter() instanceof ApolloWsSpinnerAdapter);
        StubWebService.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return sql.getAdapter().getCount() == 2;
            }
        });
        // The value is set and read through the key field, CODICE, not the shown USER_NAME.
        cl_ViewUtils.setViewValue(sql, "OP2");
        assertEquals("OP2", cl_ViewUtils.getViewValue(sql));

        // Truncated markup returns null, while well-formed markup naming an unknown view class
        // throws a RuntimeException whose message contains that name.
        assertNull(DynamicLayoutInflator.inflate(activity, "<LinearLayout", null, null));
        try {
            DynamicLayoutInflator.inflate(activity, "<NoSuchView/>", null, null);
            fail("an unknown element must be refused");
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage().contains("NoSuchView"));
        }
    }

    @Test
    public void embeddedQueryProviderShowsItsProvider() throws Exception {
        View root = show("<LinearLayout " + NS + "><QueryProviderFragment dataset:query_provider_id=\"1\" android:layout_width=\"match_parent\" android:layout_height=\"match_parent\"/></LinearLayout>");
        GridView grid = root.findViewById(R.id.gwQueries);
        // Provider 1 shows Vendite and Appuntamenti, the same entries the main grid shows under
        // Anagrafiche, but without the Indietro cell.
        QueryScreensTest.awaitRows(grid, null, "Vendite", "Appuntamenti");
    }

    @Test
    public void lookupSpinnerShowsValueAndPickWritesKeyBack() throws Exception {
        // lookup_sql fetches only the bound key's row through :CODICE, while the full spinner_sql
        // list appears only in the picker.
        View root = show("<LinearLayout " + NS + "><Spinner android:tag=\"par_COD_OPERATORE\" dataset:spinner_sql=\"SELECT CODICE, USER_NAME FROM OPERATORI ORDER BY CODICE\""
                + " dataset:lookup_sql=\"SELECT CODICE, USER_NAME FROM OPERATORI WHERE CODICE = :CODICE\" dataset:spinner_key_field=\"CODICE\" dataset:spinner_display_field=\"USER_NAME\"/></LinearLayout>");
        final Spinner spinner = root.findViewWithTag("par_COD_OPERATORE");
        // A second key while the first look-up runs replaces it.
        cl_ViewUtils.setViewValue(spinner, "OP1");
        cl_ViewUtils.setViewValue(spinner, "OP2");
        // Only the OP2 look-up may land, leaving the single item anna; a late OP1 result would
        // show mario instead.
        awaitSelected(spinner, "anna");

        long now = SystemClock.uptimeMillis();
        // An ACTION_UP touch opens the picker, a query fragment added under the tag
        // custom_query_dialog.
        spinner.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
        CustomQueryFragment picker = (CustomQueryFragment) activity.getSupportFragmentManager().findFragmentByTag("custom_query_dialog");
        ListView list = picker.getView().findViewById(R.id.lwQuery);
        QueryScreensTest.awaitRows(list, "fld_USER_NAME", "mario", "anna");
        // Picking row 0, mario, writes its key OP1 back as the spinner's value and shows mario as
        // the only item.
        QueryScreensTest.click(list, 0);
        awaitSelected(spinner, "mario");
        assertEquals("OP1", cl_ViewUtils.getViewValue(spinner));
    }

    @Test
    public void jsSpinnerShowsTheBoundKeysLabelAndReadsBackThePickedKey() {
        View root = show("<LinearLayout " + NS + "><Spinner android:tag=\"fld_LIVELLO\" dataset:spinner_js=\"[['1','Base'],['2','Medio'],['3','Alto']]\"/></LinearLayout>");
        ContentValues row = new ContentValues();
        row.put("LIVELLO", "3");
        // The binder fills each view from the column named by its tag after the fld_ prefix, so
        // fld_LIVELLO takes LIVELLO = 3 and selects the Alto pair.
        new cl_DataBinder(root).readContentByViewTag(row);
        Spinner spinner = root.findViewWithTag("fld_LIVELLO");
        assertEquals("Alto", spinner.getSelectedItem().toString());
        spinner.setSelection(1);
        // Selecting position 1 reads back that pair's key, 2, not its label.
        assertEquals("2", cl_ViewUtils.getViewValue(spinner));
    }

    @Test
    public void rowWithTimeNullImageAndLargeDecimalBindsAndReadsBack() {
        View root = show("<LinearLayout " + NS + "><TextView android:tag=\"fld_ORA\"/><ImageView android:tag=\"fld_FOTO\"/>"
                + "<EditText android:tag=\"fld_IMPORTO\" android:inputType=\"numberDecimal\"/><TextView android:tag=\"fld_GRANDE\"/></LinearLayout>");
        // One row holds four awkward types: a time with milliseconds, a null blob, a two-decimal
        // numeric, and a value beyond int range.
        ApolloWSCursor row = new ApolloWS().executeQuery("SELECT CAST('10:30:15.250' AS TIME) AS ORA, CAST(NULL AS BLOB SUB_TYPE 0) AS FOTO,"
                + " CAST(1234.5 AS NUMERIC(15,2)) AS IMPORTO, CAST(5000000000 AS BIGINT) AS GRANDE FROM RDB$DATABASE");
        assertTrue(row.moveToFirst());
        cl_DataBinder binder = new cl_DataBinder(root);
        binder.readContentByViewTag(row);
        // A TIME binds as milliseconds since midnight: ((10*60+30)*60+15)*1000+250 = 37815250.
        assertEquals(String.valueOf(((10 * 60 + 30) * 60 + 15) * 1000 + 250), ((TextView) root.findViewWithTag("fld_ORA")).getText().toString());
        assertTrue(binder.getContentValues().containsKey("FOTO"));
        // The null blob still produces a FOTO key in the binder's values, holding null.
        assertNull(binder.getContentValues().get("FOTO"));
        // NUMERIC(15,2) reads back as 1234.5, without the second decimal zero.
        assertEquals("1234.5", binder.getContentValues().getAsString("IMPORTO"));
        // 5000000000 is above the int maximum of 2147483647, yet it is shown intact.
        assertEquals("5000000000", ((TextView) root.findViewWithTag("fld_GRANDE")).getText().toString());
        // Text a decimal field can't parse is kept as typed.
        ((EditText) root.findViewWithTag("fld_IMPORTO")).setText("1.234,5");
        binder.writeContentByViewTag();
        assertEquals("1.234,5", binder.getContentValues().getAsString("IMPORTO"));
        EditText phone = new EditText(activity);
        phone.setInputType(InputType.TYPE_CLASS_PHONE);
        // A phone input type counts as text, not as a number.
        assertEquals(cl_ViewUtils.ContentType.TEXT, cl_ViewUtils.getViewContentType(phone));
    }

    private static void awaitSelected(final Spinner spinner, final String text) throws Exception {
        StubWebService.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The spinner's adapter holds only the current value's row, so the shown value is
                // its single item.
                return spinner.getAdapter().getCount() == 1 && text.equals(String.valueOf(spinner.getAdapter().getItem(0)));
            }
        });
    }

    @Test
    public void javascriptHelpersFollowTheirRules() {
        // An empty script defines nothing. "hello world" comes back as the same text, while "it's
        // bad" gives an empty string.
        assertEquals("hello world", DynamicLayoutUtils.evalJsStringExpr("", "hello world"));
        // The URL form encodes the result, so the space in 'a b' becomes %20.
        assertEquals("a%20b", DynamicLayoutUtils.evalJsUrlExpr("var X = 'a b';", "X"));
        assertEquals("", DynamicLayoutUtils.evalJsStringExpr("", "it's bad"));
        // Arrays come back as String arrays, with numbers as their text and a hole as null.
        assertArrayEquals(new String[]{"1", null, "3"}, (String[]) DynamicLayoutUtils.evalJsExpression("", "[1,,3]", false));
        // Objects become a Bundle that keeps the string and string-array entries; the number n is
        // not kept.
        Bundle b = (Bundle) DynamicLayoutUtils.evalJsExpression("", "({s: 'x', n: 1, a: ['p']})", false);
        assertEquals("x", b.getString("s"));
        assertFalse(b.containsKey("n"));
        assertArrayEquals(new String[]{"p"}, b.getStringArray("a"));
        // 2 * 3 = 6 is truthy, so the result is true. A call to an undefined function gives false,
        // but a syntax error is thrown to the caller.
        assertTrue(DynamicLayoutUtils.evalJsBooleanExpr("var a = 2;", "a * 3"));
        assertFalse(DynamicLayoutUtils.evalJsBooleanExpr("", "undefinedFunction()"));
        try {
            DynamicLayoutUtils.evalJsBooleanExpr("", "1 +* 2");
            fail("a syntax error reaches the caller");
        } catch (EvaluatorException expected) {
        }
        // A function body that returns nothing evaluates to the JavaScript undefined value.
        assertEquals(org.mozilla.javascript.Undefined.instance, DynamicLayoutUtils.evalJsFunctionBody("", "var x = 1;"));
        // Mismatched tags give null. Only element children are counted, so <b/>text<c/> gives 2.
        assertNull(DynamicLayoutUtils.getRootNode("<a><b></a>"));
        assertEquals(2, DynamicLayoutUtils.getChildNodesXml(DynamicLayoutUtils.getRootNode("<a><b/>text<c/></a>")).size());
    }
}
