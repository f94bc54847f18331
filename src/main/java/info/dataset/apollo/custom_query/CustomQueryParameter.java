package info.dataset.apollo.custom_query;

import android.os.Parcel;
import android.os.Parcelable;

import info.dataset.commonlib.cl_Utils;

/**
 * A :NAME parameter of a custom query's SQL and its value. Key parameters (the name starts with
 * "KEY", in any case) take the text of the search box.
 */
public class CustomQueryParameter implements Parcelable {

    private String mParamName;
    private String mParamValue = null;

    public CustomQueryParameter(String paramName) {
        mParamName = paramName;
    }

    protected CustomQueryParameter(Parcel in) {
        mParamName = in.readString();
        mParamValue = in.readString();
    }

    public static final Creator<CustomQueryParameter> CREATOR = new Creator<CustomQueryParameter>() {
        @Override
        public CustomQueryParameter createFromParcel(Parcel in) {
            return new CustomQueryParameter(in);
        }

        @Override
        public CustomQueryParameter[] newArray(int size) {
            return new CustomQueryParameter[size];
        }
    };

    public String getParamName() {
        return mParamName;
    }

    public String getParamValue() {
        return mParamValue;
    }

    /**
     * With asSql the value is an SQL literal: quoted, or NULL when there is none.
     */
    public String getParamValue(boolean asSql) {
        return asSql ? cl_Utils.QuotedStrNull(mParamValue) : mParamValue;
    }

    public void setParamValue(String value) {
        mParamValue = value;
    }

    public boolean isParamKey() {
        return mParamName != null && mParamName.toUpperCase().startsWith("KEY");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mParamName);
        dest.writeString(mParamValue);
    }
}
