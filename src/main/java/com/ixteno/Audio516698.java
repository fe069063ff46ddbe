/*
 * Drives an audio playlist screen. It lists the tracks in a RecyclerView, sends playback commands
 * to a bound AudioService, and mirrors that service in a seek bar, time labels, a title line and
 * play/pause, shuffle and repeat controls. The playlist is either built straight from resource
 * arrays or loaded, expanded and saved by Audio516698_PlaylistManager, which hands the list over
 * through a static holder and answers with local broadcasts caught by PlaylistManagerReceiver.
 * onStart binds the playback and cache services and registers three receivers, and onStop undoes
 * all of it. Most UI updates first check that the service holds this activity's playlist. Context
 * menu actions set a track as a system sound after settings and storage permission steps, share
 * it, manage its cached download, or open a track-info dialog filled by background tasks.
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

public class Audio516698 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	private static boolean defaultFlag = true;
	/**
	 * Static, so every instance shares it; only isParentReachable consults it.
	 */
	private static AndromoActivity.NavigationHelper helper = new AndromoActivity.NavigationHelper();

	//refs
	private AudioService audioService;
	/**
	 * Set when cacheConnection connects. Several actions fall back to sending intents to
	 * AudioCacheService while it is still null.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * This activity's playlist. onServiceConnected may replace it with the service's own instance
	 * when both describe the same list, and from then on the activity and the service work on one
	 * object.
	 */
	private Playlist playlist;
	private CacheBinding cacheBinding;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Set only by onCreateOptionsMenu when needRefreshAction is true. While it is null,
	 * showRefreshAction records the request in startProgressWhenReady instead.
	 */
	private MenuItem refreshMenuItem;
	private View trackInfoView;
	private LocalBroadcastManager localBroadcastManager;
	private CacheSyncTask cacheSyncTask;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Created while the activity is constructed on the main thread, so runnables that
	 * showTrackInfo and onPrepareDialog post to it run on the UI thread.
	 */
	private final Handler handler = new Handler();

	//state
	private String statusText;
	/**
	 * Set by onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean configChanging;
	/**
	 * Remembers that refresh progress was asked for before the menu item existed.
	 * onCreateOptionsMenu replays it, and the flag survives recreation through the saved state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item stays in the menu. onCreate sets it
	 * whenever the playlist turns out to be expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True when the track resources have to be expanded by the playlist manager rather than built
	 * in place. It gates the save in onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * True while the track-info dialog (id 2) is on screen. Its OK button and its cancel clear it,
	 * and updateTrackInfoView does nothing while it is false.
	 */
	boolean showingTrackInfo;
	private boolean cacheBound;
	/**
	 * serviceBindRequested stops a second bindService from being issued before onServiceConnected
	 * sets serviceBound. onStop unbinds when either flag is set and clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * Flipped by blinkTimer on each tick, so the current-time label alternates between visible and
	 * invisible.
	 */
	private boolean blinkOn = false;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Display rotation read in onCreate; it stays -1 until then.
	 */
	private int rotation = -1;
	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra, where -1 means none. Whichever
	 * of refreshPlaylistView or onServiceConnected handles it resets it to -1, so it is acted on
	 * at most once.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Asks for playback from track 0 when no specific track was given. It is cleared on the same
	 * paths as autoPlayTrack.
	 */
	private boolean autoPlayPending;

	/**
	 * Stays -1 until onCreate fills it from AdTypeResolver's default accent colour. It is passed
	 * to getAppName when share text falls back to the app name.
	 */
	int accentColorSeed = -1;
	private int toolbarColor;
	/**
	 * -1 ^ 0x20000000 is 0xDFFFFFFF, white with an alpha of 0xDF (223 of 255). applyThemeColors
	 * keeps this value when neither a swatch colour nor a toolbar theme supplies one.
	 */
	private int accentColor = -1 ^ 0x20000000;
	private int mutedColor = -1 ^ 0x20000000;
	/**
	 * Contents of the track-info dialog. showTrackInfo fills them and updateTrackInfoView shows
	 * them, and each one is written to and read back from the saved instance state.
	 */
	int trackInfoScrollY;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	String trackInfoTitle;
	/**
	 * A set-as-sound request remembered across permission dialogs and the settings screen. Types
	 * 1, 2 and 3 stand for ringtone, notification and alarm and also serve as the permission
	 * request codes; -1 means nothing is pending.
	 */
	private int pendingSoundType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Item whose info is being fetched. It is set before showDialog(3) and saved as a Parcelable,
	 * so a recreated activity knows that a lookup was under way.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Background lookup for that item, kept so that the dialog's cancel, cancelTrackInfoLoad and
	 * onDestroy can cancel it.
	 */
	InfoTask pendingInfoTask;
	/**
	 * URL compared by isNewBadHtml to skip a repeated metadata fetch. It is volatile, so a write
	 * on one thread is visible to readers on any other.
	 */
	volatile String lastBadHtml;

	//settings
	private boolean ringtoneMenuEnabled = true;
	/**
	 * Like ringtoneMenuEnabled, these flags are never reassigned in this class. The menu flags
	 * gate both adding their context entry and acting on it, and shareActionEnabled keeps or
	 * removes the toolbar share item.
	 */
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	protected boolean isDetailActivity() { return false; }

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared helper with the "material" key.
		return helper.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

	/**
	 * A missing TelephonyManager counts as having telephony, and only PHONE_TYPE_NONE means none.
	 * The result removes the ringtone menu entry and makes setTrackAsSound refuse ringtones on
	 * devices without a phone.
	 */
	private boolean hasTelephony () {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return telephonyManager ==  null || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Only MEDIA_MOUNTED passes, so setTrackAsSound refuses when external storage is read-only or
	 * absent.
	 */
	private static boolean isExternalStorageMounted () {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Both buttons share one click listener, which has to switch on the button id. Cancelling with
	 * back or an outside tap goes to cancelListener instead.
	 */
	private void showConfirmDialog (String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * The request is stored before anything else because the permission result arrives later in
	 * onRequestPermissionsResult, which reads pendingTrackIndex. The type doubles as the request
	 * code: type 2 asks with code 2, and case 2 there sets TYPE_NOTIFICATION.
	 */
	private void checkStoragePermissionAndSet (int type, int trackIndex) {
		pendingSoundType = type;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due, the request is made only after the user confirms. Declining
			// or cancelling clears the pending values, so a stale request cannot be resumed later.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The callback runs later, so it reads the field rather than the
								// parameter; both hold the same value unless another request has
								// replaced it in the meantime.
								ActivityCompat.requestPermissions(Audio516698.this,
										new String [] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingSoundType);
								break;
							default:
								pendingSoundType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingSoundType = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(message, listener, cancelListener);
			}
			else {
				ActivityCompat.requestPermissions(this,
						new String [] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		}
		else {
			// Permission is already granted, so the sound is set at once. A type outside 1 to 3
			// does nothing, and the pending values are cleared either way.
			switch (type) {
				case 1:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingSoundType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * SHUFFLE keeps whatever drawable the button already shows and tints it with the accent
	 * colour. Any other mode resets the plain shuffle drawable and uses the muted colour. Nothing
	 * happens when the controls layout is absent.
	 */
	private void updateShuffleIcon (Playlist.ShuffleMode shuffleMode) {
		ImageButton button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color;
			switch (shuffleMode) {
				case SHUFFLE:
					color = accentColor;
					break;
				case SEQUENTIAL:
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = mutedColor;
					break;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the local list and to the service's list. It persists the mode under
	 * "PLAYLIST_MODE" for loadShuffleModePref and shows a toast only for a non-empty message.
	 */
	private void setShuffleMode (Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist serviceList = null;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		}
		if (serviceList != null) {
			serviceList.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// The service list is reshuffled only when its order differs from the freshly
				// shuffled local list; with no local list it is always shuffled.
				boolean needsShuffle = playlist != null ? !serviceList.hasSameOrder(playlist) : true;
				if (needsShuffle) {
					serviceList.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so a following resolveShuffleMode already reads the
				// new value.
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * OFF and any unknown value get the plain repeat icon in the muted colour. ONE_TRACK gets the
	 * repeat-one icon and ALL_TRACKS the plain icon, both in the accent colour.
	 */
	private void updateRepeatIcon (Playlist.RepeatMode repeatMode) {
		ImageView imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int color;
			switch (repeatMode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = mutedColor;
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = accentColor;
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this,
							R.attr.colorPrimary));
					color = accentColor;
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = mutedColor;
					break;
			}
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Updates the service first, then the local list, the icon and the "REPEAT_MODE" preference
	 * that resolveRepeatMode reads. Each target is skipped while it is null.
	 */
	private void setRepeatMode (Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * The playlist reaches the manager through its static holder, not through the intent. The file
	 * name has to match the one used by loadPlaylistIfStale and expandPlaylist.
	 */
	private void savePlaylist () {
		Intent intent = new Intent("com.ixteno.Audio516698.PlaylistManager.action.SAVE",
				null, this, Audio516698_PlaylistManager.class);
		intent.putExtra("com.ixteno.PlaylistManager.extra.FILENAME", "Audio516698_playlist.json");
		Audio516698_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Builds share text for a track. With a title, the parts that are present follow in
	 * parentheses: title "Intro", artist "Band" and album "Live" give "Intro (Band, Live)", and
	 * the URL is added after a space when hasUrl is true. Without a title only a non-empty URL is
	 * used. A null item passes an empty argument to the listening_to format.
	 */
	private String describeTrack (AudioItem item) {
		String message = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				message = title;
				if (hasArtist || hasAlbum || hasYear) {
					message += " (";
					if (hasArtist) {
						message += artist;
						if (hasAlbum) {
							message += ", " + album;
						}
						if (hasYear) {
							message += ", " + year;
						}
					}
					else if (hasAlbum) {
						message += album;
						if (hasYear) {
							message += ", " + year;
						}
					}
					else if (hasYear) {
						message += year;
					}
					message += ")";
				}
				if (item.hasUrl()) {
					if (message.length() > 0) {
						message += " ";
					}
					message += item.url;
				}
			}
			else {
				String uri = item.url;
				if (uri != null && uri.length() > 0) {
					message = item.url;
				}
			}
		}
		message = getString(R.string.listening_to, message);
		return message;
	}

	/**
	 * Despite the name, this only asks whether the service holds the same playlist as this
	 * activity; it does not check whether anything is playing.
	 */
	private boolean isCurrentPlaylistPlaying () {
		boolean result = false;
		if ((audioService != null) && (playlist != null)) {
			Playlist serviceList = audioService.getPlaylist();
			result = playlist.isSamePlaylist(serviceList);
		}
		return result;
	}

	/**
	 * Sends a LOAD request with maxAgeMilisecs as the allowed age. The reply comes back as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and PlaylistManagerReceiver answers the latter with
	 * expandPlaylist.
	 */
	private void loadPlaylistIfStale (long maxAgeMilisecs) {
		Intent intent = new Intent("com.ixteno.Audio516698.PlaylistManager.action.LOAD",
				null, this, Audio516698_PlaylistManager.class);
		intent.putExtra("com.ixteno.PlaylistManager.extra.FILENAME", "Audio516698_playlist.json");
		intent.putExtra("com.ixteno.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMilisecs);
		startService(intent);
	}

	/**
	 * Holds the shuffle and repeat modes. List position and current track go to the per-activity
	 * getPreferences store instead.
	 */
	private SharedPreferences getPrefs () {
		return getSharedPreferences("com.ixteno.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * True only for a non-null URL that differs from lastBadHtml; a null URL gives false.
	 */
	private boolean isNewBadHtml (String url) {
		boolean isNew = false;
		if (url != null) {
			isNew = !url.equals(lastBadHtml);
		}
		return isNew;
	}

	/**
	 * Needs a bound cache service and a non-empty name, and then checks that a file exists at the
	 * path the service reports.
	 */
	private boolean hasCachedFile (String fileName) {
		return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	// Puts the loaded playlist into the service, keeping the service's current track when it is the same list.
	private void syncServicePlaylist (Playlist loadedPlaylist) {
		// Both callers assign playlist to the loaded list first, so the sameAs test below compares
		// the service list with that very list.
		if ((audioService != null) && (loadedPlaylist != null)) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.resetShuffle();
				// A service list that is neither this list nor the same playlist as the loaded one
				// is left untouched, because the method returns before setPlaylist.
				if (!serviceList.sameAs(playlist)) {
					if (!serviceList.isSamePlaylist(loadedPlaylist)) {
						return;
					}
					// The service's index is trusted only when it points at the item the service
					// is actually playing. Otherwise the playing item is looked up in the loaded
					// list, first as an item and then by URL. If nothing matches, the index stays
					// -1 and the loaded list keeps its own.
					int currentIndex = serviceList.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areSame(serviceList.getItem(currentIndex),
							audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							currentIndex = loadedPlaylist.indexOf(audioItem);
							if (currentIndex == -1) {
								currentIndex = loadedPlaylist.indexOfUrl(audioItem.url);
							}
						}
						else {
							currentIndex = -1;
						}
					}
					if (loadedPlaylist.isValidIndex(currentIndex)) {
						loadedPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// Copies the service's playback state into the loaded list before the list
				// replaces the service's one.
				loadedPlaylist.playerState = audioService.getState();
			}
			// Also reached when the service had no list, in which case the index and state
			// transfer above is skipped.
			audioService.setPlaylist(loadedPlaylist);
			audioService.playlistPosition = 0;
		}
	}

	/**
	 * Exactly one of play and pause is visible: pause shows only while playing with this playlist
	 * in the service. Both buttons are looked up again whenever their fields are null.
	 */
	private void updatePlayPauseButtons (boolean playing) {
		boolean isMyPlaylist = playing && isCurrentPlaylistPlaying();
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isMyPlaylist) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isMyPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Runs once the playback service is bound. It takes the service from the binder's reference,
	 * refreshes the UI, restarts the pause blink, shares the playlist with the service, and then
	 * acts on any pending auto-play request.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName serviceName, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			audioService = (AudioService) serviceBinder.serviceRef.get();
			serviceBound = true;
			updatePlayerUi();
			if ((audioService != null) && isCurrentPlaylistPlaying()) {
				AudioService.PlaybackState state = audioService.getState();
				if (state == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}
			if ((playlist != null) && (audioService != null)) {
				Playlist serviceList = audioService.getPlaylist();
				// An empty service receives this list with auto-play off. A service that already
				// holds the same playlist has its instance adopted here and in the adapter. A
				// service that holds another list is left alone.
				if (serviceList == null || serviceList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playlistPosition = 0;
					audioService.setAutoPlay(false);
				}
				else {
					boolean isSamePlaylist = playlist.isSamePlaylist(serviceList);
					if (isSamePlaylist) {
						playlist = serviceList;
						audioService.playlistPosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				}
				// autoPlayTrack takes priority over autoPlayPending, and both are cleared so the
				// request runs once.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
			updateShuffleIcon(resolveShuffleMode());
			updateRepeatIcon(resolveRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName serviceName) {
			// Only the flag changes; audioService keeps its last value.
			serviceBound = false;
		}
	};

	/**
	 * Once the cache service is bound, it is switched to "audio_cache.dat",
	 * "Audio516698_cache.dat" is passed to mergeAndDelete, and a CacheSyncTask is started to
	 * reconcile cache states with the playlist.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName serviceName, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio516698_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio516698.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName serviceName) {
			cacheBound = false;
			cacheBinding = null;
		}
	};

	/**
	 * Looks up the seek bar again on every call, because onStop clears it. Without a service, or
	 * with another list in it, every control is reset to zero and "no track". Otherwise the bar's
	 * maximum is the duration, a position or duration of -1 shows "0:00", and the progress ticker
	 * starts while playing.
	 */
	private void updatePlayerUi () {
		int time;
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService == null) || !isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				seekBar.setEnabled(true);
				boolean hasTrack = audioService.hasCurrentTrack();
				if (hasTrack) {
					seekBar.setMax(audioService.getDuration());
					// The service's now-playing text replaces the title only when no title has
					// been shown yet or the no_track placeholder is showing, so a title set by a
					// broadcast is kept.
					if ((titleView == null) || (statusText == null)
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					time = audioService.getPosition();
					String timeStr;
					if (time != -1) {
						seekBar.setProgress(time);
						timeStr = TimeFormatter.format(time);
					}
					else {
						seekBar.setProgress(0);
						timeStr = "0:00";
					}
					setCurrentTimeText(timeStr);
					time = audioService.getDuration();
					String totalTimeStr;
					if (time != -1) {
						totalTimeStr = TimeFormatter.format(time);
					}
					else {
						totalTimeStr = "0:00";
					}
					setTotalTimeText(totalTimeStr);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressTicker, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				// Only user drags seek, and only when the service holds this list. The time label
				// follows the thumb whenever a service exists.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isCurrentPlaylistPlaying()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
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
	}

	/**
	 * statusText keeps the text shown for the saved state and for the no_track comparisons
	 * elsewhere.
	 */
	private void setTrackTitle (String text) {
		statusText = text;
		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	private void setCurrentTimeText (String text) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText (String text) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Selects the track locally, then hands the whole list to the service and sends a play action
	 * carrying TRACK_INDEX. It returns early when the adapter has no item at that position or no
	 * service is bound; by then the local index has already moved.
	 */
	private void playTrackAt (int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem clickedItem = null;
		if (adapter != null) {
			clickedItem = adapter.getItem(position);
		}
		if ((clickedItem == null) || (audioService == null)) {
			return;
		}
		audioService.setPlaylist(playlist);
		audioService.playlistPosition = 0;
		audioService.setAutoPlay(false);
		Intent intent = new Intent(audioService.getPlayAction(), null, this,
				audioService.getClass());
		intent.putExtra("com.ixteno.extra.TRACK_INDEX", position);
		startService(intent);
		// Cleared so that the next setTrackTitle looks the view up again.
		titleView = null;
		// When the service is not yet bound, it binds with the same play intent and leaves the UI
		// refresh to onServiceConnected.
		if (!serviceBound) {
			serviceBindRequested = true;
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		else {
			updatePlayerUi();
		}
	}

	private static String getEventName () {
		// Yields "audio_event".
		return "Audio".toLowerCase() + "_" + "event";
	}

	/**
	 * Each tick shows or hides the current-time label in turn. It is started while paused and
	 * stopped by stopBlinking and onDestroy.
	 */
	private BlinkTimer blinkTimer =
			new BlinkTimer(new Runnable() {
				@Override
				public void run() {
					if (currentTimeView != null) {
						if (blinkOn) {
							currentTimeView.setVisibility(View.VISIBLE);
						}
						else {
							currentTimeView.setVisibility(View.INVISIBLE);
						}
						blinkOn = !blinkOn;
					}
				}
			});

	/**
	 * Leaves the label visible whatever phase the blink was in. Nothing happens before the label
	 * has been looked up.
	 */
	private void stopBlinking () {
		if ((blinkTimer != null) && (currentTimeView != null)) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Reposts itself every 1000 ms while the service plays, so it ends on its own once playback
	 * pauses or stops, or once onStop clears seekBar. A position of -1 leaves the label at "0:00".
	 */
	private Runnable progressTicker = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
			else if (seekBar != null) {
				int position = audioService.getPosition();
				String timeStr = "0:00";
				if (position != -1) {
					seekBar.setProgress(position);
					timeStr = TimeFormatter.format(position);
				}
				else {
					seekBar.setProgress(position);
				}
				setCurrentTimeText(timeStr);
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressTicker, 1000L);
				}
			}
		}
	};

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected String getActivityTypeForAnalytics() { return "Audio"; }

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio516698_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Seeds the manager's static holder with a list from PlaylistExpander that carries the cache
	 * key, the current modes and this class name as id, with no resource arrays attached. It then
	 * sends EXPAND with the four resource arrays and SAVE_AFTER_EXPANDING. Refresh progress stays
	 * on until PLAYLIST_EXPANDED arrives or an ERROR_EXPANDING status hides it.
	 */
	private void expandPlaylist () {
		Intent intent = new Intent("com.ixteno.Audio516698.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio516698_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.cacheKey = "Audio516698/playlist_4";
		builder.creationMode = Playlist.CreationMode.AUTOMATIC;
		builder.shuffleMode = resolveShuffleMode();
		builder.repeatMode = resolveRepeatMode();
		builder.playlistId = getClass().getName();
		Audio516698_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.ixteno.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio516698_track_files);
		intent.putExtra("com.ixteno.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio516698_track_titles);
		intent.putExtra("com.ixteno.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio516698_track_descriptions);
		intent.putExtra("com.ixteno.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio516698_track_types);
		intent.putExtra("com.ixteno.PlaylistManager.extra.FILENAME", "Audio516698_playlist.json");
		intent.putExtra("com.ixteno.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Handles the manager's replies. PLAYLIST_LOADED and PLAYLIST_EXPANDED both adopt the holder's
	 * list, apply the preferred modes on top, sync it into the service and refresh the list and
	 * icons. LOADED also saves, redraws the player and restarts the pause blink. EXPANDED hides
	 * the refresh progress even when no list came back.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (Context context, Intent intent) {
			String actionStr = intent.getAction();
			if ("com.ixteno.Audio516698.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(actionStr)) {
				// Computed before playlist is replaced, so it compares the service's list with the
				// previous local list.
				boolean updateService = (audioService != null)
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = resolveRepeatMode();
				Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
				Playlist loadedPlaylist = Audio516698_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(resolveShuffleMode());
					updateRepeatIcon(resolveRepeatMode());
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playlistPosition = 0;
					}
					updatePlayerUi();
					if ((audioService != null) && isCurrentPlaylistPlaying()) {
						AudioService.PlaybackState state = audioService.getState();
						if (state == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			}
			else if ("com.ixteno.Audio516698.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(actionStr)) {
				expandPlaylist();
			}
			else if ("com.ixteno.Audio516698.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(actionStr)) {
				boolean updateService = (audioService != null)
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = resolveRepeatMode();
				Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
				Playlist loadedPlaylist = Audio516698_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(resolveShuffleMode());
					updateRepeatIcon(resolveRepeatMode());
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playlistPosition = 0;
					}
				}
				hideRefreshAction();
			}
			else if (!"com.ixteno.Audio516698.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(actionStr)
					&& "com.ixteno.Audio516698.PlaylistManager.broadcast.ERROR".equals(actionStr)) {
				String statusStr = intent.getStringExtra("com.ixteno.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant. Only ERROR_EXPANDING has an effect.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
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
	 * Creates the adapter on first use, with this activity as both click and context-menu
	 * listener, and swaps in the list on later calls. Once a list and a service both exist, a
	 * pending auto-play runs only if the service is preparing, or paused on a different list. The
	 * request is cleared even when it is skipped.
	 */
	private void refreshPlaylistView () {
		if (recyclerView  == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio516698));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListScroll();
		if ((playlist == null) || (audioService == null)) {
			return;
		}
		if (autoPlayTrack >= 0) {
			boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			boolean startPlayback = false;
			if (audioService.isPreparing()) {
				startPlayback = true;
			}
			else if (audioService.isPaused() && !isSamePlaylist) {
				startPlayback = true;
			}
			if (startPlayback) {
				playTrackAt(autoPlayTrack);
			}
			autoPlayTrack = -1;
			autoPlayPending = false;
		}
		else if (autoPlayPending) {
			boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			boolean startPlayback = false;
			if (audioService.isPreparing()) {
				startPlayback = true;
			}
			else if (audioService.isPaused() && !isSamePlaylist) {
				startPlayback = true;
			}
			if (startPlayback) {
				playTrackAt(0);
			}
			autoPlayPending = false;
		}
	}

	/**
	 * loadRepeatModePref returns OFF by default whenever the preferences object exists, so the
	 * playlist and service fallbacks apply only when that object is null.
	 */
	private Playlist.RepeatMode resolveRepeatMode () {
		Playlist.RepeatMode repeatMode = loadRepeatModePref();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same scheme as resolveRepeatMode, with SEQUENTIAL as the stored default.
	 */
	private Playlist.ShuffleMode resolveShuffleMode () {
		Playlist.ShuffleMode shuffleMode = loadShuffleModePref();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * valueOf throws for a stored string that does not name a constant.
	 */
	private Playlist.RepeatMode loadRepeatModePref () {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeStr = prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(modeStr);
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode loadShuffleModePref () {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeStr = prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(modeStr);
		}
		return shuffleMode;
	}

	/**
	 * Reads the index written by saveListState from this activity's own preferences, and falls
	 * back to 0 when none was saved.
	 */
	private void restoreListScroll () {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int position = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}
	}

	/**
	 * Also drops any deferred request, so a later onCreateOptionsMenu does not restart the
	 * progress.
	 */
	private void hideRefreshAction () {
		if (refreshMenuItem != null) {
			android.support.v4.view.g.a(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * With no menu item yet, the request is kept in startProgressWhenReady for
	 * onCreateOptionsMenu.
	 */
	private void showRefreshAction () {
		boolean startProgressWhenReady = false;
		if (refreshMenuItem != null) {
			android.support.v4.view.g.b(refreshMenuItem);
		}
		else {
			startProgressWhenReady = true;
		}
		this.startProgressWhenReady = startProgressWhenReady;
	}

	/**
	 * Stores the first fully visible row (0 if there is none), plus the list's player state and
	 * current index, in the per-activity preferences. Nothing is saved when the layout manager is
	 * missing.
	 */
	private void saveListState () {
		int firstVisible = 0;
		if (layoutManager != null) {
			firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == RecyclerView.NO_POSITION) {
				firstVisible = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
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

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.ixteno.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.ixteno.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * Explains the need in a dialog, then opens the system screen for modifying settings with
	 * request code 50, and onActivityResult resumes the request from there. Cancelling or
	 * declining clears it.
	 */
	private void requestWriteSettingsAndSet (int type, int trackIndex) {
		pendingSoundType = type;
		pendingTrackIndex = trackIndex;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.ixteno"));
						startActivityForResult(intent, 50);
						break;
					default:
						pendingSoundType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingSoundType = -1;
				pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(message, listener, cancelListener);
	}

	/**
	 * Before Android M (API 23) there is no runtime check here, so the result is true.
	 */
	private boolean canWriteSettings () {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * Checks, in order, external storage, a playlist, a valid index, a non-live item, and
	 * telephony for ringtones. Each failure shows a long toast. On success the item, the playlist
	 * folder and the type go to SetRingtoneService.
	 */
	private void setTrackAsSound (int position, int soundType) {
		if (!isExternalStorageMounted()) {
			String typeName = getSoundTypeName(soundType);
			String message = getString(R.string.unable_to_set_no_external_storage, typeName);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
		else {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				}
				if (audioItem != null) {
					if (audioItem.type.isLive()) {
						String typeName = getSoundTypeName(soundType);
						String message = getString(R.string.unable_to_set_live_stream, typeName);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
						String message = getString(R.string.unable_to_set_ringtone_on_wifi);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.ixteno.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.ixteno.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.ixteno.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
					}
				}
				else {
					String message = getString(R.string.error_could_not_get_selected_item);
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				}
			}
			else {
				String message = getString(R.string.error_no_playlist);
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Only the three RingtoneManager types have a label; any other value throws.
	 */
	private String getSoundTypeName (int soundType) {
		int resId;
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(resId);
	}

	/**
	 * -1 means there is no swatch. The accent then comes from the toolbar theme's colour, or keeps
	 * its previous value when no toolbar theme is set. mutedColor is derived from the accent
	 * through adjustColor in the toolbar theme context, or equals the accent without one.
	 * Transport buttons and text get the accent; the shuffle and repeat indicators get the muted
	 * colour.
	 */
	private void applyThemeColors (int swatchAccentColor) {
		if (swatchAccentColor == -1) {
			int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				Context themedContext = ThemeUtils.resolveThemeValue(this, toolbarTheme);
				int toolbarColor = ThemeUtils.extractColor(themedContext);
				swatchAccentColor = toolbarColor;
				accentColor = toolbarColor;
			}
		}
		else {
			accentColor = swatchAccentColor;
		}
		mutedColor = accentColor;
		int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			Context themedContext = ThemeUtils.resolveThemeValue(this, toolbarTheme);
			mutedColor = ThemeUtils.adjustColor(themedContext, accentColor);
		}
		ImageView imageView = findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		imageView = findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
		}
		textView = findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady (int toolbarColor, int swatchAccentColor) {
		// A toolbar colour of -1 leaves the control strip's background unchanged.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout strip = findViewById(R.id.music_controls);
			if (strip != null) {
				strip.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColors(swatchAccentColor);
	}

	/**
	 * Mirrors playback broadcasts into the controls, but ignores every broadcast while the service
	 * holds another playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (Context context, Intent intent) {
			String action = intent.getAction();
			String text;
			if (!isCurrentPlaylistPlaying()) {
				return;
			}
			if ("com.ixteno.broadcast.STATE_CHANGED".equals(action)) {
				text = intent.getStringExtra("com.ixteno.extra.STATE");
				intent.getIntExtra("com.ixteno.extra.PLAYER_TYPE", 0);
				// valueOf throws for a string that does not name a PlaybackState. Preparing shows
				// the new title and resets the time, Stopped resets and blanks a real title,
				// Playing rebuilds the player UI, and Paused starts the blink. The list rows are
				// then redrawn for every state.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(text);
				switch (state) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						text = "0:00";
						setCurrentTimeText(text);
						updatePlayPauseButtons(false);
						stopBlinking();
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updatePlayerUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.ixteno.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.ixteno.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					text = TimeFormatter.format(position);
					setCurrentTimeText(text);
				}
			}
			else if ("com.ixteno.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				text = intent.getStringExtra("com.ixteno.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track placeholder. While the service is stopped, a
				// real title is blanked rather than replaced.
				if ((text == null) || (text.length() == 0)) {
					text = getString(R.string.no_track);
				}
				else {
					if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}
				setTrackTitle(text);
			}
			else if (!"com.ixteno.broadcast.TRACK_CHANGED".equals(action)
					&& "com.ixteno.broadcast.ERROR".equals(action)) {
				text = intent.getStringExtra("com.ixteno.extra.ERROR_MESSAGE");
				if (text != null) {
					setTrackTitle(text);
				}
			}
		}
	}

	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Item ids carry the track index and group ids the action (6 track info, 1 ringtone, 2
	 * notification, 3 alarm, 4 share); onContextItemSelected reads both back. An invalid index
	 * adds no entries, and the ringtone entry also needs telephony.
	 */
	@Override
	public void onCreateContextMenu (ContextMenu menu, int index) {
		String labelStr;
		if ((playlist != null) && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				labelStr = item.title;
				menu.setHeaderTitle(labelStr);
				menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else {
				labelStr = getString(R.string.audio_context_menu_title);
				menu.setHeaderTitle(labelStr);
			}
			int groupId;
			if (ringtoneMenuEnabled && hasTelephony()) {
				groupId = 1;
				labelStr = getString(R.string.audio_context_menu_ringtone);
				menu.add(groupId, index, Menu.NONE, labelStr);
			}
			if (notificationMenuEnabled) {
				groupId = 2;
				labelStr = getString(R.string.audio_context_menu_notification_sound);
				menu.add(groupId, index, Menu.NONE, labelStr);
			}
			if (alarmMenuEnabled) {
				groupId = 3;
				labelStr = getString(R.string.audio_context_menu_alarm_sound);
				menu.add(groupId, index, Menu.NONE, labelStr);
			}
			if (shareMenuEnabled) {
				groupId = 4;
				labelStr = getString(R.string.audio_context_menu_share);
				menu.add(groupId, index, Menu.NONE, labelStr);
			}
		}
	}

	/**
	 * Reads the track index from the item id and the action from the group id. An id of -1 and
	 * unknown groups go to the base class. Groups 11 to 19 are not added by onCreateContextMenu.
	 */
	@Override
	public boolean onContextItemSelected (MenuItem menuItem) {
		int position = menuItem.getItemId();
		int groupId;
		String message;
		if (position == -1) {
			return super.onContextItemSelected(menuItem);
		}
		else {
			groupId = menuItem.getGroupId();
			switch (groupId) {
				// Ringtone, notification and alarm take the same path: the write-settings step
				// first when needed, then the storage permission step, each identified by type
				// code 1, 2 or 3.
				case 1:
					if (ringtoneMenuEnabled) {
						if (canWriteSettings()) {
							checkStoragePermissionAndSet(1, position);
						}
						else {
							requestWriteSettingsAndSet(1, position);
						}
					}
					break;
				case 2:
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							checkStoragePermissionAndSet(2, position);
						}
						else {
							requestWriteSettingsAndSet(2, position);
						}
					}
					break;
				case 3:
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							checkStoragePermissionAndSet(3, position);
						}
						else {
							requestWriteSettingsAndSet(3, position);
						}
					}
					break;
				case 4:
					if (shareMenuEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem item = playlist.getItem(position);
							if (item != null) {
								message = describeTrack(item);
								// Falls back to a line with the app name when the description is
								// empty.
								if (message.length() == 0) {
									message = getString(R.string.listening_to, AdTypeResolver.getAppName(this, accentColorSeed));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, message);
							}
							else {
								message = getString(R.string.error_could_not_get_selected_item);
								Toast.makeText(this, message, Toast.LENGTH_LONG).show();
							}
						}
						else {
							message = getString(R.string.error_no_playlist);
							Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				case 6:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							pendingTrackInfoItem = audioItem;
							// onPrepareDialog for dialog 3 starts the lookup for
							// pendingTrackInfoItem.
							showDialog(3);
						}
					}
					break;
				// Downloads the track with auto-play. The play intent, which carries its own
				// PendingIntent that reloads the saved playlist, is wrapped in a PendingIntent and
				// given to the cache service, or sent in a DOWNLOAD intent when that service is
				// not bound. Each PendingIntent gets a fresh request code from
				// RequestCodes.next().
				case 11:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLive()) {
							int requestCode = RequestCodes.next();
							Playlist audioPlaylist = playlist;
							String audioItemTitle = audioItem.title;
							Intent playIntent = new Intent("com.ixteno.audio.action.PLAY", null,
									this, AudioService.class);
							playIntent.putExtra("com.ixteno.extra.TRACK_INDEX", position);
							playIntent.putExtra("com.ixteno.extra.PLAYER_TYPE", 0);
							if (audioPlaylist != null) {
								playIntent.putExtra("com.ixteno.extra.PLAYLIST_ID", audioPlaylist.playlistId);
							}
							playIntent.putExtra("com.ixteno.extra.PLAYLIST_MANAGER_PREFIX",
									Audio516698_PlaylistManager.getActionPrefix());
							if (audioItemTitle != null && !audioItemTitle.isEmpty()) {
								playIntent.putExtra("com.ixteno.extra.TITLE", audioItemTitle);
							}
							Intent loadPlaylistIntent = Audio516698_PlaylistManager.createLoadIntent(this, "Audio516698_playlist.json");
							playIntent.putExtra("com.ixteno.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodes.next(),
											loadPlaylistIntent, 0));
							PendingIntent audioIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (audioIntent != null) {
								if (audioCacheService != null) {
									audioCacheService.startDownload(audioItem.url, false, true, audioIntent);
								}
								else {
									Intent downloadIntent = new Intent("com.ixteno.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.ixteno.extra.FROM_URI", audioItem.url);
									downloadIntent.putExtra("com.ixteno.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.ixteno.extra.AUTOPLAY_INTENT", audioIntent);
									startService(downloadIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							}
							else {
								message = getString(R.string.error_unable_to_start_audio_service);
								Toast.makeText(this, message, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case 12:
					if (playlist != null) {
						// Queues a download without auto-play, for cacheable non-live items only.
						AudioItem audioItem = playlist.getItem(position);
						if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLive()) {
							if (audioCacheService != null) {
								audioCacheService.queueDownload(audioItem.url);
							}
							else {
								Intent cacheIntent = new Intent("com.ixteno.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.ixteno.extra.FROM_URI", audioItem.url);
								cacheIntent.putExtra("com.ixteno.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
						}
					}
					break;
				case 13:
					// Needs the bound cache service; nothing happens without it.
					if ((playlist != null) && (audioCacheService != null)) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.url);
						}
					}
					break;
				case 14:
				case 15:
					playTrackAt(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				// Pause here and stop in group 17 act only when the service holds this playlist
				// and the index is valid.
				case 16:
					boolean isCurrentPlaylist = false;
					if ((audioService != null) && (playlist != null)) {
						Playlist svcPlaylist = audioService.getPlaylist();
						isCurrentPlaylist = playlist.isSamePlaylist(svcPlaylist);
						isCurrentPlaylist = isCurrentPlaylist && playlist.isValidIndex(position);
					}
					if (isCurrentPlaylist) {
						audioService.playlistPosition = 0;
						audioService.setAutoPlay(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass());
						startService(pauseIntent);
					}
					break;
				case 17:
					isCurrentPlaylist = false;
					if ((audioService != null) && (playlist != null)) {
						Playlist svcPlaylist = audioService.getPlaylist();
						isCurrentPlaylist = playlist.isSamePlaylist(svcPlaylist);
						isCurrentPlaylist = isCurrentPlaylist && playlist.isValidIndex(position);
					}
					if (isCurrentPlaylist) {
						audioService.playlistPosition = 0;
						audioService.setAutoPlay(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null,
								this, audioService.getClass());
						startService(stopIntent);
					}
					break;
				// Restart: seeks the service to 0 when it holds this list, and resets the stored
				// progress for the track's URL in the cache. Rows are redrawn only when one of
				// these happened.
				case 18:
					if ((audioService != null) && (playlist != null)) {
						isCurrentPlaylist = false;
						Playlist svcPlaylist = audioService.getPlaylist();
						isCurrentPlaylist = playlist.isSamePlaylist(svcPlaylist);
						isCurrentPlaylist = isCurrentPlaylist && playlist.isValidIndex(position);
						boolean shouldUpdateAdapter = false;
						if (isCurrentPlaylist) {
							audioService.playlistPosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setItemProgress(playlist.urlAt(position), 0);
							}
							shouldUpdateAdapter = true;
						}
						else if (audioCacheService != null){
							audioCacheService.setItemProgress(playlist.urlAt(position), 0);
							shouldUpdateAdapter = true;
						}
						if (shouldUpdateAdapter) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// Deletes the cached copy directly, or through a DELETE intent when the cache
				// service is not bound.
				case 19:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteItem(audioItem.url);
							}
							else {
								Intent deleteIntent = new Intent("com.ixteno.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.ixteno.extra.FROM_URI", audioItem.url);
								startService(deleteIntent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(menuItem);
			}
		}
		return true;
	}

	@Override
	public void onItemClick (int position) {
		// Negative positions are ignored.
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Next and previous go to the service when it holds this list; otherwise they only move the
	 * local index and redraw the rows. Play pushes this list to the service and starts at the
	 * local current index. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF
	 * again.
	 */
	@Override
	public void onClick (View view) {
		if (view == null) {
			return;
		}
		int viewId = view.getId();
		switch (viewId) {
			case R.id.next:
				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					String message = getString(R.string.error_no_playlist);
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.prev:
				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getPrevAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					String message = getString(R.string.error_no_playlist);
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playlistPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					int index = 0;
					if (playlist != null) {
						// With no current track the local index can be -1, and it is passed on
						// unchanged.
						index = playlist.getCurrentIndex();
					}
					intent.putExtra("com.ixteno.extra.TRACK_INDEX", index);
					intent.putExtra("com.ixteno.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.indicator_shuffle:
				Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat:
				Playlist.RepeatMode repeatMode = resolveRepeatMode();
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
					default:
						break;
				}
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio516698_activity_title);
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated view keeps the id from its own layout.
			stub.setInflatedId(View.NO_ID);
			View musicControls = stub.inflate();
			if (musicControls == null) {
				stub.setVisibility(View.GONE);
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
		ImageButton button = findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (accentColorSeed == -1) {
			accentColorSeed = AdTypeResolver.defaultAccentColor(this);
		}
		boolean trackInfoPending;
		// Restores the values written by onSaveInstanceState. A saved pending item also counts as
		// track info pending.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			trackInfoPending = false;
		}
		Intent intent = getIntent();
		if (intent != null) {
			// Read every time the activity is created, including after recreation.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// When the manager is not already loading, an expandable list is requested from the
		// manager and any other list is built straight from the resource arrays. The requested max
		// age is 0 when track info is showing or pending, and one day (86,400,000 ms) otherwise.
		// While the manager is loading, only the flags are recomputed on a fresh start, and
		// progress is shown if it is expanding.
		if (!Audio516698_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio516698_track_types,
					R.array.Audio516698_track_files);
			if (playlistExpandable) {
				long maxAge;
				needRefreshAction = true;
				if (showingTrackInfo || trackInfoPending) {
					maxAge = 0;
				}
				else {
					maxAge = DateUtils.DAY_IN_MILLIS;
				}
				loadPlaylistIfStale(maxAge);
			}
			else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.cacheKey = "Audio516698/playlist_4";
				Playlist.PlaylistExpander builder = expander.withResources(this, R.array.Audio516698_track_files,
						R.array.Audio516698_track_titles, R.array.Audio516698_track_descriptions,
						R.array.Audio516698_track_types);
				builder.creationMode = Playlist.CreationMode.AUTOMATIC;
				builder.shuffleMode = resolveShuffleMode();
				builder.repeatMode = resolveRepeatMode();
				builder.playlistId = getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();
			}
		}
		else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio516698_track_types,
						R.array.Audio516698_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio516698_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.loadContentAd(this, findViewById(R.id.contentAdLayout), AdSettings.AdPosition.CONTENT);
		WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		// -1 means no swatch yet; onToolbarSwatchReady repaints once one arrives.
		applyThemeColors(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadContentAd(this, findViewById(R.id.contentAdLayout), AdSettings.AdPosition.CONTENT);
	}

	/**
	 * Reuses one Toast and changes its text; null or empty messages are ignored.
	 */
	private void showToast (String message) {
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private Toast toast = null;


	/**
	 * Code 50 comes back from the write-settings screen. The pending request resumes with the
	 * storage step only if the permission now holds and both pending values are set; otherwise it
	 * is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if ((pendingSoundType != -1) && (pendingTrackIndex != -1)) {
						checkStoragePermissionAndSet(pendingSoundType, pendingTrackIndex);
					}
				}
				else {
					pendingSoundType = -1;
					pendingTrackIndex = -1;
				}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Dialog 2 shows track info through trackInfoView, which updateTrackInfoView fills. Dialog 3
	 * is the indeterminate progress shown while the info loads.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId) {
		Dialog dialog;
		switch (dialogId) {
			case 2: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				};
				dialog = new AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, listener)
						.setOnCancelListener(cancelListener)
						.create();
			}
			break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the lookup and removes the dialog, so the next showDialog(3)
				// creates it fresh. With no task under way it does nothing.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel (DialogInterface dialog) {
						if (pendingInfoTask != null) {
							pendingInfoTask.cancel(true);
							pendingInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(dialogId);
				break;
		}
		return dialog;
	}

	/**
	 * Runs on every showing. For dialog 3 it starts a lookup: a live item gets a MetadataTask
	 * unless its URL matches lastBadHtml, in which case empty stats are shown at once. An asset
	 * gets an AssetLoadTask on its file descriptor, and any other item an HtmlLoadTask.
	 */
	@Override
	protected void onPrepareDialog (int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
		switch (dialogId) {
			case 2: {
				updateTrackInfoView();
				break;
			}
			case 3:
				final AudioItem audioItem = pendingTrackInfoItem;
				if (audioItem != null) {
					if (audioItem.type.isLive()) {
						if (isNewBadHtml(audioItem.url)) {
							pendingTrackInfoItem = audioItem;
							MetadataTask task = new MetadataTask(new Audio516698_TrackInfoLoadListener(this, audioItem));
							pendingInfoTask = task;
							task.execute(new String[] { audioItem.url });
						}
						else {
							showTrackInfo(audioItem, StreamStats.empty());
						}
						break;
					}
					pendingTrackInfoItem = audioItem;
					Audio516698_TrackInfoReceiver listener = new Audio516698_TrackInfoReceiver(this, audioItem);
					if (audioItem.isAsset()) {
						AssetLoadTask task = new AssetLoadTask(listener);
						pendingInfoTask = task;
						try {
							String fileName = audioItem.url;
							String folder = playlist.folder;
							// Folder "music" and file "a.mp3" give "music/a.mp3"; a null or empty
							// folder leaves the file name alone.
							String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
						}
						catch (IOException e) {
							// An asset that cannot be opened clears the pending state and posts
							// the fallback listener instead.
							e.printStackTrace();
							pendingInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Audio516698_TrackInfoFallback(this, audioItem));
							}
						}
					}
					else {
						HtmlLoadTask task = new HtmlLoadTask(listener);
						pendingInfoTask = task;
						task.execute(new String[] { audioItem.url });
					}
				}
				else {
					// Without an item there is nothing to load, so the progress dialog is removed
					// through the handler rather than inside this callback.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
							}
						});
					}
				}
				break;
		}
	}

	/**
	 * Shows the trackInfo fields in the track-info dialog's views, once the dialog exists.
	 */
	void updateTrackInfoView () {
		// Returns early unless the dialog is flagged as showing and its view was inflated in
		// onCreateDialog.
		if (!showingTrackInfo || (trackInfoView == null)) {
			return;
		}
		String titleStr = trackInfoTitle;
		// An empty title is replaced by the track_has_no_title text.
		if (titleStr == null || titleStr.length() == 0) {
			titleStr = getString(R.string.track_has_no_title);
		}
		TextView textView = trackInfoView.findViewById(R.id.title_text);
		if (textView != null) {
			textView.setText(titleStr);
		}
		View labelView = trackInfoView.findViewById(R.id.artist_heading);
		View divider = trackInfoView.findViewById(R.id.artist_line);
		textView = trackInfoView.findViewById(R.id.artist_text);
		// Each section below hides its heading, divider and text together when the value is null
		// or empty, and shows all three otherwise.
		if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
			if (labelView != null) {
				labelView.setVisibility(View.GONE);
			}
			if (divider != null) {
				divider.setVisibility(View.GONE);
			}
			if (textView != null) {
				textView.setVisibility(View.GONE);
			}
		}
		else {
			if (labelView != null) {
				labelView.setVisibility(View.VISIBLE);
			}
			if (divider != null) {
				divider.setVisibility(View.VISIBLE);
			}
			if (textView != null) {
				textView.setText(trackInfoArtist);
				textView.setVisibility(View.VISIBLE);
			}
		}
		labelView = trackInfoView.findViewById(R.id.album_heading);
		divider = trackInfoView.findViewById(R.id.album_line);
		textView = trackInfoView.findViewById(R.id.album_text);
		if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
			if (labelView != null) {
				labelView.setVisibility(View.GONE);
			}
			if (divider != null) {
				divider.setVisibility(View.GONE);
			}
			if (textView != null) {
				textView.setVisibility(View.GONE);
			}
		}
		else {
			if (labelView != null) {
				labelView.setVisibility(View.VISIBLE);
			}
			if (divider != null) {
				divider.setVisibility(View.VISIBLE);
			}
			if (textView != null) {
				textView.setText(trackInfoAlbum);
				textView.setVisibility(View.VISIBLE);
			}
		}
		labelView = trackInfoView.findViewById(R.id.year_heading);
		divider = trackInfoView.findViewById(R.id.year_line);
		textView = trackInfoView.findViewById(R.id.year_text);
		if (trackInfoYear == null || trackInfoYear.length() == 0) {
			if (labelView != null) {
				labelView.setVisibility(View.GONE);
			}
			if (divider != null) {
				divider.setVisibility(View.GONE);
			}
			if (textView != null) {
				textView.setVisibility(View.GONE);
			}
		}
		else {
			if (labelView != null) {
				labelView.setVisibility(View.VISIBLE);
			}
			if (divider != null) {
				divider.setVisibility(View.VISIBLE);
			}
			if (textView != null) {
				textView.setText(trackInfoYear);
				textView.setVisibility(View.VISIBLE);
			}
		}
		labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
		divider = trackInfoView.findViewById(R.id.shoutcast_line);
		textView = trackInfoView.findViewById(R.id.shoutcast_text);
		if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
			if (labelView != null) {
				labelView.setVisibility(View.GONE);
			}
			if (divider != null) {
				divider.setVisibility(View.GONE);
			}
			if (textView != null) {
				textView.setVisibility(View.GONE);
			}
		}
		else {
			if (labelView != null) {
				labelView.setVisibility(View.VISIBLE);
			}
			if (divider != null) {
				divider.setVisibility(View.VISIBLE);
			}
			if (textView != null) {
				textView.setText(trackInfoShoutcast);
				textView.setVisibility(View.VISIBLE);
			}
		}
		labelView = trackInfoView.findViewById(R.id.description_heading);
		divider = trackInfoView.findViewById(R.id.description_line);
		textView = trackInfoView.findViewById(R.id.description_text);
		if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
			if (labelView != null) {
				labelView.setVisibility(View.GONE);
			}
			if (divider != null) {
				divider.setVisibility(View.GONE);
			}
			if (textView != null) {
				textView.setVisibility(View.GONE);
			}
		}
		else {
			if (labelView != null) {
				labelView.setVisibility(View.VISIBLE);
			}
			if (divider != null) {
				divider.setVisibility(View.VISIBLE);
			}
			if (textView != null) {
				textView.setText(trackInfoDescription);
				textView.setVisibility(View.VISIBLE);
				// The scroll is restored after layout through post, using trackInfoScrollY: 0
				// after showTrackInfo, or the saved offset after recreation.
				final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					scrollView.post(new Runnable() {
						@Override
						public void run() {
							scrollView.scrollTo(0, trackInfoScrollY);
						}
					});
				}
			}
		}
	}

	/**
	 * Stops the track-info lookup under way, if any.
	 */
	void cancelTrackInfoLoad () {
		if (pendingInfoTask != null) {
			pendingInfoTask.cancel(true);
		}
		// Cleared even when no task was running, so onSaveInstanceState no longer records a
		// pending item.
		pendingInfoTask = null;
		pendingTrackInfoItem = null;
	}

	/**
	 * Shows the track-info dialog from its top.
	 */
	void resetTrackInfoDisplay () {
		// Only the stored offset changes; updateTrackInfoView applies it the next time it fills
		// the dialog.
		trackInfoScrollY = 0;
	}

	@Override
	public boolean onCreateOptionsMenu (Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// Share is forced into the toolbar with its icon. The refresh item is kept only when
		// needRefreshAction is true, and a deferred progress request is replayed now that the item
		// exists; otherwise the item is removed and refreshMenuItem cleared.
		if (shareActionEnabled) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		// Refresh saves the list position before re-expanding. The shuffle items leave handled
		// false, so the base class also receives them. The repeat items act only when a playlist
		// exists, and "go to current track" always shows the no_current_track toast.
		boolean handled = false;
		Playlist.RepeatMode repeatMode = null;
		Playlist.ShuffleMode shuffleMode = null;
		String message = "";
		switch (item.getItemId()) {
			case R.id.refresh:
				saveListState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.share:
				String infoStr = "";
				AudioItem audioItem;
				// Share text is the service's now-playing text plus the current item's URL when
				// the service has a track. Otherwise it is describeTrack on the local current
				// item, and if both give nothing, a line with the app name.
				if ((audioService != null) && audioService.hasCurrentTrack()) {
					String titleStr = audioService.getNowPlayingText();
					if ((titleStr != null) && (titleStr.length() > 0) && !titleStr.equals(getString(R.string.no_track))) {
						infoStr = getString(R.string.listening_to, titleStr);
					}
					audioItem = audioService.getCurrentItem();
					if ((audioItem != null) && audioItem.hasUrl()) {
						if (infoStr.length() > 0) {
							infoStr = infoStr + " ";
						}
						infoStr = infoStr + audioItem.url;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					audioItem = playlist.getCurrentItem();
					infoStr = describeTrack(audioItem);
				}
				if (infoStr.length() == 0) {
					infoStr = getString(R.string.listening_to, AdTypeResolver.getAppName(this, accentColorSeed));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, infoStr);
				startActivity(shareIntent);
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.goto_current_track:
				message = getString(R.string.no_current_track);
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the sub-menu entries that match the resolved shuffle and repeat modes each time
		// the menu is prepared.
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
				int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem checkedItem = subMenu.findItem(itemId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = resolveRepeatMode();
				int itemId;
				switch (repeatMode) {
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					case OFF:
					default:
						itemId = R.id.repeat_mode_off;
						break;
				}
				MenuItem checkedItem = subMenu.findItem(itemId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState (Bundle outState) {
		// Keys must match those read in onCreate. The scroll offset is captured only while the
		// dialog is showing and its scroll view is found, and onCreate reads 0 when it is absent.
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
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

	@Override
	protected void onRestoreInstanceState (Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onStart () {
		// Binds the playback service once (serviceBindRequested blocks repeats until onStop),
		// binds the cache service, and registers the three local receivers. It then refreshes the
		// player controls with whatever service reference is held.
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.ixteno.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.ixteno.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixteno.broadcast.STATE_CHANGED");
			filter.addAction("com.ixteno.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ixteno.broadcast.POSITION_CHANGED");
			filter.addAction("com.ixteno.broadcast.TRACK_CHANGED");
			filter.addAction("com.ixteno.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixteno.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ixteno.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixteno.Audio516698.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ixteno.Audio516698.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ixteno.Audio516698.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ixteno.Audio516698.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ixteno.Audio516698.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		updatePlayerUi();
	}

	@Override
	public void onStop () {
		// Mirrors onStart. It saves an expandable list unless a save is already running, cancels
		// the sync task, unbinds, and unregisters. It then clears the cached views, so the next
		// start looks them up again and the progress ticker stops, and hides the refresh progress.
		super.onStop();
		if (playlistExpandable) {
			if (!Audio516698_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || serviceBindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		titleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	public void onResume () {
		super.onResume();
	}

	@Override
	public void onPause () {
		super.onPause();
		// Saves the scroll position on every pause so that restoreListScroll can return to it.
		saveListState();
		configChanging = false;
	}

	@Override
	public void onDestroy () {
		// Cancels any lookup, drops the service reference and stops the blink before the base
		// teardown.
		if (pendingInfoTask != null) {
			pendingInfoTask.cancel(true);
			pendingInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		blinkTimer.stop();
		super.onDestroy();
	}

	@Override
	protected void onRestart () {
		super.onRestart();
		// Only expandable lists are handled. Depending on the manager's stored status, EXPANDED
		// triggers another expansion and SAVED a load with a one-day limit; any other status does
		// nothing.
		if (!playlistExpandable) {
			return;
		}
		AdLoader.reset();
		PlaylistStatus status = Audio516698_PlaylistManager.readStatus(this);
		if (status == PlaylistStatus.EXPANDED) {
			expandPlaylist();
		}
		else if (status == PlaylistStatus.SAVED) {
			loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
		}
	}

	@Override
	public void onRequestPermissionsResult (int requestCode, String permissions [], int [] grantResults) {
		// Codes 1 to 3 come from checkStoragePermissionAndSet. The pending values are cleared
		// afterwards in every case, whether permission was granted or not.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingSoundType = -1;
		pendingTrackIndex = -1;
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (Context context, Intent intent) {
		}
	}

	/**
	 * Reconciles cache records with the playlist off the UI thread, reading the activity's fields
	 * directly through activity. doInBackground returns whether any record changed, and
	 * onPostExecute redraws the list rows in that case unless the task was cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio516698 activity;

		@Override
		protected void onCancelled () {
		}

		@Override
		protected Object doInBackground (Object [] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean updated = false;
			if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
				// cacheEnabled decides whether files on disk count as cached, and autoDownload
				// decides whether QUEUED items are queued again.
				boolean cacheEnabled = CachePolicy.isAutoCacheEnabled();
				boolean autoDownload = CachePolicy.isPrefetchEnabled();
				if (activity.audioService != null) {
					boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// For another playlist, items are compared against AudioItem.empty() instead
					// of the service's current item.
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int n = activity.playlist.size();
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String uri = item.url;
						boolean isCurrentItem = item.matches(currentItem);
						if (activity.audioCacheService.containsItem(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
							// Persistent records lose their downloaded mark when caching is off or
							// the file is gone. Non-persistent DOWNLOADED records are marked
							// downloaded again if the file exists, or reset to NONE otherwise.
							if (cacheItem.persistent) {
								if (!(cacheEnabled && activity.hasCachedFile(cacheItem.fileName))) {
									activity.audioCacheService.setItemDownloaded(uri, false);
									updated = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (cacheEnabled && activity.hasCachedFile(cacheItem.fileName)) {
									activity.audioCacheService.setItemDownloaded(uri, true);
								}
								else {
									activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
								}
								updated = true;
							}
							// The state comes from the record fetched before the calls above.
							// QUEUED items are queued again when prefetch is on, and PLAYING or
							// STREAMING records that are not the current item become STOPPED.
							CacheItem.CacheState state = cacheItem.state;
							if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
								if (item.isCacheable() && !item.type.isLive()) {
									activity.audioCacheService.queueDownload(item.url);
								}
							}
							else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
									&& (!isCurrentPlaylist || !isCurrentItem)) {
								activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
								updated = true;
							}
						}
						// The current item gets STREAMING or PLAYING while playing and PAUSED
						// while paused, whether or not it already had a cache record.
						if (isCurrentPlaylist && isCurrentItem) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
								}
								else {
									activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
								}
								updated = true;
							}
							else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
								updated = true;
							}
						}
					}
				}
				else {
					// Without a playback service only the file reconciliation runs, and records
					// that need no change are skipped with continue.
					int n = activity.playlist.size();
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String uri = item.url;
						if (activity.audioCacheService.containsItem(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
							if (cacheItem.persistent) {
								if (cacheEnabled && activity.hasCachedFile(cacheItem.fileName)) {
									continue;
								}
								activity.audioCacheService.setItemDownloaded(uri, false);
							}
							else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (cacheEnabled && activity.hasCachedFile(cacheItem.fileName)) {
									activity.audioCacheService.setItemDownloaded(uri, true);
								}
								else {
									activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
								}
							}
							updated = true;
						}
					}
				}
			}
			return updated;
		}

		@Override
		protected void onPostExecute (Object result) {
			// doInBackground always returns a Boolean, so the cast holds.
			Boolean updated = (Boolean) result;
			if (!isCancelled()) {
				if (updated) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	/**
	 * Clears the pending lookup state at once and posts the UI work to the handler. The posted
	 * runnable removes the progress dialog, fills the trackInfo fields and opens dialog 2.
	 */
	void showTrackInfo (final AudioItem item, final StreamStats stats) {
		pendingInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			Runnable runner = new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String shoutcastInfo = "";
					// Stats are compared by identity with the shared empty instance. Real stats
					// add the current song to the title after two line separators, and produce
					// five lines: status, current and unique listeners, peak, maximum and bitrate.
					// The status reads online for any non-zero serverStatus.
					if ((stats != null) && (stats != StreamStats.empty())) {
						String lineSep = System.getProperty("line.separator");
						StringBuilder builder = null;
						trackInfoTitle = item.title;
						if (stats.getCurrentSong().length() > 0) {
							trackInfoTitle = trackInfoTitle + lineSep + lineSep + stats.getCurrentSong();
						}
						builder = new StringBuilder();
						builder.append(getString(stats.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
						builder.append(lineSep);
						builder.append(getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners));
						builder.append(lineSep);
						builder.append(getString(R.string.metadata_peak_listeners, stats.peakListeners));
						builder.append(lineSep);
						builder.append(getString(R.string.metadata_max_listeners, stats.maxListeners));
						builder.append(lineSep);
						builder.append(getString(R.string.metadata_bitrate, stats.bitrate));
						shoutcastInfo = builder.toString();
					}
					else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcastInfo;
					// Artist, album and year are blanked so that values from a previous track do
					// not appear; updateTrackInfoView then hides those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// showDialog(2) goes through onPrepareDialog, which calls updateTrackInfoView
					// with the fields just set.
					showDialog(2);
					isNewBadHtml(item.url);
				}
			};
			handler.post(runner);
		}
	}
}
