/*
 * Fills the track info dialog from a TrackInfo result, taking title and description from the item
 * and artist, album and year from the result, then shows it.
 */
package com.ixteno;

final class Audio516696_TrackInfoReceiver
implements TrackInfoCallback {
    final Audio516696 audio;
    final AudioItem item;

    Audio516696_TrackInfoReceiver(Audio516696 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(Audio516696.DIALOG_GETTING_TRACK_INFO);
        this.audio.clearTrackInfo();
        this.audio.trackInfoTitle = this.item.title;
        // A null result still shows the dialog, with artist, album and year blank; the shoutcast
        // field is blank in both cases.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateTrackInfoViews();
        this.audio.showingTrackInfo = true;
        // Here prepareTrackInfo runs after the views are updated, just before the dialog is shown.
        this.audio.prepareTrackInfo();
        this.audio.showDialog(Audio516696.DIALOG_TRACK_INFO);
    }
}
