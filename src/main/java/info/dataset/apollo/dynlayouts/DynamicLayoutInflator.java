/*
 * Turns layout XML text into a live view tree by walking the parsed DOM recursively. Each element
 * becomes a view created by reflection, or a container for an embedded query fragment. Its
 * android: attributes are applied to the view or to layout params chosen for its parent, and its
 * dataset: attributes are stored as view tags keyed by attribute id. Spinners and intent actions
 * named by those tags are wired up as each view is created. Afterwards, applyJavascriptAttributes
 * walks the finished tree, collects the tags again and evaluates the JavaScript ones for one row,
 * so inflate must run first.
 */
package info.dataset.apollo.dynlayouts;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import info.dataset.apollo.R;
import info.dataset.apollo.custom_query.CustomQueryFragment;
import info.dataset.apollo.custom_query.CustomQuerySpinnerAdapter;
import info.dataset.apollo.custom_query.QueryProviderFragment;
import info.dataset.apollo.data.ApolloWsSpinnerAdapter;
import info.dataset.apolloapi.data.ApolloWSImageLoader;
import info.dataset.commonlib.cl_ViewUtils;

import java.util.ArrayList;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Builds views from layout XML held as text (the layouts stored on the server). Elements are
 * android.widget / android.view classes by simple or full name, or CustomQueryFragment /
 * QueryProviderFragment. Each dataset: attribute is kept on its view as a tag keyed by its
 * R.styleable.View id; applyJavascriptAttributes evaluates the JavaScript ones for a row.
 */
public class DynamicLayoutInflator {

    /**
     * Attribute names are matched by these literal prefixes, so attributes with any other prefix
     * are ignored.
     */
    private static final String NS_ANDROID = "android:";
    private static final String NS_DATASET = "dataset:";

    /**
     * A view and one of its dataset: attributes.
     */
    public static class SpecialViewInfo {
        private View mView;
        /**
         * mId is the R.attr id the tag was stored under; mStringTag is the raw attribute text.
         */
        private int mId;
        private String mStringTag;

        SpecialViewInfo(View view, int id, String stringTag) {
            mView = view;
            mId = id;
            mStringTag = stringTag;
        }

        public View getView() {
            return mView;
        }

        public int getId() {
            return mId;
        }

        public String getStringTag() {
            return mStringTag;
        }
    }

    /**
     * Runs the intent of a view with intent_action, with the JS variables of its row.
     */
    private static class IntentClickListener implements View.OnClickListener {
        private final DynamicIntent mIntent;
        /**
         * Empty until applyJavascriptAttributes hands in a row's declarations, so a click before
         * that evaluates the intent without row variables.
         */
        private String mJsVars = "";

        IntentClickListener(DynamicIntent intent) {
            mIntent = intent;
        }

        @Override
        public void onClick(View v) {
            // When the intent evaluates as disabled, the click does nothing.
            if (mIntent.isEnabled(mJsVars))
                v.getContext().startActivity(mIntent.getIntent(mJsVars));
        }
    }

    /**
     * Inflates the XML; the root view is added to parent when one is given. Returns null when the
     * XML can't be read.
     */
    public static View inflate(Context context, String xml, ViewGroup parent, Bundle fragmentArgs) {
        // A parse failure surfaces as a null root, which makes inflate return null.
        Node root = DynamicLayoutUtils.getRootNode(xml);
        if (root == null)
            return null;
        return createView(context, root, parent, fragmentArgs);
    }

    private static View createView(Context context, Node node, ViewGroup parent, Bundle fragmentArgs) {
        String name = node.getNodeName();
        // Keeps the part after the last dot, so a fully qualified fragment name is recognised like
        // the simple one; without a dot, lastIndexOf gives -1 and the whole name is kept.
        String simpleName = name.substring(name.lastIndexOf('.') + 1);
        View view;
        if (simpleName.equals("CustomQueryFragment") || simpleName.equals("QueryProviderFragment")) {
            view = createFragmentContainer(context, simpleName, node.getAttributes(), fragmentArgs);
        } else {
            view = newView(context, name);
        }

        NamedNodeMap attrs = node.getAttributes();
        // Params are chosen by the parent's type before the attributes are read, because the
        // layout_ attributes write into them.
        ViewGroup.LayoutParams params = newLayoutParams(parent);
        for (int i = 0; i < attrs.getLength(); i++) {
            Node attr = attrs.item(i);
            String attrName = attr.getNodeName();
            if (attrName.startsWith(NS_ANDROID))
                applyAndroidAttribute(view, params, attrName.substring(NS_ANDROID.length()), attr.getNodeValue());
            else if (attrName.startsWith(NS_DATASET))
                applyDatasetAttribute(view, attrName.substring(NS_DATASET.length()), attr.getNodeValue());
        }
        // Runs after all attributes are stored, because it reads the dataset: tags just set on the
        // view.
        bindDatasetBehaviour(context, view);

        // Children are built depth first and added to this view before this view is added to its
        // own parent.
        if (view instanceof ViewGroup) {
            for (DynamicLayoutUtils.xmlNodeInfo child : DynamicLayoutUtils.getChildNodesXml(node))
                createView(context, child.getNode(), (ViewGroup) view, fragmentArgs);
        }
        // Without a parent, the params are set on the view directly, so layout attributes on a
        // standalone root are kept.
        if (parent != null)
            parent.addView(view, params);
        else
            view.setLayoutParams(params);
        return view;
    }

