/*
 * Fills and shows the track info dialog once a TrackInfo arrives. It removes dialog 3 and stops
 * the lookup, takes the title and description from the item and the artist, album and year from
 * info, then shows dialog 2.
 */
package com.ixteno;

final class TrackInfoReceiver implements TrackInfoCallback {

    final Audio516697 audio;
    final AudioItem item;

    TrackInfoReceiver(Audio516697 audio, AudioItem item) {

        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {

        audio.removeDialog(3);
        audio.stopTrackInfoLookup();
        audio.trackInfoTitle = item.title;
        // A null info still opens the dialog, with artist, album and year left blank.
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        // Unlike TrackInfoFallback, the dialog is reset after the views are updated rather than
        // before.
        audio.resetTrackInfoDialog();
        audio.showDialog(2);
    }
}
