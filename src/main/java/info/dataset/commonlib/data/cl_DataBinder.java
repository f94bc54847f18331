package info.dataset.commonlib.data;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import info.dataset.commonlib.cl_Utils;
import info.dataset.commonlib.cl_ViewUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

/**
 * Viene utilizzata per fare binding tra View e Cursor.
 * Inoltre contiene la lista di ContentValues che da un layout "raggruppa" tutti i valori da passare
 * a metodi (es.: "update" oppure "insert").
 *
 *
 * Si possono "agganciare" dei valori (quelli presenti nel Cursor) verso View (es.: TextView, CheckBox, ImageView, ecc.).
 * In questo DataBinder è possibile assegnare valore dal Cursor ad una View specificata, utilizzando:<br>
 * readContent(viewId, Cursor, colonna)<br>
 * - viewId: identifica la View [es.: R.id.edtNumber]<br>
 * - colonna: indice oppure nome della colonna da leggere dal Cursor, per esempio "NUMBER"
 *
 *
 * Allo stesso modo si possono "andare a leggere" dei valori dalle View e scriverli nei ContentValues con:
 * writeContent(nomeCampo, viewId).
 *
 */

public class cl_DataBinder {

    /**
     * Root for every lookup by id and for each "fld_" tag scan. Both constructors set it, and the
     * Activity one rejects null.
     */
    private View mRootView;

    /**
     * Collects the view values written by writeContent. Every writeContentByViewTag pass clears it
     * first, so it only holds the latest scan.
     */
    private ContentValues mContentValues = new ContentValues();

    public void clearContentValues() { mContentValues.clear(); }

    @NonNull
    public ContentValues getContentValues() { return mContentValues; }
    public boolean isContentEmpty(String key) {
        String value = mContentValues.getAsString(key);
        return cl_Utils.isEmptyOrWhiteSpace(value);
    }
    public void writeContent(String key, int viewId) {
        View v = mRootView.findViewById(viewId);
        writeContent(key, v);
    }

    /**
     * Questo binding trasferisce un valore del Cursor nella View.
     * @param c Cursor da cui leggere il valore
     * @param columnIndex indice colonna del Cursor da trasferire
     */
    public static void bindView(View view, Cursor c, int columnIndex) {
        // The index is turned back into a name and looked up again. If two columns share a name,
        // the value read may come from another column than columnIndex.
        bindView(view, c, c.getColumnName(columnIndex));
    }

    /**
     * Questo binding trasferisce un valore del Cursor nella View, passando per un ContentValues.
     * @param c Cursor da cui leggere il valore
     * @param columnName nome colonna (campo) del Cursor da trasferire
     */
    public static void bindView(View view, Cursor c, String columnName) {
        // Throws IllegalArgumentException when the cursor has no such column.
        int idx = c.getColumnIndexOrThrow(columnName);
        ContentValues values = new ContentValues();
        // The key starts as null, so an unmatched type still leaves a key present for the overload
        // below to read.
        values.putNull(columnName);
        int type = c.getType(idx);
        switch (type) {
            case Cursor.FIELD_TYPE_NULL: values.putNull(columnName); break;
            // INTEGER is read as a 64-bit long and REAL as a float, so REAL values beyond a
            // float's precision are not carried over unchanged.
            case Cursor.FIELD_TYPE_INTEGER: values.put(columnName, c.getLong(idx)); break;
            case Cursor.FIELD_TYPE_FLOAT: values.put(columnName, c.getFloat(idx)); break;
            case Cursor.FIELD_TYPE_STRING: values.put(columnName, c.getString(idx)); break;
            case Cursor.FIELD_TYPE_BLOB: values.put(columnName, c.getBlob(idx)); break;
            default: break;
        }
        bindView(view, values, columnName);
    }


