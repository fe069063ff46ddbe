package com.ixteno;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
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
import android.graphics.PorterDuff;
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The "Tracks" audio screen: shows its playlist and plays it through AudioService with the player
 * controls, and for each track offers its info, sharing it and setting it as a sound. Its playlist
 * manager is Audio516696_PlaylistManager.
 */
public class Audio516696 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    // Context menu groups; the three sound groups are also the permission request codes.
    private static final int RING_CONTEXT_MENU_ID = 1;
    private static final int NOTIFY_CONTEXT_MENU_ID = 2;
    private static final int ALARM_CONTEXT_MENU_ID = 3;
    private static final int SHARE_CONTEXT_MENU_ID = 4;
    private static final int TRACK_INFO_CONTEXT_MENU_ID = 6;
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST_ID = 50;

    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static final String PLAYLIST_FILE = "Audio516696_playlist.json";
    private static final String PLAYLIST_KEY = "Audio516696/playlist_2";
    /** Prefix of the manager's actions and broadcasts. */
    private static final String MANAGER = Audio516696_PlaylistManager.getPrefix();
    private static final String EXTRA = "com.ixteno.PlaylistManager.extra.";
    /** One day: the oldest saved playlist a load accepts. */
    private static final long MAX_AGE = DateUtils.DAY_IN_MILLIS;

    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

    // Track info, as the track-info helpers fill it.
    volatile String lastBadHtml;
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    InfoTask infoTask;
    AudioItem infoItem;
    private View trackInfoView;

    private AudioService audioService;
    private boolean serviceBound;
    private boolean bindRequested;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheStatusTask cacheSyncTask;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private Playlist playlist;
    private boolean playlistExpandable;
    private boolean needRefreshAction;
    /** A refresh spinner asked for before the options menu existed. */
    private boolean actionProgress;
    private MenuItem refreshItem;
    private int autoPlayTrack = -1;
    private int accentColor = -1;
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;

    private RecyclerView trackList;
    private LinearLayoutManager layoutManager;
    private String statusText;
    private TextView titleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private Toast toast;
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    private final Handler handler = new Handler();

    /** Blinks the current time while paused; the first tick hides it. */
    private boolean blinkVisible;
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /** Moves the seek bar and the time once a second while the service plays. */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                seekBar.setProgress(position);
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                if (audioService.isPlaying())
                    seekBar.postDelayed(this, 1000);
            }
        }
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio516696_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // ****************************************
    //region Lifecycle
    // ****************************************
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio516696_activity_title);

        // The controls are inflated into the stub, which keeps its id.
        ViewStub musicStub = findViewById(R.id.music_controls);
        if (musicStub != null) {
            musicStub.setLayoutResource(R.layout.music_controls);
            musicStub.setInflatedId(View.NO_ID);
            if (musicStub.inflate() == null)
                musicStub.setVisibility(View.GONE);
        }

        for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle,
                R.id.indicator_repeat}) {
            View button = findViewById(id);
            if (button != null)
                button.setOnClickListener(this);
        }

        trackList = findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);
        accentColor = AdTypeResolver.defaultAccentColor(this);

        // A track-info dialog that was open or loading asks for a fresh playlist (age limit 0).
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            infoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = infoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            actionProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        autoPlayTrack = getIntent().getIntExtra("AutoPlayTrack", -1);

        // While the manager loads or expands, its broadcast brings the playlist.
        if (!Audio516696_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio516696_track_types,
                    R.array.Audio516696_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0 : MAX_AGE);
            }
            else {
                playlist = newExpander().withResources(this, R.array.Audio516696_track_files,
                        R.array.Audio516696_track_titles, R.array.Audio516696_track_descriptions,
                        R.array.Audio516696_track_types).build();
                refreshPlaylistView();
            }
        }
        else {
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio516696_track_types, R.array.Audio516696_track_files);
            if (Audio516696_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadContentAd(this, findViewById(R.id.contentAdLayout), AdSettings.AdPosition.CONTENT);
        applyThemeColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, findViewById(R.id.contentAdLayout), AdSettings.AdPosition.CONTENT);
    }

    @Override
    public void onStart() {
        super.onStart();

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.ixteno.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixteno.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioReceiver == null) {
            audioReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioReceiver, filter("com.ixteno.broadcast.",
                    "STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"));
        }

        if (playlistReceiver == null) {
            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, filter(MANAGER + "broadcast.",
                    "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"));
        }

        updatePlayerUi();
    }

    /**
     * An expandable playlist is expanded again, or reloaded if saved, when the screen comes back.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Audio516696_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(MAX_AGE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (infoItem != null)
            outState.putParcelable("GettingTrackInfo", infoItem);

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null && trackInfoView.findViewById(R.id.scrollview) != null) {
            trackInfoScrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", actionProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStop() {
        super.onStop();

        // No save while the manager already saves or expands the same file.
        if (playlistExpandable && !Audio516696_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Looked up again on the next start; a null title view also lets the service's title in.
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    public void onDestroy() {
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
        if (color != -1) {
            LinearLayout musicLayout = findViewById(R.id.music_controls);
            if (musicLayout != null)
                musicLayout.setBackgroundColor(color);
        }

        applyThemeColor(vibrantColor);
    }
    //endregion

    // ****************************************
    //region Services and the playlist manager
    // ****************************************
    private ServiceConnection playerConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlayerUi();

            if (audioService != null && isPlaylistActive() && audioService.isPaused())
                blinkTimer.start();

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // An empty service takes this playlist without playing; a service holding the same
                // list lends this screen its instance. Another list is left playing.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playlistPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playlistPosition = 0;
                    audioService.setAutoPlay(false);
                    ((PlaylistAdapter) trackList.getAdapter()).setPlaylist(servicePlaylist);
                }

                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio516696_cache.dat");
            cacheSyncTask = new CacheStatusTask();
            cacheSyncTask.activity = Audio516696.this;
            cacheSyncTask.execute();
        }

        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
        }
    };

    private static IntentFilter filter(String prefix, String... actions) {
        IntentFilter filter = new IntentFilter();

        for (String action : actions)
            filter.addAction(prefix + action);

        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    /** Drops the service's news unless it plays this screen's playlist. */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistActive())
                return;

            if ("com.ixteno.broadcast.STATE_CHANGED".equals(action)) {
                switch (AudioService.PlaybackState.valueOf(intent.getStringExtra("com.ixteno.extra.STATE"))) {
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    case Preparing:
                        setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        seekBar = findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // A real title is blanked; "no track" stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        blinkTimer.start();
                        break;
                }

                trackList.getAdapter().notifyDataSetChanged();
            }
            else if ("com.ixteno.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ixteno.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.ixteno.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.ixteno.extra.NOW_PLAYING_TEXT");

                // No text reads "no track"; a stopped player shows no title.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService.isStopped() && statusText != null
                        && !statusText.equals(getString(R.string.no_track)))
                    text = "";

                setTrackTitle(text);
            }
            else if ("com.ixteno.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.ixteno.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    /** Takes the playlist the manager loaded or expanded; a missing file makes it expand. */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = (MANAGER + "broadcast.PLAYLIST_LOADED").equals(action);

            if (loaded || (MANAGER + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                boolean updatePlayer = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio516696_PlaylistManager.getLoadedPlaylist();

                if (newPlaylist != null) {
                    // The saved modes win over those of the file.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adoptServicePlaylistState(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(shuffleMode);
                    updateRepeatIndicator(repeatMode);

                    if (loaded)
                        savePlaylist();

                    if (updatePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistPosition = 0;
                    }

                    if (loaded) {
                        updatePlayerUi();
                        if (isPlaylistActive() && audioService.isPaused())
                            blinkTimer.start();
                    }
                }

                if (!loaded)
                    hideRefreshProgress();
            }
            else if ((MANAGER + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                expandPlaylist();
            }
            else if ((MANAGER + "broadcast.ERROR").equals(action)) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                if (status != null && PlaylistStatus.valueOf(status) == PlaylistStatus.ERROR_EXPANDING)
                    hideRefreshProgress();
            }
        }
    }

    private Playlist.PlaylistExpander newExpander() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.cacheKey = PLAYLIST_KEY;
        expander.creationMode = Playlist.CreationMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        return expander;
    }

    private void loadPlaylist(long maxAge) {
        startService(Audio516696_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
    }

    /** The manager expands the empty list it is given from the track arrays, then saves it. */
    private void expandPlaylist() {
        Audio516696_PlaylistManager.setLoadedPlaylist(newExpander().build());
        startService(new Intent(MANAGER + "action.EXPAND", null, getApplicationContext(), Audio516696_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio516696_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio516696_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio516696_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio516696_track_types)
                .putExtra(EXTRA + "FILENAME", PLAYLIST_FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        showRefreshProgress();
    }

    private void savePlaylist() {
        Audio516696_PlaylistManager.setLoadedPlaylist(playlist);
        startService(new Intent(MANAGER + "action.SAVE", null, this, Audio516696_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", PLAYLIST_FILE));
    }

    /**
     * Hands a new playlist to the service. When the service plays the same list in another
     * instance, the new one takes over its current track and player state; an unrelated list is
     * left alone.
     */
    private void adoptServicePlaylistState(Playlist newPlaylist) {
        if (audioService == null)
            return;

        Playlist servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null) {
            Playlist.resetShuffle();

            if (!servicePlaylist.sameAs(playlist)) {
                if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    return;

                int currentTrack = servicePlaylist.getCurrentIndex();
                AudioItem currentItem = audioService.getCurrentItem();

                if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), currentItem)) {
                    currentTrack = currentItem == null ? -1 : newPlaylist.indexOf(currentItem);
                    if (currentItem != null && currentTrack == -1)
                        currentTrack = newPlaylist.indexOfUrl(currentItem.url);
                }

                if (newPlaylist.isValidIndex(currentTrack))
                    newPlaylist.setCurrentIndex(currentTrack);
            }

            newPlaylist.playerState = audioService.getState();
        }

        audioService.setPlaylist(newPlaylist);
        audioService.playlistPosition = 0;
    }

    /**
     * Brings the cache records of the playlist's tracks in line with the files on disk and with the
     * player, and says whether a row needs redrawing.
     */
    static final class CacheStatusTask extends AsyncTask<Void, Void, Boolean> {
        Audio516696 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            Playlist list = activity.playlist;
            AudioCacheService cache = activity.cacheService;
            AudioService player = activity.audioService;
            boolean changed = false;

            if (list == null || cache == null)
                return false;

            boolean storageReady = CachePolicy.isAutoCacheEnabled();
            boolean downloadAllowed = CachePolicy.isPrefetchEnabled();
            boolean active = player != null && list.isSamePlaylist(player.getPlaylist());
            AudioItem currentItem = active ? player.getCurrentItem() : AudioItem.empty();

            for (int i = 0; i < list.size() && !isCancelled(); i++) {
                AudioItem track = list.getItem(i);
                String url = track.url;
                boolean isCurrent = active && track.matches(currentItem);

                if (cache.containsItem(url)) {
                    CacheItem cacheItem = cache.getCacheItem(url);
                    boolean fileThere = storageReady && activity.hasCachedFile(cacheItem.fileName);

                    if (cacheItem.persistent) {
                        if (!fileThere) {
                            cache.setItemDownloaded(url, false);
                            changed = true;
                        }
                    }
                    else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                        if (fileThere)
                            cache.setItemDownloaded(url, true);
                        else
                            cache.setItemState(url, CacheItem.CacheState.NONE);

                        changed = true;
                    }

                    // Without a player, playing states are left as they are.
                    if (player != null) {
                        CacheItem.CacheState state = cacheItem.state;

                        if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                            if (track.isCacheable() && !track.type.isLive())
                                cache.queueDownload(url);
                        }
                        else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                && !isCurrent) {
                            cache.setItemState(url, CacheItem.CacheState.STOPPED);
                            changed = true;
                        }
                    }
                }

                // The current track's state follows the player; a stopped player leaves it.
                if (isCurrent && player.isPlaying()) {
                    cache.setItemState(url, player.isStreaming() ? CacheItem.CacheState.STREAMING
                            : CacheItem.CacheState.PLAYING);
                    changed = true;
                }
                else if (isCurrent && player.isPaused()) {
                    cache.setItemState(url, CacheItem.CacheState.PAUSED);
                    changed = true;
                }
            }

            return changed;
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            if (!isCancelled() && changed && activity.trackList != null && activity.trackList.getAdapter() != null)
                activity.trackList.getAdapter().notifyDataSetChanged();
        }
    }

    private boolean hasCachedFile(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }
    //endregion

    // ****************************************
    //region Player
    // ****************************************
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void refreshPlaylistView() {
        if (trackList.getAdapter() == null)
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio516696));
        else
            ((PlaylistAdapter) trackList.getAdapter()).setPlaylist(playlist);

        restoreListPosition();

        // A track asked for at launch plays once, unless it would cut into playback.
        if (playlist != null && audioService != null && autoPlayTrack >= 0) {
            if (audioService.isStopped()
                    || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
                playTrackAt(autoPlayTrack);

            autoPlayTrack = -1;
        }
    }

    private void playTrackAt(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem track = adapter != null ? adapter.getItem(position) : null;

        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playlistPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixteno.extra.TRACK_INDEX", position);
            startService(intent);
            titleView = null;

            // Unbound, the play intent binds too.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlayerUi();
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        if (position >= 0)
            playTrackAt(position);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playlistPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.ixteno.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.ixteno.extra.PLAYER_TYPE", 0);
                startService(intent);
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.prev || id == R.id.next) {
            // With this list playing the service moves; otherwise only the list's current track does.
            if (isPlaylistActive()) {
                String action = id == R.id.prev ? audioService.getPrevAction() : audioService.getNextAction();
                startService(new Intent(action, null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                if (id == R.id.prev)
                    playlist.previous();
                else
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                trackList.getAdapter().notifyDataSetChanged();
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat) {
            // OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Shows the service's track, time and state when it plays this playlist, and a reset "no
     * track" player otherwise.
     */
    private void updatePlayerUi() {
        seekBar = findViewById(R.id.seekbar);

        if (seekBar == null)
            return;

        if (!isPlaylistActive()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();
            if (trackList.getAdapter() != null)
                trackList.getAdapter().notifyDataSetChanged();
            return;
        }

        seekBar.setEnabled(true);

        if (audioService.hasCurrentTrack()) {
            int duration = audioService.getDuration();
            int position = audioService.getPosition();
            seekBar.setMax(duration);

            // A title set by a broadcast, such as an error, stays.
            if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                setTrackTitle(audioService.getNowPlayingText());

            seekBar.setProgress(Math.max(position, 0));
            setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
            setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        }
        else {
            seekBar.setProgress(0);
        }

        // A drag seeks only while this list plays; the time follows it either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    if (isPlaylistActive())
                        audioService.seekTo(progress);

                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }

            public void onStartTrackingTouch(SeekBar bar) {
            }

            public void onStopTrackingTouch(SeekBar bar) {
            }
        });

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /** Pause shows only while this playlist plays, play otherwise. */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean active = isPlaying && isPlaylistActive();
        View play = findViewById(R.id.play);
        View pause = findViewById(R.id.pause);

        if (play != null)
            play.setVisibility(active ? View.GONE : View.VISIBLE);

        if (pause != null)
            pause.setVisibility(active ? View.VISIBLE : View.GONE);
    }

    private void setTrackTitle(String title) {
        statusText = title;

        if (titleView == null)
            titleView = findViewById(R.id.track_title);

        if (titleView != null)
            titleView.setText(title);
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTimeText(String text) {
        TextView totalTimeView = findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    private void stopBlink() {
        if (currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /** One toast, so that a new message replaces the one shown. */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            toast.setText(message);
            toast.show();
        }
    }
    //endregion

    // ****************************************
    //region Shuffle, repeat and colours
    // ****************************************
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ixteno.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        return Playlist.ShuffleMode.valueOf(getPrefs().getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    private Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    /** SHUFFLE shuffles anew; the service's list only when its order is not already this one's. */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
                servicePlaylist.shuffle();
        }

        updateShuffleIndicator(shuffleMode);
        getPrefs().edit().putString("PLAYLIST_MODE", shuffleMode.name()).commit();
        showToast(text);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);
        getPrefs().edit().putString("REPEAT_MODE", repeatMode.name()).commit();
        showToast(text);
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageView view = findViewById(R.id.indicator_shuffle);

        if (view != null) {
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

            view.setColorFilter(shuffleMode == Playlist.ShuffleMode.SHUFFLE ? primaryColor : secondaryColor,
                    PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = findViewById(R.id.indicator_repeat);

        if (view != null) {
            view.setImageDrawable(getResources().getDrawable(repeatMode == Playlist.RepeatMode.ONE_TRACK ?
                    R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp));
            view.setColorFilter(repeatMode == Playlist.RepeatMode.OFF ? secondaryColor : primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Colours the controls: -1 takes the toolbar theme's text colour. Inactive indicators get the
     * theme's dimmed version of it.
     */
    private void applyThemeColor(int color) {
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

        if (color != -1)
            primaryColor = color;
        else if (toolbarTheme != 0)
            primaryColor = ThemeUtils.extractColor(ThemeUtils.resolveThemeValue(this, toolbarTheme));

        secondaryColor = toolbarTheme == 0 ? primaryColor
                : ThemeUtils.adjustColor(ThemeUtils.resolveThemeValue(this, toolbarTheme), primaryColor);

        for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle,
                R.id.indicator_repeat}) {
            ImageView view = findViewById(id);
            if (view != null)
                view.setColorFilter(id == R.id.indicator_shuffle || id == R.id.indicator_repeat ? secondaryColor
                        : primaryColor, PorterDuff.Mode.SRC_IN);
        }

        for (int id : new int[] {R.id.track_title, R.id.time_current, R.id.time_total}) {
            TextView view = findViewById(id);
            if (view != null)
                view.setTextColor(primaryColor);
        }
    }
    //endregion

    // ****************************************
    //region Menus and sharing
    // ****************************************
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem share = menu.findItem(R.id.share);

        if (share != null) {
            share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            share.setIcon(R.drawable.ic_share_black_24dp);
        }

        // Refresh is there only for an expandable playlist.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (actionProgress)
                showRefreshProgress();
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        check(menu, R.id.shuffle_mode, getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                : R.id.shuffle_mode_on);
        Playlist.RepeatMode repeatMode = getRepeatMode();
        check(menu, R.id.repeat_mode, repeatMode == Playlist.RepeatMode.OFF ? R.id.repeat_mode_off
                : repeatMode == Playlist.RepeatMode.ONE_TRACK ? R.id.repeat_mode_single : R.id.repeat_mode_all);
        return super.onPrepareOptionsMenu(menu);
    }

    private static void check(Menu menu, int subMenuId, int itemId) {
        MenuItem item = menu.findItem(subMenuId);
        SubMenu subMenu = item != null ? item.getSubMenu() : null;

        if (subMenu != null && subMenu.findItem(itemId) != null)
            subMenu.findItem(itemId).setChecked(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();

        if (id == R.id.refresh) {
            saveListPosition();
            expandPlaylist();
        }
        else if (id == R.id.shuffle_mode_off || id == R.id.shuffle_mode_on) {
            // Also passed on to the base class.
            setShuffleMode(id == R.id.shuffle_mode_on ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL,
                    null);
            return super.onOptionsItemSelected(menuItem);
        }
        else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        else if ((id == R.id.repeat_mode_off || id == R.id.repeat_mode_all || id == R.id.repeat_mode_single)
                && playlist != null) {
            setRepeatMode(id == R.id.repeat_mode_off ? Playlist.RepeatMode.OFF
                    : id == R.id.repeat_mode_all ? Playlist.RepeatMode.ALL_TRACKS : Playlist.RepeatMode.ONE_TRACK, null);
        }
        else if (id == R.id.stop) {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.share) {
            share(nowPlayingText());
        }
        else {
            return super.onOptionsItemSelected(menuItem);
        }

        return true;
    }

    /**
     * What plays: the service's track with its address, else the list's current track, else the
     * app's name.
     */
    private String nowPlayingText() {
        String text = "";

        if (audioService != null && audioService.hasCurrentTrack()) {
            String title = audioService.getNowPlayingText();
            if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                text = getString(R.string.listening_to, title);

            AudioItem item = audioService.getCurrentItem();
            if (item != null && item.hasUrl())
                text += (text.length() > 0 ? " " : "") + item.url;
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
            text = describeTrack(playlist.getCurrentItem());
        }

        return text.length() > 0 ? text
                : getString(R.string.listening_to, AdTypeResolver.getAppName(this, accentColor));
    }

    /**
     * "Listening to Title (Artist, Album, Year) address", with only the parts the track has; a
     * track without a title is named by its address.
     */
    private String describeTrack(AudioItem item) {
        String name = "";

        if (item != null && item.title != null && item.title.length() > 0) {
            String details = "";

            for (String detail : new String[] {item.artist, item.album, item.year}) {
                if (detail != null && detail.length() > 0)
                    details += (details.length() > 0 ? ", " : "") + detail;
            }

            name = item.title + (details.length() > 0 ? " (" + details + ")" : "")
                    + (item.hasUrl() ? " " + item.url : "");
        }
        else if (item != null && item.url != null) {
            name = item.url;
        }

        return getString(R.string.listening_to, name);
    }

    private void share(String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(intent);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            // The item id is the row; the group is the action.
            menu.setHeaderTitle(playlist.getItem(position).title);
            menu.add(TRACK_INFO_CONTEXT_MENU_ID, position, Menu.NONE, R.string.audio_context_menu_track_info);

            if (hasPhoneFeature())
                menu.add(RING_CONTEXT_MENU_ID, position, Menu.NONE, R.string.audio_context_menu_ringtone);

            menu.add(NOTIFY_CONTEXT_MENU_ID, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            menu.add(ALARM_CONTEXT_MENU_ID, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            menu.add(SHARE_CONTEXT_MENU_ID, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        int groupId = menuItem.getGroupId();
        AudioItem track = playlist != null ? playlist.getItem(itemId) : null;

        if (itemId == -1)
            return super.onContextItemSelected(menuItem);

        if (groupId == TRACK_INFO_CONTEXT_MENU_ID) {
            // onPrepareDialog starts the lookup for infoItem.
            if (track != null) {
                infoItem = track;
                showDialog(DIALOG_GETTING_TRACK_INFO);
            }
        }
        else if (groupId >= RING_CONTEXT_MENU_ID && groupId <= ALARM_CONTEXT_MENU_ID) {
            // The settings grant is asked for first, the storage permission after it.
            if (canWriteSettings())
                setSoundAfterPermission(groupId, itemId);
            else
                setSoundAfterWriteSettings(groupId, itemId);
        }
        else if (groupId == SHARE_CONTEXT_MENU_ID) {
            if (track != null)
                share(describeTrack(track));
            else
                Toast.makeText(this, playlist != null ? R.string.error_could_not_get_selected_item
                        : R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else {
            return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    private void showRefreshProgress() {
        actionProgress = true;

        if (refreshItem != null) {
            android.support.v4.view.g.b(refreshItem);
            actionProgress = false;
        }
    }

    private void hideRefreshProgress() {
        if (refreshItem != null)
            android.support.v4.view.g.a(refreshItem);

        actionProgress = false;
    }

    private void restoreListPosition() {
        layoutManager.scrollToPosition(getPreferences(Context.MODE_PRIVATE).getInt("listIndex", 0));
    }

    /** Keeps the first whole row shown, with the list's player state and current track. */
    private void saveListPosition() {
        int listIndex = Math.max(layoutManager.findFirstCompletelyVisibleItemPosition(), 0);
        SharedPreferences.Editor editor = getPreferences(Context.MODE_PRIVATE).edit().putInt("listIndex", listIndex);

        if (playlist != null)
            editor.putString("playerState", playlist.playerState.name())
                    .putInt("currentTrack", playlist.getCurrentIndex());

        editor.commit();
    }
    //endregion

    // ****************************************
    //region Sounds and their permissions
    // ****************************************
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    private boolean hasPhoneFeature() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /** The ringtone type of a sound group. */
    private static int soundType(int group) {
        return group == RING_CONTEXT_MENU_ID ? RingtoneManager.TYPE_RINGTONE
                : group == NOTIFY_CONTEXT_MENU_ID ? RingtoneManager.TYPE_NOTIFICATION : RingtoneManager.TYPE_ALARM;
    }

    private String getSoundTypeName(int ringtoneType) {
        return getString(ringtoneType == RingtoneManager.TYPE_RINGTONE ? R.string.ringtone
                : ringtoneType == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.alarm_sound);
    }

    private void clearPendingSound() {
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /** Asks to go on; any answer but yes, and a cancel, drops the pending sound. */
    private void confirm(int messageId, final Runnable onYes) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE)
                    onYes.run();
                else
                    clearPendingSound();
            }
        };

        new AlertDialog.Builder(this).setMessage(getString(messageId))
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        clearPendingSound();
                    }
                })
                .create().show();
    }

    /** Sends the user to the system settings for the grant; onActivityResult goes on. */
    private void setSoundAfterWriteSettings(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        confirm(R.string.write_settings_permission_request, new Runnable() {
            public void run() {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.ixteno"));
                startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST_ID);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST_ID) {
            if (canWriteSettings() && permissionRequestCode != -1 && pendingTrackIndex != -1)
                setSoundAfterPermission(permissionRequestCode, pendingTrackIndex);
            else if (!canWriteSettings())
                clearPendingSound();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /** Sets the sound once storage may be written, asking for it (with reasons if refused before). */
    private void setSoundAfterPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            startSetRingtone(trackIndex, soundType(requestCode));
            clearPendingSound();
        }
        else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            confirm(R.string.file_save_permission_request, new Runnable() {
                public void run() {
                    ActivityCompat.requestPermissions(Audio516696.this,
                            new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                }
            });
        }
        else {
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode >= RING_CONTEXT_MENU_ID && requestCode <= ALARM_CONTEXT_MENU_ID) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                startSetRingtone(pendingTrackIndex, soundType(requestCode));
        }
        else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        clearPendingSound();
    }

    /** Has SetRingtoneService set the track as the sound, unless it can't be one. */
    private void startSetRingtone(int trackIndex, int ringtoneType) {
        AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
        String problem = null;

        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            problem = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
        else if (playlist == null)
            problem = getString(R.string.error_no_playlist);
        else if (item == null)
            problem = getString(R.string.error_could_not_get_selected_item);
        else if (item.type.isLive())
            problem = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
        else if (!hasPhoneFeature() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
            problem = getString(R.string.unable_to_set_ringtone_on_wifi);

        if (problem != null) {
            Toast.makeText(this, problem, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.ixteno.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.ixteno.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.ixteno.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }
    //endregion

    // ****************************************
    //region Track info
    // ****************************************
    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_TRACK_INFO) {
            // Closing the dialog either way ends showingTrackInfo.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            DialogInterface.OnClickListener close = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    showingTrackInfo = false;
                }
            };
            return new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, close)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
        }

        if (id == DIALOG_GETTING_TRACK_INFO) {
            // Cancelling stops the running lookup and drops the dialog.
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        infoItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
            return dialog;
        }

        return super.onCreateDialog(id);
    }

    /**
     * Starts the lookup of infoItem as the progress dialog shows: a live stream's statistics (unless
     * its status page failed last time), or the tags of an asset or a web file.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        final AudioItem item = infoItem;

        if (id == DIALOG_TRACK_INFO) {
            updateTrackInfoViews();
        }
        else if (id == DIALOG_GETTING_TRACK_INFO && item == null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                }
            });
        }
        else if (id == DIALOG_GETTING_TRACK_INFO && item.type.isLive()) {
            if (item.url != null && !item.url.equals(lastBadHtml)) {
                MetadataTask task = new MetadataTask(new Audio516696_TrackInfoLoadListener(this, item));
                infoTask = task;
                task.execute(item.url);
            }
            else {
                showTrackInfo(item, StreamStats.empty());
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO && item.isAsset()) {
            AssetLoadTask task = new AssetLoadTask(new Audio516696_TrackInfoReceiver(this, item));
            infoTask = task;
            String folder = playlist.folder;

            try {
                task.execute(getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.url
                        : item.url));
            }
            catch (IOException e) {
                infoTask = null;
                infoItem = null;
                handler.post(new Audio516696_TrackInfoFallback(this, item));
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            HtmlLoadTask task = new HtmlLoadTask(new Audio516696_TrackInfoReceiver(this, item));
            infoTask = task;
            task.execute(item.url);
        }
    }

    /**
     * Shows a stream's track info: its song under the track's title and its server's figures.
     */
    void showTrackInfo(final AudioItem item, final StreamStats stats) {
        infoTask = null;
        infoItem = null;
        handler.post(new Runnable() {
            public void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                String nl = System.getProperty("line.separator");

                // Only the shared empty instance means no figures.
                if (stats != null && stats != StreamStats.empty()) {
                    trackInfoTitle = stats.getCurrentSong().length() > 0 ? item.title + nl + nl + stats.getCurrentSong()
                            : item.title;
                    trackInfoShoutcast = getString(stats.serverStatus != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)
                            + nl + getString(R.string.metadata_current_listeners, stats.currentListeners,
                                    stats.uniqueListeners)
                            + nl + getString(R.string.metadata_peak_listeners, stats.peakListeners)
                            + nl + getString(R.string.metadata_max_listeners, stats.maxListeners)
                            + nl + getString(R.string.metadata_bitrate, stats.bitrate);
                }
                else {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }

                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
            }
        });
    }

    /**
     * Shows the trackInfo fields in the track-info dialog, once it exists; an empty field is hidden
     * with its heading and line.
     */
    void updateTrackInfoViews() {
        if (showingTrackInfo && trackInfoView != null) {
            TextView title = trackInfoView.findViewById(R.id.title_text);
            if (title != null)
                title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                        : getString(R.string.track_has_no_title));

            showField(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
            showField(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
            showField(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
            showField(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
            final ScrollView scroll = trackInfoView.findViewById(R.id.scrollview);

            // The scroll waits for the layout of the description.
            if (showField(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription)
                    && scroll != null) {
                scroll.post(new Runnable() {
                    public void run() {
                        scroll.scrollTo(0, trackInfoScrollY);
                    }
                });
            }
        }
    }

    private boolean showField(int headingId, int lineId, int textId, String value) {
        boolean shown = value != null && value.length() > 0;

        for (int id : new int[] {headingId, lineId, textId}) {
            View view = trackInfoView.findViewById(id);
            if (view != null)
                view.setVisibility(shown ? View.VISIBLE : View.GONE);
        }

        TextView text = trackInfoView.findViewById(textId);
        if (shown && text != null)
            text.setText(value);

        return shown;
    }

    /**
     * Ends the track-info lookup and closes the track-info dialog, before it is shown afresh.
     */
    void clearTrackInfo() {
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
    //endregion
}
