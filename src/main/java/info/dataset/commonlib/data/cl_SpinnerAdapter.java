package info.dataset.commonlib.data;

/**
 * A spinner adapter whose selection is read and written through the key value of its rows.
 */
public interface cl_SpinnerAdapter {
    String getKeyValue();

    void setKeyValue(String value);
}