    /**
     * Questo è il "binding", la lettura dai ContentValues per scrivere nelle View.
     * @param view View di destinazione del valore
     * @param values DataSource a cui riferirsi per la lettura
     * @param columnName Nome della proprietà letta da ContentValues, ed usata per popolare la View.
     */
    public static void bindView(View view, ContentValues values, String columnName) {

        // A null view, such as an id not found under the root, is ignored.
        if (view != null) {

            cl_ViewUtils.ContentType vCType = cl_ViewUtils.getViewContentType(view);
            cl_ViewUtils.ContentType cCType = cl_ViewUtils.getContentValueType(values, columnName);

            // Images take the raw bytes. A missing value or bytes BitmapFactory cannot decode (it
            // returns null) clear the image.
            if (view instanceof ImageView) {
                byte[] imgData = values.getAsByteArray(columnName);
                if (imgData != null) {
                    Bitmap img = BitmapFactory.decodeByteArray(imgData, 0, imgData.length);
                    ((ImageView) view).setImageBitmap(img);
                } else {((ImageView) view).setImageBitmap(null);}
            } else {

                // Se la View è di tipo text conserva il tipo di DataType ottenuta dal ContentValues
                if (vCType == cl_ViewUtils.ContentType.TEXT && cCType != cl_ViewUtils.ContentType.UNKNOWN) { vCType = cCType; }

                String value = values.getAsString(columnName);
                switch (vCType) {
                    case DATE:
                        // Text that does not parse as a date gives null, which empties the view
                        // rather than showing the raw text.
                        Date date = cl_Utils.toDate(value);
                        if (date != null) {
                            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
                            value = dateFormat.format(date);
                        } else {value = null;}
                        break;
                    case DATETIME:
                        Date dateTime = cl_Utils.toDate(value);
                        if (dateTime != null) {
                            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
                            value = dateFormat.format(dateTime);
                        } else {value = null;}
                        break;
                    case TIME:
                        Date time = cl_Utils.toDate(value);
                        if (time != null) {
                            SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
                            value = dateFormat.format(time);
                        } else {value = null;}
                        break;
                    case DECIMAL:
                        // getAsFloat returns null for non-numeric text. In that case the original
                        // text is kept unformatted.
                        if (!cl_Utils.isEmptyOrWhiteSpace(value) && values.getAsFloat(columnName) != null) {
                            float fValue = values.getAsFloat(columnName);
                            value = cl_Utils.FormatFloat(fValue, 2);
                        }
                        break;
                    default: break;
                }
                // A null value here comes from an absent column, a NULL column or an unparseable
                // date.
                cl_ViewUtils.setViewValue(view, value);
            }
        }
    }

    //region Costruttori
    /**
     * Crea il DataBinder associato alla rootView specificata.
     * @param rootView RootView da associare all'oggetto
     */
    public cl_DataBinder(@NonNull View rootView) {
        mRootView = rootView;
    }
    //endregion

    //region Proprietà e metodi public
    /**
     * Questo binding trasferisce un contenuto della view e lo scrive nei ContentValues
     * @param key Nome dell'header/colonna che sarà associato al ContentValues.
     * @param view View dal quale leggere il valore.
     */
    public void writeContent(String key, @Nullable View view) {

        if (view instanceof ImageView) {
            byte[] imageBytes = cl_DataBinder.getViewAsByteArray(view);
            if (imageBytes != null) {
                mContentValues.put(key, imageBytes);
            } else {
                mContentValues.putNull(key);
            }
        } else {
            String value = getViewAsString(view);

            // Empty text is stored as an explicit null, so every visited key is present in the
            // values, and an emptied field becomes NULL.
            if (!TextUtils.isEmpty(value)) {
                mContentValues.put(key, value);
            } else {
                mContentValues.putNull(key);
            }
        }
    }

    /**
     * Assegna i valori del Cursor alle View con Tags valorizzati con "fld_" seguito dal nome del campo,
     * poi aggiorna i ContentValues interni dalle View. Restituisce un nuovo oggetto ContentValues vuoto.
      * Esempio di tag: "fld_FAT_CNO_nctd"
     * @param c Cursor da cui leggere i valori da trasferire nelle View.
     */
    public ContentValues readContentByViewTag(@NonNull Cursor c) {

        ContentValues Result = new ContentValues();

        // All views whose tag is "fld_" plus the column name receive the value, and views without
        // a matching column are left as they are.
        for (int i = 0; i < c.getColumnCount(); i++) {
            // Assegna il valore della colonna alle View con il tag corrispondente
            ArrayList<View> views = new ArrayList<>();
            cl_ViewUtils.findViewsWithTag(views, "fld_" + c.getColumnName(i), mRootView);
            for (View v : views) { cl_DataBinder.bindView(v, c, i); }
        }

        // The rescan reads the views back, so the internal values hold their displayed form, such
        // as a date reformatted as day/month/year, not the raw cursor value.
        writeContentByViewTag(); // Imposta view -> contentValues

        return Result;
    }

    /**
     * Fa il binding dai ContentValues alla rootView. Importante impostare il Tag con "fld_" seguito dal nome della HeaderColumn.
     */
    public void readContentByViewTag(@NonNull ContentValues values) {
        // Only keys present in values are bound, and other tagged views keep their content.
        for(String key: values.keySet()) {
            ArrayList<View> views = new ArrayList<>();
            cl_ViewUtils.findViewsWithTag(views, "fld_" + key, mRootView);
            for (View v : views) { cl_DataBinder.bindView(v, values, key); }
        }
        writeContentByViewTag(); // Imposta view -> contentValues
    }

