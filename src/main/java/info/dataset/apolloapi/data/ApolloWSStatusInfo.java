/*
 * Parcelable snapshot of a web service name together with the service, device and user status,
 * each starting as Unknown. Show passes the snapshot as an intent extra to whatever activity
 * handles the status action, and that activity reads it back through CREATOR. writeToParcel writes
 * the name followed by the three enum names. The Parcel constructor reads them in that same order,
 * so the two must change together. equals compares all four fields after an identity check.
 */
package info.dataset.apolloapi.data;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public class ApolloWSStatusInfo implements Parcelable
{
    /**
     * Implicit intent action; Show succeeds only if some activity on the device declares a filter
     * for it.
     */
    private static String ApolloWSStatusAction = "info.dataset.apollo.action.WSStatusDialog";
    public static String EXTRA_STATUS_INFO = "ApolloWSStatusInfo";

    public String WebServiceName = null;
    public ApolloWS.ServiceStatus ServiceStatus = ApolloWS.ServiceStatus.Unknown;
    public ApolloWS.DeviceStatus DeviceStatus = ApolloWS.DeviceStatus.Unknown;
    public ApolloWS.UserStatus UserStatus = ApolloWS.UserStatus.Unknown;

    public ApolloWSStatusInfo()
    {}

    protected ApolloWSStatusInfo(Parcel in) {
        WebServiceName = in.readString();
        // valueOf throws for a string that is not a constant name, so a parcel must come from
        // writeToParcel, which writes name().
        ServiceStatus = ApolloWS.ServiceStatus.valueOf(in.readString());
        DeviceStatus = ApolloWS.DeviceStatus.valueOf(in.readString());
        UserStatus = ApolloWS.UserStatus.valueOf(in.readString());
    }

    public static final Creator<ApolloWSStatusInfo> CREATOR = new Creator<ApolloWSStatusInfo>() {
        @Override
        public ApolloWSStatusInfo createFromParcel(Parcel in) {
            return new ApolloWSStatusInfo(in);
        }

        @Override
        public ApolloWSStatusInfo[] newArray(int size) {
            return new ApolloWSStatusInfo[size];
        }
    };

    @Override
    public boolean equals(Object obj)
    {
        // Object.equals is an identity test, so the same instance returns true without the field
        // checks.
        boolean Result = super.equals(obj);
        if (!Result)
        {
            Result = obj instanceof ApolloWSStatusInfo;
            if (Result)
            {
                ApolloWSStatusInfo sObj = (ApolloWSStatusInfo) obj;
                // Objects.equals lets two null service names compare equal.
                if (!Objects.equals(WebServiceName, sObj.WebServiceName))
                    Result = false;
                if (ServiceStatus != sObj.ServiceStatus)
                    Result = false;
                if (DeviceStatus != sObj.DeviceStatus)
                    Result = false;
                if (UserStatus != sObj.UserStatus)
                    Result = false;
            }
        }
        return Result;
    }

    /**
     * Returns false instead of throwing when startActivity fails, for example when no activity
     * resolves the action.
     */
    public static boolean Show(Context context, ApolloWSStatusInfo info)
    {
        boolean Result = true;
        Intent i = new Intent(ApolloWSStatusAction);
        i.putExtra(EXTRA_STATUS_INFO, info);
        try {
            context.startActivity(i);
        }catch (Exception ex){
            ex.printStackTrace();
            Result = false;
        }
        return Result;
    }

    @Override
    public String toString()
    {
        // The service name is left out of the text.
        return
            "WebServiceStatus : " + ServiceStatus.toString() +
            " - DeviceStatus : " + DeviceStatus.toString() +
            " - UserStatus : " + UserStatus.toString();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are needed.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(WebServiceName);
        dest.writeString(ServiceStatus.name());
        dest.writeString(DeviceStatus.name());
        dest.writeString(UserStatus.name());
    }
}