    private static View newView(Context context, String name) {
        // A name with a dot is taken as a full class name; a bare name is tried in android.widget,
        // then android.view, then android.webkit, so "TextView" resolves in the first package.
        String[] candidates = name.contains(".")
                ? new String[]{name}
                : new String[]{"android.widget." + name, "android.view." + name, "android.webkit." + name};
        for (String className : candidates) {
            try {
                // Each class needs a public constructor that takes only a Context.
                return (View) Class.forName(className).getConstructor(Context.class).newInstance(context);
            } catch (ClassNotFoundException ignored) {
            } catch (Exception ex) {
                // Only a missing class moves on to the next candidate; any other failure, such as
                // a missing constructor, stops inflation.
                throw new RuntimeException("Cannot create view " + name, ex);
            }
        }
        throw new RuntimeException("Unknown view " + name);
    }

    /**
     * An embedded query fragment: a container whose fragment is added once the container is in
     * the activity's window, where the fragment manager can find it.
     */
    private static View createFragmentContainer(Context context, String simpleName, NamedNodeMap attrs, Bundle fragmentArgs) {
        final FrameLayout container = new FrameLayout(context);
        // The generated id lets the fragment transaction address this container.
        container.setId(View.generateViewId());
        // Outside a FragmentActivity there is no support fragment manager, so the container is
        // returned empty.
        if (!(context instanceof FragmentActivity))
            return container;

        final Fragment fragment;
        if (simpleName.equals("CustomQueryFragment")) {
            CustomQueryFragment f = new CustomQueryFragment();
            // CustomQueryFragment also receives fragmentArgs, which carry the detail row's JSON;
            // QueryProviderFragment gets only the attributes.
            f.onDynamicInflate(attrs, fragmentArgs);
            fragment = f;
        } else {
            QueryProviderFragment f = new QueryProviderFragment();
            f.onDynamicInflate(attrs);
            fragment = f;
        }
        final FragmentActivity activity = (FragmentActivity) context;
        // The transaction waits for attachment because the fragment manager looks up the container
        // id in the activity's view hierarchy, and the new tree is only there once it is attached.
        container.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // Removed first, so a later re-attach does not add the fragment a second time.
                container.removeOnAttachStateChangeListener(this);
                // commitAllowingStateLoss keeps an attachment that happens after the activity
                // state was saved from throwing.
                activity.getSupportFragmentManager().beginTransaction()
                        .add(container.getId(), fragment)
                        .commitAllowingStateLoss();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
        return container;
    }

    private static ViewGroup.LayoutParams newLayoutParams(ViewGroup parent) {
        int wrap = ViewGroup.LayoutParams.WRAP_CONTENT;
        // FrameLayout and LinearLayout params are checked first because both extend
        // MarginLayoutParams; a null parent gets LinearLayout params, and any other parent gets
        // plain margin params, so weight and layout_gravity are dropped there.
        if (parent instanceof FrameLayout)
            return new FrameLayout.LayoutParams(wrap, wrap);
        if (parent instanceof LinearLayout || parent == null)
            return new LinearLayout.LayoutParams(wrap, wrap);
        return new ViewGroup.MarginLayoutParams(wrap, wrap);
    }

    private static int toPixels(View view, String value) {
        // Throws NumberFormatException for text that is not a plain dimension, such as "auto" or a
        // resource reference.
        return DimensionConverter.stringToDimensionPixelSize(value, view.getResources().getDisplayMetrics());
    }

