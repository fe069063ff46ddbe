/*
 * A Runnable that shows track info built only from the AudioItem. It closes dialog 3, cancels the
 * pending info load, clears the display, takes the title and description from the item, leaves the
 * other fields empty, refreshes the view and then opens dialog 2.
 */
package com.ixteno;

final class Audio516698_TrackInfoFallback implements Runnable {

    final Audio516698 audio;

    final AudioItem item;

    Audio516698_TrackInfoFallback(Audio516698 audio, AudioItem item) {

        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {

        audio.removeDialog(3);

        audio.cancelTrackInfoLoad();

        audio.resetTrackInfoDisplay();

        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        audio.updateTrackInfoView();

        audio.showingTrackInfo = true;

        audio.showDialog(2);
    }
}
