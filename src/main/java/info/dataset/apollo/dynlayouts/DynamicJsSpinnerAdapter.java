/*
 * Evaluates the expression once, in the constructor, and fills the list from the resulting array.
 * Each element is either an inner array read as [key, label] or a plain value keyed by its index.
 * setKeyValue and getKeyValue map keys to positions by scanning the list in order, and the
 * selection itself is kept by the spinner.
 */
package info.dataset.apollo.dynlayouts;

import android.widget.ArrayAdapter;
import android.widget.Spinner;

import info.dataset.apollo.R;
import info.dataset.commonlib.data.cl_SpinnerAdapter;

import java.util.ArrayList;
import java.util.Objects;

import org.mozilla.javascript.NativeArray;

/**
 * Spinner items built from a JavaScript array expression; the selection is read and written by
 * the items' keys.
 */
public class DynamicJsSpinnerAdapter extends ArrayAdapter<DynamicJsSpinnerAdapter.JsSpinnerItem> implements cl_SpinnerAdapter {

    private Spinner mSpinner; // The spinner whose selection the keys read and set.

    public DynamicJsSpinnerAdapter(Spinner spinner, String jsExpression) {
        // The row layout shows each item's toString, which is its label.
        super(spinner.getContext(), R.layout.support_simple_spinner_dropdown_item, new ArrayList<JsSpinnerItem>());
        mSpinner = spinner;

        // A result that is not an array, including the null returned when evaluation fails, leaves
        // the adapter empty.
        Object Items = DynamicLayoutUtils.evalNativeJs("",jsExpression);
        if (Items instanceof NativeArray) {
            NativeArray aItems = (NativeArray) Items;
            // getIds lists only the indices that hold values, so holes in a sparse array add no
            // item.
            for (Object idObj : aItems.getIds()) {
                int i = (int) idObj;
                Object Item = aItems.get(i, null);
                if (Item instanceof NativeArray) {
                    NativeArray aItem = (NativeArray) Item;
                    String[] arr = new String[(int) aItem.getLength()];
                    // Inner arrays with fewer than two elements are skipped, and elements after
                    // the second are ignored; [['1','One'],['2','Two']] gives keys "1" and "2"
                    // with labels "One" and "Two".
                    if (arr.length >= 2) {
                        for (Object keyObj : aItem.getIds()) {
                            int k = (int) keyObj;
                            // Slots that are not set in a sparse inner array stay null in arr.
                            arr[k] = org.mozilla.javascript.Context.toString(aItem.get(k, null));
                        }
                        add(new JsSpinnerItem(arr[0], arr[1]));
                    }
                } else {
                    // A plain element is keyed by its index, so ['a','b'] gives keys "0" and "1"
                    // with labels "a" and "b".
                    add(new JsSpinnerItem(String.valueOf(i), org.mozilla.javascript.Context.toString(Item)));
                }
            }
        }
    }

    @Override
    public void setKeyValue(String value) {
        // With no matching key the first item is selected, as cl_SpinnerCursorAdapter does.
        int selection = 0;
        for (int pos = 0; pos < getCount(); pos++) {
            // Objects.equals lets a null value match an item whose key is null.
            if (Objects.equals(getItem(pos).getKey(), value)) {
                selection = pos;
                break;
            }
        }
        mSpinner.setSelection(selection);
    }

    @Override
    public String getKeyValue() {
        int pos = mSpinner.getSelectedItemPosition();
        // getSelectedItemPosition returns -1 when nothing is selected, which gives null here.
        return pos >= 0 && pos < getCount() ? getItem(pos).getKey() : null;
    }

    public class JsSpinnerItem {
        private String mKey;
        private String mValue;

        public JsSpinnerItem(String key, String value) {
            this.mKey = key;
            this.mValue = value;
        }

        public String getKey() {
            return mKey;
        }

        public String getValue() {
            return mValue;
        }

        @Override
        public String toString() {
            return mValue;
        }
    }
}
