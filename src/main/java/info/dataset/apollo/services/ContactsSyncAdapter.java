/*
 * Pulls changed and deleted records from a remote database through an ApolloWS query service and
 * mirrors them as raw contacts of the app's own account in the Android contacts provider.
 * onPerformSync builds three incremental SQL queries from the last stored sync time, one each for
 * names, destinations and recapiti. It runs them in that order through SyncContactItems, which
 * turns every returned row into queued ContentProviderOperations and applies them in batches. The
 * helpers look up existing raw contacts by SOURCE_ID and data rows by SYNC1 tag, so each decides
 * between insert, update and delete. The newest SYS_CHANGED_TS seen is stored as the next starting
 * point only when every part succeeds and the sync was not canceled.
 */
package info.dataset.apollo.services;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Log;

import info.dataset.apollo.MainApplication;
import info.dataset.apollo.SettingsActivity;
import info.dataset.apolloapi.data.ApolloWS;
import info.dataset.apolloapi.data.ApolloWSCursor;
import info.dataset.apolloapi.data.ApolloWSStatistics;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;

/**
 * Syncs the remote Nomi, Destinazioni and Recapiti rows into raw contacts of this app's account.
 * Data rows are matched through SYNC1 tags: T1, T2, C1, E1, U1, P0 for the base address and
 * "P" plus an id for each destination.
 */
class ContactsSyncAdapter extends AbstractThreadedSyncAdapter {

    /**
     * Log tag shared by every message this adapter writes.
     */
    private final static String lTAG = "ContactsSyncAdapter";

    /**
     * One web service client, created with the adapter and reused for every query and keep-alive
     * ping of every sync run.
     */
    private ApolloWS ws;
    /**
     * Written by onSyncCanceled on another thread and polled by the sync thread between queries
     * and before each row, hence volatile.
     */
    private volatile boolean mCanceled;

