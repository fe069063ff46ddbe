/*
 * Runnable that shows the track-info dialog using only the item's own title and description. It
 * first closes the progress dialog and stops the lookup, and it leaves artist, album, year and the
 * shoutcast field empty.
 */
package com.ixteno;

final class Audio516675_TrackInfoFallback implements Runnable {
    final Audio516675 activity;
    final AudioItem item;

    Audio516675_TrackInfoFallback(Audio516675 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio516675.DIALOG_GETTING_TRACK_INFO);
        activity.stopTrackInfoLookup();
        // Unlike the callback version, the scroll position here is reset before the fields are set.
        activity.resetTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateDialogFields();
        // The showing flag is set before showDialog, as in the callback version.
        activity.showingTrackInfo = true;
        activity.showDialog(Audio516675.DIALOG_TRACK_INFO);
    }
}
