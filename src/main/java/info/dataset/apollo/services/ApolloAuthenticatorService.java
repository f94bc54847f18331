/*
 * Bound service that hands out the binder of an authenticator object created once when the service
 * starts.
 */
package info.dataset.apollo.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import static android.content.ContentValues.TAG;

/*********************************************************************************************************************
 *
 * Implements an authentication service which returns the Apollo authenticator to the other clients
 *
 ********************************************************************************************************************/

public class ApolloAuthenticatorService extends Service {
    /**
     * Created in onCreate, which Android runs before onBind, so onBind can use it without a null
     * check.
     */
    private ApolloAuthenticator mAuthenticator;

    @Override
    public void onCreate() {
        super.onCreate();

        // The verbose message is written only when that level is enabled for the tag.
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "Apollo Authentication Service started.");
        }

        mAuthenticator = new ApolloAuthenticator(this);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mAuthenticator.getIBinder();
    }
}