    private static int toLayoutSize(View view, String value) {
        // The named sizes map to the layout constants; anything else must parse as a dimension.
        switch (value) {
            case "match_parent":
            case "fill_parent":
                return ViewGroup.LayoutParams.MATCH_PARENT;
            case "wrap_content":
                return ViewGroup.LayoutParams.WRAP_CONTENT;
            default:
                return toPixels(view, value);
        }
    }

    private static int toGravity(String value) {
        int Result = 0;
        // Names joined by | are or-ed together, so "center_vertical|right" gives CENTER_VERTICAL |
        // RIGHT; unknown names add nothing, and a value made only of unknown names yields 0.
        for (String part : value.split("\\|")) {
            switch (part.trim()) {
                case "center": Result |= Gravity.CENTER; break;
                case "center_vertical": Result |= Gravity.CENTER_VERTICAL; break;
                case "center_horizontal": Result |= Gravity.CENTER_HORIZONTAL; break;
                case "left": Result |= Gravity.LEFT; break;
                case "right": Result |= Gravity.RIGHT; break;
                case "top": Result |= Gravity.TOP; break;
                case "bottom": Result |= Gravity.BOTTOM; break;
                case "start": Result |= Gravity.START; break;
                case "end": Result |= Gravity.END; break;
                case "fill": Result |= Gravity.FILL; break;
            }
        }
        return Result;
    }

    private static int toInputType(String value) {
        int Result = 0;
        for (String part : value.split("\\|")) {
            switch (part.trim()) {
                case "text": Result |= InputType.TYPE_CLASS_TEXT; break;
                // Each entry adds its class as well as its flags, so a value such as "text|number"
                // ors two classes together.
                case "textMultiLine": Result |= InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE; break;
                case "textEmailAddress": Result |= InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS; break;
                case "textPassword": Result |= InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD; break;
                case "number": Result |= InputType.TYPE_CLASS_NUMBER; break;
                case "numberDecimal": Result |= InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL; break;
                case "numberSigned": Result |= InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED; break;
                case "phone": Result |= InputType.TYPE_CLASS_PHONE; break;
                case "date": Result |= InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE; break;
                case "time": Result |= InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_TIME; break;
                case "datetime": Result |= InputType.TYPE_CLASS_DATETIME; break;
            }
        }
        return Result;
    }

