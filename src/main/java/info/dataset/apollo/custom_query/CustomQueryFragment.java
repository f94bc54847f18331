/*
 * Runs a SQL query through the ApolloWS loader and shows the rows in a list whose header, row,
 * detail and filter views come from XML layout strings inflated at run time. It works either
 * embedded in a page or as a dialog. Settings come from the argument bundle, which is filled by
 * newInstace, Builder, onInflate or onDynamicInflate; when no SQL is given, getQueryInfoTask
 * fetches it and the layouts from the server and fills only the fields that are still empty.
 * inizializeAdapter then builds the header, finds the recursion field, collects the :name
 * placeholders and starts the loader through myAdapter, and onCreateLoader substitutes the current
 * values with buildSqlQuery. Search text, the filter dialog and the stack of recursion keys each
 * change the parameters and restart that loader. In dialog mode a row click writes one column into
 * a tagged view of the page underneath and closes the dialog.
 */
package info.dataset.apollo.custom_query;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import info.dataset.apollo.MainApplication;
import info.dataset.apollo.R;
import info.dataset.apollo.dynlayouts.DimensionConverter;
import info.dataset.apollo.dynlayouts.DynamicLayoutInflator;
import info.dataset.apollo.dynlayouts.DynamicLayoutUtils;
import info.dataset.apolloapi.data.ApolloWS;
import info.dataset.apolloapi.data.ApolloWSCursor;
import info.dataset.apolloapi.data.ApolloWSCursorAdapter;
import info.dataset.apolloapi.data.ApolloWSCursorLoader;
import info.dataset.apolloapi.data.ApolloWSStatistics;
import info.dataset.commonlib.cl_Utils;
import info.dataset.commonlib.cl_ViewUtils;

import java.util.ArrayList;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.Context;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Serves as the callback for a single loader whose ID is getQueryId() plus
 * MainApplication.LOADER_QUERY_PARAM_START_RANGE; callbacks for any other ID are ignored or
 * rejected.
 */
