package info.dataset.apollo.dynlayouts;

import android.content.Context;
import android.widget.ArrayAdapter;

import info.dataset.apollo.R;

import java.util.ArrayList;

import org.mozilla.javascript.NativeArray;

/**
 * Spinner items built from a JavaScript array expression.
 */
public class DynamicJsSpinnerAdapter extends ArrayAdapter<DynamicJsSpinnerAdapter.JsSpinnerItem> {

    public DynamicJsSpinnerAdapter(Context context, String jsExpression) {
        super(context, R.layout.support_simple_spinner_dropdown_item, new ArrayList<JsSpinnerItem>());

        Object Items = DynamicLayoutUtils.evalNativeJs("",jsExpression);
        // Two shapes are accepted. [["a","Alpha"],["b","Beta"]] gives keys a and b.
        // ["Alpha","Beta"] gives keys "0" and "1", with the item text as the label.
        if (Items instanceof NativeArray) {
            NativeArray aItems = (NativeArray) Items;
            for (Object idObj : aItems.getIds()) {
                // getIds lists only indexes that are present, so holes in a sparse array add no
                // item.
                int i = (int) idObj;
                Object Item = aItems.get(i, null);
                if (Item instanceof NativeArray) {
                    NativeArray aItem = (NativeArray) Item;
                    String[] arr = new String[(int) aItem.getLength()];
                    // Inner arrays shorter than two are skipped. Elements after the second are
                    // ignored.
                    if (arr.length >= 2) {
                        for (Object keyObj : aItem.getIds()) {
                            int k = (int) keyObj;
                            arr[k] = org.mozilla.javascript.Context.toString(aItem.get(k, null));
                        }
                        add(new JsSpinnerItem(arr[0], arr[1]));
                    }
                } else {
                    add(new JsSpinnerItem(String.valueOf(i), org.mozilla.javascript.Context.toString(Item)));
                }
            }
        }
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
            // The spinner shows the label, not the key.
            return mValue;
        }
    }
}
