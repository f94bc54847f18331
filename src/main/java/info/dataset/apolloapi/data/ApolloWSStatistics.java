/*
 * Holds the measurements and outcome of an ApolloWS call: device id, attempt count, upload,
 * download and parse times in ms, response size in bytes, and a status with optional text. The
 * total time is the sum of the three phase times. Status text falls back to the status name when
 * no text is set. Because setStatus clears any custom text, callers must set the text after the
 * status.
 */
package info.dataset.apolloapi.data;

import android.text.TextUtils;

public class ApolloWSStatistics
{
    public String DeviceID;
    public int RequestAttempts;
    public long RequestTime;
    public long ResponseTime;
    public long ParseTime;
    public long ResponseSize;

    public ApolloWSStatistics()
    {
        DeviceID = ApolloWS.getDeviceID();
        RequestAttempts = 0;
        resetTime();
        ResponseSize = 0;
        mStatus = ApolloWS.ServiceStatus.Unknown;
        mStatusText = null;
    }

    public void resetTime()
    {
        RequestTime = 0;
        ResponseTime = 0;
        ParseTime = 0;
    }

    public long getTotalTime()
    {
        // For example 120 ms upload, 300 ms download and 15 ms parse give 435 ms.
        return RequestTime + ResponseTime + ParseTime;
    }

    private ApolloWS.ServiceStatus mStatus;
    private String mStatusText;

    public String getStatusText() {
        // A null or empty custom text yields the enum name, so this never returns empty while a
        // status is set.
        if (TextUtils.isEmpty(mStatusText))
            return mStatus.toString();
        else
            return mStatusText;
    }

    public void setStatusText(String mStatusText) {
        this.mStatusText = mStatusText;
    }

    public ApolloWS.ServiceStatus getStatus() {
        return mStatus;
    }

    public void setStatus(ApolloWS.ServiceStatus mStatus) {
        this.mStatus = mStatus;
        // Clearing here keeps an old message from describing a new status.
        mStatusText = null;
    }

    /**
     * Every field, the last one included, is followed by Separator, so the result ends with it.
     */
    public String toString(final String Separator)
    {
        return "Total Time : " + getTotalTime() + " ms." + Separator
            + "Device ID : " + DeviceID + Separator
            + "Status : " + getStatus().toString() + Separator
            + "Status Text : " + getStatusText() + Separator
            + "Request Upload Time : " + RequestTime + " ms." + Separator
            + "Response Download Time : " + ResponseTime + " ms." + Separator
            + "Result Parse Time : " + ParseTime + " ms." + Separator
            + "Request Attempts : " + RequestAttempts + Separator
            + "Response Size : " + ResponseSize + " Bytes" + Separator;
    }

    @Override
    public String toString()
    {
        return toString(" - ");
    }
}
