/*
 * Receives one result row as JSON text in the intent and inflates the detail layout text into a
 * vertical LinearLayout inside a ScrollView. It then wraps the same JSON in an ApolloWSCursor to
 * fill the views. The row's JavaScript variable declarations drive both the layout's JavaScript
 * attributes and, when a share function was supplied, the text sent through the share chooser.
 */
package info.dataset.apollo.custom_query;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import info.dataset.apollo.R;
import info.dataset.apollo.dynlayouts.DynamicLayoutInflator;
import info.dataset.apollo.dynlayouts.DynamicLayoutUtils;
import info.dataset.apolloapi.data.ApolloWSCursor;

import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.Context;

/**
 * Shows one row of a custom query in its detail layout: the views are bound to the row by their
 * fld_ tags, the JavaScript attributes are evaluated for it, and embedded query fragments get the
 * row as master data. "Condividi" shares the text of the share function.
 */
public class CustomQueryDetailsActivity extends AppCompatActivity {

    /**
     * Stays null when the detail JSON fails to parse; the share item is then not offered.
     */
    private ApolloWSCursor mRow;
    private String mShareJsFunction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent i = getIntent();
        // The same JSON text goes to embedded query fragments through fragmentArgs and to the
        // cursor below.
        String detailData = i.getStringExtra("detail_data");
        mShareJsFunction = i.getStringExtra("share_js_function");

        ScrollView scroll = new ScrollView(this);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(content);
        setContentView(scroll);

        Bundle fragmentArgs = new Bundle();
        fragmentArgs.putString(CustomQueryFragment.ARGS_JSON_DATA_STRING, detailData);
        // Inflation comes first so the views exist before they are bound and evaluated; a layout
        // that can't be read leaves content empty.
        DynamicLayoutInflator.inflate(this, i.getStringExtra("detail_layout"), content, fragmentArgs);
        try {
            mRow = new ApolloWSCursor(new JSONObject(detailData));
            // An empty row set leaves the views as inflated, with no values bound and no
            // JavaScript attributes applied.
            if (mRow.moveToFirst()) {
                mRow.bindViewsByTag(content);
                DynamicLayoutInflator.applyJavascriptAttributes(content, mRow.getJsVarDeclaration(true));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Checked when the menu is built, which comes after onCreate, so a failed parse or a
        // missing share function hides the item.
        if (!TextUtils.isEmpty(mShareJsFunction) && mRow != null) {
            MenuItem mShareMenu = menu.add("Condividi");
            mShareMenu.setIcon(R.mipmap.ic_share_white_24dp);
            mShareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            mShareMenu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Evaluated at click time against the row's variables; Rhino's
                    // Context.toString turns the JavaScript result into text, and a null result is
                    // sent as an empty text.
                    Object text = DynamicLayoutUtils.evalJsFunctionBody(mRow.getJsVarDeclaration(true), mShareJsFunction);
                    try {
                        Intent i = new Intent(Intent.ACTION_SEND);
                        i.setType("text/plain");
                        if (!TextUtils.isEmpty(getTitle()))
                            i.putExtra(Intent.EXTRA_SUBJECT, getTitle().toString());
                        i.putExtra(Intent.EXTRA_TEXT, text == null ? "" : Context.toString(text));
                        startActivity(Intent.createChooser(i, "Condividi..."));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Toast.makeText(CustomQueryDetailsActivity.this, "Condivisione non riuscita", Toast.LENGTH_SHORT).show();
                    }
                    return true;
                }
            });
        }
        return super.onCreateOptionsMenu(menu);
    }
}
