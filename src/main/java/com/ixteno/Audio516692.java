/*
 * Runs an audio player screen that shows a playlist in a RecyclerView and drives a bound
 * AudioService with play, pause, stop, previous and next intents, mirroring its state on a seek
 * bar, time labels and play/pause buttons. A playlist manager service loads, expands and saves the
 * playlist, passing it through a static shared slot and reporting back by local broadcast. Both
 * services are bound in onStart and unbound in onStop. Most UI updates go through
 * isPlaylistActive, so the player controls reflect the service only while it holds this screen's
 * playlist. Shuffle and repeat modes persist in shared preferences.
 */
package com.ixteno;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the player buttons and as the item-click and context-menu
 * listener for PlaylistAdapter rows; refreshPlaylistView passes this activity to the adapter for
 * each of those roles.
 */
public class Audio516692 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * -1 means no accent color yet; onCreate then replaces it with
     * AdTypeResolver.defaultAccentColor. The value is also passed to AdTypeResolver.getAppName
     * when share text falls back to the app name.
     */
    int accentColor = -1;

    private static boolean enabled = true;

    /**
     * Returns the event name used by the analytics system for this activity type.
     */
    private static String analyticsEventName() {
            // Lowercases the type name and appends the suffix, so the result is "audio_event".
            return "Audio".toLowerCase() + "_event";
    }

    // ****************************************
    //region Activity overrides
    // ****************************************
    @Override
    protected String getActivityTitleForAnalytics() {
            // Reads the title from the same string resource that onCreate passes to
            // setToolbarTitle, so the analytics title and the toolbar title stay the same.
            return getString(R.string.Audio516692_activity_title);
    }

    /**
     * Maps a RingtoneManager type to the localized label that startSetRingtone puts into its error
     * toasts. Any type other than ringtone, notification or alarm throws IllegalArgumentException,
     * so callers must pass one of those three.
     */
    private String getSoundTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
            // Matches the word that analyticsEventName lowercases, so both analytics names refer
            // to the same type.
            return "Audio";
    }

    /**
     * This and the next three overrides answer fixed base-class questions: no custom window color
     * handling, not a detail screen, toolbar shown, and the audio_main layout as content.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        // onCreate later calls trackList.setHasFixedSize without a null check, so this layout must
        // contain the R.id.recycler view. The music_controls stub is optional.
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered on the local broadcast manager in onStart for state, position, now-playing text,
     * track change and error actions, and unregistered in onStop. It reacts only while the service
     * is playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts from a service that plays some other playlist must not overwrite this
            // screen's seek bar or title, so they are dropped here before any branch runs.
            if (! isPlaylistActive())
                return;

            if ("com.ixteno.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.ixteno.extra.STATE");
                // Enum.valueOf throws if the extra is missing or names no PlaybackState constant,
                // so the service must send an exact constant name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Playing:
                        // updatePlayerUi rereads duration and position and reschedules
                        // progressUpdater. stopBlink makes the time label steadily visible again
                        // after a pause.
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Preparing:
                        if (audioService != null) {
                            // The new track's title is shown while it prepares. The seek bar and
                            // elapsed time are reset to zero because the previous track's position
                            // no longer applies.
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop sets seekBar to null, so a Stopped broadcast received after a
                        // restart must look the view up again before resetting it.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // A stopped player clears the track title but keeps the no-track message
                        // if that is what is already shown. statusText holds the last text passed
                        // to setTrackTitle.
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused starts the blink timer, whose runnable toggles the elapsed-time
                        // label each tick. Playing, Preparing and Stopped cancel it through
                        // stopBlink.
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;
                }
                // Every state change re-binds all rows so the adapter can redraw per-track state.
                // This relies on trackList having been set in onCreate.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixteno.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position comes in the same units that updatePlayerUi uses for
                    // seekBar.setMax with getDuration. A missing extra resets the bar to 0.
                    int seekPosition = intent.getIntExtra("com.ixteno.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.ixteno.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.ixteno.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows the no-track message. If the service is stopped and
                // the title is not already that message, the title is blanked. For example, text
                // "Song" while stopped with "Song" showing gives "".
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.ixteno.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ixteno.broadcast.ERROR".equals(action)) {
                // Only a non-null error message replaces the title. A null message leaves the
                // current title as it is.
                String message = intent.getStringExtra("com.ixteno.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Declared with an empty onReceive; this class's code never registers it.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the two SetRingtoneService result actions and unregistered in
     * onStop. Neither action changes the screen here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixteno.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ixteno.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the outcome of the LOAD, EXPAND and SAVE requests that loadPlaylist, expandPlaylist
     * and savePlaylist send to the playlist manager service. It is registered in onStart and
     * unregistered in onStop.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean updatePlayer;
            String action = intent.getAction();
            // A saved playlist was found. updatePlayer must be computed before playlist is
            // reassigned, because it compares the service's playlist with the one this screen
            // showed before: it is true when the service has none or holds that same playlist.
            if ("com.ixteno.Audio516692.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // We found a saved playlist.
                updatePlayer = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                // Modes are read before the swap so the loaded playlist gets the user's current
                // modes, not the ones it was saved with.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Takes the playlist from the static slot that setSharedPlaylist fills. A null
                // slot leaves the current playlist and UI untouched, and the broadcast is ignored.
                Playlist newPlaylist = Audio516692_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // May copy the service's current index and player state into the new playlist,
                    // and hands it to the service when it matches. The later setPlaylist under
                    // updatePlayer covers the case where the service had no playlist.
                    adoptServicePlaylistState(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the loaded playlist, now carrying the current modes, back through the
                    // manager's SAVE action.
                    savePlaylist();
                    if (updatePlayer) {
                        audioService.setPlaylist(playlist);
                        // Every hand-off to the service in this class sets playlistPosition to 0
                        // right after setPlaylist. New hand-offs follow the same order.
                        audioService.playlistPosition = 0;
                    }
                    updatePlayerUi();
                    // After the swap, the blinking elapsed-time label is resumed if the service is
                    // paused on this playlist, as the Paused branch of AudioServiceReceiver does.
                    if (audioService != null && isPlaylistActive() &&
                            audioService.getState() == AudioService.PlaybackState.Paused &&
                            blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            } else if ("com.ixteno.Audio516692.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // We did not find a saved playlist, so expand the playlist.
                expandPlaylist();
            } else if ("com.ixteno.Audio516692.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handles an expansion result with the same swap as the loaded branch. It differs
                // in not calling savePlaylist, because the EXPAND request already set
                // SAVE_AFTER_EXPANDING, and in not calling updatePlayerUi.
                updatePlayer = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio516692_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adoptServicePlaylistState(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (updatePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistPosition = 0;
                    }
                }

                // The refresh spinner started by expandPlaylist is ended even when the shared slot
                // was empty.
                hideRefreshProgress();
            } else if ("com.ixteno.Audio516692.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ixteno.Audio516692.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A missing status extra makes the error broadcast a no-op.
                String statusString = intent.getStringExtra("com.ixteno.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws if the status string names no PlaylistStatus constant. Only
                    // ERROR_EXPANDING has an effect, and it ends the refresh spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // ****************************************
    //endregion Activity overrides
    // ****************************************

    // ****************************************
    //region Service control and related data
    // ****************************************
    private AudioService audioService;
    /**
     * serviceBound is set by playerConnection once the service connects. bindRequested is set as
     * soon as bindService is called. onStop unbinds when either is true and then clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Only cleared in cacheConnection.onServiceDisconnected.
     */
    private CacheBinding connectionHolder;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Started once per cache-service connection and cancelled and dropped in onStop, so a finished
     * run cannot refresh a stopped screen.
     */
    private CacheStatusTask cacheSyncTask;

    /**
     * Each receiver is created and registered in onStart only when its field is null, and onStop
     * unregisters it and sets the field back to null, so registration happens at most once per
     * start.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;

    /**
     * On connect, the service reference is stored, the player UI is redrawn, and the service's
     * playlist and this screen's playlist are reconciled. Any autoplay request that was waiting
     * for the connection then starts.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service comes from a reference held by the binder. audioService is null-checked
            // below in case that reference yields nothing.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updatePlayerUi();
            if (audioService != null && isPlaylistActive() &&
                    audioService.getState() == AudioService.PlaybackState.Paused &&
                    blinkTimer != null) {
                blinkTimer.start();
            }

            // If the service already has a non-empty playlist equal to this one, the service's
            // instance is adopted so the index and state are shared. A non-empty but different
            // service playlist is left alone. An empty or missing one is replaced with this
            // screen's playlist.
            if (playlist != null && audioService != null) {
                Playlist newPlaylist = audioService.getPlaylist();
                if (newPlaylist != null && newPlaylist.size() != 0) {
                    // The service already has a matching playlist: use the service's one in the UI.
                    if (playlist.isSamePlaylist(newPlaylist)) {
                        playlist = newPlaylist;
                        audioService.playlistPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(newPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playlistPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // autoPlayTrack, read from the launch intent, wins over playFirstPending. Both are
                // consumed here so the autoplay happens once per connection.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrackAt(0);
                    playFirstPending = false;
                }
            }
            // Indicators are refreshed on every connect, because getShuffleMode and getRepeatMode
            // can fall back to the service's modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Selects the shared cache file, hands the screen-specific cache file to mergeAndDelete,
        // then starts a CacheStatusTask that reconciles cache entries with this playlist. The task
        // keeps a reference to this activity in its activity field.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // setCurrentFile runs before mergeAndDelete, so the shared file is already selected
            // when the screen-specific file is processed.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio516692_cache.dat");
            cacheSyncTask = new CacheStatusTask();
            cacheSyncTask.activity = Audio516692.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            connectionHolder = null;
        }
    };

    private LocalBroadcastManager broadcastManager;

    /**
     * Asks the playlist manager service to read the saved playlist file if it is no older than the
     * given age. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. onCreate passes 0
     * or DateUtils.DAY_IN_MILLIS (86,400,000 ms).
     */
    private void loadPlaylist(long maxCacheAgeMilliseconds) {
        // Start loading the saved playlist.
        Intent intent = new Intent("com.ixteno.Audio516692.PlaylistManager.action.LOAD", null,
                this, Audio516692_PlaylistManager.class);
        intent.putExtra("com.ixteno.PlaylistManager.extra.FILENAME",
                "Audio516692_playlist.json");
        intent.putExtra("com.ixteno.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxCacheAgeMilliseconds);
        startService(intent);
    }

    /**
     * Builds the new playlist's settings with an expander and puts the result in the manager's
     * shared slot. It then sends EXPAND with the track resource arrays as extras and shows the
     * refresh spinner. The answer arrives as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        // Start expanding the playlist.
        Intent intent = new Intent("com.ixteno.Audio516692.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio516692_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.cacheKey = "Audio516692/playlist_1";
        expander.creationMode = Playlist.CreationMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        // Unlike the expander in onCreate, this one gets no withResources call; the manager
        // receives the track arrays through the extras below.
        Audio516692_PlaylistManager.setSharedPlaylist(expander.build());
        intent.putExtra("com.ixteno.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio516692_track_files);
        intent.putExtra("com.ixteno.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio516692_track_titles);
        intent.putExtra("com.ixteno.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio516692_track_descriptions);
        intent.putExtra("com.ixteno.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio516692_track_types);
        intent.putExtra("com.ixteno.PlaylistManager.extra.FILENAME",
                "Audio516692_playlist.json");
        // Tells the manager to save after expanding, which is why the PLAYLIST_EXPANDED branch
        // does not call savePlaylist itself.
        intent.putExtra("com.ixteno.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * The current playlist must be placed in the shared slot before SAVE is sent, because the
     * intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixteno.Audio516692.PlaylistManager.action.SAVE", null, this,
                Audio516692_PlaylistManager.class);
        intent.putExtra("com.ixteno.PlaylistManager.extra.FILENAME",
                "Audio516692_playlist.json");
        Audio516692_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Carries the service's current track and player state over to a newly loaded playlist
     * that matches the service's playlist, then hands the playlist to the service.
     */
    private void adoptServicePlaylistState(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                // Shuffle state is reset globally before any index is carried over.
                Playlist.resetShuffle();
                // If the service still holds the playlist this screen showed before the swap,
                // nothing is carried over. Otherwise the new playlist must be the same logical
                // playlist as the service's, or the method returns without handing it to the
                // service.
                if (! servicePlaylist.sameAs(playlist)) {
                    if (! servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is trusted only if the item at that index is
                    // still the item the service is playing. Otherwise the item is looked up in
                    // the new playlist by identity, then by URL. For example, a stale index 3
                    // whose track moved to 5 ends up as 5.
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    if (currentTrack == -1 ||
                            ! AudioItem.areSame(servicePlaylist.getItem(currentTrack),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrack = newPlaylist.indexOf(currentItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    // An index of -1 or one out of range keeps the new playlist's own current
                    // index.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The new playlist takes the service's player state whenever the service has a
                // playlist, even when no index was carried over.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playlistPosition = 0;
        }
    }
    //endregion

    // ****************************************
    //region Permissions and Settings permission
    // ****************************************
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;

    private boolean canWriteSettings() {
        // Before Android M the WRITE_SETTINGS permission is granted at install, so only M and
        // later need the runtime check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                                  String[] permissions, int[] grantResults) {
        // The request code is the context-menu group id (1, 2 or 3) that setSoundAfterPermission
        // passed in, so it maps back to the sound type. Only the first result is checked because a
        // single permission was requested.
        switch (requestCode) {
            case RING_CONTEXT_MENU_ID:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFY_CONTEXT_MENU_ID:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_CONTEXT_MENU_ID:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every request code, including ones handled by the base class.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the system write-settings screen, the flow moves on to the
        // storage-permission step only if access was granted and an action is still pending. A
        // denial drops the pending action.
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST_ID) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundAfterPermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * First step when the app may not write system settings: it stores the pending action and asks
     * for confirmation. OK opens the system screen for this package, and the answer comes back
     * through onActivityResult with WRITE_SETTINGS_PERMISSION_REQUEST_ID.
     */
    private void setSoundAfterWriteSettings(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String messageText = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The URI must name this app's package for the settings screen to show
                        // this app's toggle.
                        intent.setData(Uri.parse("package:com.ixteno"));
                        startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST_ID);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(messageText, listener, cancelListener);
    }

    /**
     * Second step: it needs external-storage write permission before starting SetRingtoneService.
     * A rationale dialog is shown if the user denied the permission earlier. The permission
     * request uses the menu group id as its code, so onRequestPermissionsResult knows which sound
     * type to set.
     */
    private void setSoundAfterPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // If there isn't permission to write to external storage, ask for permission.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Display an explanation if the user has denied permission previously.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String messageText = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio516692.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(messageText, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission is already granted, so the sound is set at once. An unknown request code
            // does nothing, but the pending values are still cleared.
            switch (requestCode) {
                case RING_CONTEXT_MENU_ID:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFY_CONTEXT_MENU_ID:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_CONTEXT_MENU_ID:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }
    //endregion

    // ****************************************
    //region Dialogs, menus, and playlist UI
    // ****************************************
    private static final int RING_CONTEXT_MENU_ID = 1;
    private static final int NOTIFY_CONTEXT_MENU_ID = 2;
    private static final int ALARM_CONTEXT_MENU_ID = 3;
    private static final int SHARE_CONTEXT_MENU_ID = 4;
    private static final int TRACK_INFO_CONTEXT_MENU_ID = 6;

    /**
     * Request code for the write-settings screen. It must differ from the permission codes 1 to 3
     * because onActivityResult tests only this value.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST_ID = 50;

    /**
     * Ids for the showDialog and onCreateDialog mechanism, a separate namespace from the menu
     * group ids above.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * TRACK_LIST_INDEX_KEY, CURRENT_STATE_KEY and CURRENT_TRACK_KEY go into getPreferences; the
     * two mode keys go into the file from getPrefs; the rest are saved-instance Bundle keys.
     * Renaming any of them loses values already stored.
     */
    private static final String TRACK_LIST_INDEX_KEY = "listIndex";
    private static final String CURRENT_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String START_PROGRESS_WHEN_ACTION_READY_KEY =
            "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String SHUFFLE_MODE_PREF_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_PREF_KEY = "REPEAT_MODE";

    /**
     * Launch-intent extra holding a track index to start once both the service and the playlist
     * are ready; -1 means none.
     */
    private static final String AutoPlayTrack =
        "AutoPlayTrack";

    /**
     * Non-null only when onCreateOptionsMenu kept the refresh item because needRefreshAction was
     * set.
     */
    private MenuItem refreshItem;
    /**
     * Remembers that a refresh spinner was requested before the menu item existed.
     * showRefreshProgress clears it once the item is available, and it is saved across recreation.
     */
    private boolean actionProgress;
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is open. It is cleared by the dialog's OK button and its
     * cancel, saved across recreation, and checked by updateTrackInfoViews.
     */
    boolean showingTrackInfo;
    private boolean playlistExpandable;
    /**
     * Consumed together with autoPlayTrack to start the first track once.
     */
    private boolean playFirstPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;
    /**
     * Last text passed to setTrackTitle. Comparing it with the no-track string tells whether a
     * real title is showing, and it is restored after recreation.
     */
    private String statusText;

    private Toast toast = null;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;

    private Playlist playlist;
    private int autoPlayTrack = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Each flag both decides whether its entry appears in the menu and is checked again in
     * onContextItemSelected before the action runs.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    // For storing the change from the default colors and the accent color.
    private int primaryColor = 0xdfffffff;
    /**
     * Starting value until applyThemeColor replaces it. It tints the shuffle and repeat indicators
     * when they are off.
     */
    private int secondaryColor = 0xdfffffff;

    /**
     * Each tick flips the elapsed-time label between visible and invisible, and blinkVisible holds
     * the state for the next tick. It is started for a paused player and stopped through stopBlink
     * and in onDestroy.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = ! blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;
    /**
     * Pulls the position from the service and reschedules itself every 1000 ms only while the
     * service reports playing. A position of -1 is passed to setProgress, which the SeekBar clamps
     * to its minimum, and the label shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if(audioService.isPlaying()){
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Created when the activity is constructed on the main thread, so the runnables it posts touch
     * views and dialogs on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * statusText is updated even when the view cannot be found, so the text still survives
     * recreation. The view is looked up lazily and cached until onStop or playTrackAt sets it to
     * null.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Does nothing until currentTimeView has been looked up. Forcing the label visible prevents a
     * blink tick from leaving it hidden.
     */
    private void stopBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Empty or null messages are ignored. Reusing one Toast lets a quick series of mode toggles
     * replace the text on screen instead of queueing separate toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // A single Toast is reused for every message.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Re-finds the seek bar on every call. With no service or another playlist active, everything
     * resets to an idle look. Otherwise it sets max and position from the service, fills the title
     * only if none is shown, schedules progressUpdater while playing, and attaches the seek
     * listener.
     */
    private void updatePlayerUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || ! isPlaylistActive()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            seekBar.setEnabled(true);
            if (audioService.hasCurrentTrack()) {
                seekBar.setMax(audioService.getDuration());
                // playTrackAt sets titleView to null, which makes this condition refresh the title
                // after a new track is chosen. A title already set by a broadcast is otherwise
                // kept.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekTime = audioService.getPosition();
                if (seekTime != -1) {
                    seekBar.setProgress(seekTime);
                    setCurrentTimeText(TimeFormatter.format(seekTime));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int totalTime = audioService.getDuration();
                if (totalTime != -1) {
                    setTotalTimeText(TimeFormatter.format(totalTime));
                } else {
                    setTotalTimeText("0:00");
                }
                if(audioService.isPlaying()){
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // The listener is attached again on each call. Only drags made by the user seek, and
            // the service is moved only while it plays this playlist; otherwise only the label
            // changes.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlaylistActive()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Exactly one of play and pause stays visible: pause only when the player is playing and this
     * playlist is the active one. Both views are looked up lazily.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isActive = isPlaying && isPlaylistActive();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isActive) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isActive) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) from a row being removed, are
        // ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(TRACK_INFO_CONTEXT_MENU_ID, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasPhoneFeature()) {
                menu.add(RING_CONTEXT_MENU_ID, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(NOTIFY_CONTEXT_MENU_ID, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(ALARM_CONTEXT_MENU_ID, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(SHARE_CONTEXT_MENU_ID, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // Rows always use a position of 0 or more as the id, so -1 identifies a menu item from
        // elsewhere and goes to the base class.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // Track info stores the track and shows the progress dialog. onPrepareDialog then starts
        // the lookup for infoItem.
        if (groupId == TRACK_INFO_CONTEXT_MENU_ID) {
            if (playlist != null) {
                AudioItem track = playlist.getItem(itemId);
                if (track != null) {
                    infoItem = track;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        // Each sound action first checks write-settings access. With it, the flow goes straight to
        // the storage-permission step; without it, the user is asked to grant it first, and the
        // action resumes in onActivityResult.
        switch (groupId) {
            case RING_CONTEXT_MENU_ID:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundAfterPermission(RING_CONTEXT_MENU_ID, itemId);
                    } else {
                        setSoundAfterWriteSettings(RING_CONTEXT_MENU_ID, itemId);
                    }
                }
                break;
            case NOTIFY_CONTEXT_MENU_ID:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundAfterPermission(NOTIFY_CONTEXT_MENU_ID, itemId);
                    } else {
                        setSoundAfterWriteSettings(NOTIFY_CONTEXT_MENU_ID, itemId);
                    }
                }
                break;
            case ALARM_CONTEXT_MENU_ID:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundAfterPermission(ALARM_CONTEXT_MENU_ID, itemId);
                    } else {
                        setSoundAfterWriteSettings(ALARM_CONTEXT_MENU_ID, itemId);
                    }
                }
                break;
            case SHARE_CONTEXT_MENU_ID:
                if (shareMenuEnabled) {
                    Intent sharingIntent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            String trackName = describeTrack(track);
                            // Falls back to a listening-to line naming the app when describeTrack
                            // yields an empty string.
                            if (trackName.length() == 0) {
                                trackName = getString(R.string.listening_to,
                                        AdTypeResolver.getAppName(this, accentColor));
                            }
                            sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, trackName);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sharingIntent != null) {
                        startActivity(sharingIntent);
                    }
                }
                break;
            // Download-then-play builds a PendingIntent for the service's PLAY action with the row
            // index and playlist id, plus a nested PendingIntent that reloads the playlist file.
            // The cache service fires the play intent after the download. Live or uncacheable
            // tracks are skipped.
            case 11:
                // Download the track into the cache and play it afterwards.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null && track.isCacheable() && ! track.type.isLive()) {
                        // Each PendingIntent gets a fresh request code from RequestCodes.next(),
                        // because the system reuses a PendingIntent whose intent and request code
                        // match an earlier one.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = track.title;
                        Intent playIntent = new Intent("com.ixteno.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.ixteno.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.ixteno.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.ixteno.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.ixteno.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio516692_PlaylistManager.getPrefix());
                        if (title != null && ! title.isEmpty()) {
                            playIntent.putExtra("com.ixteno.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio516692_PlaylistManager.createLoadIntent(this,
                                "Audio516692_playlist.json");
                        playIntent.putExtra("com.ixteno.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode,
                                playIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service takes the request directly; otherwise a
                            // DOWNLOAD intent starts the service with the same play intent as the
                            // autoplay action.
                            if (cacheService != null) {
                                cacheService.startDownload(track.url, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.ixteno.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixteno.extra.FROM_URI", track.url);
                                downloadIntent.putExtra("com.ixteno.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ixteno.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(downloadIntent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Download the track into the cache.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null && track.isCacheable() && ! track.type.isLive()) {
                        // Queued on the bound service, or sent as a DOWNLOAD intent with autoplay
                        // off when the service is not bound.
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("com.ixteno.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ixteno.extra.FROM_URI", track.url);
                            downloadIntent.putExtra("com.ixteno.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.queueDownload(track.url);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it the action is dropped.
                if (playlist != null && cacheService != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        cacheService.cancelDownload(track.url);
                    }
                }
                break;
            // Both groups simply start the row's track.
            case 14:
            case 15:
                playTrackAt(itemId);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause, if this track is the one currently playing.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playlistPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                // Stop, if this track is the one currently playing.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playlistPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                // Go back to the start of the track.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playlistPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.urlAt(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.urlAt(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Delete the cached copy of the track.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        // Deletes through the bound cache service, or with a DELETE intent when
                        // the service is not bound.
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.ixteno.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.ixteno.extra.FROM_URI", track.url);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteItem(track.url);
                        }
                    }
                }
                break;
            default:
                // Unknown groups go to the base class and its result is returned; every handled
                // group returns true below.
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }
    //endregion

    // ****************************************
    //region PlayerUi
    // ****************************************
    private boolean isPlaylistActive() {
        // True only when the service is bound and holds a playlist that isSamePlaylist matches
        // with this one. Most player UI and the service controls are gated by this test.
        return audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The adapter is created once and later calls only swap its playlist. The saved scroll
     * position is then restored. A pending autoplay runs only if the service is stopped, or paused
     * on another playlist. For example, autoPlayTrack 2 while the service plays another playlist
     * does not play, but is still reset to -1.
     */
    private void refreshPlaylistView() {
        if (trackList == null) {
            return;
        }

        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio516692));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        // Autoplay if the service is stopped, or paused on another playlist.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistEquals = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! playlistEquals)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                playFirstPending = false;
            } else if (playFirstPending) {
                boolean playlistEquals = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! playlistEquals)) {
                    playTrackAt(0);
                }
                playFirstPending = false;
            }
        }
    }

    /**
     * Marks the index current, then starts the service's PLAY action with that index after handing
     * over the playlist. It does nothing when the adapter has no item at that position or the
     * service is not bound yet. This relies on trackList being set.
     */
    private void playTrackAt(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem track = adapter != null ? adapter.getItem(position) : null;
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playlistPosition = 0;
            audioService.setAutoPlay(false);
            Intent audioServiceIntent = new Intent(audioService.getPlayAction(), null,
                this, audioService.getClass());
            audioServiceIntent.putExtra("com.ixteno.extra.TRACK_INDEX", position);
            startService(audioServiceIntent);
            // Clearing the cached view makes updatePlayerUi treat the title as missing and fetch
            // the new now-playing text.
            titleView = null;
            if (! serviceBound) {
                // Remember that binding was requested so onStart doesn't bind again.
                bindRequested = true;
                bindService(audioServiceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null)
            return;
        int id = view.getId();
        // Play hands over the playlist and resumes at its current index. 0 is used only when there
        // is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playlistPosition = 0;
                Intent audioServiceIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                audioServiceIntent.putExtra("com.ixteno.extra.TRACK_INDEX", trackIndex);
                audioServiceIntent.putExtra("com.ixteno.extra.PLAYER_TYPE", 0);
                startService(audioServiceIntent);
                analyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent audioServiceIntent = new Intent(audioService.getPauseAction(), null,
                    this, audioService.getClass());
                startService(audioServiceIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent audioServiceIntent = new Intent(audioService.getStopAction(), null,
                    this, audioService.getClass());
                startService(audioServiceIntent);
            }
        } else if (id == R.id.prev) {
            // While another playlist is active, or no service is bound, previous and next only
            // move the local current index and redraw the rows; playback is not touched.
            if (isPlaylistActive()) {
                Intent audioServiceIntent = new Intent(audioService.getPrevAction(), null,
                    this, audioService.getClass());
                startService(audioServiceIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlaylistActive()) {
                Intent audioServiceIntent = new Intent(audioService.getNextAction(), null,
                    this, audioService.getClass());
                startService(audioServiceIntent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE; any other mode switches to SEQUENTIAL.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for each
            // change.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                break;
            }
        }
    }
    //endregion

    // ****************************************
    //region LoadTasks
    // ****************************************
    volatile String lastBadHtml;

    /**
     * True for a non-null URL that differs from lastBadHtml. onPrepareDialog fetches metadata for
     * a live item only when this is true.
     */
    private boolean hasNewHtml(String url) {
        return url != null && ! url.equals(lastBadHtml);
    }

    /**
     * Resolves the cache file name through the bound cache service and checks the file exists. It
     * is false when the cache is unbound or the name is null or empty.
     */
    private boolean hasCachedFile(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * Clears the running lookup, then on the main thread replaces the progress dialog with the
     * track-info dialog. The dialog fields are filled from the stream stats, or from the item
     * alone when stats are absent or equal to StreamStats.empty().
     */
    void showTrackInfo(final AudioItem item, final StreamStats trackData) {
        infoTask = null;
        infoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    if (trackData != null && trackData != StreamStats.empty()) {
                        String nl = System.getProperty("line.separator");
                        // A non-empty current song is added under the title after a blank line.
                        // For example, title T with song S gives T, an empty line, then S.
                        trackInfoTitle = trackData.getCurrentSong().length() > 0 ?
                            item.title + nl + nl + trackData.getCurrentSong() :
                            item.title;
                        trackInfoShoutcast = getString(trackData.serverStatus != 0 ?
                                    R.string.metadata_status_online :
                                    R.string.metadata_status_offline) +
                            nl +
                            getString(R.string.metadata_current_listeners,
                                    trackData.currentListeners, trackData.uniqueListeners) +
                            nl +
                            getString(R.string.metadata_peak_listeners,
                                    trackData.peakListeners) +
                            nl +
                            getString(R.string.metadata_max_listeners,
                                    trackData.maxListeners) +
                            nl +
                            getString(R.string.metadata_bitrate,
                                    trackData.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked so updateTrackInfoViews hides those
                    // sections. The scroll position is reset so the dialog opens at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.url);
                }
            });
        }
    }

    /**
     * infoTask is the running lookup; the progress dialog's cancel and onDestroy cancel it.
     * infoItem is the track being looked up. It is saved as a Parcelable so a lookup in progress
     * restarts after recreation.
     */
    InfoTask infoTask;
    AudioItem infoItem;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Content view of the track-info dialog, inflated again each time onCreateDialog builds that
     * dialog.
     */
    private View trackInfoView;

    /**
     * Runs in the background to reconcile the cache service's entries for every playlist track
     * with the files on disk and with the player's state. It returns whether anything changed, and
     * onPostExecute then redraws the rows. The activity field must be set before execute.
     */
    final class CacheStatusTask extends AsyncTask {
        Audio516692 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // Both policy flags are read once per run.
                boolean storageReady = CachePolicy.isAutoCacheEnabled();
                boolean downloadAllowed = CachePolicy.isPrefetchEnabled();
                if (activity.audioService != null) {
                    boolean active = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is active, an empty item is used as the comparison
                    // item for the current track.
                    AudioItem currentItem = active ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.url;
                            boolean isCurrent = track.matches(currentItem);
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A persistent entry is marked not downloaded when storage is not
                                // ready or its file is missing. A non-persistent DOWNLOADED entry
                                // is confirmed if the file exists, otherwise reset to NONE; either
                                // way it counts as a change.
                                if (cacheItem.persistent) {
                                    if (!(storageReady && activity.hasCachedFile(cacheItem.fileName))) {
                                        activity.cacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.cacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // QUEUED entries are queued again when prefetch is allowed and the
                                // track is cacheable and not live. PLAYING or STREAMING entries
                                // that are not the service's current track are set to STOPPED.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.type.isLive()) {
                                        activity.cacheService.queueDownload(track.url);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!active || !isCurrent)) {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track of the active playlist gets STREAMING, PLAYING or
                            // PAUSED from the service, even if it had no cache entry before.
                            if (active && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player, only the file-existence checks run; no playback
                    // states are changed.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.url;
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.persistent) {
                                    if (!(storageReady && activity.hasCachedFile(cacheItem.fileName))) {
                                        activity.cacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.cacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task, or a run with no changes, leaves the list as it is.
            if (!isCancelled() && changed && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    //endregion

    // ****************************************
    //region Utility routines
    // ****************************************
    private SharedPreferences getPrefs() {
        // A named preferences file, separate from the activity's getPreferences file that holds
        // the list position.
        return getSharedPreferences("com.ixteno.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // loadSavedShuffleMode falls back to SEQUENTIAL when the key is absent, so the playlist
        // and service fallbacks below apply only when no preferences object is available.
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // As with shuffle, a missing key yields OFF, so the saved preference takes precedence over
        // the playlist and the service.
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        // Enum.valueOf throws if the stored string names no ShuffleMode constant.
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString(SHUFFLE_MODE_PREF_KEY,
                Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        // Enum.valueOf throws if the stored string names no RepeatMode constant.
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_PREF_KEY,
                Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * Applies the mode to this playlist and the service's playlist, updates the indicator,
     * persists the mode name with a synchronous commit, and shows the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's playlist is reshuffled only if its order differs from this one. When
            // both refer to the same playlist, the shuffle just done above is not repeated.
            boolean shuffleMixed = shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? ! servicePlaylist.hasSameOrder(playlist) : true);
            if (shuffleMixed) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SHUFFLE_MODE_PREF_KEY, shuffleMode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * The service gets the mode through setRepeatMode, while this playlist's field is set
     * directly. The mode is then persisted like the shuffle mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREF_KEY, repeatMode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with primaryColor. SEQUENTIAL restores the
     * icon and tints it with secondaryColor. Any other value gets the plain icon with the
     * secondary tint and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        int tintColor = secondaryColor;
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tintColor = secondaryColor;
                    break;
                case SHUFFLE:
                    tintColor = primaryColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor,
                                    android.graphics.PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(tintColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon and the others use the repeat icon. ONE_TRACK and
     * ALL_TRACKS end tinted with primaryColor, while OFF and any other value get secondaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        int tintColor = secondaryColor;
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tintColor = secondaryColor;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tintColor = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(
                        ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    tintColor = primaryColor;
                    break;
                default:
                    repeatView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(secondaryColor,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(tintColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * One listener serves both buttons, so callers switch on whichButton. The cancel listener
     * covers back presses and outside taps, so a pending action is cleared on every way out.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message).setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener)
            .create().show();
    }

    /**
     * -1 asks for the color from the toolbar theme; if the theme attribute is missing,
     * primaryColor keeps its previous value. secondaryColor starts equal to primaryColor and is
     * adjusted through the toolbar theme. The player buttons and time labels then use
     * primaryColor, and the mode indicators use secondaryColor.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context themedContext = ThemeUtils.resolveThemeValue(this, toolbarTheme);
                color = ThemeUtils.extractColor(themedContext);
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context themedContext = ThemeUtils.resolveThemeValue(this, toolbarTheme);
            secondaryColor = ThemeUtils.adjustColor(themedContext, primaryColor);
        }

        ImageView playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor,
                android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor,
                android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView timeCurrent = findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(primaryColor);
        }
        ImageView previousButton = findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setColorFilter(primaryColor,
                android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor,
                android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(secondaryColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(secondaryColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(primaryColor);
        }
    }

    /**
     * Checks run in this order: external storage mounted, a playlist exists, a valid index, not a
     * live stream, and a phone for ringtones. Each failure shows a toast naming the sound type.
     * When all pass, SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void startSetRingtone(final int trackIndex, final int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (! hasPhoneFeature() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent setRingtoneServiceIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneServiceIntent.putExtra(
                            "com.ixteno.SetRingtoneService.AUDIO_ITEM", item);
                    setRingtoneServiceIntent.putExtra(
                            "com.ixteno.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtoneServiceIntent.putExtra(
                            "com.ixteno.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(setRingtoneServiceIntent);
                } else {
                    Toast.makeText(Audio516692.this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio516692.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private boolean hasPhoneFeature() {
        // A missing TelephonyManager is treated as a phone being present, so only a device
        // reporting PHONE_TYPE_NONE counts as having no phone.
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Devices without telephony report PHONE_TYPE_NONE.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    //endregion

    // ****************************************
    //region Persistent info
    // ****************************************
    private void restoreListPosition()
    {
        // A position that was never saved restores to 0, and nothing happens before the layout
        // manager exists.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(TRACK_LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition()
    {
        // Saves the first fully visible row, or 0 when none is fully visible, along with the
        // playlist's player state and current index, in one synchronous commit. Nothing is saved
        // before onCreate has created the layout manager.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(TRACK_LIST_INDEX_KEY, listIndex);
                    if (playlist != null) {
                        editor.putString(CURRENT_STATE_KEY, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    //endregion

    // ****************************************
    //region View routines
    // ****************************************
    protected RecyclerView trackList;
    /**
     * Created in onCreate; used to scroll the list and to record its scroll position.
     */
    protected LinearLayoutManager layoutManager;

    private void showRefreshProgress() {
        // If the menu item does not exist yet, the flag stays true and onCreateOptionsMenu applies
        // the progress later.
        actionProgress = true;
        if (refreshItem != null) {
            android.support.v4.view.g.b(refreshItem);
            actionProgress = false;
        }
    }

    private void hideRefreshProgress() {
        // Without a menu item only the pending flag is cleared.
        if (refreshItem != null) {
            android.support.v4.view.g.a(refreshItem);
        }
        actionProgress = false;
    }
    //endregion

    // ****************************************
    //region Lifecycle
    // ****************************************
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters: the broadcast manager must exist before onStart registers receivers,
        // trackList before any playlist refresh, and the saved bundle must be read before the
        // playlist load decides its age limit.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio516692_activity_title);

        ViewStub musicStub = findViewById(R.id.music_controls);
        if (musicStub != null) {
            musicStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout. A failed inflate
            // hides the stub.
            musicStub.setInflatedId(View.NO_ID);
            View mainView = musicStub.inflate();
            if (mainView == null) {
                musicStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton previousButton = findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        trackList = findViewById(R.id.recycler);
    	// setHasFixedSize tells the RecyclerView that item changes do not change its own size.
    	trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AdTypeResolver.defaultAccentColor(this);
        }

        boolean showInfoDialog = false;
        if (savedInstanceState != null) {
            // Restore state after rotation or after the activity was recreated in the background.
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
            infoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            // A Parcelable infoItem in the bundle means a track-info lookup was in progress before
            // recreation.
            showInfoDialog = infoItem != null;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            actionProgress = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent. refreshPlaylistView or the service connection consumes
            // it later.
            autoPlayTrack = intent.getIntExtra(AutoPlayTrack, -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstPending = false;

        // If the manager is not already loading, an expandable playlist is loaded from its saved
        // file. A non-expandable one is built straight from the resource arrays and shown at once.
        if (! Audio516692_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio516692_track_types, R.array.Audio516692_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A dialog that was showing or being loaded before recreation passes an age limit
                // of 0 instead of one day, so the loader is never given a one-day-old saved
                // playlist in that case.
                long maxCacheAgeMilliseconds = showingTrackInfo || showInfoDialog ? 0 : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxCacheAgeMilliseconds);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.cacheKey = "Audio516692/playlist_1";
                expander = expander.withResources(this, R.array.Audio516692_track_files, R.array.Audio516692_track_titles,
                            R.array.Audio516692_track_descriptions, R.array.Audio516692_track_types);
                expander.creationMode = Playlist.CreationMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.playlistId = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is still busy, the flags are computed only on first creation;
            // after recreation they come from the bundle.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio516692_track_types, R.array.Audio516692_track_files);
            }
            if (Audio516692_PlaylistManager.isExpanding(this)) {
                // The playlist is still being expanded, so show the refresh progress.
                showRefreshProgress();
            }
        }

        // For volume control buttons if user is playing audio
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadContentAd(this, findViewById(R.id.contentAdLayout), AdSettings.AdPosition.CONTENT);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // WindowManager is assumed present; only the Display is null-checked.
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Colors start from the toolbar theme until onToolbarSwatchReady supplies a palette color.
        applyThemeColor(-1);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Get the player type from the Preferences
        streamType = PodcastPreferences.getPlayerType(this);
        // bindRequested stops a second bind while the first connection is still pending. The START
        // intent binds with player type 0.
        if (! serviceBound && ! bindRequested) {
            // Remember that binding was requested so it isn't repeated before it completes.
            bindRequested = true;
            Intent audioServiceIntent = new Intent("com.ixteno.audio.action.START", null,
                this, AudioService.class);
            audioServiceIntent.putExtra("com.ixteno.extra.PLAYER_TYPE", 0);
            bindService(audioServiceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start that finds it unbound, and each connection
        // starts a new CacheStatusTask.
        if (! cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixteno.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixteno.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixteno.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixteno.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixteno.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixteno.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ixteno.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixteno.Audio516692.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ixteno.Audio516692.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ixteno.Audio516692.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ixteno.Audio516692.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ixteno.Audio516692.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // Until the service connects, this shows the idle no-track state.
        updatePlayerUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on restart: EXPANDED status runs a new
        // expansion, and SAVED reloads a saved file up to one day old.
        if (playlistExpandable) {
            // AdLoader is reset before the status is read.
            AdLoader.reset();
            PlaylistStatus status = Audio516692_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // If the status is EXPANDED, the method re-expands and returns first, so a
                // restart never both expands and loads.
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Creates the two dialogs; their content is filled in onPrepareDialog each time they are
        // shown.
        switch (id) {
            case DIALOG_TRACK_INFO:
            {
                // A new trackInfoView replaces the previous one each time the dialog is created,
                // so clearTrackInfo's removeDialog leads to a fresh inflate.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setCancelable(true).setView(trackInfoView)
                     .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the lookup task and discards the dialog; if no task is running,
                // cancelling only closes the dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);

                            infoTask = null;
                            infoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Builds "title (artist, album, year) url" from the non-empty parts and wraps it in the
     * listening-to string. For example, title T, artist A, year Y and url U give "T (A, Y) U".
     * Without a title only the URL is used, and a null item gives the wrapper around an empty
     * string.
     */
    private String describeTrack(AudioItem item) {
        String trackName = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.hasUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
                }
                trackName = title;
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    trackName = item.url;
                }
            }
        }
        return getString(R.string.listening_to, trackName);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is pinned to the toolbar with its icon when enabled and removed otherwise.
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable playlists. A spinner requested before the
        // menu existed is applied here.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            // Show the progress that was requested before the menu existed.
            if (actionProgress) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Shuffle menu choices are passed on to the base class after being applied. Repeat choices
        // without a playlist also go to the base class.
        int id = menuItem.getItemId();
        boolean handled = true;
        if (id == R.id.refresh) {
            saveListPosition();
        	expandPlaylist();
            analyticsEventName();
            getActivityTitleForAnalytics();
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
        } else if (id == R.id.goto_current_track) {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent audioServiceIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(audioServiceIntent);
            }
        } else if (id == R.id.share) {
        	// Share text prefers the service's now-playing text plus the current item's URL, then
        	// the local current item through describeTrack, then a line naming the app. For
        	// example, now-playing N with URL U gives the listening-to text for N, a space, then
        	// U.
        	String trackName = "";
            if (audioService != null && audioService.hasCurrentTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 &&
                    ! title.equals(getString(R.string.no_track))) {
                    trackName = getString(R.string.listening_to, title);
                }
                AudioItem item = audioService.getCurrentItem();
                if (item != null &&  item.hasUrl()) {
                    if (trackName.length() > 0) {
                        trackName += " ";
                    }
                    trackName += item.url;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem item = playlist.getCurrentItem();
                trackName = describeTrack(item);
            }
            if (trackName.length() == 0) {
                trackName = getString(R.string.listening_to, AdTypeResolver.getAppName(this, accentColor));
            }
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_TEXT, trackName);
            startActivity(sharingIntent);
        } else {
            handled = false;
        }
        if (handled) {
            return handled;
        } else {
            return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the saved shuffle and repeat modes each time the
        // menu is shown.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                item = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                case OFF:
                    id = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        // The list position and player state are saved on every pause, so they are current
        // whenever the screen leaves the foreground.
        super.onPause();

        // Save the list scroll position.
        saveListPosition();

        retainingConfig = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the track-info dialog state, including the scroll offset read from the live scroll
        // view while the dialog is shown, plus the status title and menu flags. onCreate reads the
        // same keys back.
        super.onSaveInstanceState(outState);

        if (infoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, infoItem);
        }
        outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, actionProgress);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == DIALOG_TRACK_INFO) {
            updateTrackInfoViews();
        } else if (dialogId == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = infoItem;
            if (item == null) {
                // With no item to look up, the progress dialog is removed through a post rather
                // than from inside onPrepareDialog.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            } else if (item.type.isLive()) {
                // A live stream is fetched only when hasNewHtml accepts its URL; otherwise the
                // dialog is shown at once with empty stats.
                if (hasNewHtml(item.url)) {
                    infoItem = item;
                    Audio516692_TrackInfoLoadListener trackCallback = new Audio516692_TrackInfoLoadListener(this, item);
                    MetadataTask task = new MetadataTask(trackCallback);
                    infoTask = task;
                    task.execute(item.url);

                } else {
                    showTrackInfo(item, StreamStats.empty());
                }
            } else {
                infoItem = item;
                Audio516692_TrackInfoReceiver readerCallback = new Audio516692_TrackInfoReceiver(this, item);
                if (item.isAsset()) {
                    AssetLoadTask task = new AssetLoadTask(readerCallback);
                    infoTask = task;
                    try {
                        String trackName = item.url;
                        String subdir = playlist.folder;
                        // Asset paths are prefixed with the playlist folder when it is set. For
                        // example, folder "a" and file "b.mp3" open "a/b.mp3".
                        if (subdir != null && ! "".equals(subdir)) {
                            trackName = subdir + "/" + trackName;
                        }
                        task.execute(getAssets().openFd(trackName));
                    } catch (IOException ex) {
                        // If the asset cannot be opened, the lookup state is cleared and a
                        // fallback runnable is posted with the item.
                        ex.printStackTrace();
                        infoTask = null;
                        infoItem = null;
                        if (handler != null) {
                            handler.post(new Audio516692_TrackInfoFallback(this, item));
                        }
                    }
                } else {
                    HtmlLoadTask task = new HtmlLoadTask(readerCallback);
                    infoTask = task;
                    task.execute(item.url);
                }
            }
        }
    }

    /**
     * Shows the trackInfo fields in the track-info dialog, once it exists.
     */
    void updateTrackInfoViews() {
        // Does nothing unless the dialog is marked as showing and its view exists. An empty title
        // shows the no-title text.
        if (showingTrackInfo && trackInfoView != null) {
            TextView headingView = trackInfoView.findViewById(R.id.title_text);
            if (headingView != null) {
                headingView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                    trackInfoTitle : getString(R.string.track_has_no_title));
            }

            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            TextView textView = trackInfoView.findViewById(R.id.artist_text);
            // Each of the artist, album, year, stats and description sections is shown with its
            // heading and divider only when its text is non-empty, and hidden otherwise.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textView = trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textView = trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView = trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The saved scroll offset is applied in a post, after the description text
                        // has been laid out.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Ends the track-info lookup and closes the track-info dialog, before it is shown afresh.
     */
    void clearTrackInfo() {
        // Dropping the task and item first means the removed dialog is built again on its next
        // show.
        infoTask = null;
        infoItem = null;
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Shows the track-info dialog from its top.
     */
    void prepareTrackInfo() {
        trackInfoScrollY = 0;
    }

    @Override
    public void onStop() {
        // Saves an expandable playlist unless a save is already running, cancels the cache task,
        // unbinds both services, unregisters all receivers, drops cached views and ends the
        // spinner.
        super.onStop();

        if (playlistExpandable && ! Audio516692_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the service, connected or still connecting
        if (serviceBound || bindRequested) {
            // Unbinding when only bindRequested is set covers a connection that has not completed
            // yet.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Stop listening for broadcasts.
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping the cached views makes the next start look them up again.
        titleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, findViewById(R.id.contentAdLayout), AdSettings.AdPosition.CONTENT);
    }

    @Override
    public void onDestroy() {
        // A running lookup is cancelled so its results cannot reach the destroyed screen. The
        // service reference is dropped and blinking stops.
        if (infoTask != null) {
        	infoTask.cancel(true);
        	infoTask = null;
        }
        infoItem = null;

        audioService = null;
        blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int vibrantColor) {
        // A swatch color of -1 leaves the player background as it is. The vibrant color goes to
        // applyThemeColor, where -1 again means the toolbar theme's color.
        if (color != -1) {
            toolbarColor = color;

            LinearLayout musicLayout = findViewById(R.id.music_controls);
            if (musicLayout != null) {
                musicLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(vibrantColor);
    }

    private int toolbarColor;

    // ****************************************
    //endregion Lifecycle
    // ****************************************

    // ****************************************
    //region Navigation
    // ****************************************

    /**
     * Tells whether the parent activity can be reached from this activity.
     */
    @Override
    protected boolean isParentReachable() {
        // Delegates to the static helper with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Returns the class names of the parent activities, read from the app's resources.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Static, so all instances of this activity share one helper.
     */
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

    // ****************************************
    //endregion Navigation
    // ****************************************
}
