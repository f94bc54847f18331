/*
 * Downloads an image from a URL on the AsyncTask thread pool and shows the decoded bitmap in an
 * ImageView on the UI thread. A failed download, a decode that yields no bitmap or a failed update
 * is logged and leaves the view unchanged.
 */
package info.dataset.apollo.dynlayouts;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

public class WebImageLoader extends AsyncTask<String, Void, Bitmap> {

    private static final String lTAG = "WebImageLoader";

    private ImageView mView;
    private String mImageUrl;

    public WebImageLoader(@NonNull ImageView view, @NonNull String imageUrl) {
        mView = view;
        mImageUrl = imageUrl;
    }

    public void Start() {
        // Uses the thread pool so that several images load in parallel instead of one after
        // another. An AsyncTask runs only once, so calling Start a second time throws
        // IllegalStateException.
        this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        Bitmap Result = null;
        try {
            Log.d(lTAG, "Downloading Image from : " + mImageUrl);
            try (InputStream in = new URL(mImageUrl).openStream()) {
                // decodeStream returns null for data it cannot decode, and onPostExecute handles
                // that case.
                Result = BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Result;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        super.onPostExecute(result);
        // onPostExecute runs on the UI thread, so the view can be updated here.
        if (result != null) {
            try {
                mView.setImageBitmap(result);
                Log.d(lTAG, "Image received and updated - " + mImageUrl);
            } catch (Exception e) {
                e.printStackTrace();
                Log.d(lTAG, "Image received but Failed to update - " + mImageUrl);
            }
        } else {
            Log.d(lTAG, "Failed to Download Image from " + mImageUrl);
        }
    }
}
