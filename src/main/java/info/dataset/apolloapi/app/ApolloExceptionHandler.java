package info.dataset.apolloapi.app;

import android.util.Log;

/**
 * Logs an uncaught exception with the application's name and version, then hands it to the
 * handler that was installed before this one.
 */
public class ApolloExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static final String lTAG = "ApolloExceptionHandler";

    private final String mAppName;
    private final String mAppVersion;
    private final Thread.UncaughtExceptionHandler mPreviousHandler;

    public ApolloExceptionHandler(String appName, String appVersion) {
        mAppName = appName;
        mAppVersion = appVersion;
        mPreviousHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Log.e(lTAG, "Uncaught exception in " + mAppName + " " + mAppVersion + " (thread " + thread.getName() + ")", ex);
        if (mPreviousHandler != null)
            mPreviousHandler.uncaughtException(thread, ex);
    }
}
