/*
 * Shows the track info dialog using only the item's own title and description, with the artist,
 * album, year and shoutcast fields left blank.
 */
package com.ixteno;

final class Audio516692_TrackInfoFallback
implements Runnable {
    final Audio516692 audio;
    final AudioItem item;

    Audio516692_TrackInfoFallback(Audio516692 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // The progress dialog is removed first so the info dialog replaces it, and
        // showingTrackInfo is set just before the dialog is shown.
        this.audio.removeDialog(Audio516692.DIALOG_GETTING_TRACK_INFO);
        this.audio.clearTrackInfo();
        this.audio.prepareTrackInfo();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateTrackInfoViews();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(Audio516692.DIALOG_TRACK_INFO);
    }
}
