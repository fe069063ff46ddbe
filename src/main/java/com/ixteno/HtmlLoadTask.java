package com.ixteno;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Reads the ID3v2 tags of a remote audio file from the start of its download.
 */
final class HtmlLoadTask extends InfoTask<String> {

    private final TrackInfoCallback callback;

    HtmlLoadTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(String... urls) {
        try (InputStream in = new URL(urls[0]).openStream()) {
            return TrackInfo.read(in, -1);
        }
        catch (IOException e) {
            // A failed read yields null, which onPostExecute hands to the callback as a null
            // TrackInfo.
            return null;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        callback.onTrackInfo((TrackInfo) result);
    }
}
