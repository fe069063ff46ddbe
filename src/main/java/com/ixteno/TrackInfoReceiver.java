package com.ixteno;

/**
 * Fills the track info fields from a lookup result and shows dialog 2 in place of dialog 3.
 */
final class TrackInfoReceiver implements TrackInfoCallback {

    final Audio516697 audio;
    final AudioItem item;

    TrackInfoReceiver(Audio516697 audio, AudioItem audioitem) {

        this.audio = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {

        audio.removeDialog(3);
        audio.stopTrackInfoLookup();
        audio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year left empty.
        if (trackinfo != null) {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The lookup result carries no Shoutcast text, so that field is always cleared.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.resetTrackInfoDialog();
        audio.showDialog(2);
    }
}
