/*
 * Reads a query definition from the launching intent's string extras and uses its title as the
 * activity title when present. On first creation it adds a CustomQueryFragment built from those
 * extras as the whole content view.
 */
package info.dataset.apollo.custom_query;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Hosts the CustomQueryFragment of a query picked in the query provider grid, built from the
 * extras QueryProviderFragment puts in the intent.
 */
public class CustomQueryActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent i = getIntent();
        String title = i.getStringExtra("title");
        if (title != null)
            setTitle(title);
        // Skipped after recreation, where the fragment manager restores the fragment already
        // added.
        if (savedInstanceState == null) {
            // Any extra missing from the intent reaches the fragment as null.
            CustomQueryFragment fragment = CustomQueryFragment.newInstace(
                    i.getStringExtra("query_id"), title, i.getStringExtra("sql"),
                    i.getStringExtra("head_layout"), i.getStringExtra("list_layout"),
                    i.getStringExtra("detail_layout"), i.getStringExtra("params_layout"),
                    i.getStringExtra(CustomQueryFragment.ARGS_JSON_DATA_STRING),
                    i.getStringExtra("share_js_function"), i.getStringExtra("share_js_detail_function"),
                    null, null, false);
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, fragment)
                    .commit();
        }
    }
}
