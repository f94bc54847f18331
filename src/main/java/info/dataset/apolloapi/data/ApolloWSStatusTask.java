/*
 * Polls ApolloWS on the thread-pool executor at a fixed interval until cancelled. Each cycle
 * builds a status snapshot, publishes it to the UI thread, then copies the activation key and the
 * user's group membership into ApolloConfiguration. Start checks the interval and callback before
 * launching. Pause and Resume toggle a flag that skips the work but keeps the loop sleeping, and
 * Stop aborts the current request and cancels the task. On the UI thread, onProgressUpdate applies
 * device enable and disable changes to ApolloConfiguration and fires the optional listeners before
 * forwarding every snapshot to the main callback.
 */
package info.dataset.apolloapi.data;

import android.os.AsyncTask;
import android.text.TextUtils;

import info.dataset.apolloapi.app.ApolloConfiguration;
import info.dataset.commonlib.cl_Utils;

public class ApolloWSStatusTask extends AsyncTask<String, ApolloWSStatusInfo, Void> {

    public interface NotifyResult{
        void onWSStatusResult(ApolloWSStatusInfo parResult);
    }

    private ApolloWS WS;
    private NotifyResult mCallBack;
    private boolean mPaused = false;
    private int mInterval = 0;

    public void Start(int parInterval, NotifyResult parCallBack)
    {
        // Both bounds are inclusive, in milliseconds: 500 and 60000 are accepted, 499 is not.
        if ((parInterval < 500) || (parInterval > 60000))
            throw new RuntimeException("Invalid interval. Interval must be between 500 and 60000");
        if (parCallBack == null)
            throw new RuntimeException("Callback is required.");
        mInterval = parInterval;
        mCallBack = parCallBack;
        // Like any AsyncTask this can run only once, so a second Start on the same instance
        // throws.
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }
    public void Pause(){mPaused = true;}
    public void Resume(){mPaused = false;}
    public void Stop(){
        if (WS != null)
            WS.abort();
        // cancel(true) interrupts the sleep below, whose exception is swallowed, so the loop ends
        // promptly on its next isCancelled check.
        cancel(true);
    }

    @Override
    protected Void doInBackground(String... params)
    {
        WS = new ApolloWS();
        // mInterval is set only by Start, so the loop runs only when launched through Start.
        while ((!isCancelled()) && (mInterval > 0))
        {
            try
            {
                if (!mPaused)
                {
                    ApolloWSStatusInfo ssInfo = new ApolloWSStatusInfo();
                    ssInfo.WebServiceName = ApolloWS.getWebserviceUrl();
                    ssInfo.DeviceStatus = WS.getDeviceStatus();
                    // This reads the status recorded by the getDeviceStatus call just above.
                    ssInfo.ServiceStatus = WS.getStatistics().getStatus();

                    // The user status is fetched only when the service answered and the device is
                    // enabled; otherwise it stays Unknown.
                    if (ssInfo.ServiceStatus == ApolloWS.ServiceStatus.Success)
                    {
                        if (ssInfo.DeviceStatus == ApolloWS.DeviceStatus.Enabled)
                        {
                            ssInfo.UserStatus = WS.getUserStatus();
                            // The service status is replaced with the outcome of the user status
                            // call, so a failure there shows in the snapshot.
                            ssInfo.ServiceStatus = WS.getStatistics().getStatus();
                        }
                    }

                    // Published before the sync queries, so the UI gets the status without waiting
                    // for them.
                    publishProgress(ssInfo);

                    // Sync Database Activation Key Code
                    ApolloWSCursor c = WS.executeQuery("SELECT FIRST 1 DB_ACTIVATION_CODE FROM SYSTEM_CFG");
                    // A query counts only when the service reported success and a cursor came
                    // back; otherwise the stored key is left as it was.
                    if (WS.getStatistics().getStatus() == ApolloWS.ServiceStatus.Success && c != null)
                    {
                        if (c.moveToFirst())
                        {
                            String activationKey = c.getString(c.getColumnIndexOrThrow("DB_ACTIVATION_CODE"));
                            if (!TextUtils.isEmpty(activationKey))
                            {
                                String fmtActivationKey = "";
                                // Inserts a dash before every fourth character after the first:
                                // "ABCDEFGHIJ" becomes "ABCD-EFGH-IJ".
                                for(int i=0; i<activationKey.length(); i++)
                                {
                                    if ((i>0) && i%4==0)
                                        fmtActivationKey += "-";
                                    fmtActivationKey += activationKey.charAt(i);
                                }
                                ApolloConfiguration.setActivationKey(fmtActivationKey);
                            }
                        }
                    }

                    // Sync User Membership
                    c = WS.executeQuery("SELECT GROUPNAME FROM SYSTEM_MEMBERSHIP WHERE LOWER(USERNAME) = LOWER(" + cl_Utils.QuotedStr(ApolloWS.getUserName()) + ")");
                    // The column index is looked up once, and moveToNext from the cursor's
                    // starting position visits every row in order.
                    if (WS.getStatistics().getStatus() == ApolloWS.ServiceStatus.Success && c != null)
                    {
                        int idxGroupName = c.getColumnIndexOrThrow("GROUPNAME");
                        String userMembership = "";
                        while (c.moveToNext())
                        {
                            if (userMembership.length() > 0)
                                userMembership += ",";
                            userMembership += c.getString(idxGroupName);
                        }

                        // An empty result still stores an empty string, clearing any earlier
                        // membership.
                        ApolloConfiguration.setUserMembership(userMembership);
                    }
                }
            }catch (Exception ex){
                // A failure in one cycle is logged and the loop still sleeps and tries again.
                ex.printStackTrace();
            }
            try{ Thread.sleep(mInterval);}catch(Exception ignored){}
        }
        return null;
    }