    /**
     * Scandisce ricorsivamente tutte le View, identificandole tramite il Tag e popolando i ContentValues
     */
    public void writeContentByViewTag() { writeContentByViewTag(null); }

    /**
     * Rebuilds the internal values from the tagged views and reports whether they differ from
     * oldValues.
     */
    public boolean writeContentByViewTag(ContentValues oldValues) {

        boolean Result = false;

        // Earlier contents are dropped before the scan.
        clearContentValues();

        internalWriteContentByViewTag(this.mRootView);

        if (oldValues != null) {
            // Verifica oggetti presenti nei nuovi valori, cioè nei contentValues interni.
            for(String key: mContentValues.keySet()) {
                // get returns null both for an absent key and for a stored null, so those two
                // count as equal. Values are compared with equals, so the text "5" differs from
                // the Integer 5.
                if (!Objects.equals(mContentValues.get(key), oldValues.get(key))) { Result = true; }
            }

            // Verifica farlo anche per i campi presenti in oldValues ma che non sono in contentValues.
            for(String key: oldValues.keySet()) {
                if (!Objects.equals(mContentValues.get(key), oldValues.get(key))) { Result = true; }
            }
        } else {
            // Senza valori precedenti, c'è variazione se è stato letto almeno un valore
            if (mContentValues.size() > 0) {Result = true;} else {Result = false;}
        }

        return Result;
    }

    /**
     * Visits the tree depth-first, and a tagged view's children are still scanned. If two views
     * carry the same tag, the one visited later overwrites the key.
     */
    private void internalWriteContentByViewTag(View view) {
        if (view.getTag() != null) {
            String tag = String.valueOf(view.getTag());

            // Il "tag" contiene "fld_" seguito dal nome della colonna relativa alla View
            if (tag != null && tag.startsWith("fld_")) {
                // The offset 4 is the length of "fld_", so "fld_NUMBER" gives "NUMBER". A bare
                // "fld_" gives an empty name and is skipped.
                String fieldName = tag.substring(4);
                if (!TextUtils.isEmpty(fieldName)) { writeContent(fieldName, view); }
            }
        }

        if (view instanceof ViewGroup) {
            ViewGroup vGroup = (ViewGroup) view;
            for(int i = 0; i < vGroup.getChildCount() ; i ++) { internalWriteContentByViewTag(vGroup.getChildAt(i)); }
        }
    }

    /**
     * Questo binding trasferisce un Cursor nella View.
     * @param viewId Id della View che riceve il valore
     * @param c Cursor da cui leggere il valore
     * @param columnName Nome della colonna letta da Cursor.
     */
    public void readContent(int viewId, Cursor c, String columnName) {
        // Throws IllegalArgumentException when the column is missing.
        int idx = c.getColumnIndexOrThrow(columnName);
        readContent(viewId, c, idx);
    }

    /**
     * Questo binding trasferisce un Cursor nella View.
     * @param viewId Id della View che riceve il valore
     * @param c Cursor da cui leggere il valore
     * @param columnIndex indice colonna del Cursor da trasferire
     */
    public void readContent(int viewId, Cursor c, int columnIndex) {
        // An id not found yields null, which bindView ignores.
        if (mRootView != null) { bindView(mRootView.findViewById(viewId), c, columnIndex); }
    }


    //endregion

    //region Metodi statici di supporto
    /**
     * Restituisce il contenuto di una View in forma di testo.
     */
    public static String getViewAsString(View view) {
        String Result = cl_ViewUtils.getViewValue(view);
        if (!TextUtils.isEmpty(Result)) { // Se non vuoto, cerca di rendere un formato "normalizzato"
            switch (cl_ViewUtils.getViewContentType(view)) {
                // A comma is turned into a point, so "3,50" gives "3.5". Text that does not parse,
                // such as "1.234,5" with grouping, is kept as typed.
                case DECIMAL:
                    try { Result = String.valueOf(Float.parseFloat(Result.replace(',', '.'))); } catch (NumberFormatException ignored) { }
                    break;
            }
        }
        return Result;
    }

    /**
     * Restituisce il contenuto di una View come array di byte[]. Utilizzato per passare l'immagine della View.
     */
    public static byte[] getViewAsByteArray(View view) {
        // Any view other than an ImageView yields null.
        byte[] Result = null;
        if (view instanceof ImageView) { Result = cl_ViewUtils.getViewImage((ImageView) view); }
        return Result;
    }

    //endregion

    // region Costruttori
    public cl_DataBinder(@NonNull Activity activity) {
        mRootView = cl_ViewUtils.getRootView(activity);
        // Fails at construction so that later lookups never run against a null root.
        if (mRootView == null) { throw new RuntimeException("Activity has no rootView defined."); }
    }
    //endregion
}
