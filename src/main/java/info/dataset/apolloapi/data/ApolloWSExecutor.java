/*
 * Runs a batch of SQL statements through ApolloWS on the shared thread-pool executor, optionally
 * covering the UI with a non-cancelable dialog built from a layout resource while it works.
 * Callers queue statements with addStatement and then call executeStatements once. doInBackground
 * creates a fresh ApolloWS, applies the retry count and submits the whole list. onPostExecute then
 * dismisses the dialog and hands that instance's statistics to the callback on the UI thread.
 * Cancellation only dismisses the dialog; the callback is not called.
 */
package info.dataset.apolloapi.data;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;

import java.util.ArrayList;

public class ApolloWSExecutor extends AsyncTask<Integer, Void, String>{
    private NotifyResult mCallBack;
    private ArrayList<String> mStatemets = new ArrayList<>();
    private ApolloWS WS;
    private int mRetryCount;
    private Context mContext;
    private AlertDialog mDialog = null;
    private int mProgressLayout;

    public interface NotifyResult{
        void onWSStatusResult(ApolloWSStatistics parResult);
    }

    public ApolloWSExecutor(int parRetryCount, int parProgressLayout, Context parContext, @Nullable NotifyResult parCallBack)
    {
        mRetryCount = parRetryCount;
        mCallBack = parCallBack;
        mProgressLayout = parProgressLayout;
        mContext = parContext;
    }

    public ApolloWSExecutor(int parRetryCount, @Nullable NotifyResult parCallBack)
    {
        // Passing layout 0 and a null context makes onPreExecute skip the dialog entirely.
        this(parRetryCount, 0, null, parCallBack);
    }

    public void addStatement(String parSQLStatement)
    {
        mStatemets.add(parSQLStatement);
    }

    public void executeStatements()
    {
        // An AsyncTask instance may run only once, so a second call on the same executor throws;
        // the Integer argument is ignored by doInBackground.
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
        mDialog = null;
        // Both a layout id and a context are needed to inflate the view, so either missing means
        // the batch runs without a dialog.
        if (mProgressLayout != 0 && mContext != null)
        {
            AlertDialog.Builder b = new AlertDialog.Builder(mContext);
            b.setCancelable(false);
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(mProgressLayout, null);
            b.setView(v);
            mDialog = b.show();
        }
    }

    @Override
    protected String doInBackground(Integer... params)
    {
        WS = new ApolloWS();
        WS.setRetryCount(mRetryCount);
        WS.executeStatements(mStatemets);
        // The result string is always null; the outcome travels through WS.getStatistics() in
        // onPostExecute instead.
        return null;
    }

    @Override
    protected void onPostExecute(String s)
    {
        super.onPostExecute(s);
        if (mDialog != null)
            mDialog.dismiss();
        if (mCallBack != null)
            mCallBack.onWSStatusResult(WS.getStatistics());
    }

    @Override
    protected void onCancelled()
    {
        super.onCancelled();
        if (mDialog != null)
            mDialog.dismiss();
    }
}
