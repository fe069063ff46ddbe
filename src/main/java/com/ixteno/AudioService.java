/*
 * Plays one playlist at a time with a MediaPlayer, driven by start intents carrying the PLAY,
 * PAUSE, STOP, PREV and NEXT actions and by calls from bound screens. A play request for a list it
 * does not hold fires that list's load PendingIntent and parks the id and index. The managers
 * later hand the read list to the static onPlaylistLoaded, which posts it to the main thread,
 * where takeLoaded adopts it and starts playing. Each track goes through playCurrent, which
 * releases the old player, builds a new one and prepares it asynchronously; onPrepared seeks and
 * starts, onCompletion advances the list, and onError stops and reports. Every state change passes
 * through setState, which mirrors the state into the playlist, broadcasts it locally and enters or
 * leaves the foreground.
 */
package com.ixteno;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist with the platform MediaPlayer. Screens bind to it to hand it their playlist and
 * read its state, and start it with its actions to play, pause, stop and move through the list. It
 * tells them what it does with local broadcasts, and shows a notification while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Preparing lasts from prepareAsync until onPrepared; only Playing and Paused mean the player
     * holds a ready track, which hasCurrentTrack and the position getters rely on.
     */
    enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    /**
     * Handled by onStartCommand; bound screens read them through the get...Action methods at the
     * end, as the constants are private.
     */
    private static final String ACTION_PLAY = "com.ixteno.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.ixteno.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.ixteno.audio.action.STOP";
    private static final String ACTION_PREV = "com.ixteno.audio.action.PREV";
    private static final String ACTION_NEXT = "com.ixteno.audio.action.NEXT";
    /**
     * Extras of a PLAY intent: the track to play (absent means -1), the list it belongs to, and a
     * PendingIntent that makes that list's manager load it.
     */
    private static final String EXTRA_TRACK_INDEX = "com.ixteno.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = "com.ixteno.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.ixteno.extra.PLAYLIST_LOAD_INTENT";
    /**
     * The channel is created in onCreate and used by the ongoing notification while playing.
     */
    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 1;

    /** The running service, which the playlist managers' calls reach on the main thread. */
    private static AudioService instance;
    /**
     * Lists delivered from manager threads are posted here so they are applied on the main thread,
     * where the lifecycle callbacks also run.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Where the next track played starts, in ms. */
    int playlistPosition;
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * Rebuilt for each track by playCurrent and set to null by release.
     */
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * When set, setPlaylist starts the handed list at once.
     */
    private boolean autoPlay;
    /**
     * Id and index of a list whose load play requested and is still awaited; takeLoaded clears the
     * id once the matching list arrives.
     */
    private String pendingPlaylistId;
    private int pendingIndex;
    private LocalBroadcastManager broadcaster;

    /** A manager read a list from its file (called on the manager's thread). */
    static void onPlaylistLoaded(final Playlist loaded) {
        // The instance is read inside the posted runnable, so a list arriving after onDestroy is
        // dropped.
        mainHandler.post(new Runnable() {
            public void run() {
                if (instance != null && loaded != null)
                    instance.takeLoaded(loaded);
            }
        });
    }

    /**
     * A manager expanded a list into a new one (called on the manager's thread); the service takes
     * it as it takes a loaded list.
     */
    static void onPlaylistExpanded(final Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so lists posted by onPlaylistLoaded can reach this service.
        instance = this;
        broadcaster = LocalBroadcastManager.getInstance(this);

        // Notification channels exist only from API 26; IMPORTANCE_LOW keeps the playback
        // notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.audio_player), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        // With instance cleared, a list still queued on the main thread finds no service and is
        // ignored.
        release();
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or unknown action does nothing; START_NOT_STICKY means the system does not
        // recreate the service just to redeliver a null intent.
        String action = intent != null ? intent.getAction() : null;

        if (ACTION_PLAY.equals(action)) {
            play(intent);
        }
        else if (ACTION_PAUSE.equals(action)) {
            // A pause while Preparing or Stopped is ignored, so a track still preparing starts
            // anyway in onPrepared.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        }
        else if (ACTION_STOP.equals(action)) {
            stop();
        }
        else if (ACTION_PREV.equals(action)) {
            // When previous or next returns false, the current playback is left as it is.
            if (playlist != null && playlist.previous())
                playCurrent();
        }
        else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL))
                playCurrent();
        }

        return START_NOT_STICKY;
    }

    /**
     * Plays the track at TRACK_INDEX, or resumes the paused one. A list the service does not hold
     * (PLAYLIST_ID) is loaded first through PLAYLIST_LOAD_INTENT, and played once its manager has
     * read it.
     */
    private void play(Intent intent) {
        // Example: PLAYLIST_ID of the held list with TRACK_INDEX 3 plays track 3; with no
        // TRACK_INDEX the index is -1, which resumes a paused track.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);

        // A different id, or no list held yet, means the list must be loaded first; the id and
        // index are parked for takeLoaded and nothing plays now.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.playlistId))) {
            pendingPlaylistId = playlistId;
            pendingIndex = index;
            PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);

            try {
                // Without a load intent the id stays parked, so a list with that id handed in
                // later is still taken.
                if (load != null)
                    load.send();
            }
            catch (PendingIntent.CanceledException e) {
                // A cancelled load will never deliver, so the parked id is dropped.
                pendingPlaylistId = null;
            }

            return;
        }

        // Here the id was null or named the held list; with no list held there is nothing to play.
        if (playlist == null)
            return;

        // A paused track continues from its place when no index or its own index is asked for,
        // instead of being prepared again.
        if (state == PlaybackState.Paused && (index == -1 || playlist.isCurrentIndex(index))) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }

        // A valid given index is selected; otherwise a valid current index is kept, else
        // next(MANUAL) asks the list to pick one, and playCurrent stops if no current item
        // results.
        if (playlist.isValidIndex(index))
            playlist.setCurrentIndex(index);
        else if (!playlist.isValidIndex(playlist.getCurrentIndex()))
            playlist.next(Playlist.AdvanceReason.MANUAL);

        playCurrent();
    }

    private void takeLoaded(Playlist loaded) {
        // A list awaited by play replaces whatever list was held and plays at the parked index.
        if (loaded.playlistId != null && loaded.playlistId.equals(pendingPlaylistId)) {
            pendingPlaylistId = null;
            playlist = loaded;

            if (loaded.isValidIndex(pendingIndex))
                loaded.setCurrentIndex(pendingIndex);

            playCurrent();
        }
        else if (state == PlaybackState.Stopped && loaded.isSamePlaylist(playlist)) {
            playlist = loaded;
        }
    }

    /** Prepares the list's current track, and plays it once prepared. */
    private void playCurrent() {
        // The previous player is released first, so only one MediaPlayer exists at a time.
        release();
        currentItem = playlist.getCurrentItem();

        // A list with no current item ends playback rather than leaving the service in Preparing.
        if (currentItem == null) {
            stop();
            return;
        }

        player = new MediaPlayer();
        // The stream type is set before prepare, as MediaPlayer honours it only before preparing.
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // The service itself listens, so onPrepared, onCompletion and onError all act on this
        // player.
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);

        try {
            if (currentItem.isAsset()) {
                // Asset tracks live under the list's folder: folder "music" and url "a.mp3" open
                // "music/a.mp3"; a null or empty folder uses the url alone.
                String folder = playlist.folder;
                String path = folder != null && !folder.isEmpty() ? folder + "/" + currentItem.url : currentItem.url;
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                // The player reads only the asset's stretch given by offset and length, and the
                // descriptor can be closed once the data source is set.
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                descriptor.close();
            }
            else {
                player.setDataSource(currentItem.url);
            }

            // The state and track broadcasts go out before prepareAsync, so screens show the new
            // title while it prepares.
            setState(PlaybackState.Preparing);
            broadcast(new Intent("com.ixteno.broadcast.TRACK_CHANGED"));
            broadcast(new Intent("com.ixteno.broadcast.NOW_PLAYING_TEXT_CHANGED")
                    .putExtra("com.ixteno.extra.NOW_PLAYING_TEXT", getNowPlayingText()));
            // Preparation runs in the background; onPrepared or onError follows.
            player.prepareAsync();
        }
        catch (IOException | RuntimeException e) {
            // A bad asset path or data source, or a player in the wrong state, stops playback and
            // broadcasts an error naming the track.
            fail(currentItem);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // A saved start position is used once: 30000 seeks 30 s into this track, then it is reset
        // so the next track starts at 0.
        if (playlistPosition > 0)
            mediaPlayer.seekTo(playlistPosition);

        playlistPosition = 0;
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    /** At a track's end the list moves on as its repeat and shuffle modes say, or playing stops. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED))
            playCurrent();
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        fail(currentItem);
        return true;
    }

    private void fail(AudioItem item) {
        // stop clears currentItem, so the title comes from the item passed in; an untitled track
        // is named by its url.
        stop();
        String title = item.title != null && !item.title.isEmpty() ? item.title : item.url;
        broadcast(new Intent("com.ixteno.broadcast.ERROR")
                .putExtra("com.ixteno.extra.ERROR_MESSAGE", getString(R.string.unable_to_play_track, title)));
    }

    private void stop() {
        release();
        // With no current item, getNowPlayingText and isStreaming report no track.
        currentItem = null;
        setState(PlaybackState.Stopped);
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;

        if (playlist != null)
            playlist.playerState = newState;

        // PLAYER_TYPE carries PlayerType.STREAM's ordinal, so receivers must read it against the
        // same enum order.
        broadcast(new Intent("com.ixteno.broadcast.STATE_CHANGED")
                .putExtra("com.ixteno.extra.STATE", newState.name())
                .putExtra("com.ixteno.extra.PLAYER_TYPE", PlayerType.STREAM.ordinal()));

        // Only Playing keeps the service in the foreground; stopForeground(true) also removes the
        // notification in every other state.
        if (newState == PlaybackState.Playing)
            startForeground(NOTIFICATION_ID, buildNotification());
        else
            stopForeground(true);
    }

    /** Shows what plays; a tap opens the screen whose list it is. */
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_audio)
                .setContentTitle(getNowPlayingText())
                .setContentText(getString(R.string.app_name))
                .setOngoing(true);

        // A tap opens the activity whose class name is the list's id, marked fromNotification;
        // FLAG_IMMUTABLE is required for PendingIntents from API 31.
        if (playlist.playlistId != null) {
            Intent open = new Intent().setClassName(this, playlist.playlistId).putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }

        return builder.build();
    }

    private void broadcast(Intent intent) {
        // With CATEGORY_DEFAULT added, only receivers whose filters list that category will match
        // these broadcasts.
        broadcaster.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    PlaybackState getState() {
        return state;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    /** Takes the list to play; with auto-play on, its current track starts. */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;

        if (autoPlay && playlist != null) {
            // A held current index is kept when valid; otherwise the list picks a track before
            // playCurrent.
            if (!playlist.isValidIndex(playlist.getCurrentIndex()))
                playlist.next(Playlist.AdvanceReason.MANUAL);

            playCurrent();
        }
    }

    void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /** Position in the track in ms, or -1 when no track is ready. */
    int getPosition() {
        // Guarded by state so the MediaPlayer is never queried while preparing or after release.
        return hasCurrentTrack() ? player.getCurrentPosition() : -1;
    }

    /** Length of the track in ms, or -1 when no track is ready. */
    int getDuration() {
        return hasCurrentTrack() ? player.getDuration() : -1;
    }

    /** Whether a track is ready: playing or paused. */
    boolean hasCurrentTrack() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    boolean isPreparing() {
        return state == PlaybackState.Preparing;
    }

    boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Whether a track is being prepared or played. */
    boolean isActive() {
        return state == PlaybackState.Preparing || state == PlaybackState.Playing;
    }

    /** Whether the track comes over the network. */
    boolean isStreaming() {
        // Every kind but ASSET counts, live streams included.
        return currentItem != null && !currentItem.isAsset();
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    String getNowPlayingText() {
        if (currentItem == null)
            return getString(R.string.no_track);

        return currentItem.title != null && !currentItem.title.isEmpty() ? currentItem.title : currentItem.url;
    }

    void seekTo(int position) {
        // Seeks only on a ready track and then tells screens the new position; otherwise the call
        // is ignored.
        if (hasCurrentTrack()) {
            player.seekTo(position);
            broadcast(new Intent("com.ixteno.broadcast.POSITION_CHANGED")
                    .putExtra("com.ixteno.extra.SEEK_POSITION", position));
        }
    }

    /**
     * The mode lives on the list object, so a list that replaces it brings its own mode; with no
     * list the call does nothing.
     */
    void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * These let bound screens build start intents without access to the private constants.
     */
    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getPrevAction() {
        return ACTION_PREV;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }
}
