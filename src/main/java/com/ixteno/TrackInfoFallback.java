/*
 * Shows track info built from the item alone, used in place of a lookup result: artist, album,
 * year and shoutcast are blanked, and the title and description come from the item.
 */
package com.ixteno;

final class TrackInfoFallback implements Runnable {

    final Audio516697 audio;
    final AudioItem item;

    TrackInfoFallback(Audio516697 audio, AudioItem item) {

        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {

        audio.removeDialog(3);
        // Stops the lookup before filling the fields, then dialog 2 replaces dialog 3.
        audio.stopTrackInfoLookup();
        audio.resetTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
