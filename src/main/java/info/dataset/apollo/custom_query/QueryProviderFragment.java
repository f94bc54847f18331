/*
 * Shows a grid of the queries and child query providers that belong to one query provider. The
 * rows come from the SYSTEM_APP_QRY and SYSTEM_APP_QRYPROVIDER tables through an
 * ApolloWSCursorLoader and are filtered by the current user's name and groups. The provider id
 * comes from the arguments, from XML attributes (onInflate or onDynamicInflate) or from saved
 * state, and mProviderId plus LOADER_QUERY_PROVIDER_START_RANGE is the loader id that each loader
 * callback checks. Tapping a query starts CustomQueryActivity with the row's SQL, layouts and the
 * master JSON. Tapping a child provider pushes the current id on mRecursionIDs and reloads in
 * place, and the "Indietro" row that onLoadFinished adds pops it again through goBack. Loader
 * results also drive the connection error panel and the swipe refresh spinner.
 */
package info.dataset.apollo.custom_query;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import info.dataset.apollo.MainApplication;
import info.dataset.apollo.R;
import info.dataset.apollo.dynlayouts.DynamicLayoutUtils;
import info.dataset.apolloapi.app.ApolloConfiguration;
import info.dataset.apolloapi.data.ApolloWS;
import info.dataset.apolloapi.data.ApolloWSCursor;
import info.dataset.apolloapi.data.ApolloWSCursorLoader;
import info.dataset.apolloapi.data.ApolloWSStatistics;
import info.dataset.commonlib.cl_Utils;

import java.util.ArrayList;

import org.json.JSONObject;
import org.w3c.dom.NamedNodeMap;

/**
 * Fragment che visualizza i query providers di Apollo
 *
 * Può essere aggiunta ad un layout dinamico o creata tramite il metodo
 * statico newInstace.
 *
 */
public class QueryProviderFragment extends DialogFragment implements LoaderManager.LoaderCallbacks<Cursor>
{

    /**
     * Bundle key for the provider id, used both in the arguments and in the saved instance state.
     */
    private final static String ARGS_PROVIDER_ID     = "provider_id";
    /**
     * Bundle key for the master JSON string; the same key also names the extra passed to
     * CustomQueryActivity when a query is tapped.
     */
    public final static String ARGS_JSON_DATA_STRING = "json_data";

    /*
     Crea l'istanza per il provider indicato, senza dati master.
    */
    public static QueryProviderFragment newInstace(int providerId)
    {
        return newInstace(providerId, null);
     }
     /*
     * Crea l'istanza passandogli la stringa JSON con i dati master
     * */
     public static QueryProviderFragment newInstace(int providerId, @Nullable String masterJsonData )
     {

         // A null masterJsonData is stored as null, so mMasterJsonData stays null and
         // getQueryTitle evaluates no title expression.
         QueryProviderFragment Result = new QueryProviderFragment();
         Bundle args = new Bundle();
         args.putInt(ARGS_PROVIDER_ID, providerId);
         args.putString(ARGS_JSON_DATA_STRING, masterJsonData);
         Result.setArguments(args);
         return Result;
     }


    private static final String lTAG ="QueryProviderFragment" ;



    //Keys per il salvataggio delle informazioni sull'istanza
    private static final String RECURSION_IDS     = "recursion_ids";

