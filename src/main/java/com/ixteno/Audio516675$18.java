package com.ixteno;

/**
 * Shows the track-info dialog with only the item's title and description and no fetched details.
 */
final class Audio516675$18 implements Runnable {
    final Audio516675 activity;
    final AudioItem val$playItem;

    Audio516675$18(Audio516675 audio516675, AudioItem audioItem) {
        activity = audio516675;
        val$playItem = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.hideAllDialogs();
        // Unlike the callback version, the notification here is updated before the fields are set.
        activity.updateNotification();
        activity.trackInfoTitle = val$playItem.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = val$playItem.description;
        activity.updateDialogFields();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
