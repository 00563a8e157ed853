/*
 * Downloads one image on an AsyncTask background thread and shows it in an ImageView.
 * doInBackground fetches and decodes a bitmap from the first URL, and onPostExecute, on the main
 * thread, puts that bitmap or nothing into the view. The view is held through a WeakReference, so
 * a pending download does not keep it alive.
 */
package com.BraleDor.sdk_android.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageDownloaderTask extends AsyncTask<String, Void, Bitmap> {
    private final WeakReference<ImageView> imageViewReference;

    public ImageDownloaderTask(ImageView imageView) {
        imageViewReference = new WeakReference<>(imageView);
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        // Only the first URL is used; calling execute with no arguments throws
        // ArrayIndexOutOfBoundsException.
        String imageUrl = urls[0];
        return downloadBitmap(imageUrl);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // A cancelled task clears the image instead of showing a late result.
        if (isCancelled()) {
            bitmap = null;
        }

        if (imageViewReference != null) {
            ImageView imageView = imageViewReference.get();
            if (imageView != null) {
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                } else {
                    imageView.setImageDrawable(null); // Se non c'è immagine, imposta null
                }
            }
        }
    }

    private Bitmap downloadBitmap(String imageUrl) {
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(imageUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            int statusCode = urlConnection.getResponseCode();
            // Any status other than 200, a stream that cannot be decoded, or any exception ends in
            // a null result, which onPostExecute turns into an empty view.
            if (statusCode == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = urlConnection.getInputStream();
                if (inputStream != null) {
                    return BitmapFactory.decodeStream(inputStream);
                }
            }
        } catch (Exception e) {
            Log.w("ImageDownloader", "Error durante il download da " + imageUrl);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return null;
    }
}
