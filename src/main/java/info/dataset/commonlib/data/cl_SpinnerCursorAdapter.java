package info.dataset.commonlib.data;

import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.v4.widget.SimpleCursorAdapter;
import android.widget.Spinner;

import info.dataset.commonlib.cl_Utils;

import java.util.Objects;

/**
 * Estensione della classe SimpleCursorAdapter, che implementa dei propri metodi per:
 * - setKeyValue(value); consente di settare l'elemento in base al valore di "KeyValue", cioè il valore della primaryKey dell'oggetto.
 * - getKeyValue(); restituisce il valore della primaryKey dell'oggetto.
 */

public class cl_SpinnerCursorAdapter extends SimpleCursorAdapter implements cl_SpinnerAdapter {

    protected Spinner mSpinner; // Riferimento spinner a cui è associato.
    private String mKeyFieldName; // Nome del campo identificativo dell'oggetto.

    /**
     * The adapter attaches itself to the given spinner, which all later selection calls use.
     */
    public cl_SpinnerCursorAdapter(@NonNull Spinner spinner, int layout, Cursor c, String[] from, int[] to, @NonNull String keyFieldName, int flags) {

        super(spinner.getContext(), layout, c, from, to, flags);
        mKeyFieldName = keyFieldName;
        mSpinner = spinner;
        mSpinner.setAdapter(this);
    }

    @Override
    public void setKeyValue(String value) {
        boolean foundMatchingItem = false;

        // Scorre gli elementi dell'Adapter cercando quello con la chiave indicata
        for(int pos=0; !foundMatchingItem && pos < getCount(); pos++) {
            // getItem moves the adapter's cursor to pos and returns it, so the shared cursor
            // position changes during the scan.
            Object Item = getItem(pos);
            if (Item instanceof Cursor) {
                Cursor c = (Cursor) Item;

                // The key name is checked only once there is at least one item, so an empty
                // adapter never throws here.
                if (cl_Utils.isEmptyOrWhiteSpace(mKeyFieldName)) {
                        throw new RuntimeException("cl_SpinnerCursorAdapter: KeyFieldName not assigned.");
                } else {
                    // Keys compare as exact strings, so "01" does not match "1". A null value
                    // matches a row whose key column is NULL.
                    if (Objects.equals(c.getString(c.getColumnIndexOrThrow(mKeyFieldName)), value))  {
                        mSpinner.setSelection(pos);
                        foundMatchingItem = true;
                    }
                }
            }
        }

        // With no match the first item is selected, not an empty selection.
        if (!foundMatchingItem) {mSpinner.setSelection(0);}
    }

    @Override
    public String getKeyValue() {
        String Result = null;
        Cursor c = getCursor();
        // When nothing is selected the position is -1, moveToPosition fails, and the result is
        // null.
        if (c != null && c.moveToPosition(mSpinner.getSelectedItemPosition())) {
            if (cl_Utils.isEmptyOrWhiteSpace(mKeyFieldName)) {
                throw new RuntimeException("cl_SpinnerCursorAdapter: KeyFieldName not assigned.");
            } else {
                Result = c.getString(c.getColumnIndexOrThrow(mKeyFieldName));
            }
        }
        return Result;
    }
}