public class CustomQueryFragment extends DialogFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Bundle keys shared by the arguments and the saved state, so onSaveInstanceState and
     * onCreateView read a value back under the same name it was written with.
     */
    private static final String ARGS_SQL                      = "sql";
    private static final String ARGS_XML_HEAD_LAYOUT          = "head_layout";
    public  static final String ARGS_JSON_DATA_STRING         = "json_data";

    /**
     * Public keys for dialog mode: the tag of the view to fill on the page underneath and the
     * column whose value goes into it.
     */
    public  static final String ARGS_SETVIEWVALUE_TAG         = "viewvalue_tag";
    public  static final String ARGS_SETVIEWVALUE_FIELDNAME   = "viewvalue_fieldName";

    private static final String ARGS_QUERY_ID                 = "query_id";
    private static final String ARGS_QUERY_TITLE              = "query_title";
    private static final String ARGS_QUERY_HORIZONTAL_SCRCOLL = "scroll_horizontal";

    private static final String ARGS_XML_LIST_LAYOUT          = "list_layout";
    private static final String ARGS_XML_DETAIL_LAYOUT        = "detail_layout";
    private static final String ARGS_XML_PARAMS_LAYOUT        = "params_layout";

    private static final String ARGS_SHARE_JS_FUNCTION        = "share_js_function";
    private static final String ARGS_SHARE_JS_DETAIL_FUNCTION = "share_js_detail_function";

    /**
     * These keys are used only in the saved-state bundle, for runtime state that never comes from
     * the arguments.
     */
    private static final String PARAM_LIST                    = "sql_params";
    private static final String SEARCH_FILTER                 = "search_filter";
    private static final String RECURSION_FIELD_NAME          = "recursion_field_name";
    private static final String RECURSION_KEYS                = "recursion_keys";

    private static final String lTAG = "CustomQueryFragment";

    /**
     * Request code given to CustomQueryParamsFragment through setTargetFragment; onActivityResult
     * reacts only to this code.
     */
    private static final int REQUEST_APPLY_FILTER = 1;
    private static final String LOADER_FROM_ROW = "start_row";
    private static final String LOADER_TO_ROW   = "end_row";

    private static final int mScrollMargin   = 15;  //Number of rows from the bottom that triggers ScrollDown event.
    private static final int mLoadBufferSize = 50;  //Number of row to retrieve whenever new data is loaded.

    /**
     * Built once by onCreateView; later calls return the same view without reading the arguments
     * again.
     */
    private   View                 mContentView;
    /**
     * Row clicks outside dialog mode act only while this is null; onDestroyActionMode resets it.
     */
    private   ActionMode           mActionMode      = null;
    private   myAdapter            mAdapter;
    private   ListView             mListView;
    private   LinearLayout         mConnectionError;
    private   LinearLayout         mDialogSearchLayout;

    /**
     * Holds either the inline search view of the dialog layout or the action view of the search
     * menu item, whichever onCreateOptionsMenu set last.
     */
    private   SearchView           mSearchView;
    private   ViewGroup            mHeadPlaceholder;
    private   String               mQueryId;
    private   String               mQueryTitle;
    /**
     * SQL text with :name placeholders; it comes from the arguments, the saved state or the
     * server.
     */
    private   String               mSql;
    private   String               mXmlItemLayout;
    private   String               mXmlHeadLayout;
    private   String               mXmlDetailLayout;
    private   String               mXmlParamsLayout;
    private   String               mShareJsFunction;
    private   String               mShareJsDetailFunction;
    /**
     * JSON object for one master row; its fields fill same-named non-key parameters and are bound
     * into the header layout.
     */
    private   String               mMasterJsonData;
    private   String               mSetViewValueTag;
    private   String               mSetViewValueFieldName;

    /**
     * Name read from the recursion_field attribute of the row layout; it is both the column read
     * on a recursive click and the SQL parameter that receives the current key.
     */
    private   String               mRecursionFieldName;
    /**
     * Last search text pushed into the key parameters; bindKeyParams compares new text with it to
     * decide whether a reload is needed.
     */
    private   String               mSearchFilter;
    /**
     * One entry per distinct placeholder in mSql. Key parameters take the search text; the others
     * take values from the master data, the params layout or the filter dialog.
     */
    private   ArrayList<CustomQueryParameter> mSqlParams = new ArrayList<>();
    /**
     * Stack of keys taken from clicked rows; the last one feeds the recursion parameter, and an
     * empty stack means the top level.
     */
    private   ArrayList<String>    mRecursionKeys   = new ArrayList<>();

    private   boolean              mHorizontalScroll = false;

    /**
     * Used only to debounce typing in the search view, so removing all its callbacks affects
     * nothing else.
     */
    private   Handler              mHandler = new Handler();

    /**
     * Set by showDialog so the first loadData restarts any loader left with the same ID instead of
     * reusing its old data; inizializeAdapter clears it after that first load.
     */
    private   boolean              mDestroyLoaderIfExists = false;

    /*
                                       GESTIONE RICERCA NELLA FINESTRA DI DIALOGO
     */

    final SearchView.OnQueryTextListener onQueryListener = new SearchView.OnQueryTextListener() {
        // Submitting reloads only when the text differs from mSearchFilter, then removes focus
        // from the search field.
        @Override
        public boolean onQueryTextSubmit(String query) {
            if (bindKeyParams(query)) {
                mAdapter.loadData(true);
            }
            if (mSearchView != null) {
                mSearchView.clearFocus();
            }
            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // Debounce: each keystroke cancels the pending run and schedules a new one 500 ms
            // later. Typing "abc" quickly posts three runnables, but only the last one, carrying
            // "abc", survives to run.
            mHandler.removeCallbacksAndMessages(null);
            final String query = newText;
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The query runs later on the main looper, so any failure is printed and
                    // dropped there instead of reaching the looper.
                    try {
                        if(bindKeyParams(query)) {
                            mAdapter.loadData(true);
                        }
                    }catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }, 500);
            return true;
        }
    };

    /*
                                              GESTIONE EVENTO DI CLICK LISTENER DI QUESTA FINESTRA
     */
    private View.OnClickListener onConnectionErrorClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Tapping the error panel retries the load only when cl_Utils reports a network;
            // otherwise a short toast is shown and nothing reloads.
            if (cl_Utils.isNetworkConnected(getContext())) {
                mAdapter.loadData(true);
            }else{
                Toast.makeText(getActivity(),"Rete non disponibile.",Toast.LENGTH_SHORT).show();
            }
        }
    };

    // Callback come per selezionare un intero pannello.
    private ActionMode.Callback onActionModeCB = new ActionMode.Callback() {
        // Adds no actions and consumes every event; its only effect is clearing mActionMode when
        // the mode ends, so row clicks work again.
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mActionMode = null;
        }
    };

    //Long click is consumed without starting any selection mode.
    private AdapterView.OnItemLongClickListener onItemLongClick = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            return true;
        }
    };

    //On click, it retrieves the Selected Cursor on the respective line !
    private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            //If it's a dialog, fill the page where was created using "mSetViewValueTag" !
            if (getShowsDialog()) {
                // Dialog mode: the click acts only when both the target tag and the field name are
                // set and the row exists; otherwise nothing happens and the dialog stays open.
                Cursor c = mAdapter.getCursor();
                if(c.moveToPosition(position) && !cl_Utils.isEmptyOrWhiteSpace(mSetViewValueTag) && !cl_Utils.isEmptyOrWhiteSpace(mSetViewValueFieldName)) {
                    // The default target is the first child of the activity content view. With at
                    // least two back-stack entries, the entry just below the top is used, since
                    // showDialog pushed this dialog on top; with 3 entries, for example, index 1
                    // is taken.
                    View rootView = ((ViewGroup) getActivity().findViewById(android.R.id.content)).getChildAt(0);
                    int index = getActivity().getSupportFragmentManager().getBackStackEntryCount() - 2;
                    if (index >= 0) {
                        FragmentManager.BackStackEntry backEntry = getActivity().getSupportFragmentManager().getBackStackEntryAt(index);
                        String tag = backEntry.getName();
                        // Relies on the back-stack entry name being the tag of a fragment in this
                        // fragment manager.
                        Fragment fragment = getFragmentManager().findFragmentByTag(tag);
                        rootView = fragment.getView();
                    }
                    if (rootView != null) {
                        View V = rootView.findViewWithTag(mSetViewValueTag);
                        // getColumnIndexOrThrow throws when the configured field is not a column
                        // of the result.
                        cl_ViewUtils.setViewValue(V, c.getString(c.getColumnIndexOrThrow(mSetViewValueFieldName)));
                    }
                    // The dialog is dismissed after the value is written, and also when no root
                    // view was found.
                    dismiss();
                }
            }else
            {
                //Outside action mode: either recurse into the row or show its details.
                if (mActionMode == null) {
                    // List mode: a click either descends one recursion level or opens the detail
                    // activity for the row.
                    Cursor cursor = mAdapter.getCursor();
                    if (cursor.moveToPosition(position)) {

                        //Verifico se la riga abilita la recursione.
                        boolean RecursionEnabled = false;
                        // Recursion is decided per row by evaluating the JavaScript boolean
                        // expression of the recursion_enabled attribute against the row variables;
                        // when several views carry it, the last one evaluated wins. This assumes
                        // the cursor is an ApolloWSCursor.
                        if (!TextUtils.isEmpty(mRecursionFieldName)) {
                            ArrayList<DynamicLayoutInflator.SpecialViewInfo> specialViews = new ArrayList<>();
                            DynamicLayoutInflator.getViewsWithDatasetTagAttributes(view, specialViews);
                            if (specialViews.size() > 0) {
                                for (DynamicLayoutInflator.SpecialViewInfo svInfo : specialViews) {
                                    int vInfoId = svInfo.getId();
                                    // Dataset attributes are identified by comparing their ID with
                                    // the styleable attribute ID.
                                    if( vInfoId == R.styleable.View[R.styleable.View_recursion_enabled] ) {
                                        RecursionEnabled = DynamicLayoutUtils.evalJsBooleanExpr(((ApolloWSCursor)cursor).getJsVarDeclaration(true), svInfo.getStringTag());
                                    }
                                }
                            }
                        }
                        if(RecursionEnabled) {
                            // Push the row key, drop the current cursor, set the adapter again and
                            // restart the loader, so buildSqlQuery uses the new key. Invalidating
                            // the menu makes the back item appear.
                            mRecursionKeys.add(cursor.getString(cursor.getColumnIndexOrThrow(mRecursionFieldName)));
                            mAdapter.changeCursor(null);
                            mListView.setAdapter(mAdapter);
                            mAdapter.loadData(true);
                            getActivity().invalidateOptionsMenu();
                        }
                        else
                        {
                            // The detail activity opens only when a detail layout exists, parses
                            // to a root node and the cursor is an ApolloWSCursor; the row goes
                            // along as a JSON string.
                            if (!TextUtils.isEmpty(mXmlDetailLayout) && (cursor instanceof ApolloWSCursor)) {
                                ApolloWSCursor csr = (ApolloWSCursor) cursor;
                                String sRow = csr.getCurrentRow(true).toString();
                                Node detailNode = DynamicLayoutUtils.getRootNode(mXmlDetailLayout);
                                if (detailNode != null) {
                                    Intent i = new Intent(getActivity(), CustomQueryDetailsActivity.class);
                                    i.putExtra(ARGS_XML_DETAIL_LAYOUT, mXmlDetailLayout);
                                    // The detail share function is sent under the general share
                                    // key, which is the key the detail activity receives.
                                    i.putExtra(ARGS_SHARE_JS_FUNCTION, mShareJsDetailFunction);
                                    i.putExtra("detail_data", sRow);
                                    startActivity(i);
                                }
                            }
                        }
                    }
                }
            }
        }
    };

    /*
               COSTRUTTORE/BUILDER PATTERN : DEVE PROVVEDERE A FAR IN MODO CHE SI SALVINO E RILEGGANO I PARAMETRI PASSATI PER ISTANZIARE IL GESTORE DI QUERY !
     */
    public static CustomQueryFragment newInstace(@Nullable String queryId, @Nullable String queryTitle, @Nullable String sqlQuery,
                                                 @Nullable String xmlHeadLayout, @Nullable String xmlItemLayout, @Nullable String xmlDetailLayout, @Nullable String xmlParamsLayout,
                                                 @Nullable String masterJsonData,
                                                 @Nullable String shareJsFunction, @Nullable String shareJsDetailFunction,
                                                 @Nullable String setViewValueTag, @Nullable String setViewValueFieldName,
                                                 boolean horizontalScroll ) {

        // Every parameter, null included, goes into the argument bundle; onCreateView reads it on
        // first creation.
        CustomQueryFragment Result = new CustomQueryFragment();
        Bundle args = new Bundle();
        args.putString(ARGS_QUERY_ID, queryId);
        args.putString(ARGS_QUERY_TITLE, queryTitle);

        args.putBoolean(ARGS_QUERY_HORIZONTAL_SCRCOLL, horizontalScroll);

        args.putString(ARGS_SQL, sqlQuery);
        args.putString(ARGS_XML_HEAD_LAYOUT, xmlHeadLayout);
        args.putString(ARGS_XML_LIST_LAYOUT, xmlItemLayout);
        args.putString(ARGS_XML_DETAIL_LAYOUT, xmlDetailLayout);
        args.putString(ARGS_XML_PARAMS_LAYOUT, xmlParamsLayout);
        args.putString(ARGS_JSON_DATA_STRING, masterJsonData);

        args.putString(ARGS_SHARE_JS_FUNCTION, shareJsFunction);
        args.putString(ARGS_SHARE_JS_DETAIL_FUNCTION, shareJsDetailFunction);
        args.putString(ARGS_SETVIEWVALUE_TAG, setViewValueTag);
        args.putString(ARGS_SETVIEWVALUE_FIELDNAME, setViewValueFieldName);

        Result.setArguments(args);
        return Result;
    }

    @Override
    public void setArguments(Bundle args) {
        // Only delegates. onInflate and onDynamicInflate call this with a fresh bundle, which
        // replaces any earlier arguments.
        super.setArguments(args);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the runtime state that can differ from the arguments: SQL or layouts fetched from
        // the server, parameter values, the recursion stack and the search text. Query ID, title,
        // dialog target and scroll mode are not saved and are read again from the arguments.
        super.onSaveInstanceState(outState);
        outState.putString(ARGS_SQL, mSql);
        outState.putParcelableArrayList(PARAM_LIST, mSqlParams);
        outState.putString(RECURSION_FIELD_NAME, mRecursionFieldName);
        outState.putStringArrayList(RECURSION_KEYS, mRecursionKeys);
        outState.putString(ARGS_XML_HEAD_LAYOUT, mXmlHeadLayout);
        outState.putString(ARGS_XML_LIST_LAYOUT, mXmlItemLayout);
        outState.putString(ARGS_XML_DETAIL_LAYOUT, mXmlDetailLayout);
        outState.putString(ARGS_XML_PARAMS_LAYOUT, mXmlParamsLayout);
        outState.putString(ARGS_JSON_DATA_STRING, mMasterJsonData);
        outState.putString(SEARCH_FILTER, mSearchFilter);
        outState.putString(ARGS_SHARE_JS_FUNCTION, mShareJsFunction);
        outState.putString(ARGS_SHARE_JS_DETAIL_FUNCTION, mShareJsDetailFunction);
    }

    public void showDialog(FragmentActivity activity) {
        // DialogFragment.show() will take care of adding the fragment
        // in a transaction.  We also want to remove any currently showing
        // dialog, so make our own transaction and take care of that here.
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        Fragment prev = activity.getSupportFragmentManager().findFragmentByTag("custom_query_dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        // The back-stack name matches the fragment tag; the dialog-mode row click depends on that
        // when it looks up the page underneath.
        ft.addToBackStack("custom_query_dialog");

        // Create and show the dialog.
        mDestroyLoaderIfExists = true;
        // The flag is set before show, so the onCreateView that follows restarts the loader.
        show(ft, "custom_query_dialog");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (mContentView == null) {
            Bundle args = getArguments();

            // The two layouts must define the same view IDs, because everything below looks them
            // up without checking which layout was used.
            mHorizontalScroll = (args != null && args.getBoolean(ARGS_QUERY_HORIZONTAL_SCRCOLL, false));

            if (mHorizontalScroll) {
                mContentView = inflater.inflate(R.layout.fragment_custom_qry_list_h, container, false);
            }else {
                mContentView = inflater.inflate(R.layout.fragment_custom_qry_list, container, false);
            }

            mDialogSearchLayout = (LinearLayout) mContentView.findViewById(R.id.lyCustomQuerySearch);
            mHeadPlaceholder = (LinearLayout) mContentView.findViewById(R.id.lyCustomQueryHead);
            // Needed even in dialog mode, where onCreateOptionsMenu only shows the inline search
            // view.
            setHasOptionsMenu(true);

            //Link personalized list adapter, click listener (for each line) and pull to refresh.
            mListView = (ListView) mContentView.findViewById(R.id.lwQuery);
            mConnectionError = (LinearLayout) mContentView.findViewById(R.id.lyConnectionError);
            mConnectionError.setOnClickListener(onConnectionErrorClick);

            SwipeRefreshLayout mSwipeRefreshLayout = (SwipeRefreshLayout) mContentView.findViewById(R.id.srCustomQuery);
            // The refresh layout is optional; without it the adapter is registered with null and
            // no pull-to-refresh is wired.
            if (mSwipeRefreshLayout != null) {

                if (mHorizontalScroll) {
                    //To activate the pull to refresh : when you are horizontally scrolled, the scroll event doesn't notify if you're on the first line; i check the first line to fire the event.
                    mSwipeRefreshLayout.setOnChildScrollUpCallback(new SwipeRefreshLayout.OnChildScrollUpCallback() {
                        @Override
                        public boolean canChildScrollUp(SwipeRefreshLayout parent, @Nullable View child) {
                            // Reports that the list can scroll up whenever the first visible child
                            // is not at top 0. If there is no child, the exception is swallowed
                            // and the result is false, so refresh stays possible.
                            boolean Result = false;
                            try {
                                if (mListView.getChildAt(0).getTop() != 0) {
                                    Result = true;
                                }
                            } catch (Exception ex) {
                            }
                            return Result;
                        }
                    });
                }
                mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        if (cl_Utils.isNetworkConnected(getContext())) {
                            mAdapter.loadData(true);
                        } else {
                            Toast.makeText(getActivity(), "Rete non disponibile.", Toast.LENGTH_SHORT).show();
                            // The spinner is stopped by hand here because no load was started that
                            // would stop it.
                            mAdapter.updateSwipeRefershing(false);
                        }
                    }
                });
            }

            if (args != null) {
                // These four values always come from the arguments, even after a restore.
                mQueryId = args.getString(ARGS_QUERY_ID);
                mQueryTitle = args.getString(ARGS_QUERY_TITLE);
                mSetViewValueTag = args.getString(ARGS_SETVIEWVALUE_TAG);
                mSetViewValueFieldName = args.getString(ARGS_SETVIEWVALUE_FIELDNAME);

                // First creation reads the arguments. A restore reads the saved state instead,
                // including the parameter list and recursion stack, so InitSqlParams keeps the
                // restored values.
                if (savedInstanceState == null) {
                    mSql = args.getString(ARGS_SQL);
                    mXmlHeadLayout = args.getString(ARGS_XML_HEAD_LAYOUT);
                    mXmlItemLayout = args.getString(ARGS_XML_LIST_LAYOUT);
                    mXmlDetailLayout = args.getString(ARGS_XML_DETAIL_LAYOUT);
                    mXmlParamsLayout = args.getString(ARGS_XML_PARAMS_LAYOUT);
                    mMasterJsonData = args.getString(ARGS_JSON_DATA_STRING);

                    mShareJsFunction = args.getString(ARGS_SHARE_JS_FUNCTION);
                    mShareJsDetailFunction = args.getString(ARGS_SHARE_JS_DETAIL_FUNCTION);
                } else {
                    mSql = savedInstanceState.getString(ARGS_SQL);
                    mSqlParams = savedInstanceState.getParcelableArrayList(PARAM_LIST);
                    mRecursionFieldName = savedInstanceState.getString(RECURSION_FIELD_NAME);
                    mRecursionKeys = savedInstanceState.getStringArrayList(RECURSION_KEYS);

                    mXmlHeadLayout = savedInstanceState.getString(ARGS_XML_HEAD_LAYOUT);
                    mXmlItemLayout = savedInstanceState.getString(ARGS_XML_LIST_LAYOUT);
                    mXmlDetailLayout = savedInstanceState.getString(ARGS_XML_DETAIL_LAYOUT);
                    mXmlParamsLayout = savedInstanceState.getString(ARGS_XML_PARAMS_LAYOUT);
                    mMasterJsonData = savedInstanceState.getString(ARGS_JSON_DATA_STRING);

                    mSearchFilter = savedInstanceState.getString(SEARCH_FILTER);

                    mShareJsFunction = savedInstanceState.getString(ARGS_SHARE_JS_FUNCTION);
                    mShareJsDetailFunction = savedInstanceState.getString(ARGS_SHARE_JS_DETAIL_FUNCTION);
                }

                //Inizializzo l'oggetto che rappresenterà i dati nella query.
                mAdapter = new myAdapter(getActivity(), mLoadBufferSize, mScrollMargin);
                // Registering the refresh layout lets the adapter show and hide its spinner as
                // pages load.
                mAdapter.registerSwipeRefreshLayout(mSwipeRefreshLayout);
                //Listener quando clicco sull'elemento e a lungo.
                mListView.setOnItemClickListener(onItemClick);
                mListView.setOnItemLongClickListener(onItemLongClick);

                // The spinner starts before any async work. getQueryInfoTask and the loader
                // callbacks turn it off on every outcome.
                mAdapter.updateSwipeRefershing(true);
                // With SQL already known, the remaining settings are used as they are; otherwise
                // the query description is fetched first and initialization continues in
                // onPostExecute.
                if (!TextUtils.isEmpty(mSql)) {
                    inizializeAdapter();
                } else {
                    //Senza sql, carico dal server le informazioni per comporre la query.
                    new getQueryInfoTask().Start();
                }
            }
        }
        return mContentView;
    }

    /*
                              GESTORE INFORMAZIONI DI ERRORE (perdita di rete con il server)
     */
    private void updateProblemsView(@Nullable ApolloWS.ServiceStatus wsStatus, String extraInfo) {
        // A null status or Success hides the panel. Canceled and ErrorInWebService show a fixed
        // text with a warning icon; any other status picks a no-network or server-problem text
        // from a connectivity check. extraInfo is written in every non-null case, so null clears
        // the old text. Missing child views are caught and printed.
        try {
            if (wsStatus != null) {
                TextView sStatus = (TextView) mConnectionError.findViewById(R.id.txt_ConnectionStatus);
                ImageView iStatus = (ImageView) mConnectionError.findViewById(R.id.img_ConnectionStatus);
                TextView sStatusExtra = (TextView) mConnectionError.findViewById(R.id.txt_ConnectionStatusExtra);
                sStatusExtra.setText(extraInfo);
                switch (wsStatus) {
                    case Canceled:
                        sStatus.setText("Operazione interrotta dall'utente.");
                        iStatus.setImageResource(R.drawable.warning);
                        mConnectionError.setVisibility(View.VISIBLE);
                        break;
                    case Success:
                        mConnectionError.setVisibility(View.GONE);
                        break;
                    case ErrorInWebService:
                        sStatus.setText("Il server ha restituito un errore.");
                        iStatus.setImageResource(R.drawable.warning);
                        mConnectionError.setVisibility(View.VISIBLE);
                        break;
                    default:
                        if (!cl_Utils.isNetworkConnected(getContext())) {
                            sStatus.setText("Nessuna connessione di rete.");
                        } else {
                            sStatus.setText("Problema di connessione con il server.");
                        }
                        iStatus.setImageResource(R.drawable.no_connessione);
                        mConnectionError.setVisibility(View.VISIBLE);
                        break;
                }
            } else {
                mConnectionError.setVisibility(View.GONE);
            }
        }catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result from the filter dialog: its "params" extra replaces the whole parameter list, key
        // parameters included, and the loader restarts with the new values.
        if(requestCode == REQUEST_APPLY_FILTER && resultCode == Activity.RESULT_OK) {
            mSqlParams = data.getParcelableArrayListExtra("params");
            mAdapter.loadData(true);
        }
    }

    /*
                            GESTIONE DEL MENU' DI "OPZIONI"
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // In dialog mode no menu items are added; the inline search row is shown only when at
        // least one key parameter exists.
        if (getShowsDialog()) {

            //Se sono in modalita' dialogo.
            if (getSqlParamCount(true) > 0) {
                mDialogSearchLayout.setVisibility(View.VISIBLE);

                mSearchView = (SearchView) mContentView.findViewById(R.id.swCustomQuerySearch);
                mSearchView.setOnQueryTextListener(onQueryListener);
            }
        }
        else {
            if(getSqlParamCount(true) > 0) {
                // Outside dialog mode the search field lives in the action bar and appears only
                // when key parameters exist.
                inflater.inflate(R.menu.fragment_custom_qry, menu);
                MenuItem mSearchMenu = menu.findItem(R.id.mnuSearch);
                mSearchView = (SearchView) MenuItemCompat.getActionView(mSearchMenu);
                MenuItemCompat.setOnActionExpandListener(mSearchMenu, new MenuItemCompat.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        // Expanding the search jumps the list back to the first row.
                        mListView.setSelection(0);
                        return true;
                    }

                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        return true;
                    }
                });
                // Restores saved search text into the field. The listener is attached only
                // afterwards, so setQuery does not trigger a debounced reload.
                if (!cl_Utils.isEmptyOrWhiteSpace(mSearchFilter)) {
                    mSearchMenu.expandActionView();
                    mSearchView.clearFocus();
                    mSearchView.setQuery(mSearchFilter, false);
                }
                mSearchView.setOnQueryTextListener(onQueryListener);
            }
            // Default filter title; with a query title, for example "Orders", the item reads
            // "Filtra Orders".
            String menuTitle = "Imposta Filtro";
            if(!TextUtils.isEmpty(mQueryTitle)) {
                menuTitle = "Filtra " + mQueryTitle;
            }
            // The filter item appears only when there are non-key parameters and a params layout
            // to edit them with.
            if(getSqlParamCount(false) > 0 && !TextUtils.isEmpty(mXmlParamsLayout)) {
                MenuItem mFiltro = menu.add(menuTitle);
                mFiltro.setIcon(R.mipmap.ic_tune_white_24dp);
                mFiltro.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                mFiltro.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // The current parameter list is passed in; the edited list comes back
                        // through onActivityResult with REQUEST_APPLY_FILTER.
                        CustomQueryParamsFragment paramsFragment = CustomQueryParamsFragment.newInstance(mXmlParamsLayout, mSqlParams);
                        paramsFragment.setTargetFragment(CustomQueryFragment.this,REQUEST_APPLY_FILTER);
                        paramsFragment.showDialog(getActivity());
                        return true;
                    }
                });
            }

            // The back item exists only while inside a recursion level, so the removal below never
            // runs on an empty stack.
            if(mRecursionKeys.size() > 0) {
                MenuItem mUpFolderMenu = menu.add("Indietro");
                mUpFolderMenu.setIcon(R.drawable.ic_reply_white_24dp);
                mUpFolderMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
                mUpFolderMenu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Pops one level and reloads exactly as a recursive row click does, so
                        // buildSqlQuery falls back to the previous key, or to null at the top
                        // level.
                        mRecursionKeys.remove(mRecursionKeys.size() - 1);
                        mAdapter.changeCursor(null);
                        mListView.setAdapter(mAdapter);
                        mAdapter.loadData(true);
                        getActivity().invalidateOptionsMenu();
                        return true;
                    }
                });
            }

            // Share evaluates the share JavaScript body once per row and joins the non-empty
            // results with newlines; two rows giving "A" and "B" produce "A\nB\n". The loop leaves
            // the adapter cursor past its last row.
            if(!TextUtils.isEmpty(mShareJsFunction)) {
                MenuItem mShareMenu = menu.add("Condividi");
                mShareMenu.setIcon(R.mipmap.ic_share_white_24dp);
                mShareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                mShareMenu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        String shareText = "";
                        ApolloWSCursor c = (ApolloWSCursor) mAdapter.getCursor();
                        if(c != null && c.moveToFirst()) {
                            do{
                                Object Row = DynamicLayoutUtils.evalJsFunctionBody(c.getJsVarDeclaration(true), mShareJsFunction);
                                if (Row != null) {
                                    // Rhino's Context.toString turns the script result into a
                                    // string.
                                    String sRow = Context.toString(Row);
                                    if (!TextUtils.isEmpty(sRow)) {
                                        shareText = shareText + sRow + "\n";
                                    }
                                }
                            }while (c.moveToNext());
                        }
                        try {
                            // Opens the system chooser with plain text and the query title as
                            // subject; any failure is printed and reported with a toast.
                            Intent i = new Intent(Intent.ACTION_SEND);
                            i.setType("text/plain");
                            if (!TextUtils.isEmpty(mQueryTitle)) {
                                i.putExtra(Intent.EXTRA_SUBJECT, mQueryTitle);
                            }
                            i.putExtra(Intent.EXTRA_TEXT, shareText);
                            getActivity().startActivity(Intent.createChooser(i, "Condividi..."));
                        }catch(Exception ex) {
                            ex.printStackTrace();
                            Toast.makeText(getActivity(), "Condivisione non riuscita", Toast.LENGTH_SHORT).show();
                        }
                        return true;
                    }
                });
            }
        }
    }

    /*
                          GESTORI DI DATI PER LA QUERY
     */

    private int getSqlParamCount(boolean keyParams) {
        // Counts key parameters when keyParams is true and non-key parameters otherwise; an empty
        // list gives 0.
        int Result = 0;
        for (CustomQueryParameter p : mSqlParams) {
            if (keyParams && p.isParamKey()) {
                Result++;
            }
            if (!keyParams && !p.isParamKey()) {
                Result++;
            }
        }
        return Result;
    }

    private void InitSqlParams() {
        // Runs only on an empty list, so parameters restored from saved state or returned by the
        // filter dialog keep their values. The regex collects distinct placeholder names in order
        // of first appearance; "A = :ID OR B = :ID AND C = :NAME" yields ID and NAME.
        if (mSqlParams.size() == 0) {
            //InitializeParams
            //Parse Sql
            Pattern pattern = Pattern.compile(":\\w+");
            Matcher matcher = pattern.matcher(mSql);
            while (matcher.find()) {
                String paramName = matcher.group().substring(1);
                if (!TextUtils.isEmpty(paramName)) {
                    Boolean addParams = true;
                    for (CustomQueryParameter p : mSqlParams) {
                        if (p.getParamName().equals(paramName)) {
                            addParams = false;
                        }
                    }
                    if (addParams) {
                        mSqlParams.add(new CustomQueryParameter(paramName));
                    }
                }
            }

            // Non-key parameters, if any, are filled from the master row: the JSON becomes a
            // one-row cursor, and each parameter takes the column with its exact name. Parameters
            // with no matching column keep their value.
            if (getSqlParamCount(false) > 0) {
                //Popolo il rec con i dati della master (se passati).
                if(!TextUtils.isEmpty(mMasterJsonData)) {
                    try {
                        JSONObject data = new JSONObject(mMasterJsonData);
                        // try-with-resources closes the temporary cursor even when a parameter
                        // lookup fails.
                        try (ApolloWSCursor mCursor = new ApolloWSCursor(data)) {
                            if (mCursor.moveToFirst()) {
                                for (CustomQueryParameter p : mSqlParams) {
                                    int fldIndex = mCursor.getColumnIndex(p.getParamName());
                                    if (fldIndex >= 0) {
                                        p.setParamValue(mCursor.getString(fldIndex));
                                    }
                                }
                            }
                        }
                    }catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                //Lavoro per i nuovi parametri
                if(!TextUtils.isEmpty(mXmlParamsLayout)) {
                    // Runs after the master data, so the values read from the params layout
                    // replace those for every non-key parameter.
                    bindParams();
                }
            }
            // Starts every key parameter, and mSearchFilter, at null.
            bindKeyParams(null);
        }
    }

    private void bindParams() {
        //Popolo il fieldParam
        View mSqlParamsView = DynamicLayoutInflator.inflate(getActivity(), mXmlParamsLayout, null, null);

        //Salvo nell'array i valori presenti a video.
        for(CustomQueryParameter p : mSqlParams) {
            if(!p.isParamKey()) {
                View paramView = mSqlParamsView.findViewWithTag("par_" + p.getParamName());
                p.setParamValue(cl_ViewUtils.getViewValue(paramView));
            }
        }
    }

    private boolean bindKeyParams(String searchText) {
        boolean Result;
        // True only when the text changed; Objects.equals handles null, so null to null is no
        // change, while "ab" to "abc" is a change. Key parameters are updated either way.
        Result = !Objects.equals(mSearchFilter,searchText);
        mSearchFilter = searchText;
        for (CustomQueryParameter p : mSqlParams) {
            if (p.isParamKey()) {
                p.setParamValue(searchText);
            }
        }
        return Result;
    }

    private String buildSqlQuery() {
        // Builds the SQL at loader creation from the current values. The recursion parameter first
        // receives the last key, or null at the top level.
        String Result = mSql;
        for(CustomQueryParameter p : mSqlParams) {
            if(Objects.equals(p.getParamName(),mRecursionFieldName)) {
                if(mRecursionKeys.size() > 0) {
                    p.setParamValue(mRecursionKeys.get(mRecursionKeys.size() - 1));
                }else {
                    p.setParamValue(null);
                }
            }
            // The \b stops :ID from also matching the start of :ID2. quoteReplacement makes any $
            // or \ in a value literal instead of a group reference.
            Result = Result.replaceAll(":" + p.getParamName() + "\\b", Matcher.quoteReplacement(p.getParamValue(true)));
        }
        // The user-name marker is replaced after the parameters, so a parameter value containing
        // the marker is replaced as well.
        Result = Result.replace("@@WS_USER_NAME@@", ApolloWS.getUserName());
        return Result;
    }

    //Initializes head, recursion and parameters, then starts the loader.
    private void inizializeAdapter(){
        Log.d(lTAG, "Init Loader for query_id : " + getQueryId());

        // The menu is invalidated after the parameters exist, because the search and filter items
        // depend on how many there are of each kind.
        InitHeadView();
        InitRecursion();
        InitSqlParams();

        getActivity().invalidateOptionsMenu();

        mListView.setAdapter(mAdapter);
        // Only this first load honours the dialog flag; it is cleared so later loads decide for
        // themselves whether to restart.
        mAdapter.loadData(mDestroyLoaderIfExists);
        mDestroyLoaderIfExists = false;
    }

    private void InitRecursion() {
        // The row layout is inflated into a throwaway container only to find the recursion_field
        // attribute. The last one found wins, and mRecursionFieldName is left unchanged when there
        // is none.
        if(!TextUtils.isEmpty(mXmlItemLayout) ) {
            LinearLayout L = new LinearLayout(getActivity());
            DynamicLayoutInflator.inflate(getActivity(), mXmlItemLayout, L,null);
            ArrayList<DynamicLayoutInflator.SpecialViewInfo> specialViews = new ArrayList<>();
            DynamicLayoutInflator.getViewsWithDatasetTagAttributes(L, specialViews);
            if (specialViews.size() > 0) {
                for (DynamicLayoutInflator.SpecialViewInfo svInfo : specialViews) {
                    int vInfoId = svInfo.getId();
                    if( vInfoId == R.styleable.View[R.styleable.View_recursion_field] ) {
                        mRecursionFieldName = svInfo.getStringTag();
                    }
                }
            }
        }
    }

    private void InitHeadView() {
        // The placeholder is cleared first so repeated initialization does not stack headers.
        // Master data is then bound to views by tag and the JavaScript attributes are applied with
        // its variables.
        if(!TextUtils.isEmpty(mXmlHeadLayout)) {
            //Ricreo il layout della testa.
            mHeadPlaceholder.removeAllViews();
            DynamicLayoutInflator.inflate(getActivity(), mXmlHeadLayout, mHeadPlaceholder, null);
            if(!TextUtils.isEmpty(mMasterJsonData)) {
                try {
                    JSONObject data = new JSONObject(mMasterJsonData);
                    try (ApolloWSCursor mCursor = new ApolloWSCursor(data)) {
                        if (mCursor.moveToFirst()) {
                            mCursor.bindViewsByTag(mHeadPlaceholder);
                            DynamicLayoutInflator.applyJavascriptAttributes(mHeadPlaceholder, mCursor.getJsVarDeclaration(true));
                        }
                    }
                }catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private int getQueryId() {
        // Null or non-numeric IDs give 0; "42" gives 42. The loader ID is this value plus the
        // start of the loader range.
        int Result = 0;
        try {
            Result = Integer.parseInt(mQueryId);
        } catch (Exception ex) {
        }
        return Result;
    }

    public void onDynamicInflate(NamedNodeMap attrs, Bundle fragmentArgs) {
        // Arguments from a dynamically inflated XML node: the title comes from android:text, and
        // horizontal scroll is on only for the exact text "true". fragmentArgs is added
        // afterwards, so its entries override the same keys. The result replaces the arguments.
        if (attrs != null) {
            Bundle args = new Bundle();
            args.putString(ARGS_QUERY_TITLE, DynamicLayoutUtils.getAttrValue(attrs, "android:text"));
            args.putString(ARGS_QUERY_ID, DynamicLayoutUtils.getAttrValue(attrs, "dataset:custom_query_id"));
            args.putBoolean(ARGS_QUERY_HORIZONTAL_SCRCOLL, Objects.equals(DynamicLayoutUtils.getAttrValue(attrs, "dataset:horizontal_scroll"), "true"));
            if (fragmentArgs != null) {
                args.putAll(fragmentArgs);
            }
            setArguments(args);
        }
    }

    @Override
    public void onInflate(android.content.Context context, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(context, attrs, savedInstanceState);
        // Reads the same three settings from a static layout tag, but only on first creation. The
        // TypedArray is recycled once read.
        if (attrs != null && savedInstanceState == null) {
            Bundle args = new Bundle();
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomQueryFragment);
            args.putString(ARGS_QUERY_TITLE, a.getString(R.styleable.CustomQueryFragment_android_text));
            args.putString(ARGS_QUERY_ID, a.getString(R.styleable.CustomQueryFragment_custom_query_id));
            args.putBoolean(ARGS_QUERY_HORIZONTAL_SCRCOLL, a.getBoolean(R.styleable.CustomQueryFragment_horizontal_scroll, false));
            a.recycle();
            setArguments(args);
        }
    }

    /*
                            TASK DI LETTURA DAL SERVER DELLE INFORMAZIONI DELLA QUERY
     */
    private class getQueryInfoTask extends AsyncTask<String, Void, ApolloWSStatistics> {
        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask makes the background
         * results visible to onPostExecute.
         */
        ApolloWSCursor queryData;

        @Override
        protected ApolloWSStatistics doInBackground(String... params) {
            Log.d(lTAG, "Retrieve query information...");
            // Three retries, and a single SELECT on the system query table keyed by the numeric
            // ID.
            ApolloWS WS = new ApolloWS();
            WS.setRetryCount(3);

            queryData = WS.executeQuery("SELECT * FROM SYSTEM_APP_QRY WHERE ID = '" + getQueryId() + "'");
            return WS.getStatistics();
        }

        @Override
        protected void onPostExecute(ApolloWSStatistics wsStat) {
            super.onPostExecute(wsStat);
            String extraInfo = null;
            // On success with a row, only settings that are still empty are taken from the server,
            // trimmed, before initialization. An exception during initialization becomes
            // ErrorInWebService with its message. A missing row becomes the same status with a
            // not-found text. Any other status is passed through unchanged to updateProblemsView.
            ApolloWS.ServiceStatus wsStatus = wsStat.getStatus();
            if (wsStatus == ApolloWS.ServiceStatus.Success) {
                if (queryData.moveToFirst()) {
                    Log.d(lTAG, "Query information retrieved for query_id : " + getQueryId());

                    String sqlText = queryData.getString(queryData.getColumnIndexOrThrow("SQL_TEXT"));
                    String xmlHeadLayout = queryData.getString(queryData.getColumnIndexOrThrow("ANDROID_HEAD_LY"));
                    String xmlListLayout = queryData.getString(queryData.getColumnIndexOrThrow("ANDROID_LIST_LY"));
                    String xmlDetailLayout = queryData.getString(queryData.getColumnIndexOrThrow("ANDROID_DET_LY"));
                    String xmlParamsLayout = queryData.getString(queryData.getColumnIndexOrThrow("ANDROID_PAR_LY"));

                    //SE MI ARRIVANO DEI PARAMETRI ULTERIORI, MANTENGO QUELLI REALI, ALTRIMENTI METTO QUELLI DEL SERVER.
                    try {
                        if (TextUtils.isEmpty(mSql) && !TextUtils.isEmpty(sqlText)) {
                            Log.d(lTAG, "Override value for Sql Query.");
                            mSql = sqlText.trim();
                        }
                        if (TextUtils.isEmpty(mXmlHeadLayout) && !TextUtils.isEmpty(xmlHeadLayout)) {
                            Log.d(lTAG, "Override value for Head XML Layout.");
                            mXmlHeadLayout = xmlHeadLayout.trim();
                        }
                        if (TextUtils.isEmpty(mXmlItemLayout) && !TextUtils.isEmpty(xmlListLayout)) {
                            Log.d(lTAG, "Override value for Item XML Layout.");
                            mXmlItemLayout = xmlListLayout.trim();
                        }
                        if (TextUtils.isEmpty(mXmlDetailLayout) && !TextUtils.isEmpty(xmlDetailLayout)) {
                            Log.d(lTAG, "Override value for Details XML Layout.");
                            mXmlDetailLayout = xmlDetailLayout.trim();
                        }
                        if (TextUtils.isEmpty(mXmlParamsLayout) && !TextUtils.isEmpty(xmlParamsLayout)) {
                            Log.d(lTAG, "Override value for Params XML Layout.");
                            mXmlParamsLayout = xmlParamsLayout.trim();
                        }
                        inizializeAdapter();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        wsStatus = ApolloWS.ServiceStatus.ErrorInWebService;
                        extraInfo = ex.getMessage();
                        mAdapter.updateSwipeRefershing(false);
                    }
                } else {
                    //FATAL ERROR BLOCK
                    Log.d(lTAG, "No query information for query_id " + getQueryId());
                    wsStatus = ApolloWS.ServiceStatus.ErrorInWebService;
                    extraInfo = "La query (" + getQueryId() + ") non \u00e8 stata trovata.";
                    mAdapter.updateSwipeRefershing(false);
                }
            } else {
                //ERROR BLOCK
                Log.d(lTAG, "Failed to retrieve query information.");
                mAdapter.updateSwipeRefershing(false);
            }
            updateProblemsView(wsStatus, extraInfo);

        }

        public void Start() {
            // Runs on the thread pool instead of the serial default, so it does not wait behind
            // other AsyncTasks; the empty string argument is not read.
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        }
    }

    /*
                                            CLASSE DI VISUALIZZAZIONE STANDARD PER LA QUERY
     */
    private class myAdapter extends ApolloWSCursorAdapter{

        /**
         * Paging comes from ApolloWSCursorAdapter, configured here with the page size and scroll
         * margin; it calls loadMoreData when rows are needed.
         */
        public myAdapter(android.content.Context context, int pageSize, int pageMargin) {
            super(context, pageSize, pageMargin);
        }

        @Override
        public View newView(android.content.Context context, Cursor cursor, ViewGroup parent) {
            // Each row is a wrapper LinearLayout. In horizontal mode it gets a grid border and
            // 0.5dp side padding converted to pixels.
            LinearLayout lItem = new LinearLayout(context);
            lItem.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            if (mHorizontalScroll) {
                lItem.setBackgroundResource(R.drawable.query_grid_border);
                int paddingPx = DimensionConverter.stringToDimensionPixelSize("0.5dp", lItem.getResources().getDisplayMetrics());
                lItem.setPadding(paddingPx, 0, paddingPx, 0);
            }
            if(!TextUtils.isEmpty(mXmlItemLayout) ) {
                DynamicLayoutInflator.inflate(context, mXmlItemLayout, lItem, null);
            }
            //Evito che il click dei bottoni nella riga inizi poi la finestra dei dettagli.
            if(!TextUtils.isEmpty(mXmlDetailLayout) ) {
                // Blocking descendant focus keeps row clicks going to the ListView even when the
                // row layout holds buttons, but only when there is a detail view to open.
                lItem.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            }
            return lItem;
        }

        @Override
        public void bindView(View view, android.content.Context context, Cursor cursor) {
            // The superclass binds the row first, then the JavaScript attributes are applied with
            // that row's variables.
            super.bindView(view, context, cursor);

            //Applico alla riga gli attributi javascript.
            if (cursor instanceof ApolloWSCursor) {
                ApolloWSCursor csr = (ApolloWSCursor) cursor;
                DynamicLayoutInflator.applyJavascriptAttributes(view,csr.getJsVarDeclaration(true));
            }
        }

        @Override
        public void loadMoreData(@NonNull Bundle args, boolean reload) {

            // Every page uses the same loader ID. Without reload, initLoader reuses an existing
            // loader and its data; with reload, restartLoader discards it, and onCreateLoader
            // builds the SQL again from the current parameters.
            if(!reload) {
                getActivity().getSupportLoaderManager().initLoader(getQueryId() + MainApplication.LOADER_QUERY_PARAM_START_RANGE, args, CustomQueryFragment.this);
            }else{
                getActivity().getSupportLoaderManager().restartLoader(getQueryId() + MainApplication.LOADER_QUERY_PARAM_START_RANGE, args, CustomQueryFragment.this);
            }
        }
    }

    /**
     * Alternative to newInstace with one setter per setting; the setters return void, so calls
     * cannot be chained.
     */
    public static class Builder{
        private String queryId;
        private String queryTitle;
        private String sqlQuery;
        private String xmlHeadLayout;
        private String xmlItemLayout;
        private String xmlDetailLayout;
        private String xmlParamsLayout;
        private String masterJsonData;
        private String shareJsFunction;
        private String shareJsDetailFunction;
        private String setViewValueTag;
        private String setViewValueFieldName;
        private boolean horizontalScroll;

        public Builder() {
            // ID 0 leaves queryId null, as does any call through the no-argument constructor.
            this(0);
        }

        public Builder(int id) {
            if(id != 0) {
                // For example, Builder(42) stores "42".
                this.queryId = String.valueOf(id);
            }
        }

        public CustomQueryFragment build() {
            // Fills the same keys as newInstace; unset fields go in as null and horizontal scroll
            // as false.
            CustomQueryFragment Result = new CustomQueryFragment();
            Bundle args = new Bundle();
            args.putString(ARGS_QUERY_ID, this.queryId);
            args.putString(ARGS_QUERY_TITLE, this.queryTitle);
            args.putString(ARGS_SQL, this.sqlQuery);
            args.putString(ARGS_XML_HEAD_LAYOUT, this.xmlHeadLayout);
            args.putString(ARGS_XML_LIST_LAYOUT, this.xmlItemLayout);
            args.putString(ARGS_XML_DETAIL_LAYOUT, this.xmlDetailLayout);
            args.putString(ARGS_XML_PARAMS_LAYOUT, this.xmlParamsLayout);
            args.putString(ARGS_JSON_DATA_STRING, this.masterJsonData);

            args.putString(ARGS_SHARE_JS_FUNCTION, this.shareJsFunction);
            args.putString(ARGS_SHARE_JS_DETAIL_FUNCTION, this.shareJsDetailFunction);
            args.putString(ARGS_SETVIEWVALUE_TAG, this.setViewValueTag);
            args.putString(ARGS_SETVIEWVALUE_FIELDNAME, this.setViewValueFieldName);

            args.putBoolean(ARGS_QUERY_HORIZONTAL_SCRCOLL, this.horizontalScroll);

            Result.setArguments(args);
            return Result;
        }

        public void setQueryId(String queryId) {
            this.queryId = queryId;
        }

        public void setQueryTitle(String queryTitle) {
            this.queryTitle = queryTitle;
        }

        public void setSqlQuery(String sqlQuery) {
            this.sqlQuery = sqlQuery;
        }

        public void setXmlHeadLayout(String xmlHeadLayout) {
            this.xmlHeadLayout = xmlHeadLayout;
        }

        public void setXmlItemLayout(String xmlItemLayout) {
            this.xmlItemLayout = xmlItemLayout;
        }

        public void setXmlDetailLayout(String xmlDetailLayout) {
            this.xmlDetailLayout = xmlDetailLayout;
        }

        public void setXmlParamsLayout(String xmlParamsLayout) {
            this.xmlParamsLayout = xmlParamsLayout;
        }

        public void setMasterJsonData(String masterJsonData) {
            this.masterJsonData = masterJsonData;
        }

        public void setShareJsFunction(String shareJsFunction) {
            this.shareJsFunction = shareJsFunction;
        }

        public void setShareJsDetailFunction(String shareJsDetailFunction) {
            this.shareJsDetailFunction = shareJsDetailFunction;
        }

        public void setSetViewValueTag(String setViewValueTag) {
            this.setViewValueTag = setViewValueTag;
        }

        public void setSetViewValueFieldName(String setViewValueFieldName) {
            this.setViewValueFieldName = setViewValueFieldName;
        }

        public void setHorizontalScroll(boolean horizontalScroll) {
            this.horizontalScroll = horizontalScroll;
        }
    }

    /*
                        CALLBACK DEL LOADER
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Only this fragment's loader ID is accepted. The SQL text is fixed when the loader is
        // created, so changed parameters need a restart to take effect.
        int queryId = getQueryId() + MainApplication.LOADER_QUERY_PARAM_START_RANGE;
        if (id == queryId) {
            return new ApolloWSCursorLoader(getActivity(), buildSqlQuery(), args);
        }
        throw new RuntimeException("Loader ID " + getQueryId() + " not supported.");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The panel follows the loader's web-service status. If the loader delivers the same
        // cursor object again, only a data-change notice is sent; a new cursor replaces the old
        // one through changeCursor.
        if (loader.getId() == getQueryId() + MainApplication.LOADER_QUERY_PARAM_START_RANGE) {
            Log.d(lTAG, "Loader finished for query_id : " + getQueryId());
            ApolloWSStatistics wsStats = ((ApolloWSCursorLoader) loader).getWebServiceStats();
            updateProblemsView(wsStats.getStatus(), null);
            mAdapter.updateSwipeRefershing(false);

            if (data == mAdapter.getCursor()) {
                mAdapter.notifyDataSetChanged();
            } else {
                mAdapter.changeCursor(data);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The adapter drops its cursor when the loader is reset, so it no longer holds the
        // loader's data.
        if (loader.getId() == (getQueryId() + MainApplication.LOADER_QUERY_PARAM_START_RANGE)) {
            Log.d(lTAG, "Reset Loader for query_id : " + getQueryId());
            mAdapter.updateSwipeRefershing(false);
            mAdapter.changeCursor(null);
        }
    }

}