    /**
     * Id of the provider currently shown; it changes while navigating into child providers, so
     * after navigation it no longer matches the value in the arguments.
     */
    private int     mProviderId;
    /*
      Sono gli IDS dei query_provider gerarchici padri.
      Servono per costruire la gestione del tasto back, in modo da poter
      tornare al provider padre
    */
    private ArrayList<Integer>  mRecursionIDs = new ArrayList<>();
    private GridView mGridView;
    private LinearLayout mConnectionError;
    /**
     * Kept only so that the adapter's newView can pass it to getLayoutInflater.
     */
    private Bundle mSavedInstanceState;
    /**
     * Master record as a JSON string, forwarded to every opened query and used by getQueryTitle;
     * may be null.
     */
    private String mMasterJsonData;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Saves the current provider id and the parent stack rather than the original arguments, so a
     * recreated fragment reopens the nested provider with its back path intact.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt(ARGS_PROVIDER_ID, mProviderId);
        outState.putIntegerArrayList(RECURSION_IDS, mRecursionIDs);
        outState.putString(ARGS_JSON_DATA_STRING, mMasterJsonData);
    }

    @Override
    public @Nullable
    View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View Result = inflater.inflate( R.layout.fragment_custom_qry_provider, null);

        //Salvo lo stato per l'inflate della view delle voci
        mSavedInstanceState = savedInstanceState;

        //Imposto la gridview

        mGridView = (GridView) Result.findViewById(R.id.gwQueries);
        // Three columns in landscape, two in any other orientation.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            mGridView.setNumColumns(3);
        else
            mGridView.setNumColumns(2);

        mConnectionError = (LinearLayout) Result.findViewById(R.id.lyConnectionError);
        // Tapping the error panel retries the load only when the network is available.
        mConnectionError.setOnClickListener(onConnectionErrorClick);

        mSwipeRefreshLayout = (SwipeRefreshLayout) Result.findViewById(R.id.srCustomQuery);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh()
            {
                // Without a network no loader runs, so onLoadFinished would never stop the
                // spinner; it is stopped here instead.
                if (cl_Utils.isNetworkConnected(getContext()))
                    RestartLoader();
                else {
                    Toast.makeText(getActivity(), "Rete non disponibile.", Toast.LENGTH_SHORT).show();
                    mSwipeRefreshLayout.setRefreshing(false);

                }
            }
        });



        Bundle args = getArguments();
        // Without arguments no adapter, click listener or loader is set up and the grid stays
        // empty.
        if (args!=null)
        {
            // Defaults to -1 when the key is absent, for example when onDynamicInflate found no id
            // attribute.
            mProviderId =  args.getInt(ARGS_PROVIDER_ID, -1);
            mMasterJsonData = args.getString(ARGS_JSON_DATA_STRING);

            // Saved state takes precedence over the arguments, since it holds the provider reached
            // by navigation together with its parents.
            if (savedInstanceState!=null)
            {
                mProviderId  = savedInstanceState.getInt(ARGS_PROVIDER_ID, -1);
                mRecursionIDs  = savedInstanceState.getIntegerArrayList(RECURSION_IDS);
                mMasterJsonData = savedInstanceState.getString(ARGS_JSON_DATA_STRING);
            }

            // inizializzo il loader
            mAdapter = new myAdapter(getActivity(), null, 0);
            mGridView.setAdapter(mAdapter);

            mGridView.setOnItemClickListener(onItemClick);
            updateSwipeRefershing(true);
            getActivity().invalidateOptionsMenu();
            Log.d(lTAG,"Init Loader for query_provider : " + mProviderId);
            // The loader lives in the activity's LoaderManager, and initLoader reuses an existing
            // loader with the same id and delivers its last result instead of querying again.
            // Example: provider 7 uses loader id 7 plus the range start.
            getActivity().getSupportLoaderManager().initLoader(mProviderId + MainApplication.LOADER_QUERY_PROVIDER_START_RANGE, null, this);


        }


        return Result;
    }


    /**
     * Called with the attributes of an XML node from a dynamic layout. It replaces the arguments
     * with a bundle holding only the provider id from dataset:query_provider_id. An empty or
     * missing attribute leaves the key out, so onCreateView falls back to -1, and a non-numeric
     * value makes Integer.parseInt throw NumberFormatException.
     */
    public void onDynamicInflate(NamedNodeMap attrs)
    {
        if (attrs != null)
        {
            //Attributi dalla tag XML
            Bundle args = new Bundle();

            // ID del QueryProvider
            String sId = DynamicLayoutUtils.getAttrValue(attrs,"dataset:query_provider_id");
            if (!TextUtils.isEmpty(sId))
                args.putInt(ARGS_PROVIDER_ID, Integer.parseInt(sId));
            setArguments(args);
        }
    }


    /**
     * Torna indietro in caso si sono aperti dei linked providers
     */

    private void goBack()
    {
        // Destroyed before mProviderId changes, because the loader id is computed from it.
        getActivity().getSupportLoaderManager().destroyLoader(mProviderId + MainApplication.LOADER_QUERY_PROVIDER_START_RANGE);
        // Expects a non-empty stack. It is called from the back row, which onLoadFinished inserts
        // only while mRecursionIDs has entries.
        mProviderId = mRecursionIDs.get(mRecursionIDs.size()-1);
        mRecursionIDs.remove(mRecursionIDs.size()-1);
        //Imposto il valore dell'adapter a null
        mAdapter.changeCursor(null);
        // Attaching the adapter again resets the grid for the parent provider before the new rows
        // arrive.
        mGridView.setAdapter(mAdapter);
        //Il restart va fatto dopo il mAdapter.changeCursor(null)

        RestartLoader();
        getActivity().invalidateOptionsMenu();

    }



    /*
       Sovrascrivo il metodo onInflate, per prendere i parametri passati
       via xml
     */
    @Override
    public void onInflate(Context context, AttributeSet attrs, Bundle savedInstanceState)
    {
        super.onInflate(context, attrs, savedInstanceState);

        // Runs only on first creation; on restoration onCreateView takes the id from the saved
        // state anyway.
        if ((attrs != null) && (savedInstanceState == null))
        {
            Bundle args = new Bundle();
            TypedArray typedArray =
                    context.obtainStyledAttributes(attrs, R.styleable.QueryProviderFragment);
            // A missing query_provider_id attribute yields -1; recycle returns the TypedArray to
            // the framework, so it must not be read afterwards.
            args.putInt(ARGS_PROVIDER_ID, typedArray.getInt(R.styleable.QueryProviderFragment_query_provider_id, -1));
            typedArray.recycle();
            setArguments(args);
        }
    }

    /**
     * Clausole di visualizzazione dei query_providers in base a utente e gruppi.
     * @return Restituisce la stringa direttamente aggiunta alla where clause
     */
    protected String buildSecurityWhere()
    {
        // A row is visible when USERS and GROUPS are both null, or when USERS contains the user
        // name, or when GROUPS contains one of the user's groups, all compared in lower case. Each
        // name is wrapped in single quotes before cl_Utils.QuotedStr, so it is matched together
        // with those quotes inside the column text.
        String Result;
        Result  = "(USERS IS NULL AND GROUPS IS NULL) \n";
        //Confronto case-insensitive sul nome utente
        Result += "  OR LOWER(USERS) CONTAINING LOWER(" +
                   cl_Utils.QuotedStr("'" + ApolloWS.getUserName() + "'")+ ")\n";

        // Torno il gruppo dell'utente come stringa concatenata...
        String userMembership = ApolloConfiguration.getUserMembership();
        if (userMembership!=null)
        {
            // Example: a membership of "sales,admin" adds two OR lines, one per group; split keeps
            // any spaces around the names.
            String[] groupList = userMembership.split(",");
            for (String groupName : groupList)
                Result += "  OR LOWER(GROUPS) CONTAINING LOWER(" + cl_Utils.QuotedStr("'"+groupName+"'") + ")\n";
        }
        // The outer parentheses keep the ORs from binding with the surrounding AND conditions of
        // the query.
        return "(" + Result + ")";
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        /*
          Query che permette di avere linked provider e query_providers all'interno dello stesso listview
        */
        ApolloWSCursorLoader Result = null;
        // Any other id returns null, so a loader is only created for the current provider.
        if( id ==mProviderId+MainApplication.LOADER_QUERY_PROVIDER_START_RANGE)
        {
            Log.d(lTAG,"Creating Loader for query_provider: " + mProviderId);
            // The first branch returns this provider's queries as TIPO '1', but only those with a
            // list layout. The second returns child providers as TIPO '0', with ID set to 0 and
            // their own ID moved into PROVIDER_ID, so the kind of a row can be told from ID and
            // PROVIDER_ID alone. The security filter applies to both. ORDER BY puts child
            // providers before queries, then sorts by IDX with nulls last, then by DESCRIZIONE,
            // which is column 5.
            Result =  new ApolloWSCursorLoader(
                    getActivity(),
                    "SELECT\n" +
                    "  '1' AS TIPO,\n" +
                    "  IDX,\n" +
                    "  ID,\n" +
                    "  PROVIDER_ID,\n" +
                    "  DESCRIZIONE,\n" +
                    "  DESCR_MASTER_JS,\n" +
                    "  SQL_TEXT,\n" +
                    "  ICON_IMG_DATA,\n" +
                    "  ANDROID_HEAD_LY,\n" +
                    "  ANDROID_LIST_LY,\n" +
                    "  ANDROID_DET_LY,\n" +
                    "  ANDROID_PAR_LY,\n" +
                    "  ANDROID_SHARE_JS_LIST,\n" +
                    "  ANDROID_SHARE_JS_DETAIL\n" +
                    "FROM\n" +
                    "  SYSTEM_APP_QRY\n" +
                    "WHERE\n" +
                    "  PROVIDER_ID = "+ mProviderId  +  "\n" +
                    "  AND ANDROID_LIST_LY IS NOT NULL\n" +
                    "  AND " + buildSecurityWhere() + "\n" +
                    " UNION ALL \n" +
                    "SELECT\n" +
                    "  '0' AS TIPO,\n" +
                    "  IDX,\n" +
                    "  0 AS ID,\n" +
                    "  ID AS PROVIDER_ID,\n" +
                    "  DESCRIZIONE,\n" +
                    "  NULL,\n" +
                    "  NULL,\n" +
                    "  ICON_IMG_DATA, \n" +
                    "  NULL,\n" +
                    "  NULL,\n" +
                    "  NULL,\n" +
                    "  NULL,\n" +
                    "  NULL,\n" +
                    "  NULL\n" +
                    "FROM\n" +
                    "  SYSTEM_APP_QRYPROVIDER\n" +
                    "WHERE\n" +
                    "  PARENT_ID = "+ mProviderId  + "\n" +
                    "  AND " +  buildSecurityWhere() + "\n" +
                    "ORDER BY \n" +
                    "  1,2 NULLS LAST, 5"
            );
        }

        return Result;
    }


    /**
     * Classe AdapterView il cui ogni item è un layout inflated
     * con i valori provenienti da un cursore della query_provider
     */
    private myAdapter mAdapter=null;

    /**
     * Each grid item is a LinearLayout that wraps fragment_custom_qry_item and is filled from the
     * current cursor row.
     */
    private class myAdapter extends CursorAdapter
    {

        myAdapter(Context context, Cursor c, int flags)
        {
            super(context, c, flags);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent)
        {
            LinearLayout lItem = new LinearLayout(context);
            lItem.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT)
            );

            /*Inflate della view dello specifico item della query */
            getLayoutInflater(mSavedInstanceState).inflate(R.layout.fragment_custom_qry_item, lItem);
            return lItem;
        }


        @Override
        public void bindView(View view, Context context, Cursor c) {
            // Only rows of an ApolloWSCursor are bound; with any other cursor the inflated view is
            // left unchanged.
            if (c instanceof  ApolloWSCursor) {

                TextView t = (TextView) view.findViewById(R.id.txt_Query_Name);
                t.setText(c.getString(c.getColumnIndexOrThrow("DESCRIZIONE")));

                //L'immagine arriva dal campo ICON_IMG_DATA della query; in mancanza si usa un'icona predefinita
                if (!c.isNull(c.getColumnIndexOrThrow("ICON_IMG_DATA")))
                {
                    // A non-null blob is decoded into a bitmap; a null blob sets no image.
                    byte[] imgData = c.getBlob(c.getColumnIndexOrThrow("ICON_IMG_DATA"));
                    if (imgData != null)
                        ((ImageView) view.findViewById(R.id.img_Query))
                                .setImageBitmap(
                                        BitmapFactory.decodeByteArray(imgData, 0, imgData.length));
                }
                else {
                    // A non-zero ID marks a query. ID 0 with a non-zero PROVIDER_ID marks a child
                    // provider, and both at 0 mark the back row added in onLoadFinished.
                    if (c.getInt(c.getColumnIndexOrThrow("ID")) != 0)
                        //Normale Query in SYSTEM_APP_QRY
                        ((ImageView) view.findViewById(R.id.img_Query))
                                .setImageResource(R.drawable.lente);
                    else
                    if (c.getInt(c.getColumnIndexOrThrow("PROVIDER_ID")) != 0)
                        //Query Provider in SYSTEM_APP_QRYPROVIDER
                        ((ImageView) view.findViewById(R.id.img_Query))
                                .setImageResource(R.drawable.cartella);
                    else
                        //Voce di ritorno al provider padre
                        ((ImageView) view.findViewById(R.id.img_Query))
                                .setImageResource(R.drawable.ic_arrow_green_24dp);
                }

            }


        }
    }





    /**
     * Listener del pannello di errore di connessione
     */

    private View.OnClickListener onConnectionErrorClick=new  View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (cl_Utils.isNetworkConnected(getContext()))
                    {
                        RestartLoader();
                    }else{
                        Toast.makeText(getActivity(), "Rete non disponibile.", Toast.LENGTH_SHORT).show();
                    }



                }
            };


    /**
     * Listener degli elementi della grid view
     */
    private AdapterView.OnItemClickListener onItemClick =
        new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The grid position is used directly as the cursor position; this matches because
                // the back row is inserted into the cursor itself.
                Cursor cursor = mAdapter.getCursor();
                if (cursor instanceof ApolloWSCursor)
                {
                    if (cursor.moveToPosition(position))
                    {
                        // The row kind is decided the same way as in bindView: a non-zero ID opens
                        // the query, otherwise PROVIDER_ID decides between entering a child
                        // provider and going back.
                        if (cursor.getInt(cursor.getColumnIndexOrThrow("ID")) != 0)
                        {
                            /*** Lanciamo l'activity custom query ***/
                            Intent i = new Intent(getActivity(),CustomQueryActivity.class);
                            /*Aggiungiamo una serie di parametri all'intent */
                            i.putExtra("query_id",
                                    cursor.getString(cursor.getColumnIndexOrThrow("ID")));

                            // The title may be computed from the master JSON, as getQueryTitle
                            // describes.
                            i.putExtra("title", getQueryTitle(cursor,mMasterJsonData));


                            i.putExtra("sql",cursor.getString(cursor.getColumnIndexOrThrow("SQL_TEXT")));
                            i.putExtra("head_layout",cursor.getString(cursor.getColumnIndexOrThrow("ANDROID_HEAD_LY")));
                            i.putExtra("list_layout",cursor.getString(cursor.getColumnIndexOrThrow("ANDROID_LIST_LY")));
                            i.putExtra("detail_layout",cursor.getString(cursor.getColumnIndexOrThrow("ANDROID_DET_LY")));
                            i.putExtra("params_layout",cursor.getString(cursor.getColumnIndexOrThrow("ANDROID_PAR_LY")));
                            i.putExtra("share_js_function",cursor.getString(cursor.getColumnIndexOrThrow("ANDROID_SHARE_JS_LIST")));
                            i.putExtra("share_js_detail_function",cursor.getString(cursor.getColumnIndexOrThrow("ANDROID_SHARE_JS_DETAIL")));
                            i.putExtra(ARGS_JSON_DATA_STRING,mMasterJsonData);
                            startActivity(i);
                        }else
                        {
                            // Entering a child provider pushes the current id, destroys the loader
                            // of the old id and starts one for the child. goBack undoes these
                            // steps in the reverse order.
                            if (cursor.getInt(cursor.getColumnIndexOrThrow("PROVIDER_ID")) != 0)
                            {
                                //Normale Query Provider in SYSTEM_APP_QRYPROVIDER
                                //Aggiungo all'array solo se riesco ad andare avanti
                                mRecursionIDs.add(mProviderId);
                                //Imposto il nuovo id per il parent Id
                                mProviderId = cursor.getInt(cursor.getColumnIndexOrThrow("PROVIDER_ID"));
                                //Il loader del provider lasciato non serve piu'
                                getActivity().getSupportLoaderManager().destroyLoader(mRecursionIDs.get(mRecursionIDs.size() - 1) + MainApplication.LOADER_QUERY_PROVIDER_START_RANGE);
                                //Imposto il valore dell'adapter a null
                                mAdapter.changeCursor(null);
                                mGridView.setAdapter(mAdapter);
                                RestartLoader();
                                getActivity().invalidateOptionsMenu();
                            }else
                            {
                                //Questo è il BACK del SYSTEM_APP_QRYPROVIDERS
                                goBack();
                            }
                        }
                    }
                }
            }
        };

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
        // Results from loaders of providers already left are ignored, because their id no longer
        // matches mProviderId.
        if( loader.getId()==mProviderId+MainApplication.LOADER_QUERY_PROVIDER_START_RANGE)
        {
            Log.d(lTAG,"Loader finished for query_provider : " + mProviderId);

            ApolloWSStatistics wsStats = ((ApolloWSCursorLoader) loader).getWebServiceStats();
            // Hides the error panel on Success and shows it with a matching message for any other
            // status.
            updateProblemsView(wsStats.getStatus(),null);

            updateSwipeRefershing(false);



            // When the same cursor is delivered again, it only needs a redraw and is not processed
            // a second time.
            if (data == mAdapter.getCursor())
                mAdapter.notifyDataSetChanged();
            else {
                // The back row is only added below the top level, that is while mRecursionIDs
                // holds at least one parent.
                if ((data instanceof ApolloWSCursor) && (mRecursionIDs.size() > 0))
                {
                    ApolloWSCursor wsc = (ApolloWSCursor) data;
                    int idxID = wsc.getColumnIndexOrThrow("ID");
                    int idxPROVIDER_ID = wsc.getColumnIndexOrThrow("PROVIDER_ID");
                    int idxDESCR = wsc.getColumnIndexOrThrow("DESCRIZIONE");

                    //Se la prima riga ha ID e PROVIDER_ID a 0 la voce di back c'è già
                    boolean isNotOnlyGroup;
                    // True unless the first row already has ID 0 and PROVIDER_ID 0; an empty
                    // cursor also gives true, so an empty child provider still gets a back row.
                    isNotOnlyGroup = !(wsc.moveToFirst() && (wsc.getInt(idxID)==0) &&
                            (wsc.getInt(idxPROVIDER_ID) == 0));

                    if ( isNotOnlyGroup )
                    {
                        // insertRow returns the position of the new row. The values are written
                        // there as strings into ID, PROVIDER_ID and DESCRIZIONE, which bindView
                        // and onItemClick then read as 0.
                        int lastPosition = wsc.insertRow(0);
                        if (wsc.moveToPosition(lastPosition)) {
                            wsc.setString(wsc.getColumnIndexOrThrow("ID"), "0");
                            wsc.setString(wsc.getColumnIndexOrThrow("PROVIDER_ID"), "0");
                            wsc.setString(wsc.getColumnIndexOrThrow("DESCRIZIONE"), "Indietro");
                        }
                    }
                }
                // changeCursor closes the previous cursor, so the old provider's rows do not stay
                // open.
                mAdapter.changeCursor(data);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        // Clearing the adapter drops its reference to the cursor that the reset loader will no
        // longer provide.
        if( loader.getId()==mProviderId+MainApplication.LOADER_QUERY_PROVIDER_START_RANGE)
        {
            Log.d(lTAG,"Reset Loader for query_provider : " + mProviderId);
            updateSwipeRefershing(false);
            mAdapter.changeCursor(null);
        }
    }


    /**
     * Aggiorna la visibilita ed il testo da mostrare nel pannello di connessione
     * Basato su wsStatus che indica il codice di uscita dall'ultima query
     */
    private void updateProblemsView(@Nullable  ApolloWS.ServiceStatus wsStatus, String extraInfo)
    {
        try
        {
            // A null status, as passed by RestartLoader, hides the panel before a new load.
            if (wsStatus != null)
            {
                TextView sStatus = (TextView) mConnectionError.findViewById(R.id.txt_ConnectionStatus);
                ImageView iStatus = (ImageView) mConnectionError.findViewById(R.id.img_ConnectionStatus);
                TextView sStatusExtra = (TextView) mConnectionError.findViewById(R.id.txt_ConnectionStatusExtra);
                // The callers in this class pass null, so the extra text is left empty.
                sStatusExtra.setText(extraInfo);
                // Canceled and ErrorInWebService show a warning. Any other non-success status
                // checks the device network to tell a missing connection from a problem reaching
                // the server.
                switch (wsStatus) {
                    case Success:
                        mConnectionError.setVisibility(View.GONE);
                        break;

                    case Canceled:
                        sStatus.setText("Operazione interrotta dall'utente.");
                        iStatus.setImageResource(R.drawable.warning);
                        mConnectionError.setVisibility(View.VISIBLE);
                        break;

                    case ErrorInWebService:
                        sStatus.setText("Il server ha restituito un errore.");
                        iStatus.setImageResource(R.drawable.warning);
                        mConnectionError.setVisibility(View.VISIBLE);
                        break;

                    default:
                        if (!cl_Utils.isNetworkConnected(getContext()))
                            sStatus.setText("Nessuna connessione di rete.");
                        else
                            sStatus.setText("Problema di connessione con il server.");
                        iStatus.setImageResource(R.drawable.no_connessione);

                        mConnectionError.setVisibility(View.VISIBLE);
                        break;
                }//end switch
            } else
                mConnectionError.setVisibility(View.GONE);
        }catch (Exception e)
        {
            // Any failure while updating the panel is printed and does not propagate to the loader
            // callbacks.
            e.printStackTrace();

        }
    }


    /**
     * Imposta lo stato di aggiornamento dello SwipeRefreshLayout, ignorando eventuali errori
     */
    private void updateSwipeRefershing(boolean isRefreshing)
    {
         try {
             mSwipeRefreshLayout.setRefreshing(isRefreshing);
         }catch (Exception e)
         {
             ;
         }
    }

    /**
     * Effettua il restart del loader del query provider
     */
    public  void RestartLoader()
    {
       Log.d(lTAG,"Restarting Loader for query_provider : " + mProviderId);
       // Hides any earlier error panel and starts the spinner, which onLoadFinished or
       // onLoaderReset stops.
       updateProblemsView(null, null);

       updateSwipeRefershing(true);
       // Unlike initLoader, restartLoader discards any previous result for this id and runs the
       // query again.
       getActivity().getSupportLoaderManager().restartLoader(mProviderId + MainApplication.LOADER_QUERY_PROVIDER_START_RANGE, null, this);

   }


    /**
     *  Torna il titolo della query selezionata in base al cursore che riceve
     *  @param cursor Cursore corrispondente alla query presa in considerazione
     *  @param jsonData Json con i dati master
     */
    private String getQueryTitle(@NonNull Cursor cursor, @Nullable String jsonData)
    {
        String Result;
        String jsTitleExpression;

        // The description stays the title when there is no master JSON, no title expression or no
        // first row, or when evaluation throws.
        Result = cursor.getString(cursor.getColumnIndexOrThrow("DESCRIZIONE"));
        jsTitleExpression = cursor.getString(cursor.getColumnIndexOrThrow("DESCR_MASTER_JS"));
        //Se c'è il json calcolo il titolo
        if ((!TextUtils.isEmpty(jsonData)) && (!TextUtils.isEmpty(jsTitleExpression)))
        {
            try
            {
                // The master JSON is turned into a cursor whose first row supplies the JS variable
                // declarations that the title expression is evaluated against.
                ApolloWSCursor c = new ApolloWSCursor(new JSONObject(jsonData));
                if (c.moveToFirst())
                    Result = DynamicLayoutUtils.evalJsStringExpr(c.getJsVarDeclaration(true), jsTitleExpression);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return Result;
    }
}
