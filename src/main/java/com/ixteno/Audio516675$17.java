package com.ixteno;

/**
 * Fills the track-info dialog fields for one item once its track info arrives.
 */
final class Audio516675$17 implements TrackInfoCallback {
    final Audio516675 activity;
    final AudioItem val$playItem;

    Audio516675$17(Audio516675 audio516675, AudioItem audioItem) {
        activity = audio516675;
        val$playItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown with the new fields.
        activity.removeDialog(3);
        activity.hideAllDialogs();
        activity.trackInfoTitle = val$playItem.title;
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
        activity.trackInfoDescription = val$playItem.description;
        activity.updateDialogFields();
        activity.showingTrackInfo = true;
        activity.updateNotification();
        activity.showDialog(2);
    }
}
