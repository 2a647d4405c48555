/*
 * Fires ad tracking requests. Given an ad bundle, it sends one background HTTP GET per impression
 * tracking URI and logs only the response code or the failure.
 */
package com.brivalor.widget.ads;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import com.brivalor.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Static helpers only; being abstract, the class cannot be instantiated.
 */
abstract class AdsUtil {

    /**
     * A null bundle, a missing "AdImpressionBundleArrayList" list or a missing "TrackingUri" entry
     * is skipped without error; each URI that is present gets its own task.
     */
    public static void notifyImpression(Bundle adBundle) {
        if (adBundle != null) {
            ArrayList<Bundle> adImpressionList = adBundle.getParcelableArrayList("AdImpressionBundleArrayList");
            if (adImpressionList != null) {
                for (Bundle bundle : adImpressionList) {
                    Uri impressionUri = bundle.getParcelable("TrackingUri");
                    trackAsync(impressionUri);
                }
            }
        }
    }

    public static void trackAsync(Uri uri) {
        if (uri != null) {
            // Each call starts a new AsyncTask, so the request runs off the calling thread.
            new TrackingUriTask().execute(uri);
        }
    }

    private static class TrackingUriTask extends AsyncTask<Uri, Void, Void> {
        @Override
        protected Void doInBackground(Uri... uri) {
            // Only the first URI is used; trackAsync always passes exactly one.
            downloadUrl(uri[0].toString());
            return null;
        }

        private void downloadUrl(String urlStr) {
            HttpURLConnection conn = null;
            try {
                URL url = new URL(urlStr);
                conn = (HttpURLConnection) url.openConnection();
                // Timeouts are 15 s to connect and 10 s for each read, so a stalled server ends
                // the task with an IOException, which is only logged.
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                conn.connect();

                // The response body is never read; asking for the status code completes the
                // request.
                int response = conn.getResponseCode();
                Log.d("Ads", "Ad tracking response: " + response);
            } catch (IOException e) {
                Log.e("Ads", "Tracking failed: " + urlStr + " Exception:" + e);
            } finally {
                if (conn != null) {
                    // Runs on success and failure alike, releasing the connection.
                    conn.disconnect();
                }
            }
        }
    }
}
