/*
 * Downloads one named image through ApolloWS on the thread-pool executor and, back on the UI
 * thread, decodes the bytes into a bitmap for the given ImageView. Start launches the task. Stop
 * aborts the request in flight, if the service object exists yet, and cancels the task. After
 * cancellation AsyncTask calls onCancelled instead of onPostExecute, so the view is left
 * untouched.
 */
package info.dataset.apolloapi.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

public class ApolloWSImageLoader extends AsyncTask<String, Void, Boolean> {
    private static final String lTAG = "ApolloWSImageLoader";

    private ImageView imgageView;
    private byte[] mImageData;
    private String mImageName;
    private ApolloWS WS;

    public ApolloWSImageLoader(ImageView parImageView, String parImageName)
    {
        mImageName = parImageName;
        imgageView = parImageView;
    }

    public void Start()
    {
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }

    public void Stop()
    {
        Log.i(lTAG, "Stop request received.");
        if (WS != null)
            WS.abort();
        // Passing true interrupts the worker thread as well as marking the task cancelled.
        cancel(true);
    }

    @Override
    protected Boolean doInBackground(String... Params)
    {
        Log.d(lTAG, "Downloading Image from ApolloWS : " + mImageName);
        WS = new ApolloWS();
        mImageData = WS.executeDownload(mImageName);
        // Success is judged only by the service status recorded during the download, not by
        // whether any bytes came back.
        return WS.getStatistics().getStatus() == ApolloWS.ServiceStatus.Success;
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        super.onPostExecute(result);
        if (result)
        {
            try {
                // Any exception here, including one from null image data, is caught and logged, so
                // a bad download never reaches the caller.
                Bitmap bmp = BitmapFactory.decodeByteArray(mImageData, 0, mImageData.length);
                imgageView.setImageBitmap(bmp);
                Log.d(lTAG, "Image '" + mImageName + "' received. ImageView updated.");
            }catch (Exception ex){
                Log.d(lTAG, "Image '" + mImageName + "' received. Failed to update ImageView : " + ex.getMessage());
                ex.printStackTrace();
            }
        }
        else
        {
            Log.d(lTAG, "Failed to Download Image '" + mImageName + "'");
        }
    }
}
