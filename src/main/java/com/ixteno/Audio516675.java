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
import android.content.res.AssetFileDescriptor;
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

public class Audio516675 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    // Context menu groups; the first three also serve as permission request codes.
    private static final int ITEM_TYPE_RINGTONE = 1;
    private static final int ITEM_TYPE_NOTIFICATION = 2;
    private static final int ITEM_TYPE_ALARM = 3;
    private static final int ITEM_TYPE_SHARE = 4;
    private static final int ITEM_TYPE_TRACKINFO = 6;
    /**
     * Groups from here on are dispatched in onContextItemSelected like the first ones, where the
     * menu item id carries the playlist index that the chosen action applies to.
     */
    private static final int ITEM_TYPE_DOWNLOAD_CURRENT = 11;
    private static final int ITEM_TYPE_CACHE_CURRENT = 12;
    private static final int ITEM_TYPE_CANCEL_CACHE_DOWNLOAD = 13;
    private static final int ITEM_TYPE_PLAY_CACHED = 14;
    private static final int ITEM_TYPE_PLAY_STREAM = 15;
    private static final int ITEM_TYPE_PAUSE = 16;
    private static final int ITEM_TYPE_STOP = 17;
    private static final int ITEM_TYPE_RESTART = 18;
    private static final int ITEM_TYPE_DELETE_DOWNLOADED = 19;

    /**
     * Managed dialog ids for showDialog and removeDialog: the progress dialog stays up while
     * details for pendingItem load, then showTrackInfo removes it and shows the info dialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult; it is kept
     * apart from the values 1 to 3 that double as runtime permission request codes.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * URL compared by isNewHtml; a live item whose URL equals it skips the metadata task and gets
     * empty stream stats. Volatile, so a write made on any thread is seen by later reads; it is
     * saved and restored under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    /**
     * serviceBound turns true only when playerConnection connects, while bindRequested turns true
     * as soon as bindService is called; onStart checks both so it never binds twice, and onStop
     * undoes the bind if either is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These switches gate which context menu entries onCreateContextMenu adds and which actions
     * onContextItemSelected carries out; all start enabled here.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar or removed
     * from the menu.
     */
    private boolean shareMenuEnabled = true;
    /**
     * View inflated for DIALOG_TRACK_INFO; updateDialogFields fills it and onSaveInstanceState
     * reads its scroll offset, so both do nothing until the dialog has been created.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info text, saved across recreation and applied by a posted
     * scrollTo once the description is shown; showTrackInfo and resetTrackInfoDialog put it back
     * to 0 for new content.
     */
    int trackInfoScrollY;
    /**
     * Set to true when the activity retains an instance across a configuration change and cleared
     * again in onPause.
     */
    private boolean configChanging;
    private int toolbarColor;
    private LocalBroadcastManager broadcastManager;
    /**
     * The list this screen shows. It stays null until built from resources or delivered by the
     * playlist manager, and it may be swapped for the service's own instance when both describe
     * the same playlist, so that current index and player state are shared.
     */
    private Playlist playlist;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Connection to AudioService. On connect it reconciles this screen's playlist with the one the
     * service already holds, then runs any pending auto-play request.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            // The binder exposes the service through serviceRef; the result is null-checked below
            // before use.
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            refreshPlayerUi();

            // When the service is paused on this screen's playlist, the current-time label resumes
            // blinking as soon as the screen reconnects.
            if (audioService != null && isCurrentPlaylistPlaying() &&
                    audioService.getState() == AudioService.PlaybackState.Paused &&
                    blinkTask != null)
            {
                blinkTask.start();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service with no tracks adopts this playlist from the start, with autoplay off
                // so nothing starts until asked.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playlistPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playlistPosition = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // An explicit AutoPlayTrack index from the launching intent wins over
                // needsInitialPlay. Both are reset after one use so a later reconnect does not
                // restart playback. This runs only with a playlist present; otherwise refreshList
                // handles the request once the playlist arrives.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsInitialPlay = false;
                }
                else if (needsInitialPlay) {
                    playTrack(0);
                    needsInitialPlay = false;
                }
            }

            // Icons are redrawn after connecting because the effective modes can fall back to the
            // service's modes when no preferences are available.
            updateShuffleIcon(getEffectiveShuffleMode());
            updateRepeatIcon(getEffectiveRepeatMode());
        }
    };
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheBinding pendingLoad;
    /**
     * Polls the service once a second to move the seek bar and current-time label. It re-posts
     * itself only while the service reports playing, so it stops after a pause or stop and is
     * started again by refreshPlayerUi.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();

                // A position of -1 means the service has none to report; the label then shows
                // "0:00" instead of a formatted -1.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };
    /**
     * Refresh toolbar item, set by onCreateOptionsMenu only when needRefreshAction holds; null
     * while the menu is not built or the item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that refresh progress was asked for before the menu existed, so
     * onCreateOptionsMenu can start it; also carried through the saved state bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * True when the resource arrays need expansion, so the playlist comes from the playlist
     * manager and is saved again in onStop.
     */
    private boolean playlistExpandable;

    /**
     * True while the track-info dialog is open; cleared by its OK button or by cancelling it, and
     * saved so that recreation reopens it with a fresh load.
     */
    boolean showingTrackInfo;

    /**
     * Texts shown in the track-info dialog. fillTrackInfo or the listener objects created in
     * onPrepareDialog fill them, and they are saved in the bundle so the dialog can be rebuilt
     * after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched. Saved as a parcelable; finding it on restore forces a
     * fresh playlist load with maximum age 0.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    InfoTask pendingTask;

    /**
     * Whether the options menu keeps its refresh item; true for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Requests that track 0 start once both playlist and service are ready; onCreate sets it to
     * false, and the connection callback and refreshList clear it after use.
     */
    private boolean needsInitialPlay;
    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing. Comparing
     * it with the no_track string decides whether incoming now-playing text may overwrite it.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * -1 marks the accent color as not yet resolved; onCreate replaces it with the default accent
     * color.
     */
    int accentColor = -1;

    /**
     * Sound type and playlist index of a ringtone request waiting on a permission dialog or the
     * system settings screen; -1 in both means nothing is pending.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;

    /**
     * Player type from the podcast preferences, re-read on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the old one instead of queueing
     * behind it.
     */
    private Toast toast = null;
    /**
     * Tint for controls; the default is white with alpha 0xDF. applyThemeColors overwrites both
     * values from the theme or the toolbar swatch.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Flipped on each tick of blinkTask to alternate the visibility of the current-time label.
     */
    private boolean blinkState = false;

    // Used to post dialog updates to the main thread
    private final Handler handler = new Handler();

    /**
     * Static, so one helper decides parent reachability for every instance of this activity.
     */
    private static AndromoActivity.NavigationHelper sParentChecker = new AndromoActivity.NavigationHelper();

    /**
     * Get the activity title to be used for analytics.
     *
     * @return the title
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio516675_activity_title);
    }

    /**
     * The activity view content.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * This is not a detail activity.
     *
     * @return false
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Is there a parent activity that we can navigate to by pressing the
     * Up key on the toolbar?
     *
     * @return true if a parent activity can be reached
     */
    @Override
    protected boolean isParentReachable() {
        return sParentChecker.isReachable(this, "material");
    }

    /**
     * Get the parent class names for this activity.
     *
     * @return the parent class names
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Get the activity type to be used for analytics.
     *
     * @return the activity type
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Do we need to run the custom window color code in the base class?
     *
     * @return false
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Does this activity use a Toolbar?
     *
     * @return true, this activity uses the Toolbar
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Empty override that does not call super, so whatever the base class does on this hint is not
     * run for this screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Apply theme colors.
     *
     * @param color        background color for the music controls, or -1.
     * @param textColor    color for the player controls, or -1.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor)
    {
        // -1 means no swatch color is available, so the controls keep their background;
        // applyThemeColors still runs and resolves a -1 text color from the theme.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControls = findViewById(R.id.music_controls);

            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(textColor);
    }

    /**
     * Called when the activity is first created.
     *
     * @param savedInstanceState If the activity is being re-initialized after
     *     previously being shut down then this Bundle contains the data it most
     *     recently supplied in onSaveInstanceState(Bundle). Otherwise it is null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio516675_activity_title);
        // The music controls are inflated from a ViewStub. With NO_ID the inflated layout keeps
        // the id of its own root, which onToolbarSwatchReady later looks up as music_controls.
        ViewStub musicStub = findViewById(R.id.music_controls);

        if (musicStub != null) {
            musicStub.setLayoutResource(R.layout.music_controls);
            musicStub.setInflatedId(View.NO_ID);
            View inflated = musicStub.inflate();

            if (inflated == null)
                musicStub.setVisibility(View.GONE);
        }

        playButton = findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        pauseButton = findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = findViewById(R.id.prev);

        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = findViewById(R.id.next);

        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // The layout must contain the recycler view; it is used without a null check here and in
        // several methods below.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1)
            accentColor = AdTypeResolver.defaultAccentColor(this);

        boolean restoringTrackInfo = false;

        // Restores the saved state written in onSaveInstanceState; the keys must match those used
        // there, including the "LastBad7Html" spelling.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

            // A lookup that was running when the activity went away counts as restoring the
            // track-info dialog, which forces a fresh playlist load below.
            if (pendingItem != null)
                restoringTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // Puts the last status text back in the title view at once, before the service
            // reconnects.
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        // AutoPlayTrack defaults to -1, meaning no track is requested; the value is consumed by
        // the connection callback or by refreshList, whichever finds both playlist and service
        // first.
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        needsInitialPlay = false;

        // When the playlist manager is idle this screen starts its own work; when it is already
        // loading or expanding, for example after a rotation, the result will arrive through
        // PlaylistManagerReceiver.
        if (!Audio516675_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio516675_track_types,
                    R.array.Audio516675_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // When the track info dialog is being restored, a maximum age of 0 forces a fresh
                // load. Otherwise a saved playlist up to one day old is accepted.
                startPlaylistLoad(showingTrackInfo || restoringTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS);
            }
            else {
                // A non-expandable playlist is built synchronously from the resource arrays. The
                // cache key, the modes read from preferences and the class name as playlist id
                // match what expandPlaylist uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.cacheKey = "Audio516675/playlist_0";
                expander = expander.withResources(this, R.array.Audio516675_track_files,
                        R.array.Audio516675_track_titles, R.array.Audio516675_track_descriptions,
                        R.array.Audio516675_track_types);
                expander.creationMode = Playlist.CreationMode.AUTOMATIC;
                expander.shuffleMode = getEffectiveShuffleMode();
                expander.repeatMode = getEffectiveRepeatMode();
                expander.playlistId = getClass().getName();
                playlist = expander.build();

                refreshList();
            }
        }
        else {
            // Without a saved bundle the expandable flag has not been restored, so it is
            // recomputed; with a bundle the saved values already hold.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio516675_track_types,
                        R.array.Audio516675_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Restarts the refresh progress for an expansion that is still running, deferred until
            // the menu exists if needed.
            if (Audio516675_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        // Volume keys adjust the music stream while this screen has focus.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadContentAd(this, findViewById(R.id.contentAdLayout), AdSettings.AdPosition.CONTENT);

        // The display rotation is recorded once at creation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
            rotation = display.getRotation();

        // -1 makes applyThemeColors take its colors from the toolbar theme until
        // onToolbarSwatchReady supplies real ones.
        applyThemeColors(-1);
    }

    /**
     * Load the content ad once delayed ad loading is ready.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, findViewById(R.id.contentAdLayout), AdSettings.AdPosition.CONTENT);
    }

    /**
     * The activity is getting ready to visible.
     */
    @Override
    public void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);

        // Binding is requested only once per start; onStop clears both flags so the next onStart
        // binds again.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The bind intent carries the start action and player type 0; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent intent = new Intent("com.ixteno.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixteno.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // cacheBound turns true only inside cacheConnection.onServiceConnected.
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Receivers are registered with the local broadcast manager once per start and set to null
        // in onStop, so each start registers a fresh instance.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixteno.broadcast.STATE_CHANGED");
            filter.addAction("com.ixteno.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixteno.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixteno.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixteno.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixteno.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixteno.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixteno.Audio516675.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixteno.Audio516675.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixteno.Audio516675.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixteno.Audio516675.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixteno.Audio516675.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Runs before either bind completes, so the seek bar starts disabled and the title shows
        // no_track until playerConnection refreshes it again.
        refreshPlayerUi();
    }

    /**
     * Called when Activity becomes visible.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Scroll position, player state and current index go to this activity's own preferences
        // each time it pauses.
        saveScrollPosition();
        configChanging = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // This callback runs only when the activity is kept across a configuration change, so the
        // flag is set only in that case.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Save current state to bundle.
     *
     * @param outState  Bundle in which to place state
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only a lookup in progress is saved; onCreate treats its presence as a request to reopen
        // the track-info dialog.
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog view, because trackInfoScrollY is only
        // updated here and in the reset paths.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Restore state; the saved values are read in onCreate(Bundle).
     *
     * @param savedInstanceState Bundle in which to retrieve state
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is written back to its JSON file, unless the manager is itself
        // saving or expanding.
        if (playlistExpandable && !Audio516675_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // The cache reconciliation task must not outlive the cache binding it reads from, so it is
        // cancelled before unbinding.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // bindRequested is cleared together with serviceBound, so that onStart binds again. A bind
        // that was requested but is not connected is undone as well.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so later code looks them up again; the seek bar is also needed
        // by the Stopped state, which re-finds it.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Cancel any pending track info task and drop references.
     */
    @Override
    public void onDestroy() {
        // Cancelling stops a running lookup from delivering results to a screen that is going
        // away.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        audioService = null;
        // Stops the pause blink so its Runnable no longer touches the time label.
        blinkTask.stop();
        super.onDestroy();
    }

    /**
     * Reloads or expands an expandable playlist when the activity is restarted.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on return. An EXPANDED status expands again and
        // a SAVED status reloads a copy up to one day old; other statuses leave the list as it is.
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Audio516675_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
        }
    }

    // Called as the user presses the Back key
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Called to create the UI for the options menu.
     *
     * @param menu Options menu in which to place items.
     *
     * @return true if the menu is to be displayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Pins the share item to the toolbar with its icon; with sharing disabled the item is
        // taken out of the menu.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists; a progress request made before
        // the menu existed is carried out now that refreshMenuItem is set.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
                showRefreshAction();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Called prior to a menu being shown.
     *
     * @param menu  Options menu in which to place items.
     *
     * @return true if the menu is to be displayed.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the effective mode each time the menu opens. Any
        // shuffle mode other than SEQUENTIAL checks shuffle_mode_on; repeat modes other than
        // ALL_TRACKS and ONE_TRACK check repeat_mode_off.
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            SubMenu submenu = item.getSubMenu();

            if (submenu != null) {
                Playlist.ShuffleMode mode = getEffectiveShuffleMode();
                MenuItem subitem = submenu.findItem((mode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (subitem != null)
                    subitem.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            SubMenu submenu = item.getSubMenu();

            if (submenu != null) {
                Playlist.RepeatMode mode = getEffectiveRepeatMode();
                int itemId = R.id.repeat_mode_off;

                switch (mode) {
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem subitem = submenu.findItem(itemId);

                if (subitem != null)
                    subitem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The user has clicked on an item from the Options Menu.
     *
     * @param item The menu item that was selected.
     *
     * @return boolean Return false to allow normal menu processing to
     *         proceed, true to consume it here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items handled here return true; anything that leaves handled false is passed on to the
        // base class.
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                if (!handled)
                    handled = true;

                // Shows the no_current_track message whenever this item is chosen.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:
                if (!handled)
                    handled = true;

                // Stop is sent as a service command through startService with the service's own
                // stop action, not as a method call.
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

                break;

            case R.id.share: {
                    if (!handled)
                        handled = true;

                    String message = "";

                    // The share text prefers what the service is playing: the formatted
                    // listening_to text plus the item URL. For now-playing text T and a URL, the
                    // message is listening_to formatted with T, a space, then the URL. Without a
                    // current service track the local playlist's current item is described
                    // instead.
                    if (audioService != null && audioService.hasCurrentTrack()) {
                        String text = audioService.getNowPlayingText();

                        if ((text != null) && (text.length() > 0) && !text.equals(getString(R.string.no_track)))
                            message = getString(R.string.listening_to, text);

                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null && currentItem.hasUrl()) {
                            if (message.length() > 0)
                                message += " ";

                            message += currentItem.url;
                        }
                    }
                    else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        message = describeTrack(playlist.getCurrentItem());
                    }

                    // If nothing could be described, the message falls back to listening_to
                    // formatted with the app name.
                    if (message.length() == 0)
                        message = getString(R.string.listening_to,
                                AdTypeResolver.getAppName(this, accentColor));

                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, message);
                    startActivity(intent);
                }

                break;

            case R.id.refresh:
                if (!handled)
                    handled = true;

                // Refresh re-expands the playlist from its sources; the scroll position is saved
                // first so refreshList can restore it when the new list arrives.
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // handled stays false in both shuffle cases, so after the mode changes the item is
            // also passed to the base class.
            case R.id.shuffle_mode_on:
                if (!handled) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                    handled = false;
                }

                break;

            case R.id.shuffle_mode_off:
                if (!handled) {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                    handled = false;
                }

                break;

            // Repeat items count as handled only when a playlist exists; otherwise they go to the
            // base class without changing the mode.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            // Play hands this playlist to the service and starts it at the playlist's current
            // index, or 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playlistPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = ((playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ixteno.extra.TRACK_INDEX", index);
                    intent.putExtra("com.ixteno.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // When the service holds this playlist, previous and next are service commands;
                // otherwise only the local current index moves and the list is redrawn, without
                // starting playback.
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE; any other mode counts
                // as on and is switched to SEQUENTIAL.
                Playlist.ShuffleMode mode = getEffectiveShuffleMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast for each step.
                Playlist.RepeatMode mode = getEffectiveRepeatMode();

                switch (mode) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                }
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        // Each entry uses the action type as group id and the playlist index as item id, which is
        // how onContextItemSelected finds both.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(ITEM_TYPE_TRACKINFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs telephony as well as the flag; notification and alarm
            // entries need only their flags.
            if (ringtoneEnabled && hasTelephony())
                menu.add(ITEM_TYPE_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);

            if (notificationEnabled)
                menu.add(ITEM_TYPE_NOTIFICATION, index, Menu.NONE, R.string.audio_context_menu_notification_sound);

            if (alarmEnabled)
                menu.add(ITEM_TYPE_ALARM, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);

            if (shareEnabled)
                menu.add(ITEM_TYPE_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);

        }
    }

    /**
     * Creates a dialog showing whatever data is supplied.
     *
     * @param id   ID of the dialog to create.
     *
     * @return Dialog Created dialog or null if the id is unknown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            // The info view is kept in trackInfoView so updateDialogFields can fill it. OK and
            // cancel both clear showingTrackInfo so the dialog is not reopened after recreation.
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int which) {
                            showingTrackInfo = false;
                        }})
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(final DialogInterface dialog) {
                            showingTrackInfo = false;
                        }})
                    .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup, forgets the item and removes
                // the dialog so the next showDialog builds a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(final DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }});
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // onPrepareDialog runs on every showDialog, so showing the progress dialog is what starts
        // a lookup for pendingItem.
        if (id == DIALOG_TRACK_INFO) {
            updateDialogFields();
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = pendingItem;

            if (item != null) {
                // Live streams are queried for server metadata unless the URL equals lastBadHtml,
                // in which case the dialog is shown at once with empty stats.
                if (item.type.isLive()) {
                    if (isNewHtml(item.url)) {
                        pendingItem = item;
                        MetadataTask task = new MetadataTask(new Audio516675_TrackInfoLoadListener(this, item));
                        pendingTask = task;
                        task.execute(item.url);
                    }
                    else {
                        showTrackInfo(item, StreamStats.empty());
                    }
                }
                else {
                    pendingItem = item;
                    Audio516675_TrackInfoReceiver listener = new Audio516675_TrackInfoReceiver(this, item);

                    // Asset tracks are opened from the app's assets; a non-empty playlist folder
                    // is prepended, so folder "audio" and URL "a.mp3" open "audio/a.mp3".
                    if (item.isAsset()) {
                        AssetLoadTask task = new AssetLoadTask(listener);
                        pendingTask = task;

                        try {
                            String path = item.url;
                            String folder = playlist.folder;

                            if (folder != null && !"".equals(folder))
                                path = folder + "/" + path;

                            AssetFileDescriptor descriptor = getAssets().openFd(path);
                            task.execute(descriptor);
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;

                            if (handler != null)
                                handler.post(new Audio516675_TrackInfoFallback(this, item));
                        }
                    }
                    else {
                        // Other non-live tracks are read from their URL by an HtmlLoadTask that
                        // reports to the same receiver.
                        HtmlLoadTask task = new HtmlLoadTask(listener);
                        pendingTask = task;
                        task.execute(item.url);
                    }
                }
            }
            else if (handler != null) {
                handler.post(new Runnable() {
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Shows the trackInfo fields in the track-info dialog, once it exists.
     */
    void updateDialogFields() {
        // Does nothing until the dialog view exists and the dialog is meant to be showing. An
        // empty title shows track_has_no_title.
        if (showingTrackInfo && trackInfoView != null) {
            TextView textView = trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                    trackInfoTitle : getString(R.string.track_has_no_title));
            }

            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            textView = trackInfoView.findViewById(R.id.artist_text);

            // Each section below follows one rule: heading, divider and text are all visible when
            // the value is non-empty and all GONE otherwise, so a missing field leaves no blank
            // row.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);

                if (line != null)
                    line.setVisibility(View.VISIBLE);

                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null)
                    heading.setVisibility(View.GONE);

                if (line != null)
                    line.setVisibility(View.GONE);

                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textView = trackInfoView.findViewById(R.id.album_text);

            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);

                if (line != null)
                    line.setVisibility(View.VISIBLE);

                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null)
                    heading.setVisibility(View.GONE);

                if (line != null)
                    line.setVisibility(View.GONE);

                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textView = trackInfoView.findViewById(R.id.year_text);

            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);

                if (line != null)
                    line.setVisibility(View.VISIBLE);

                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null)
                    heading.setVisibility(View.GONE);

                if (line != null)
                    line.setVisibility(View.GONE);

                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = trackInfoView.findViewById(R.id.shoutcast_text);

            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);

                if (line != null)
                    line.setVisibility(View.VISIBLE);

                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null)
                    heading.setVisibility(View.GONE);

                if (line != null)
                    line.setVisibility(View.GONE);

                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView = trackInfoView.findViewById(R.id.description_text);

            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);

                if (line != null)
                    line.setVisibility(View.VISIBLE);

                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    // Scrolling is posted so it runs after the new description has been laid out;
                    // an immediate scrollTo could be clamped to the old height.
                    final ScrollView scroll = trackInfoView.findViewById(R.id.scrollview);

                    if (scroll != null) {
                        scroll.post(new Runnable() {
                            public void run() {
                                scroll.scrollTo(0, trackInfoScrollY);
                            }});
                    }
                }
            }
            else {
                if (heading != null)
                    heading.setVisibility(View.GONE);

                if (line != null)
                    line.setVisibility(View.GONE);

                if (textView != null)
                    textView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Ends the track-info lookup and closes the track-info dialog, before it is shown afresh.
     */
    void stopTrackInfoLookup() {
        pendingTask = null;
        pendingItem = null;
        // Removing the managed dialog makes the next showDialog call onCreateDialog again, which
        // inflates a fresh trackInfoView.
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Shows the track-info dialog from its top.
     */
    void resetTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Handles the result of the request to change system settings.
     *
     * @param   requestCode
     * @param   resultCode
     * @param   data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Coming back from the settings screen: with write access and a pending request the
        // ringtone flow continues at its storage permission step; without write access the pending
        // request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1)
                    setRingtoneWithPermission(pendingType, pendingIndex);
            }
            else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Plays the track the user selected in the list.
     *
     * @param index Zero-based index of the item that was selected.
     */
    @Override
    public void onItemClick(int index) {
        // Negative indexes are ignored.
        if (index < 0)
            return;

        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean changed = false;
        // The item id is the playlist index set in onCreateContextMenu; -1 leaves the selection to
        // the base class.
        int index = menuItem.getItemId();

        if (index != -1) {
            AudioItem item;

            switch (menuItem.getGroupId()) {
                case ITEM_TYPE_RINGTONE:
                    // Sound actions first need permission to write system settings; without it the
                    // user is asked through requestWriteSettingsPermission, which records the
                    // request so onActivityResult can resume it.
                    if (ringtoneEnabled) {
                        if (canWriteSettings())
                            setRingtoneWithPermission(ITEM_TYPE_RINGTONE, index);
                        else
                            requestWriteSettingsPermission(ITEM_TYPE_RINGTONE, index);
                    }
                    break;

                case ITEM_TYPE_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings())
                            setRingtoneWithPermission(ITEM_TYPE_NOTIFICATION, index);
                        else
                            requestWriteSettingsPermission(ITEM_TYPE_NOTIFICATION, index);
                    }
                    break;

                case ITEM_TYPE_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings())
                            setRingtoneWithPermission(ITEM_TYPE_ALARM, index);
                        else
                            requestWriteSettingsPermission(ITEM_TYPE_ALARM, index);
                    }
                    break;

                case ITEM_TYPE_SHARE:
                    if (shareEnabled) {
                        Intent intent = null;

                        if (playlist != null) {
                            item = playlist.getItem(index);

                            if (item != null) {
                                String message = describeTrack(item);

                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to,
                                        AdTypeResolver.getAppName(this, accentColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                            startActivity(intent);
                    }
                    break;

                case ITEM_TYPE_TRACKINFO:
                    if (playlist != null) {
                        item = playlist.getItem(index);

                        if (item != null) {
                            // Showing the progress dialog triggers onPrepareDialog, which starts
                            // the lookup for this item.
                            pendingItem = item;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }

                    break;

                case ITEM_TYPE_DOWNLOAD_CURRENT:
                    if (playlist != null) {
                        item = playlist.getItem(index);

                        // Live streams and items that are not cacheable cannot be downloaded.
                        if (item != null && item.isCacheable() && !item.type.isLive()) {
                            // A play intent for AudioService is prepared to fire after the
                            // download finishes. Each PendingIntent gets its own code from
                            // RequestCodes so the two PendingIntents stay distinct.
                            int requestCode = RequestCodes.next();
                            Playlist thisList = playlist;
                            String title = item.title;
                            Intent intent = new Intent("com.ixteno.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.ixteno.extra.TRACK_INDEX", index);
                            intent.putExtra("com.ixteno.extra.PLAYER_TYPE", 0);

                            if (thisList != null)
                                intent.putExtra("com.ixteno.extra.PLAYLIST_ID", thisList.playlistId);

                            intent.putExtra("com.ixteno.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio516675_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty())
                                intent.putExtra("com.ixteno.extra.TITLE", title);

                            // The play intent also carries a PendingIntent that reloads the saved
                            // playlist JSON, for a service that does not hold this playlist.
                            Intent loadIntent = Audio516675_PlaylistManager.createLoadIntent(this, "Audio516675_playlist.json");
                            int loadRequestCode = RequestCodes.next();
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, loadRequestCode, loadIntent, 0);
                            intent.putExtra("com.ixteno.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, intent, 0);

                            if (autoPlayIntent != null) {
                                // A bound cache service takes the download directly; otherwise the
                                // same request goes out as a service intent with the autoplay flag
                                // and intent attached.
                                if (cacheService != null) {
                                    cacheService.startDownload(item.url, false, true, autoPlayIntent);
                                }
                                else {
                                    Intent downIntent = new Intent("com.ixteno.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downIntent.putExtra("com.ixteno.extra.FROM_URI", item.url);
                                    downIntent.putExtra("com.ixteno.extra.AUTOPLAY", true);
                                    downIntent.putExtra("com.ixteno.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(downIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    break;

                case ITEM_TYPE_CACHE_CURRENT:
                    if (playlist != null) {
                        item = playlist.getItem(index);

                        // Caching only queues the download; no autoplay intent is attached.
                        if (item != null && item.isCacheable() && !item.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.queueDownload(item.url);
                            }
                            else {
                                Intent intent = new Intent("com.ixteno.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixteno.extra.FROM_URI", item.url);
                                intent.putExtra("com.ixteno.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }

                    break;

                case ITEM_TYPE_DELETE_DOWNLOADED:
                    if (playlist != null) {
                        item = playlist.getItem(index);

                        if (item != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(item.url);
                            }
                            else {
                                Intent intent = new Intent("com.ixteno.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixteno.extra.FROM_URI", item.url);
                                startService(intent);
                            }
                        }
                    }

                    break;

                case ITEM_TYPE_CANCEL_CACHE_DOWNLOAD:
                    if (playlist != null && cacheService != null) {
                        item = playlist.getItem(index);

                        if (item != null)
                            cacheService.cancelDownload(item.url);
                    }

                    break;

                case ITEM_TYPE_PLAY_CACHED:
                case ITEM_TYPE_PLAY_STREAM:
                    // Both play entries simply play the track; which source is used is left to the
                    // service.
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case ITEM_TYPE_STOP:
                    if (audioService != null) {
                        // Stop and pause act only on the track the service is currently on in this
                        // same playlist; for any other index they do nothing.
                        if ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index))
                        {
                            audioService.playlistPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }

                    break;

                case ITEM_TYPE_PAUSE:
                    if (audioService != null) {
                        if ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index))
                        {
                            audioService.playlistPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }

                    break;

                case ITEM_TYPE_RESTART:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index))
                        {
                            // Restarting the current track seeks to 0 and resets the cache's saved
                            // progress. For another track only the saved progress is reset, which
                            // needs a bound cache service. The list is redrawn only if something
                            // changed.
                            audioService.playlistPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null)
                                cacheService.setItemProgress(playlist.urlAt(index), 0);

                            changed = true;
                        }
                        else {
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.urlAt(index), 0);
                                changed = true;
                            }
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(menuItem);
            }
        }
        else {
            return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixteno.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.ixteno.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the playlist manager's results for loading, expanding, saving and errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixteno.Audio516675.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the old local one.
                boolean setPlaylist = (audioService != null) &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                // The manager hands over the result through its static current playlist; the modes
                // read from preferences are applied to it so a load does not undo the user's
                // choices.
                Playlist loadedPlaylist = Audio516675_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());
                    // The loaded playlist is written back to the JSON file at once.
                    savePlaylist();

                    if (setPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistPosition = 0;
                    }

                    refreshPlayerUi();

                    if (audioService != null && isCurrentPlaylistPlaying() &&
                            audioService.getState() == AudioService.PlaybackState.Paused &&
                            blinkTask != null)
                    {
                        blinkTask.start();
                    }
                }
            }
            else if ("com.ixteno.Audio516675.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved playlist, the sources are expanded instead; that expansion
                // also saves its result.
                expandPlaylist();
            }
            else if ("com.ixteno.Audio516675.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean setPlaylist =
                        (audioService != null) && (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist expandedPlaylist = Audio516675_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());

                    if (setPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistPosition = 0;
                    }
                }

                // The refresh progress ends once an expansion result has arrived, whether or not
                // it carried a playlist.
                hideRefreshAction();
            }
            else if ("com.ixteno.Audio516675.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.ixteno.Audio516675.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.ixteno.PlaylistManager.extra.STATUS");

                if (statusText != null) {
                    // valueOf throws IllegalArgumentException on a status name that is not a
                    // PlaylistStatus. Only ERROR_EXPANDING stops the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Broadcasts from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service holds this screen's playlist, so
            // playback of another playlist never changes these controls.
            if (!isCurrentPlaylistPlaying())
                return;

            if ("com.ixteno.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ixteno.extra.STATE");
                intent.getIntExtra("com.ixteno.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkTask != null)
                            blinkTask.start();

                        break;

                    case Stopped:
                        // The seek bar is looked up again here because onStop sets the field to
                        // null.
                        if (seekBar == null)
                            seekBar = findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // A stopped player blanks the title unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");

                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.ixteno.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ixteno.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.ixteno.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.ixteno.extra.NOW_PLAYING_TEXT");

                // Empty now-playing text becomes no_track. While the service is stopped and the
                // title holds something other than no_track, the text is blanked instead.
                if (nowPlaying == null || nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        (statusText != null && !statusText.equals(getString(R.string.no_track))))
                {
                    nowPlaying = "";
                }

                setTrackTitle(nowPlaying);
            }
            else if ("com.ixteno.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.ixteno.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.ixteno.extra.ERROR_MESSAGE");

                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Records the request so a permission callback or dialog can continue it, then checks storage
     * write permission. When a rationale should be shown the user sees a choice dialog first. The
     * request code equals the type, 1 to 3, which onRequestPermissionsResult switches on.
     */
    private void setRingtoneWithPermission(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        boolean succeeded = false;

        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                showChoiceDialog(message, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio516675.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;

                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(final DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else {
            succeeded = true;
        }

        // With permission already granted the sound is set at once and the pending request is
        // cleared; in the other branches it stays set for onRequestPermissionsResult.
        if (succeeded) {
            switch (type) {
                case ITEM_TYPE_RINGTONE:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case ITEM_TYPE_NOTIFICATION:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case ITEM_TYPE_ALARM:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Callback from ActivityCompat#requestPermissions
     *
     * @param requestCode  The request code passed in ActivityCompat#requestPermissions
     * @param permissions  The requested permissions. Never null.
     * @param grantResults The grant results for the corresponding permissions
     *                     which is either PERMISSION_GRANTED or PERMISSION_DENIED. Never null.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The granted case reads the index from pendingIndex. Pending values are cleared after
        // every result, granted, denied or unrelated.
        switch (requestCode) {
            case ITEM_TYPE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);

                break;

            case ITEM_TYPE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);

                break;

            case ITEM_TYPE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Creates and shows a dialog with a message and buttons.
     *
     * @param message           Message to present initially.
     * @param buttonListener    Listener to notify if a button is clicked.
     * @param cancelListener    Listener to notify if the dialog is canceled.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener buttonListener,
        DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share one listener, which tells them apart through the which argument.
        new AlertDialog.Builder(this).setMessage(message)
            .setPositiveButton(android.R.string.ok, buttonListener)
            .setNegativeButton(android.R.string.cancel, buttonListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Redirects the user to system settings so they can grant this app write access.
     *
     * This method is only called on Android Marshmallow or later.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        showChoiceDialog(message, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // Opens the system screen for this package's write-settings
                            // permission; the result returns to onActivityResult under
                            // REQUEST_WRITE_SETTINGS_PERMISSION.
                            intent.setData(Uri.parse("package:com.ixteno"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                        }

                        break;

                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(final DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        });
    }

    /**
     * Checks to see if our app has permission to change settings.
     *
     * @return Returns true if an app has permission to change system settings.
     */
    private boolean canWriteSettings() {
        // Before API 23 no runtime check exists, so writing settings counts as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * Checks for telephony functionality on this device.
     *
     * @return Returns true if the device has the ability to make or receive phone calls.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        // A missing telephony manager counts as telephony present; otherwise any phone type other
        // than PHONE_TYPE_NONE counts.
        if (telephony == null)
            return true;
        else
            return (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks to see if the device has external storage available for read/write access.
     *
     * @return <code>true</code> if the phone has external storage available.
     */
    private static boolean isExternalStorageMounted() {
        // Only fully mounted storage counts; a read-only mount fails this check.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Show the refresh progress on the toolbar item, or remember to show it once the menu exists.
     */
    private void showRefreshAction() {
        // Without the menu item, startProgressWhenReady defers the work to onCreateOptionsMenu,
        // which calls back here once refreshMenuItem is set.
        if (refreshMenuItem != null) {
            android.support.v4.view.g.b(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }

    /**
     * Hide the refresh progress on the toolbar item.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null)
            android.support.v4.view.g.a(refreshMenuItem);

        startProgressWhenReady = false;
    }

    private void showToast(String message) {
        // Null or empty messages are ignored.
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Refresh the player UI to show the current track and status.  Also restore the listener
    // on the progress bar so it can move in response to the user scrubbing the bar or tapping on it.
    private void refreshPlayerUi() {
        // The seek bar is looked up again on each call, since onStop sets the field to null.
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null) {
            // Controls are live only while the service holds this playlist; otherwise everything
            // is reset to idle and the list redrawn so no row looks active.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when none is shown or it still says no_track, so
                    // an error or status message is not overwritten.
                    if ((titleView == null) || (statusText == null) ||
                            statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // -1 from getPosition or getDuration means no value is known, and the labels
                    // then show "0:00".
                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();

                    if (duration != -1)
                        setTotalTimeText(TimeFormatter.format(duration));
                    else
                        setTotalTimeText("0:00");

                    // Starts the once-a-second progress updater while playback runs.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    // Only user drags seek, and only while the service holds this playlist; the
                    // label follows the thumb either way.
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying())
                                audioService.seekTo(progress);

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Builds "title (artist, album, year)" from the non-empty parts, followed by a space and the
     * URL when the item has one. Title "Song", artist "Band" and year "1999" give "Song (Band,
     * 1999) " plus the URL. Without a title the URL alone is used. The result is wrapped in
     * listening_to.
     */
    private String describeTrack(AudioItem item) {
        String message = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0) ? true : false;
                boolean hasAlbum = (album != null && album.length() > 0) ? true : false;
                boolean hasYear = (year != null && year.length() > 0) ? true : false;

                if (hasArtist || hasAlbum || hasYear) {
                    message = title + " (";
                    String extra = "";

                    if (hasArtist) {
                        extra = artist;

                        if (hasAlbum)
                            extra += ", " + album;

                        if (hasYear)
                            extra += ", " + year;
                    }
                    else if (hasAlbum) {
                        extra = album;

                        if (hasYear)
                            extra += ", " + year;
                    }
                    else if (hasYear) {
                        extra = year;
                    }

                    message += extra + ")";
                }
                else {
                    message = title;
                }

                if (item.hasUrl()) {
                    if (message.length() > 0)
                        message += " ";

                    message += item.url;
                }
            }
            else {
                String text = item.url;

                if (text != null && text.length() > 0)
                    message = item.url;
            }
        }

        return getString(R.string.listening_to, message);
    }

    // Shows the track info dialog filled from the given item and stream metadata.
    void showTrackInfo(final AudioItem item, final StreamStats data) {
        // Posted to the handler so the dialog changes happen on the main thread; the progress
        // dialog is removed before the info dialog is shown.
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, data);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.url);
                }
            });
        }
    }

    private void fillTrackInfo(AudioItem item, StreamStats data) {
        String shoutcast;

        // StreamStats.empty() is compared by reference, so only that shared instance counts as
        // having no metadata.
        if (data != null && data != StreamStats.empty()) {
            // The current song goes under the title after a blank line. The statistics are five
            // lines: online or offline, current and unique listeners, peak, maximum and bitrate. A
            // non-zero serverStatus counts as online.
            String separator = System.getProperty("line.separator");
            trackInfoTitle = data.getCurrentSong().length() > 0 ?
                    item.title + separator + separator + data.getCurrentSong() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(data.serverStatus != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(data.currentListeners), Integer.valueOf(data.uniqueListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(data.peakListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(data.maxListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(data.bitrate)))
                    .toString();
        }
        else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        // Artist, album and year are always cleared here, so their dialog rows are hidden for
        // tracks shown this way.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // Keeps the service's current track when a newly loaded playlist replaces the service playlist.
    private void syncServicePlaylist(Playlist newList) {
        if (audioService != null && newList != null) {
            Playlist current = audioService.getPlaylist();

            if (current != null) {
                // Both callers pass the playlist field itself, so the sameAs check compares the
                // service's list with the new one. When they differ and describe another playlist
                // the method returns and the service keeps its own. Otherwise the service's
                // current track is located in the new list by item and then by URL, so playback
                // position carries over.
                Playlist.resetShuffle();

                if (!current.sameAs(playlist)) {
                    if (!current.isSamePlaylist(newList))
                        return;

                    int index = current.getCurrentIndex();

                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null) {
                            index = newList.indexOf(item);

                            if (index == -1)
                                index = newList.indexOfUrl(item.url);
                        }
                        else {
                            index = -1;
                        }
                    }

                    if (newList.isValidIndex(index))
                        newList.setCurrentIndex(index);
                }

                // The new list takes over the service's player state before the service is
                // switched to it.
                newList.playerState = audioService.getState();
            }

            audioService.setPlaylist(newList);
            audioService.playlistPosition = 0;
        }
    }

    private void setTrackTitle(String text) {
        // The text is recorded even if the title view cannot be found yet.
        statusText = text;

        if (titleView == null)
            titleView = findViewById(R.id.track_title);

        if (titleView != null)
            titleView.setText(text);
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Playing counts only for this screen's playlist, and exactly one of the play and pause
        // buttons is visible.
        if (playing && isCurrentPlaylistPlaying())
            playing = true;
        else
            playing = false;

        if (playButton == null)
            playButton = findViewById(R.id.play);

        if (playButton != null) {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);

        if (pauseButton != null) {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void setCurrentTimeText(String text) {
        // Views are looked up lazily and kept; a missing view makes the call do nothing.
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    private void stopBlinking() {
        // The label is made visible again because a blink may have left it hidden; nothing happens
        // before the label has been looked up.
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void applyThemeColors(int color) {
        int resId;

        // A color of -1 takes the active tint from the toolbar theme. The inactive tint is derived
        // from the theme value and the active color, and shuffle and repeat start with it until
        // their icons are refreshed.
        if (color == -1) {
            resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

            if (resId != 0)
                activeColor = ThemeUtils.extractColor(ThemeUtils.resolveThemeValue(this, resId));
        }
        else
            activeColor = color;

        inactiveColor = activeColor;
        resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

        if (resId != 0)
            inactiveColor = ThemeUtils.adjustColor(ThemeUtils.resolveThemeValue(this, resId), activeColor);

        ImageView playImageView = findViewById(R.id.play);
        if (playImageView != null)
            playImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseImageView = findViewById(R.id.pause);

        if (pauseImageView != null)
            pauseImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView textView = findViewById(R.id.track_title);

        if (textView != null)
            textView.setTextColor(activeColor);

        textView = findViewById(R.id.time_current);

        if (textView != null)
            textView.setTextColor(activeColor);

        ImageView prevImageView = findViewById(R.id.prev);

        if (prevImageView != null)
            prevImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView nextImageView = findViewById(R.id.next);

        if (nextImageView != null)
            nextImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleImageView = findViewById(R.id.indicator_shuffle);

        if (shuffleImageView != null)
            shuffleImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatImageView = findViewById(R.id.indicator_repeat);

        if (repeatImageView != null)
            repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        textView = findViewById(R.id.time_total);

        if (textView != null)
            textView.setTextColor(activeColor);
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);

        if (button != null) {
            boolean active = false;

            // SHUFFLE keeps its drawable and takes the active tint; SEQUENTIAL resets the drawable
            // and takes the inactive tint.
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    active = false;
                    break;

                case SHUFFLE:
                    active = true;
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            button.setColorFilter(active ? activeColor : inactiveColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // The local list is shuffled first. The service's list is shuffled only if its order
        // differs afterwards, so one shared instance is not shuffled twice.
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = null;

        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                // commit writes synchronously, so the next getEffectiveShuffleMode reads the new
                // value.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = findViewById(R.id.indicator_repeat);

        if (view != null) {
            boolean active = false;

            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    active = false;
                    break;

                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    active = true;
                    break;

                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // ALL_TRACKS sets a colorPrimary filter here, which the filter call after the
                    // switch then replaces with the active tint.
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    active = true;
                    break;

                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            view.setColorFilter(active ? activeColor : inactiveColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service, the local playlist, the icon and the preference all get the new mode, so
        // the next getEffectiveRepeatMode returns it.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    private SharedPreferences getPrefs() {
        // Private file shared by the mode settings; scroll data goes to the activity's own
        // preferences instead.
        return getSharedPreferences("com.ixteno.AudioActivity", MODE_PRIVATE);
    }

    private void setAsSound(int index, int type) {
        // Checks in order: storage mounted, playlist present, valid item, not a live stream,
        // telephony for ringtones. Each failure shows its own toast, and only full success starts
        // SetRingtoneService with the item, folder and sound type.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(index))
                    item = playlist.getItem(index);

                if (item != null) {
                    if (!item.type.isLive()) {
                        if (hasTelephony() || (type != RingtoneManager.TYPE_RINGTONE)) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.ixteno.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.ixteno.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.ixteno.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types have names; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int id;

        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(id);
    }

    private void expandPlaylist() {
        // The manager receives the resource array ids in the intent and a fresh expander-built
        // playlist through its static current playlist; it saves the result and answers with
        // PLAYLIST_EXPANDED or ERROR.
        Intent intent = new Intent("com.ixteno.Audio516675.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio516675_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.cacheKey = "Audio516675/playlist_0";
        expander.creationMode = Playlist.CreationMode.AUTOMATIC;
        expander.shuffleMode = getEffectiveShuffleMode();
        expander.repeatMode = getEffectiveRepeatMode();
        expander.playlistId = getClass().getName();
        Audio516675_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.ixteno.PlaylistManager.extra.FILES_RES_ID", R.array.Audio516675_track_files);
        intent.putExtra("com.ixteno.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio516675_track_titles);
        intent.putExtra("com.ixteno.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio516675_track_descriptions);
        intent.putExtra("com.ixteno.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio516675_track_types);
        intent.putExtra("com.ixteno.PlaylistManager.extra.FILENAME", "Audio516675_playlist.json");
        intent.putExtra("com.ixteno.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.ixteno.Audio516675.PlaylistManager.action.SAVE", null, this, Audio516675_PlaylistManager.class);
        intent.putExtra("com.ixteno.PlaylistManager.extra.FILENAME", "Audio516675_playlist.json");
        // The manager reads the playlist from its static field, so it must be set before the save
        // intent is sent.
        Audio516675_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void refreshList() {
        if (recyclerView == null)
            return;

        // The adapter is created once, with this activity as click and context menu listener, and
        // later only receives the new playlist.
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio516675));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreScrollPosition();

        // A pending auto-play starts only if the service is active, or paused on another playlist.
        // The request is cleared whether or not it played; with no request the method returns
        // early.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean setPlaylist = (audioService == null) ||
                    (playlist == null || playlist.isSamePlaylist(audioService.getPlaylist()));

                if (audioService.isActive() || (audioService.isPaused() && !setPlaylist))
                    playTrack(autoPlayTrack);

                autoPlayTrack = -1;
            }
            else if (needsInitialPlay) {
                boolean setPlaylist = (audioService == null) ||
                    (playlist == null || playlist.isSamePlaylist(audioService.getPlaylist()));

                if (audioService.isActive() || (audioService.isPaused() && !setPlaylist))
                    playTrack(0);
            }
            else {
                return;
            }

            needsInitialPlay = false;
        }
    }

    private void playTrack(int index) {
        // The local index is set first so the adapter and list show the new track.
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;

        // The service gets this playlist and a play command for the index; titleView is dropped so
        // it is looked up again.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playlistPosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixteno.extra.TRACK_INDEX", index);
            startService(intent);
            titleView = null;

            // An unbound screen binds with the same play intent, and the connection callback
            // refreshes the controls; a bound one refreshes them now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlayerUi();
            }
        }
    }

    private Playlist.RepeatMode getEffectiveRepeatMode() {
        // A stored or default preference value takes precedence; the playlist and service modes
        // are consulted only when getPrefs returns null.
        Playlist.RepeatMode mode = readSavedRepeatMode();

        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode mode = readSavedShuffleMode();

        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

        return mode;
    }

    private Playlist.ShuffleMode readSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

        return mode;
    }

    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            // Scrolls to the first fully visible row saved by saveScrollPosition, or to row 0 when
            // none was saved.
            int firstVisible = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(firstVisible);
        }
    }

    private void saveScrollPosition() {
        int firstVisible = 0;

        if (layoutManager != null) {
            // -1 means no row is fully visible and is stored as 0. Player state and current index
            // are saved with the scroll position.
            firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisible == -1)
                firstVisible = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private boolean isNewHtml(String url) {
        // A null URL counts as not new, so a live item without a URL gets empty stream stats.
        if (url == null)
            return false;

        return !url.equals(lastBadHtml);
    }

    private void startPlaylistLoad(long maxAge) {
        // The manager replies with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED when no saved copy
        // younger than maxAge exists, which leads to expansion.
        Intent intent = new Intent("com.ixteno.Audio516675.PlaylistManager.action.LOAD", null, this, Audio516675_PlaylistManager.class);
        intent.putExtra("com.ixteno.PlaylistManager.extra.FILENAME", "Audio516675_playlist.json");
        intent.putExtra("com.ixteno.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * True whenever the service holds the same playlist, whether it is playing, paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        String appName = "Audio";
        String lower = appName.toLowerCase();
        return lower + "_event";
    }

    private CacheSyncTask cacheSyncTask;
    private int rotation = -1;
    /**
     * Track index to auto-play, or -1; set from the launching intent in onCreate.
     */
    private int autoPlayTrack = -1;

    /**
     * Background pass that brings each playlist item's cache record in line with the files on disk
     * and with the service's playback state. activity must be set before execute, as
     * cacheConnection does.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio516675 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean didChange = false;
            Playlist list = this.activity.playlist;

            if (list != null && this.activity.cacheService != null) {
                boolean autoCacheEnabled = CachePolicy.isAutoCacheEnabled();
                boolean prefetchEnabled = CachePolicy.isPrefetchEnabled();

                if (this.activity.audioService != null) {
                    // When the service plays another playlist, currentItem comes from
                    // AudioItem.empty(); isCurrentItem is only read together with mightHaveItem,
                    // so such a match has no effect.
                    boolean mightHaveItem = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    AudioItem currentItem;

                    if (mightHaveItem) {
                        currentItem = this.activity.audioService.getCurrentItem();
                    }
                    else {
                        currentItem = AudioItem.empty();
                    }

                    int size = this.activity.playlist.size();
                    didChange = false;

                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);

                        if (item != null) {
                            String url = item.url;
                            boolean isCurrentItem = item.matches(currentItem);

                            if (this.activity.cacheService.containsItem(url)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(url);

                                // Persistent entries are marked not downloaded if auto-caching is
                                // off or the cached file is missing.
                                if (cacheItem.persistent) {
                                    if (!autoCacheEnabled || this.activity.cacheService == null ||
                                        (cacheItem.fileName == null || cacheItem.fileName.length() <= 0 ||
                                        !(new File(this.activity.cacheService.getFilePath(cacheItem.fileName))).exists()))
                                    {
                                        this.activity.cacheService.setItemDownloaded(url, false);
                                        didChange = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (!autoCacheEnabled || this.activity.cacheService == null ||
                                        (cacheItem.fileName == null || cacheItem.fileName.length() <= 0 ||
                                        !(new File(this.activity.cacheService.getFilePath(cacheItem.fileName))).exists()))
                                    {
                                        this.activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    else {
                                        this.activity.cacheService.setItemDownloaded(url, true);
                                    }

                                    didChange = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued downloads are queued again when prefetching is on, for
                                // cacheable non-live items only.
                                if (prefetchEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLive())
                                        this.activity.cacheService.queueDownload(item.url);
                                }
                                else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING)
                                {
                                    // A PLAYING or STREAMING record for an item the service is not
                                    // on becomes STOPPED.
                                    if (!mightHaveItem || !isCurrentItem) {
                                        this.activity.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                        didChange = true;
                                    }
                                }
                            }

                            // The service's current item is marked STREAMING or PLAYING while
                            // playing and PAUSED while paused; a stopped item keeps its record.
                            if (mightHaveItem && isCurrentItem) {
                                CacheItem.CacheState state;

                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming())
                                        state = CacheItem.CacheState.STREAMING;
                                    else
                                        state = CacheItem.CacheState.PLAYING;

                                    this.activity.cacheService.setItemState(url, state);
                                    didChange = true;
                                }
                                else if (this.activity.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                    this.activity.cacheService.setItemState(url, state);
                                    didChange = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only the file checks run; a persistent entry whose
                    // file exists is skipped.
                    int size = this.activity.playlist.size();
                    didChange = false;

                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);

                        if (item != null) {
                            String url = item.url;

                            if (this.activity.cacheService.containsItem(url)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(url);

                                if (cacheItem.persistent) {
                                    if (autoCacheEnabled && this.activity.cacheService != null &&
                                        (cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        (new File(this.activity.cacheService.getFilePath(cacheItem.fileName))).exists()))
                                    {
                                        continue;
                                    }

                                    this.activity.cacheService.setItemDownloaded(url, false);
                                    didChange = true;
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (!autoCacheEnabled || this.activity.cacheService == null ||
                                        (cacheItem.fileName == null || cacheItem.fileName.length() <= 0 ||
                                        !(new File(this.activity.cacheService.getFilePath(cacheItem.fileName))).exists()))
                                    {
                                        this.activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    else {
                                        this.activity.cacheService.setItemDownloaded(url, true);
                                    }

                                    didChange = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.cacheService;
            }

            return didChange;
        }

        @Override
        protected void onPostExecute(Object result) {
            // A cancelled task makes no change to the list; otherwise the list is redrawn only if
            // a record changed.
            Boolean didChange = (Boolean)result;

            if (!isCancelled() && didChange && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder)iBinder;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            // The cache service is pointed at the shared cache file and merges this screen's older
            // file into it before the sync task reads any records.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio516675_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio516675.this;
            cacheSyncTask.execute();
        }

        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // Clears the bound flag so the next onStart binds again.
            pendingLoad = null;
        }
    };

    // Toggles the current time label while playback is paused.
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        // Each tick flips blinkState: the label is shown when the flag was true and hidden when it
        // was false, giving a blink while paused.
        public void run() {
            if (currentTimeView != null) {
                if (blinkState)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                blinkState = !blinkState;
            }
        }
    });
}
