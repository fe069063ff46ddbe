/*
 * Receives a TrackInfo result and shows it in dialog 2. It closes dialog 3 and cancels the pending
 * load. The title and description come from the item, while the artist, album and year come from
 * the info. All three of those become empty strings when the info is null, and the shoutcast field
 * is always cleared.
 */
package com.ixteno;

final class Audio516698_TrackInfoReceiver implements TrackInfoCallback {

    final Audio516698 audio;

    final AudioItem item;

    Audio516698_TrackInfoReceiver(Audio516698 audio, AudioItem item) {

        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {

        audio.removeDialog(3);

        audio.cancelTrackInfoLoad();

        audio.trackInfoTitle = item.title;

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

        audio.updateTrackInfoView();

        audio.showingTrackInfo = true;
        audio.resetTrackInfoDisplay();

        audio.showDialog(2);
    }
}