    /**
     * Counts Enabled reports seen while the configuration still says disabled.
     */
    private int mDeviceEnableCheckCount = 0;

    @Override
    protected void onProgressUpdate(ApolloWSStatusInfo... values)
    {
        try{
            super.onProgressUpdate(values);
            ApolloWSStatusInfo wsInfo = values[0];

            // A Disabled report takes effect at once; the listener hears only the change.
            if (wsInfo.DeviceStatus == ApolloWS.DeviceStatus.Disabled) {
                boolean wasEnabled = ApolloConfiguration.getDeviceEnabled();
                ApolloConfiguration.setDeviceEnabled(false);
                if (wasEnabled && eventDeviceDisabled != null)
                    eventDeviceDisabled.onWSStatusResult(wsInfo);
            }

            if (wsInfo.DeviceStatus == ApolloWS.DeviceStatus.Enabled)
            {
                if (!ApolloConfiguration.getDeviceEnabled())
                {
                    mDeviceEnableCheckCount++;
                    // The first such report only raises the count to 1; the second reaches 2,
                    // enables the device, resets the count and notifies the listener.
                    if (mDeviceEnableCheckCount >= 2)
                    {
                        mDeviceEnableCheckCount = 0;
                        ApolloConfiguration.setDeviceEnabled(true);
                        if (eventDeviceEnabled != null)
                            eventDeviceEnabled.onWSStatusResult(wsInfo);
                    }
                }
            }

            // The main callback gets every snapshot, after the enable and disable handling.
            mCallBack.onWSStatusResult(wsInfo);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Only the two event constants are accepted; any other value throws. Passing null removes that
     * listener.
     */
    public void setEventListener(int parEventType, NotifyResult parCallback)
    {
        switch (parEventType){
            case EVENT_DEVICE_DISABLED:
                eventDeviceDisabled = parCallback;
                break;
            case EVENT_DEVICE_ENABLED:
                eventDeviceEnabled = parCallback;
                break;
            default:
                throw new RuntimeException("Unknown Event type");
        }
    }

    private NotifyResult eventDeviceEnabled = null;
    private NotifyResult eventDeviceDisabled = null;


    public final static int EVENT_DEVICE_DISABLED = 0;
    public final static int EVENT_DEVICE_ENABLED = 1;
}
