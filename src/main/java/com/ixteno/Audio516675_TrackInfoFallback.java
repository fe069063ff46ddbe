package com.ixteno;

/**
 * Shows the track-info dialog with only the item's title and description and no fetched details.
 */
final class Audio516675_TrackInfoFallback implements Runnable {
    final Audio516675 activity;
    final AudioItem item;

    Audio516675_TrackInfoFallback(Audio516675 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.hideAllDialogs();
        // Unlike the callback version, the notification here is updated before the fields are set.
        activity.updateNotification();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateDialogFields();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