    private static void applyAndroidAttribute(View view, ViewGroup.LayoutParams params, String name, String value) {
        // Null when the params have no margins; the margin cases then change nothing.
        ViewGroup.MarginLayoutParams margins = params instanceof ViewGroup.MarginLayoutParams ? (ViewGroup.MarginLayoutParams) params : null;
        TextView text = view instanceof TextView ? (TextView) view : null;
        switch (name) {
            case "layout_width":
                params.width = toLayoutSize(view, value);
                break;
            case "layout_height":
                params.height = toLayoutSize(view, value);
                break;
            case "layout_weight":
                if (params instanceof LinearLayout.LayoutParams)
                    ((LinearLayout.LayoutParams) params).weight = Float.parseFloat(value);
                break;
            case "layout_gravity":
                if (params instanceof LinearLayout.LayoutParams)
                    ((LinearLayout.LayoutParams) params).gravity = toGravity(value);
                else if (params instanceof FrameLayout.LayoutParams)
                    ((FrameLayout.LayoutParams) params).gravity = toGravity(value);
                break;
            case "layout_margin":
                if (margins != null) {
                    int px = toPixels(view, value);
                    margins.setMargins(px, px, px, px);
                }
                break;
            case "layout_marginLeft":
            // Start and end are stored as left and right, so they do not swap in right-to-left
            // layouts.
            case "layout_marginStart":
                if (margins != null) margins.leftMargin = toPixels(view, value);
                break;
            case "layout_marginTop":
                if (margins != null) margins.topMargin = toPixels(view, value);
                break;
            case "layout_marginRight":
            case "layout_marginEnd":
                if (margins != null) margins.rightMargin = toPixels(view, value);
                break;
            case "layout_marginBottom":
                if (margins != null) margins.bottomMargin = toPixels(view, value);
                break;
            // Attribute order matters: padding placed after paddingTop overwrites it, while
            // paddingTop placed after padding changes only the top.
            case "padding": {
                int px = toPixels(view, value);
                view.setPadding(px, px, px, px);
                break;
            }
            case "paddingLeft":
            case "paddingStart":
                view.setPadding(toPixels(view, value), view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
                break;
            case "paddingTop":
                view.setPadding(view.getPaddingLeft(), toPixels(view, value), view.getPaddingRight(), view.getPaddingBottom());
                break;
            case "paddingRight":
            case "paddingEnd":
                view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), toPixels(view, value), view.getPaddingBottom());
                break;
            case "paddingBottom":
                view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), toPixels(view, value));
                break;
            case "orientation":
                if (view instanceof LinearLayout)
                    ((LinearLayout) view).setOrientation("vertical".equals(value) ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
                break;
            case "gravity":
                if (text != null) text.setGravity(toGravity(value));
                else if (view instanceof LinearLayout) ((LinearLayout) view).setGravity(toGravity(value));
                break;
            case "text":
                if (text != null) text.setText(value);
                break;
            case "hint":
                if (text != null) text.setHint(value);
                break;
            case "textSize":
                // The size is converted to pixels here and set in pixel units, so "14sp" is scaled
                // exactly once.
                if (text != null) text.setTextSize(TypedValue.COMPLEX_UNIT_PX, toPixels(view, value));
                break;
            case "textStyle":
                if (text != null) {
                    // Tested by substring, so "bold|italic" sets both styles.
                    int style = Typeface.NORMAL;
                    if (value.contains("bold")) style |= Typeface.BOLD;
                    if (value.contains("italic")) style |= Typeface.ITALIC;
                    text.setTypeface(text.getTypeface(), style);
                }
                break;
            case "textColor":
                // Color.parseColor takes #RRGGBB, #AARRGGBB or a color name and throws on anything
                // else, which ends inflation.
                if (text != null) text.setTextColor(Color.parseColor(value));
                break;
            case "background":
                view.setBackgroundColor(Color.parseColor(value));
                break;
            case "singleLine":
                if (text != null) text.setSingleLine(Boolean.parseBoolean(value));
                break;
            case "inputType":
                if (text != null) text.setInputType(toInputType(value));
                break;
            case "tag":
                // A plain tag, separate from the keyed tags used by dataset: attributes, so the
                // two can coexist on one view.
                view.setTag(value);
                break;
            case "visibility":
                // Any value other than "gone" or "invisible" makes the view visible.
                view.setVisibility("gone".equals(value) ? View.GONE : "invisible".equals(value) ? View.INVISIBLE : View.VISIBLE);
                break;
        }
    }

    /**
     * Unknown names give 0, which applyDatasetAttribute treats as a name not to store.
     */
    private static int datasetAttributeId(String name) {
        switch (name) {
            case "js_text": return R.attr.js_text;
            case "js_visible": return R.attr.js_visible;
            case "image_url": return R.attr.image_url;
            case "ws_image": return R.attr.ws_image;
            case "spinner_js": return R.attr.spinner_js;
            case "recursion_enabled": return R.attr.recursion_enabled;
            case "recursion_field": return R.attr.recursion_field;
            case "spinner_sql": return R.attr.spinner_sql;
            case "spinner_key_field": return R.attr.spinner_key_field;
            case "spinner_display_field": return R.attr.spinner_display_field;
            case "lookup_sql": return R.attr.lookup_sql;
            case "custom_query_id": return R.attr.custom_query_id;
            case "intent_action": return R.attr.intent_action;
            case "intent_data": return R.attr.intent_data;
            case "intent_type": return R.attr.intent_type;
            case "intent_extras": return R.attr.intent_extras;
            case "intent_enabled": return R.attr.intent_enabled;
            default: return 0;
        }
    }

    private static void applyDatasetAttribute(View view, String name, String value) {
        int id = datasetAttributeId(name);
        // setTag with a key needs a resource id; the R.attr ids qualify, while 0 would be
        // rejected, hence the check.
        if (id != 0)
            view.setTag(id, value);
    }

    private static String getTag(View view, int id) {
        Object Result = view.getTag(id);
        // A tag that is not a String reads as null.
        return Result instanceof String ? (String) Result : null;
    }

    /**
     * Adapters and intents named by the dataset: attributes kept on the view.
     */
    private static void bindDatasetBehaviour(Context context, View view) {
        if (view instanceof Spinner) {
            Spinner spinner = (Spinner) view;
            String spinnerJs = getTag(view, R.attr.spinner_js);
            String sql = getTag(view, R.attr.spinner_sql);
            String lookupSql = getTag(view, R.attr.lookup_sql);
            String queryId = getTag(view, R.attr.custom_query_id);
            String keyField = getTag(view, R.attr.spinner_key_field);
            String displayField = getTag(view, R.attr.spinner_display_field);
            // The order sets precedence: spinner_js first, then lookup_sql, then spinner_sql
            // alone; a spinner with none of these gets no adapter.
            if (!TextUtils.isEmpty(spinnerJs)) {
                spinner.setAdapter(new DynamicJsSpinnerAdapter(spinner, spinnerJs));
            } else if (!TextUtils.isEmpty(lookupSql)) {
                // With lookup_sql but no spinner_sql, the source is the query named by
                // custom_query_id, parsed as an int, so that attribute must then be present and
                // numeric.
                CustomQuerySpinnerAdapter.Builder builder = TextUtils.isEmpty(sql)
                        ? new CustomQuerySpinnerAdapter.Builder(spinner, Integer.parseInt(queryId), keyField, displayField, lookupSql)
                        : new CustomQuerySpinnerAdapter.Builder(spinner, sql, keyField, displayField, lookupSql);
                builder.build();
            } else if (!TextUtils.isEmpty(sql)) {
                ApolloWsSpinnerAdapter.setSpinnerSource(spinner, sql, keyField, displayField, null);
            }
        }
        String action = getTag(view, R.attr.intent_action);
        if (!TextUtils.isEmpty(action)) {
            DynamicIntent intent = new DynamicIntent(action);
            intent.setData(getTag(view, R.attr.intent_data));
            intent.setType(getTag(view, R.attr.intent_type));
            intent.setExtraJsObject(getTag(view, R.attr.intent_extras));
            intent.setEnabled(getTag(view, R.attr.intent_enabled));
            IntentClickListener listener = new IntentClickListener(intent);
            // Kept under R.id.dynamic_intent so that applyJavascriptAttributes can find the
            // listener and give it the row's variables.
            view.setTag(R.id.dynamic_intent, listener);
            view.setOnClickListener(listener);
        }
    }

    /**
     * Adds to list every dataset: attribute of view and of the views inside it.
     */
    public static void getViewsWithDatasetTagAttributes(View view, ArrayList<SpecialViewInfo> list) {
        // Every id in R.styleable.View is probed, and each one holding a String tag adds an entry,
        // so one view can contribute several.
        for (int id : R.styleable.View) {
            String tag = getTag(view, id);
            if (tag != null)
                list.add(new SpecialViewInfo(view, id, tag));
        }
        // Recurses depth first, so a parent's entries come before its children's.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                getViewsWithDatasetTagAttributes(group.getChildAt(i), list);
        }
    }

    /**
     * Evaluates the JavaScript attributes of view and of the views inside it with the row's
     * variable declarations: text, visibility, images and the intents' data and enabled state.
     */
    public static void applyJavascriptAttributes(View view, String jsVars) {
        // The whole list is gathered before any evaluation, then each entry is handled by its
        // attribute id; ids not matched below, such as the spinner or intent data tags, are
        // skipped.
        ArrayList<SpecialViewInfo> list = new ArrayList<>();
        getViewsWithDatasetTagAttributes(view, list);
        for (SpecialViewInfo info : list) {
            View v = info.getView();
            String expression = info.getStringTag();
            int id = info.getId();
            if (id == R.attr.js_text) {
                cl_ViewUtils.setViewValue(v, DynamicLayoutUtils.evalJsStringExpr(jsVars, expression));
            } else if (id == R.attr.js_visible) {
                // A false result hides the view with GONE, which frees its space instead of
                // leaving a gap.
                v.setVisibility(DynamicLayoutUtils.evalJsBooleanExpr(jsVars, expression) ? View.VISIBLE : View.GONE);
            } else if (id == R.attr.image_url && v instanceof ImageView) {
                String url = DynamicLayoutUtils.evalJsUrlExpr(jsVars, expression);
                // An empty result starts no loading, so the image keeps its current content.
                if (!TextUtils.isEmpty(url))
                    new WebImageLoader((ImageView) v, url).Start();
            } else if (id == R.attr.ws_image && v instanceof ImageView) {
                String name = DynamicLayoutUtils.evalJsStringExpr(jsVars, expression);
                if (!TextUtils.isEmpty(name))
                    new ApolloWSImageLoader((ImageView) v, name).Start();
            } else if (id == R.attr.intent_action) {
                Object listener = v.getTag(R.id.dynamic_intent);
                if (listener instanceof IntentClickListener) {
                    ((IntentClickListener) listener).mJsVars = jsVars;
                    v.setEnabled(((IntentClickListener) listener).mIntent.isEnabled(jsVars));
                }
            }
        }
    }
}