    /**
     * The context and the autoInitialize flag go to AbstractThreadedSyncAdapter unchanged; the
     * only own state set up here is the web service client.
     */
    ContactsSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);

        ws = new ApolloWS();
    }

    /**
     * Keeps the framework's cancel handling and raises the flag that makes onPerformSync skip its
     * remaining queries and makes the row loop stop at the next row.
     */
    @Override
    public void onSyncCanceled() {
        super.onSyncCanceled();
        mCanceled = true;
    }

    /**
     * The account, extras and authority arguments are not read; all three queries go to the same
     * provider client. A part that returns -1 pins syncTime at -1, and later parts can no longer
     * raise it. For example, parts returning 1000, 0 and 1200 give 1200, while 1000, -1 and 1200
     * give -1, and nothing is stored.
     */
    @Override
    public void onPerformSync(
            Account account,
            Bundle extras,
            String authority,
            ContentProviderClient provider,
            SyncResult syncResult) {

        // Zero means no row was seen; only a value above zero is written back as the new last sync
        // time.
        long syncTime = 0;
        // The adapter instance serves many sync runs, so a cancel left over from an earlier run
        // must be cleared here.
        mCanceled = false;

        Log.d(lTAG, "Sync Started");
        try {

            // The stored value is read back through setTimeInMillis, so it is the same millisecond
            // value that the row loop collects from SYS_CHANGED_TS.
            Calendar cl = Calendar.getInstance();
            cl.setTimeInMillis(SettingsActivity.getLastContactSync());

            // Calendar.MONTH is zero-based, hence +1. The text is month/day/year
            // hour:minute:second.millis, the millis as three digits (Firebird reads the digits
            // after the point as a fraction of a second), quoted below as an SQL literal.
            String dateSync = (cl.get(Calendar.MONTH) + 1) + "/" + cl.get(Calendar.DAY_OF_MONTH) + "/" + cl.get(Calendar.YEAR);
            // Only the millis are zero-padded; hour, minute and second are written as plain
            // numbers, so 9 hours, 5 minutes, 7 seconds and 5 millis become 9:5:7.005.
            String timeSync = cl.get(Calendar.HOUR_OF_DAY) + ":" + cl.get(Calendar.MINUTE) + ":" + cl.get(Calendar.SECOND) + "." + String.format(Locale.US, "%03d", cl.get(Calendar.MILLISECOND));
            String timeWhere = "'" + dateSync + " " + timeSync + "'";

            Log.d(lTAG, "Get records with SYS_CHANGED_TS > " + timeWhere);

            if (!mCanceled) {
                // Changed customer and supplier names (TIPO C or F) are combined with tombstones
                // from SYS_DEL_NOMI. A name counts as deleted when SYS_APP_SYNC is not 'S', and
                // otherwise when OBSOLETO says so. All three queries must return the same column
                // names, because SyncContactItems reads each of them by name and getCValue throws
                // on a missing column.
                String queryNomi = "SELECT \n" +
                        "  N.TIPO, \n" +
                        "  CAST(N.ID_NOME AS VARCHAR(25)) AS CONTACT_ID, \n" +
                        "  N.SYS_CHANGED_TS, \n" +
                        "  IIF(N.SYS_APP_SYNC IS DISTINCT FROM 'S','S', N.OBSOLETO) AS FLAG_DELETED,\n" +
                        "  N.RAGSOC AS DISPLAY_NAME,  \n" +
                        "  NULL AS ORGANIZATION,  \n" +
                        "  N.INDIRIZZO,  \n" +
                        "  N.CAP,  \n" +
                        "  N.CITTA,  \n" +
                        "  N.PROVINCIA,  \n" +
                        "  N.COD_NAZIONE,  \n" +
                        "  EXTRACTPHONENUMBER(N.TELEFONO) AS T1,  \n" +
                        "  EXTRACTPHONENUMBER(N.TELEFONO2) AS T2, \n" +
                        "  NULL AS C1, \n" +
                        "  N.EMAIL AS E1,  \n" +
                        "  N.URL AS U1  \n" +
                        "FROM  \n" +
                        "  NOMI N\n" +
                        "WHERE \n" +
                        "  N.SYS_CHANGED_TS > " + timeWhere + "  AND N.TIPO IN ('C','F')\n" +
                        "UNION ALL\n" +
                        "SELECT\n" +
                        "  NULL AS TIPO,\n" +
                        "  ID AS CONTACT_ID,\n" +
                        "  SYS_CHANGED_TS,\n" +
                        "  'S' AS FLAG_DELETED,\n" +
                        "  NULL AS DISPLAY_NAME,\n" +
                        "  NULL AS ORGANIZATION,   \n" +
                        "  NULL AS INDIRIZZO,\n" +
                        "  NULL AS CAP,\n" +
                        "  NULL AS CITTA,\n" +
                        "  NULL AS PROVINCIA,\n" +
                        "  NULL AS COD_NAZIONE,\n" +
                        "  NULL AS T1,\n" +
                        "  NULL AS T2,\n" +
                        "  NULL AS C1,  \n" +
                        "  NULL AS E1,\n" +
                        "  NULL AS U1\n" +
                        "FROM\n" +
                        "  SYS_DEL_NOMI\n" +
                        "WHERE\n" +
                        "  SYS_CHANGED_TS > " + timeWhere;

                // Each part returns the newest change time it applied, 0 when it had no rows, or
                // -1 when anything failed.
                long syncOpTime = SyncContactItems(provider, queryNomi, "Nomi");
                // Once a part has failed, the max below is skipped for all later parts, so one
                // failure keeps the stored time unchanged for the whole run.
                if (syncOpTime < 0) {
                    syncTime = -1;
                }
                if (syncTime >= 0) {
                    syncTime = Math.max(syncOpTime, syncTime);
                }
            }

            if (!mCanceled) {
                // Destination ids take the form name id, destination id, then a trailing D. A
                // destination counts as deleted when it is not app-synced, when ATTIVO is 'N', or
                // when its name is obsolete. Its tombstones use 0 in place of the name id, because
                // the owner has to be found on the device instead.
                String queryDest = "SELECT \n" +
                        "  N.TIPO, \n" +
                        "  CAST(N.ID_NOME AS VARCHAR(10)) || '-'|| CAST(D.ID AS VARCHAR(10)) || '-D' AS CONTACT_ID, \n" +
                        "  D.SYS_CHANGED_TS, \n" +
                        "  IIF(D.SYS_APP_SYNC IS DISTINCT FROM 'S','S', IIF(D.ATTIVO = 'N','S',N.OBSOLETO)) AS FLAG_DELETED,\n" +
                        "  D.DESCRIZIONE AS DISPLAY_NAME, \n" +
                        "  N.RAGSOC AS ORGANIZATION,\n" +
                        "  D.INDIRIZZO AS INDIRIZZO, \n" +
                        "  D.CAP AS CAP, \n" +
                        "  D.CITTA AS CITTA, \n" +
                        "  D.PROVINCIA AS PROVINCIA, \n" +
                        "  D.NAZIONE AS COD_NAZIONE, \n" +
                        "  NULL AS T1, \n" +
                        "  NULL AS T2, \n" +
                        "  NULL AS C1, \n" +
                        "  NULL AS E1, \n" +
                        "  NULL AS U1 \n" +
                        "FROM \n" +
                        "  DESTINAZIONI D \n" +
                        "  LEFT JOIN NOMI N ON (N.CODICE = D.COD_NOME)\n" +
                        "WHERE \n" +
                        "  D.SYS_CHANGED_TS > " + timeWhere + "  AND N.TIPO IN ('C','F')\n" +
                        "UNION ALL\n" +
                        "SELECT\n" +
                        "  NULL AS TIPO,\n" +
                        "  '0-' || CAST(ID AS VARCHAR(10)) || '-D' AS CONTACT_ID,\n" +
                        "  SYS_CHANGED_TS,\n" +
                        "  'S' AS FLAG_DELETED,\n" +
                        "  NULL AS DISPLAY_NAME,\n" +
                        "  NULL AS ORGANIZATION,   \n" +
                        "  NULL AS INDIRIZZO,\n" +
                        "  NULL AS CAP,\n" +
                        "  NULL AS CITTA,\n" +
                        "  NULL AS PROVINCIA,\n" +
                        "  NULL AS COD_NAZIONE,\n" +
                        "  NULL AS T1,\n" +
                        "  NULL AS T2,\n" +
                        "  NULL AS C1,  \n" +
                        "  NULL AS E1,\n" +
                        "  NULL AS U1\n" +
                        "FROM\n" +
                        "  SYS_DEL_DESTINAZIONI\n" +
                        "WHERE\n" +
                        "  SYS_CHANGED_TS > " + timeWhere;

                // Destinations run after names, so a name inserted earlier in this run is already
                // in the provider when its destinations look it up.
                long syncOpTime = SyncContactItems(provider, queryDest, "Destinazioni");
                if (syncOpTime < 0) {
                    syncTime = -1;
                }
                if (syncTime >= 0) {
                    syncTime = Math.max(syncOpTime, syncTime);
                }
            }

            if (!mCanceled) {
                // The change time is the later of the name's and the recapito's, so editing a
                // name, for example its RAGSOC used here as the organization, also resends its
                // recapiti. Tombstones set T1 to '*' so that SyncContactItems does not take them
                // for a recapito without phones and goes on to resolve their owner.
                String queryRecap = "SELECT \n" +
                        "  N.TIPO, \n" +
                        "  CAST(N.ID_NOME AS VARCHAR(10)) || '-'|| CAST(R.ID AS VARCHAR(10)) AS CONTACT_ID, \n" +
                        "  IIF (N.SYS_CHANGED_TS > R.SYS_CHANGED_TS, N.SYS_CHANGED_TS, R.SYS_CHANGED_TS) AS SYS_CHANGED_TS, \n" +
                        "  IIF (R.SYS_APP_SYNC IS DISTINCT FROM 'S','S','N') AS FLAG_DELETED,\n" +
                        "  R.DESCRIZIONE AS DISPLAY_NAME, \n" +
                        "  N.RAGSOC AS ORGANIZATION, \n" +
                        "  NULL AS INDIRIZZO, \n" +
                        "  NULL AS CAP, \n" +
                        "  NULL AS CITTA, \n" +
                        "  NULL AS PROVINCIA, \n" +
                        "  NULL AS COD_NAZIONE, \n" +
                        "  EXTRACTPHONENUMBER(R.TELEFONO) AS T1, \n" +
                        "  NULL AS T2, \n" +
                        "  EXTRACTPHONENUMBER(R.CELLULARE) AS C1, \n" +
                        "  R.EMAIL AS E1, \n" +
                        "  NULL AS U1 \n" +
                        "FROM \n" +
                        "  RECAPITI R \n" +
                        "  LEFT JOIN NOMI N ON (N.CODICE = R.COD_NOME)\n" +
                        "WHERE \n" +
                        "  IIF (N.SYS_CHANGED_TS > R.SYS_CHANGED_TS, N.SYS_CHANGED_TS, R.SYS_CHANGED_TS) > " + timeWhere + "  AND N.TIPO IN ('C','F')\n" +
                        "UNION ALL\n" +
                        "SELECT\n" +
                        "  NULL AS TIPO,\n" +
                        "  '0-' || CAST(ID AS VARCHAR(10)) AS CONTACT_ID,\n" +
                        "  SYS_CHANGED_TS,\n" +
                        "  'S' AS FLAG_DELETED,\n" +
                        "  NULL AS DISPLAY_NAME,\n" +
                        "  NULL AS ORGANIZATION,   \n" +
                        "  NULL AS INDIRIZZO,\n" +
                        "  NULL AS CAP,\n" +
                        "  NULL AS CITTA,\n" +
                        "  NULL AS PROVINCIA,\n" +
                        "  NULL AS COD_NAZIONE,\n" +
                        "  '*' AS T1,\n" +
                        "  NULL AS T2,\n" +
                        "  NULL AS C1,  \n" +
                        "  NULL AS E1,\n" +
                        "  NULL AS U1\n" +
                        "FROM\n" +
                        "  SYS_DEL_RECAPITI\n" +
                        "WHERE\n" +
                        "  SYS_CHANGED_TS > " + timeWhere;

                long syncOpTime = SyncContactItems(provider, queryRecap, "Recapiti");
                if (syncOpTime < 0) {
                    syncTime = -1;
                }
                if (syncTime >= 0) {
                    syncTime = Math.max(syncOpTime, syncTime);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // A canceled run stores nothing, even if some parts finished, so the next run starts again
        // from the previous time.
        if (!mCanceled) {
            if (syncTime > 0) {
                SettingsActivity.setLastContactSync(syncTime);
            }
        } else {
            Log.i(lTAG, "Sync Canceled.");
        }

        Log.d(lTAG, "Sync Terminated");

    }

    /**
     * Runs one remote query and walks its cursor, turning each row into queued provider
     * operations. Rows are told apart by the shape of CONTACT_ID: a trailing -D marks a
     * destination, another dash marks a recapito, and a bare id marks a name. Returns the largest
     * SYS_CHANGED_TS seen, 0 for an empty result, or -1 if the query or any row or batch failed.
     */
    private long SyncContactItems(ContentProviderClient provider, String remoteQuery, String syncInfo) throws RemoteException, OperationApplicationException {

        // Once set to -1 this stays -1, because the max update further down only runs while it is
        // not negative.
        long Result = 0;

        Log.d(lTAG, "Sync " + syncInfo + "...");
        Log.d(lTAG, "Executing Remote Query (" + ApolloWS.getWebserviceUrl() + ")...");

        ApolloWSCursor c = ws.executeQuery(remoteQuery);
        ApolloWSStatistics wsStat = ws.getStatistics();

        // Only a Success status lets rows be processed; any other status returns -1 without
        // touching local contacts.
        if (wsStat.getStatus() == ApolloWS.ServiceStatus.Success) {

            Log.d(lTAG, "Remote Query executed");
            Log.d(lTAG, c.getInfoStr(" - "));

            // Operations from several rows collect here until a flush. Back references are indexes
            // into this list, so a new raw contact and its data rows must be applied in the same
            // batch.
            ArrayList<ContentProviderOperation> opList = new ArrayList<>();

            if (c.getCount() == 0) {
                Log.d(lTAG, "Nothing to Sync.");
            }

            // Cancellation is checked before each row. Operations already queued are still applied
            // by the final flush after the loop.
            while (c.moveToNext() && !mCanceled) {

                try {

                    // Esecuzione webservice ogni 200 record per tenere la sessione attiva.

                    if ((c.getPosition() + 1) % 200 == 0) {
                        Log.d(lTAG, "Executing Webservice ping (To keep Sync alive).");
                        ws.ping();
                    }

                    // Only an exact 'S' counts as deleted; null or any other value keeps the
                    // record. The branches below can also turn this flag on.
                    boolean apolloDeletedFlag = Objects.equals(getCValue(c, "FLAG_DELETED"), "S");
                    String apolloIdDestinazione = "";

                    String apolloTipoNome = getCValue(c, "TIPO");
                    String targetContactId = getCValue(c, "CONTACT_ID");
                    String apolloDisplayName = getCValue(c, "DISPLAY_NAME");
                    String apolloOrganizationName = getCValue(c, "ORGANIZATION");
                    // Used only as a log prefix; a missing organization prints a plain dash
                    // separator.
                    String lContactInfo = syncInfo + " (" + apolloTipoNome + ") [" + (c.getPosition() + 1) + " / " + c.getCount() + "] {" + targetContactId + "} " + apolloDisplayName + ((apolloOrganizationName == null) ? " - " : (" (" + apolloOrganizationName + ") - "));

                    /*
                        - RECORD NOME       => "id_nome"
                        - RECORD DESTINAZIONE => "id_nome" - "id_dest-D"
                        - RECORD REC        => "id_nome" - "id_rec"
                    */

                    if (targetContactId.endsWith("-D")) {

                        // DESTINAZIONE: //
                        // Valutiamo una destinazione e recuperiamo il contatto a cui appartiene

                        String[] idParts = targetContactId.split("\\-");
                        // Splitting on the dash turns "12-7-D" into {"12", "7", "D"}, so the first
                        // part is the name id and the second the destination id.
                        targetContactId = idParts[0];
                        apolloIdDestinazione = idParts[1];
                        // A name id of 0 comes from the tombstone query. The owner is then found
                        // through the local address row tagged P plus the destination id, and
                        // stays "0" if none exists.
                        if (Objects.equals(targetContactId, "0")) {
                            targetContactId = getIdNomeFromDest(provider, apolloIdDestinazione);
                        }

                    } else if (targetContactId.contains("-")) {

                        // RECAPITO (id_nome [0 se orfano] - id_rec_telefonico)
                        // Valutiamo un recapito telefonico e recuperiamo il contatto a lui associato

                        String[] idParts = targetContactId.split("\\-");

                        // A recapito with no landline and no mobile is treated as deleted, so it
                        // is removed from the device or never added. Email alone does not keep it.
                        if ( (getCValue(c, "T1") == null) && (getCValue(c, "T2") == null) && (getCValue(c, "C1") == null) ) {
                            apolloDeletedFlag = true;
                        } else {
                            // For a tombstone row "0-7" the owner is recovered from an existing
                            // local source id ending in "-7}", giving for example "12-7". If none
                            // exists the id stays "0-7", which matches no raw contact.
                            if (Objects.equals(idParts[0], "0")) {
                                idParts[0] = getIdNomeFromRecapito(provider, idParts[1]);
                                targetContactId = idParts[0]+"-"+idParts[1];
                            }
                            // A recapito is kept only while the raw contact of its name, "{12}" in
                            // the example, exists on the device; otherwise it is treated as
                            // deleted.
                            if (getRawContactId(provider, "{" + idParts[0] + "}") == 0) {
                                apolloDeletedFlag = true;
                            }
                        }

                    } else {

                        // NOME: id_nome

                        if ((getCValue(c, "T1") == null) && (getCValue(c, "T2") == null) && (getCValue(c, "C1") == null) && (getCValue(c, "E1") == null) && (getCValue(c, "U1") == null) && (getCValue(c, "INDIRIZZO") == null)) {
                            // A name with no phone, mobile, email, website or street is treated as
                            // deleted. An address with only city and postcode does not keep it.
                            apolloDeletedFlag = true;
                        }

                    }

                    // Raw contact SOURCE_IDs are stored wrapped in braces, for example "{12}" for
                    // a name or "{12-7}" for a recapito. The lookup and the insert further down
                    // both use this form.
                    targetContactId = "{" + targetContactId + "}";
                    int rawContactBackId = -1;
                    // 0 means this account has no raw contact with that source id; a failed lookup
                    // throws into the row's catch.
                    long rawContactId = getRawContactId(provider, targetContactId);

                    if (apolloDeletedFlag) {

                        // Deleting something that was never synced is skipped and only logged.
                        if (rawContactId != 0) {

                            if (TextUtils.isEmpty(apolloIdDestinazione)) {

                                // L'utente non esiste più nell'elenco locale NOMI (Web)
                                Log.d(lTAG, lContactInfo + "Deleting Contact.");
                                // With CALLER_IS_SYNCADAPTER set, the provider removes the raw
                                // contact and its data rows at once instead of only marking them
                                // deleted for a later sync.
                                ContentProviderOperation.Builder op = ContentProviderOperation.newDelete(RawContacts.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build());
                                op.withSelection("_id = ?", new String[]{String.valueOf(rawContactId)});
                                opList.add(op.build());

                            } else {

                                // E' stata cancellata o disattivata una destinazione per il contatto
                                String where = RawContacts.Data.RAW_CONTACT_ID + " = ? AND " + Data.SYNC1 + " = ? ";
                                // A destination lives only as an address row tagged P plus its id
                                // inside the owner's raw contact. Only that row is deleted, and
                                // only when it exists.
                                String[] args = new String[]{String.valueOf(rawContactId), "P" + apolloIdDestinazione};
                                if (getDataId(provider, where, args) != 0) {
                                    Log.d(lTAG, lContactInfo + "Delete Destination");
                                    ContentProviderOperation.Builder op = ContentProviderOperation.newDelete(Data.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build());
                                    op.withSelection(where, args);
                                    opList.add(op.build());
                                } else {
                                    Log.d(lTAG, lContactInfo + "Skip Destination ");
                                }

                            }

                        } else {

                            Log.d(lTAG, lContactInfo + "Skip Deleting Contact.");

                        }

                    } else {

                        // Only names and recapiti create raw contacts; a destination whose owner
                        // is missing is skipped.
                        if (rawContactId == 0) {

                            if (TextUtils.isEmpty(apolloIdDestinazione)) {

                                // Abbiamo un nuovo CONTATTO
                                Log.d(lTAG, lContactInfo + "Adding Contact");
                                // The raw contact insert gets this list index, and every data
                                // insert for the same row refers back to it to obtain the new raw
                                // contact id when the batch runs.
                                rawContactBackId = opList.size();

                                // Contatto
                                ContentProviderOperation.Builder op = ContentProviderOperation.newInsert(RawContacts.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build());
                                op.withValue(RawContacts.ACCOUNT_TYPE, MainApplication.ACCOUNT_TYPE);
                                op.withValue(RawContacts.ACCOUNT_NAME, MainApplication.ACCOUNT_NAME);
                                op.withValue(RawContacts.SOURCE_ID, targetContactId);
                                if (!TextUtils.isEmpty(apolloOrganizationName)) {
                                    // Among inserted rows only recapiti carry an organization,
                                    // because the name query selects NULL. Recapito contacts
                                    // therefore are not aggregated with other contacts.
                                    op.withValue(RawContacts.AGGREGATION_MODE, RawContacts.AGGREGATION_MODE_DISABLED);
                                }
                                opList.add(op.build());

                                // Nome
                                op = ContentProviderOperation.newInsert(Data.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build());
                                // The id of the raw contact inserted a few operations earlier in
                                // this batch is filled in when the batch is applied.
                                op.withValueBackReference(Data.RAW_CONTACT_ID, rawContactBackId);
                                op.withValue(Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
                                op.withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, apolloDisplayName);
                                opList.add(op.build());

                                // Organizzazione
                                if (!TextUtils.isEmpty(apolloOrganizationName)) {
                                    op = ContentProviderOperation.newInsert(Data.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build());
                                    op.withValueBackReference(Data.RAW_CONTACT_ID, rawContactBackId);
                                    op.withValue(Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
                                    op.withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, apolloOrganizationName);
                                    opList.add(op.build());
                                }

                            } else {

                                // Destination rows never reach the insert path, so a destination
                                // always needs an existing raw contact.
                                Log.d(lTAG, lContactInfo + "Skip Destination Insert (missing contact)");

                            }

                        } else {

                            if (TextUtils.isEmpty(apolloIdDestinazione)) {

                                // Aggiorniamo il nome del contatto e l'organizzazione

                                Log.d(lTAG, lContactInfo + "Update Contact");

                                // Nome
                                ContentProviderOperation.Builder op = ContentProviderOperation.newUpdate(Data.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build());
                                // The name row is matched by MIME type, not by a SYNC1 tag.
                                op.withSelection(Data.RAW_CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ? ", new String[]{String.valueOf(rawContactId), ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE});
                                op.withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, apolloDisplayName);
                                opList.add(op.build());

                                // Organizzazione
                                if (!TextUtils.isEmpty(apolloOrganizationName)) {
                                    op = ContentProviderOperation.newUpdate(Data.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build());
                                    op.withSelection(Data.RAW_CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ? ", new String[]{String.valueOf(rawContactId), ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE});
                                    op.withValue(Data.RAW_CONTACT_ID, rawContactId);
                                    op.withValue(Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
                                    op.withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, apolloOrganizationName);
                                    opList.add(op.build());
                                }

                            } else {

                                Log.d(lTAG, lContactInfo + "Update Contact Destination");

                            }

                        }

                        // For a name, every tag is passed even when the column is null, so the
                        // helper deletes local values that are gone remotely. A recapito row
                        // always passes null for T2, U1 and the address, which clears those tags.
                        if (TextUtils.isEmpty(apolloIdDestinazione)) {

                            // Processiamo prima l'anagrafica NOME, aggiungiamo i numeri di telefono di base
                            newGetProviderOperation(provider, opList, rawContactId, rawContactBackId, "T1", getCValue(c, "T1"));
                            newGetProviderOperation(provider, opList, rawContactId, rawContactBackId, "T2", getCValue(c, "T2"));
                            newGetProviderOperation(provider, opList, rawContactId, rawContactBackId, "C1", getCValue(c, "C1"));
                            newGetProviderOperation(provider, opList, rawContactId, rawContactBackId, "E1", getCValue(c, "E1"));
                            newGetProviderOperation(provider, opList, rawContactId, rawContactBackId, "U1", getCValue(c, "U1"));

                            // L'indirizzo base è chiamato P0

                            String[] PostalAddress = new String[]{
                                    getCValue(c, "INDIRIZZO"),
                                    getCValue(c, "CAP"),
                                    getCValue(c, "CITTA"),
                                    getCValue(c, "PROVINCIA"),
                                    getCValue(c, "COD_NAZIONE")
                            };

                            // The five address fields go in street, postcode, city, region,
                            // country order. The base address has no sixth element because its
                            // label is fixed.
                            newGetProviderOperation(provider, opList, rawContactId, rawContactBackId, "P0", PostalAddress);

                        } else {

                            // Processiamo le destinazioni se il contatto esiste
                            if (rawContactId != 0) {

                                // The sixth element, the destination's description, becomes the
                                // address label.
                                String[] PostalAddress = new String[]{
                                        getCValue(c, "INDIRIZZO"),
                                        getCValue(c, "CAP"),
                                        getCValue(c, "CITTA"),
                                        getCValue(c, "PROVINCIA"),
                                        getCValue(c, "COD_NAZIONE"),
                                        apolloDisplayName
                                };
                                // The tag P plus the destination id lets the same address row be
                                // found again for updates, deletion and owner lookup.
                                newGetProviderOperation(provider, opList, rawContactId, rawContactBackId, "P" + apolloIdDestinazione, PostalAddress);

                            }

                        }

                    }

                    // Execute Batch
                    if ((c.getPosition() + 1) % 40 == 0) {
                        // The flush happens only after a row has queued all its operations, so a
                        // new raw contact and its back references stay in one batch. Rows 40, 80
                        // and so on trigger it.
                        if (opList.size() > 0) {
                            Log.d(lTAG, "Executing (" + opList.size() + ") Batch Operations...");
                            provider.applyBatch(opList);
                        }
                        // Clearing also restarts the list indexes, which is why each row takes its
                        // back reference index fresh from opList.size().
                        opList.clear();
                    }

                    // After a failed row the time is no longer tracked, so the part returns -1
                    // even if later rows succeed.
                    if (Result >= 0) {
                        Result = Math.max(Result, c.getDate(c.getColumnIndexOrThrow("SYS_CHANGED_TS")));
                    }

                } catch (Exception e) {
                    // Clearing drops every operation queued since the last flush, including those
                    // of earlier good rows. The -1 keeps the stored time from advancing, so the
                    // next run asks for those rows again.
                    Result = -1;
                    opList.clear();
                    Log.w(lTAG, "Sync Exception : " + e.getMessage());
                    e.printStackTrace();
                }

            }

            // Sends whatever the last partial batch left, including rows queued before a cancel.
            if (opList.size() > 0) {
                try {
                    Log.d(lTAG, "Executing (" + opList.size() + ") Batch Operations...");
                    provider.applyBatch(opList);
                } catch (Exception e) {
                    Result = -1;
                    Log.w(lTAG, "Sync Exception : " + e.getMessage());
                    e.printStackTrace();
                }
            }

        } else {

            // A failed remote query makes the whole run keep its previous sync time.
            Result = -1;
            Log.d(lTAG, "Remote Query Failed.");

        }

        return Result;

    }

    /**
     * Finds the name id that owns a recapito by matching this account's raw contacts whose source
     * id ends with a dash, the recapito id and a closing brace. Returns "0" when none is found,
     * when the query fails, or when the source id has no dash.
     */
    private String getIdNomeFromRecapito(ContentProviderClient provider, String apolloIdRecapito) {
        String Result = "0"; // 0 = orfano
        String where = ContactsContract.RawContacts.ACCOUNT_TYPE + " = ? AND " + ContactsContract.RawContacts.ACCOUNT_NAME + " = ? AND " + ContactsContract.RawContacts.SOURCE_ID + " LIKE ? ";
        // The percent wildcard stands for the unknown name id, so "{%-7}" matches "{12-7}".
        String[] args = new String[]{MainApplication.ACCOUNT_TYPE, MainApplication.ACCOUNT_NAME, "{%-"+apolloIdRecapito+"}"};
        try {
            Cursor cLocal = provider.query(RawContacts.CONTENT_URI, null, where, args, null);
            if (cLocal != null) {
                try {
                    if (cLocal.moveToFirst()) {
                        Result = cLocal.getString(cLocal.getColumnIndexOrThrow(RawContacts.SOURCE_ID));
                        // "{12-7}" splits into "{12" and "7}"; dropping the first character of the
                        // first part leaves "12".
                        if (Result.contains("-")) {
                            Result = Result.split("-")[0].substring(1);
                        } else {
                            Result = "0";
                        }
                    }
                } finally {
                    cLocal.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Result;
    }

    /**
     * Finds the name id that owns a destination through the address row tagged P plus its id.
     * Returns "0" when no such row belongs to this account or when a query fails.
     */
    private String getIdNomeFromDest(ContentProviderClient provider, String apolloIdDestinazione) {

        String Result = "0"; // 0 = orfano

        try {

            // Recuperiamo il CONTATTO collegato alla DESTINAZIONE, ciclando tutti i record aperti.

            Cursor cLocal = provider.query(Data.CONTENT_URI, null, Data.SYNC1 + " = ? ", new String[]{"P" + apolloIdDestinazione}, null);
            if (cLocal != null) {
                try {
                    // The SYNC1 query is not limited to this account, so each row's raw contact is
                    // checked below. If several match, the last one read wins.
                    while (cLocal.moveToNext()) {
                        long RawContactId = cLocal.getLong(cLocal.getColumnIndexOrThrow(Data.RAW_CONTACT_ID));

                        if (RawContactId != 0) {
                            Cursor cRawC = provider.query(RawContacts.CONTENT_URI, null, RawContacts._ID + " = ? ", new String[]{String.valueOf(RawContactId)}, null);
                            if (cRawC != null) {
                                try {
                                    if (cRawC.moveToFirst()) {
                                        // Only raw contacts of this app's account are accepted,
                                        // since other accounts may use the same SYNC1 value.
                                        if (
                                                Objects.equals(cRawC.getString(cRawC.getColumnIndexOrThrow(ContactsContract.RawContacts.ACCOUNT_NAME)), MainApplication.ACCOUNT_NAME) &&
                                                        Objects.equals(cRawC.getString(cRawC.getColumnIndexOrThrow(ContactsContract.RawContacts.ACCOUNT_TYPE)), MainApplication.ACCOUNT_TYPE)) {
                                            String TempValue = cRawC.getString(cRawC.getColumnIndexOrThrow(RawContacts.SOURCE_ID));
                                            // Only a braced source id is accepted. "{12}" yields
                                            // "12"; anything else leaves the result unchanged.
                                            if (TempValue.startsWith("{") && TempValue.endsWith("}")) {
                                                Result = TempValue.substring(1, TempValue.length() - 1);
                                            }
                                        }
                                    }
                                } finally {
                                    cRawC.close();
                                }
                            }
                        }

                    }
                } finally {
                    cLocal.close();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return Result;

    }

    /**
     * Reads a column as trimmed text and returns null for SQL NULL, an empty string or only
     * whitespace. Callers can therefore test for a missing value with null alone. A missing column
     * throws.
     */
    private String getCValue(Cursor cursor, String fieldName) {
        String Result = null;
        int i = cursor.getColumnIndexOrThrow(fieldName);
        if (!cursor.isNull(i)) {
            // Trimming first means a value of spaces counts as missing, so it leads to a delete
            // rather than storing blanks.
            Result = cursor.getString(i).trim();
            if (TextUtils.isEmpty(Result)) {
                Result = null;
            }
        }
        return Result;
    }

    /**
     * Returns the _ID of the first raw contact of this account with that SOURCE_ID. Returns 0 if
     * none is found; a failed query throws, so that the row fails instead of adding a duplicate.
     */
    private long getRawContactId(ContentProviderClient provider, String aplContactId) {

        long Result = 0; // 0 = non trovato
        // Limited to this app's account, so raw contacts of other accounts with the same source id
        // are never touched.
        String where = ContactsContract.RawContacts.ACCOUNT_TYPE + " = ? AND " + ContactsContract.RawContacts.ACCOUNT_NAME + " = ? AND " + ContactsContract.RawContacts.SOURCE_ID + " = ? ";
        String[] args = new String[]{MainApplication.ACCOUNT_TYPE, MainApplication.ACCOUNT_NAME, aplContactId};
        try {
            Cursor cLocal = provider.query(RawContacts.CONTENT_URI, null, where, args, null);
            if (cLocal != null) {
                try {
                    if (cLocal.moveToFirst()) {
                        Result = cLocal.getLong(cLocal.getColumnIndexOrThrow(RawContacts._ID));
                    }
                } finally {
                    cLocal.close();
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return Result;

    }

    /**
     * Returns the _ID of the first matching data row, or 0 if there is none; a failed query throws.
     */
    private long getDataId(ContentProviderClient provider, String where, String[] args) {

        long Result = 0;

        try {
            Cursor cLocal = provider.query(Data.CONTENT_URI, null, where, args, null);
            if (cLocal != null) {
                try {
                    if (cLocal.moveToFirst()) {
                        Result = cLocal.getLong(cLocal.getColumnIndexOrThrow(Data._ID));
                    }
                } finally {
                    cLocal.close();
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        return Result;

    }

    /**
     * Wraps a single value as a one-element array, for every tag except the postal ones.
     */
    private void newGetProviderOperation(ContentProviderClient provider, ArrayList<ContentProviderOperation> opList, long rawContactId, int rawContactBackId, String apolloRecType, String apolloRecValue) {
        newGetProviderOperation(provider, opList, rawContactId, rawContactBackId, apolloRecType, new String[]{apolloRecValue});
    }

    /**
     * Queues at most one operation for the data row tagged apolloRecType within a raw contact. An
     * empty first value deletes the tagged row when the raw contact exists. A non-empty first
     * value updates the row if found and inserts it otherwise. Unknown tags queue nothing.
     */
    private void newGetProviderOperation(ContentProviderClient provider, ArrayList<ContentProviderOperation> opList, long rawContactId, int rawContactBackId, String apolloRecType, String[] apolloRecValues) {

        ContentProviderOperation.Builder op = null;
        // Rows are matched by raw contact and SYNC1 tag, so a tag such as T1 identifies at most
        // one managed row per contact.
        String where = RawContacts.Data.RAW_CONTACT_ID + " = ? AND " + Data.SYNC1 + " = ? ";
        String[] args = new String[]{String.valueOf(rawContactId), apolloRecType};

        // With no raw contact id there is nothing on the device to clear, so an empty value for a
        // new contact queues nothing.
        if ((rawContactId != 0) && (TextUtils.isEmpty(apolloRecValues[0]))) {

            // Se abbiamo il rawContactId, controlliamo se dobbiamo eliminare il recapito sul telefono perche' non piu' esistente su Apollo
            op = ContentProviderOperation.newDelete(Data.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build());
            op.withSelection(where, args);

        }

        // Only the first value decides: for an address the street is checked, so an address with a
        // city but no street is removed.
        if (!TextUtils.isEmpty(apolloRecValues[0])) {

            // For a contact being inserted in this batch rawContactId is 0, which matches no
            // existing row, so the operation is always an insert.
            if (getDataId(provider, where, args) == 0) {
                op = ContentProviderOperation.newInsert(Data.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build());
            } else {
                op = ContentProviderOperation.newUpdate(Data.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build());
                op.withSelection(where, args);
            }

            // A contact being inserted in the same batch has no id yet, so the index of its raw
            // contact insert in opList is used instead.
            if (rawContactId != 0) {
                op.withValue(Data.RAW_CONTACT_ID, rawContactId);
            } else {
                op.withValueBackReference(Data.RAW_CONTACT_ID, rawContactBackId);
            }
            // The tag is written on every insert and update, so later runs can find this row again
            // through the same selection.
            op.withValue(Data.SYNC1, apolloRecType);

            if (Objects.equals(apolloRecType, "T1")) {

                op.withValue(Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                op.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
                op.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, apolloRecValues[0]);

            } else if (Objects.equals(apolloRecType, "T2")) {

                op.withValue(Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                op.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
                op.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, apolloRecValues[0]);

            } else if (Objects.equals(apolloRecType, "C1")) {

                op.withValue(Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                op.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE);
                op.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, apolloRecValues[0]);

            } else if (Objects.equals(apolloRecType, "U1")) {

                op.withValue(Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
                op.withValue(ContactsContract.CommonDataKinds.Website.TYPE, ContactsContract.CommonDataKinds.Website.TYPE_HOME);
                op.withValue(ContactsContract.CommonDataKinds.Website.URL, apolloRecValues[0]);

            } else if (Objects.equals(apolloRecType, "E1")) {

                op.withValue(Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
                op.withValue(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK);
                op.withValue(ContactsContract.CommonDataKinds.Email.ADDRESS, apolloRecValues[0]);

            } else if (apolloRecType.startsWith("P")) {

                // Indirizzo, è un metodo di contatto "Postal-Address"

                op.withValue(Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
                // TYPE_CUSTOM makes the contacts app show the LABEL set next.
                op.withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_CUSTOM);
                if (Objects.equals(apolloRecType, "P0")) {
                    // Indirizzo base
                    op.withValue(ContactsContract.CommonDataKinds.StructuredPostal.LABEL, "Sede Legale");
                } else {
                    // Destinazione: etichetta con la descrizione della destinazione
                    op.withValue(ContactsContract.CommonDataKinds.StructuredPostal.LABEL, apolloRecValues[5]);
                }
                // A null postcode, city, region or country is still written as null, which clears
                // that field on update.
                op.withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET, apolloRecValues[0]);
                op.withValue(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, apolloRecValues[1]);
                op.withValue(ContactsContract.CommonDataKinds.StructuredPostal.CITY, apolloRecValues[2]);
                op.withValue(ContactsContract.CommonDataKinds.StructuredPostal.REGION, apolloRecValues[3]);
                op.withValue(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, apolloRecValues[4]);

            } else {
                // An unrecognized tag drops the operation that was being built, so nothing is
                // queued for it.
                op = null;
            }

        }

        // Null here means either an empty value for a contact not yet on the device, or an unknown
        // tag.
        if (op != null) {
            opList.add(op.build());
        }

    }

}
