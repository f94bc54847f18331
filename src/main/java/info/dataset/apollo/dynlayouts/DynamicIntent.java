/*
 * Describes an intent whose action is fixed and whose data URI, enabled flag and extras are
 * JavaScript expressions. The setters store the raw expression text, and getIntent and isEnabled
 * evaluate it again on every call, using the local variable declarations the caller passes in.
 */
package info.dataset.apollo.dynlayouts;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

class DynamicIntent {

    private String mActionName;
    private String mType;
    private String mData;
    private String mEnabled;

    private String mExtraJsObject;


    DynamicIntent(String actionName) {
        mActionName = actionName;
    }

    public Intent getIntent() {
        return getIntent("");
    }

    /**
     * An empty expression means always enabled; otherwise a failed evaluation gives false.
     */
    public boolean isEnabled(String jsLocalVarDeclarations) {
        if (TextUtils.isEmpty(mEnabled)) return true;
        return DynamicLayoutUtils.evalJsBooleanExpr(jsLocalVarDeclarations, mEnabled);
    }

    Intent getIntent(String jsLocalVarDeclarations) {

        Intent i = new Intent(mActionName);
        if (!TextUtils.isEmpty(mData)) {
            // true wraps the value in encodeURI, so spaces and similar characters are escaped
            // before Uri.parse. If the expression yields null, the intent gets neither data nor
            // type.
            Object oData = DynamicLayoutUtils.evalJsExpression(jsLocalVarDeclarations, mData, true);
            if (oData != null) {
                if (TextUtils.isEmpty(mType)) {
                    i.setData(Uri.parse(String.valueOf(oData)));
                } else {
                    // setDataAndType is used because Intent.setData clears the type and setType
                    // clears the data.
                    i.setDataAndType(Uri.parse(String.valueOf(oData)), mType);
                }
            }
        } else {
            if (!TextUtils.isEmpty(mType)) {
                i.setType(mType);
            }
        }

        if (!TextUtils.isEmpty(mExtraJsObject)) {
            Object oData = DynamicLayoutUtils.evalJsExpression(jsLocalVarDeclarations, mExtraJsObject, false);
            // Only a JavaScript object result becomes a Bundle; for example {id:'5',
            // tags:['a','b']} adds the string extra id and the string array extra tags. Any other
            // result adds no extras.
            if (oData instanceof Bundle) {
                i.putExtras((Bundle) oData);
            }
        }
        return i;
    }

    public void setExtraJsObject(String jsObject) {
        mExtraJsObject = jsObject;
    }

    public void setEnabled(String enabled) {
        mEnabled = enabled;
    }

    public void setData(String data) {
        mData = data;
    }

    public void setType(String type) {
        mType = type;
    }
}
