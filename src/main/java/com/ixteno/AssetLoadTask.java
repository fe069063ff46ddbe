package com.ixteno;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the tags of an audio file shipped as an asset: its ID3v2 tag, or else the ID3v1 tag at
 * its end.
 */
final class AssetLoadTask extends InfoTask<AssetFileDescriptor> {

    private final TrackInfoCallback callback;

    AssetLoadTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... descriptors) {
        try (InputStream in = descriptors[0].createInputStream()) {
            return TrackInfo.read(in, descriptors[0].getLength());
        }
        catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        callback.onTrackInfo((TrackInfo) result);
    }
}
