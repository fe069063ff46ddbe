/*
 * Callback that fills and shows the track-info dialog when a lookup returns. It closes the
 * progress dialog and stops the lookup, then takes the title and description from the item and the
 * artist, album and year from the result.
 */
package com.ixteno;

final class Audio516675_TrackInfoReceiver implements TrackInfoCallback {
    final Audio516675 activity;
    final AudioItem item;

    Audio516675_TrackInfoReceiver(Audio516675 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(Audio516675.DIALOG_GETTING_TRACK_INFO);
        activity.stopTrackInfoLookup();
        activity.trackInfoTitle = item.title;
        // A null result leaves artist, album and year empty, so the dialog matches the fallback
        // runnable's output.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateDialogFields();
        activity.showingTrackInfo = true;
        // Here the reset follows updateDialogFields, the reverse of the fallback runnable's order.
        activity.resetTrackInfoDialog();
        activity.showDialog(Audio516675.DIALOG_TRACK_INFO);
    }
}
