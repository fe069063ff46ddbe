/*
 * Shows an audio playlist in a RecyclerView through PlaylistAdapter and drives playback by sending
 * intents to a bound AudioService. It mirrors the service's state in the seek bar, time labels,
 * play/pause buttons and shuffle/repeat icons. onStart binds AudioService and AudioCacheService
 * and registers three local receivers, and onStop undoes each of these.
 * Audio516697_PlaylistManager loads and expands the playlist in the background, and its broadcasts
 * swap in the result and pass it to the service. Track context menus set sounds after a permission
 * chain, share text, manage cached downloads, or fetch track info shown in dialogs 2 and 3.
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

public class Audio516697 extends AndromoActivity implements
		View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {
	private static boolean enabled = true;
	/**
	 * Shared by every instance; isParentReachable passes it this activity and the "material" key.
	 */
	private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();
	private int toolbarColor;
	/**
	 * Stays -1 until onCreate replaces it with AdTypeResolver.defaultAccentColor. It is also
	 * passed to AdTypeResolver.getAppName when share text falls back to the app name.
	 */
	int accentColorSeed = -1;
	private LocalBroadcastManager localBroadcaster;
	/**
	 * Last text passed to setTrackTitle. It is saved as "StatusText", restored in onCreate, and
	 * compared with the no_track string to decide whether the title needs replacing.
	 */
	private String statusText;
	/**
	 * Root of the track-info dialog layout. onCreateDialog(2) creates it, and updateTrackInfoViews
	 * and onSaveInstanceState search it.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the track-info dialog. It is saved only while the dialog shows, reset to 0
	 * for each new lookup, and reapplied by a posted scrollTo.
	 */
	int trackInfoScrollY;
	/**
	 * Track-info texts are filled by showTrackInfo or restored from saved state, then drawn by
	 * updateTrackInfoViews. An empty or null field hides its heading, divider and text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose track info is being fetched; it is non-null while dialog 3 runs a lookup. It is
	 * saved as "GettingTrackInfo" so a recreated activity treats the lookup as pending.
	 */
	AudioItem pendingItem;
	/**
	 * Lookup running for dialog 3; it is cancelled when that dialog is cancelled or the activity
	 * is destroyed.
	 */
	InfoTask infoTask;
	/**
	 * URL compared by isNewHtml: a live stream whose URL equals it skips the metadata fetch and
	 * shows empty stats. Volatile, so a write from another thread is seen here.
	 */
	volatile String lastBadHtml;
	/**
	 * Whether the playlist resources need expansion by the playlist manager. It chooses between a
	 * background load and a playlist built in onCreate, and gates saving in onStop and reloading
	 * in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 plays once both the service and the playlist are ready;
	 * onServiceConnected and refreshList clear it after acting.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	/**
	 * The RecyclerView
	 */
	protected RecyclerView recyclerView;
	/**
	 * The LinearLayoutManager
	 */
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem; // item in Action Bar
	/**
	 * Set when showRefreshAction runs before refreshMenuItem exists, so onCreateOptionsMenu can
	 * show the progress once it finds the item. It is saved across recreation.
	 */
	private boolean startProgressPending;
	/**
	 * Whether the refresh item stays in the options menu; onCreate sets it only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True from showTrackInfo until dialog 2 is dismissed or cancelled; updateTrackInfoViews does
	 * nothing while it is false.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheBinding pendingLoad;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Becomes true in onServiceConnected. serviceBinding below marks a bind request still waiting,
	 * so onStart does not bind twice and onStop unbinds in either case.
	 */
	private boolean serviceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheSyncTask cacheSyncTask;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Default colors until applyToolbarTheme sets the accent from the toolbar theme or the swatch
	 * color. tintColor is derived from it with ThemeUtils.adjustColor and marks shuffle and repeat
	 * when they are off.
	 */
	private int accentColor = 0xDFFFFFFF;
	private int tintColor = 0xDFFFFFFF;
	private boolean serviceBinding = false;
	private boolean cacheBound = false;
	/**
	 * Switches for the context-menu entries and the share action; all start true and no code in
	 * this class changes them.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Flipped by the blinker so the current time alternates between visible and invisible while
	 * paused.
	 */
	private boolean blinkVisible = false;
	/**
	 * Receives the AudioService binding. On connect it stores the service, refreshes the controls
	 * and restarts blinking if this playlist is paused. It then reconciles playlists: an empty
	 * service playlist gets this one, while a matching one replaces this one so the list shows the
	 * service's live instance. Any pending autoplay is then carried out.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName className,
				IBinder service) {
			// The binder exposes the service through serviceRef; audioService is checked for null
			// below before use.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updateControls();
			if (audioService != null && isPlayingPlaylist()) {
				AudioService.PlaybackState playbackState = audioService
						.getState();

				if (playbackState == AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}
			if (playlist != null && audioService != null) {
				Playlist otherPlaylist = audioService.getPlaylist();

				// For example, a freshly started service with no tracks takes this activity's
				// playlist at position 0 with autoplay off.
				if (otherPlaylist == null || otherPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playlistPosition = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(otherPlaylist)) {
					playlist = otherPlaylist;
					audioService.playlistPosition = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(otherPlaylist);
					}
				}
				// autoPlayTrack takes priority over autoPlayPending. Both are reset afterwards so
				// the track plays only once.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// The icons follow the saved preference first, then the playlist or service modes.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};
	/**
	 * On connect it stores AudioCacheService and calls setCurrentFile and mergeAndDelete with the
	 * two cache file names. It then starts a CacheSyncTask so cache entries match the playlist
	 * before the list is redrawn.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName className,
				IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			AudioCacheService localCacheService = audioCacheService;
			localCacheService.setCurrentFile("audio_cache.dat");
			localCacheService.mergeAndDelete("Audio516697_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio516697.this;
			cacheSyncTask.execute();
		}

		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			pendingLoad = null;
		}
	};
	/**
	 * Started when this playlist is paused, and stopped by stopBlinking or onDestroy. Each tick
	 * flips the visibility of the current-time label.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE
						: View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Created on the activity's thread when the instance is built; showTrackInfo and
	 * onPrepareDialog post dialog changes to it.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is cleared
	 * after being played in onServiceConnected or handled in refreshList.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Polls the service position once a second while playing, updating the seek bar and current
	 * time, then reposts itself on the seek bar. updateControls starts it, and it stops by itself
	 * once isPlaying is false.
	 */
	private Runnable progressRunnable = new Runnable() {
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();

					// A position of -1 means none is known, so the label shows 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					// run again in 1 second, if still playing
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text for an item. A titled item gets its non-empty artist, album and year
	 * in parentheses, joined by ", " in that order, then its url when hasUrl is true. The result
	 * is formatted into the listening_to string, so a null item gives that string with an empty
	 * argument.
	 */
	private String buildNowPlayingText(AudioItem item) {
		StringBuilder text = new StringBuilder("");

		if (item != null) {
			String title = item.title;

			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// if artist, album and year are all null or empty, title is
				// unchanged
				if (hasArtist || hasAlbum || hasYear) {
					// For example, title "Song", artist "Band", no album and year "1999" give
					// "Song (Band, 1999)"; with only a year the result is "Song (1999)".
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
			} else {
				// Without a title the url alone is used, or an empty string when there is no url
				// either.
				String url = item.url;

				if (url != null && url.length() > 0) {
					title = item.url;
				} else {
					title = "";
				}
			}
			text.append(title);
		}
		return getString(R.string.listening_to, text.toString());
	}

	/**
	 * Request code (1 ringtone, 2 notification, 3 alarm) and track index held while a permission
	 * dialog or the settings screen is open. -1 means nothing is pending, and each end of the
	 * chain resets both.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;

	/**
	 * Second step of setting a sound. If WRITE_EXTERNAL_STORAGE is already granted, it calls
	 * setAsSound at once with the type chosen by requestCode. Otherwise it asks for the
	 * permission, first explaining why when Android says a rationale should be shown. The answer
	 * arrives in onRequestPermissionsResult with the same request code.
	 */
	private void requestStorageThenSetAsSound(int requestCode, int track) {
		pendingPermissionType = requestCode;
		pendingPermissionTrack = track;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat
					.shouldShowRequestPermissionRationale(this,
							Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// OK requests the permission with the pending code; Cancel, dismissal or any other
				// button drops the pending request.
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							public final void onClick(
									DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat
												.requestPermissions(
														Audio516697.this,
														new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
														pendingPermissionType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										pendingPermissionType = -1;
										pendingPermissionTrack = -1;
										break;
									default:
										pendingPermissionType = -1;
										pendingPermissionTrack = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							public final void onCancel(
									DialogInterface dialog) {
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
							}
						});
			} else {
				// No rationale is needed, so it asks directly and onRequestPermissionsResult
				// finishes the job.
				ActivityCompat
						.requestPermissions(
								this,
								new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
								requestCode);
			}
		} else {
			// Already granted: codes 1 to 3 map to the RingtoneManager types. Any other code sets
			// nothing but still clears the pending state.
			switch (requestCode) {
				case 1:
					setAsSound(track, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(track, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		}
	}

	/**
	 * First step when the app may not change system settings. It remembers the request and, if the
	 * user agrees, opens the system write-settings screen for this package with request code 50.
	 * onActivityResult resumes from there through requestStorageThenSetAsSound.
	 */
	private void requestWriteSettings(int requestCode, int track) {
		pendingPermissionType = requestCode;
		pendingPermissionTrack = track;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					public final void onClick(
							DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.ixteno"));
								startActivityForResult(intent, 50);
								break;
							default:
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					public final void onCancel(
							DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				});
	}

	/**
	 * Both buttons share clickListener, which tells them apart by its which argument;
	 * cancelListener handles a dialog that is cancelled instead of answered.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Hands one track to SetRingtoneService with the item, the playlist folder and the ringtone
	 * type. It shows a toast and stops when storage is not mounted, the playlist is null, the
	 * index is invalid, the item is a live stream, or a ringtone is requested on a device without
	 * telephony.
	 */
	private void setAsSound(int track, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item;

				if (playlist.isValidIndex(track)) {
					item = playlist.getItem(track);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					// hasTelephony also returns true when no TelephonyManager is available, so
					// only a device reporting PHONE_TYPE_NONE is refused.
					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.ixteno.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.ixteno.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.ixteno.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
				getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file, passing maxAgeMillis on
	 * unchanged. For example, 24*60*60*1000 = 86,400,000 ms, which is one day.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.ixteno.Audio516697.PlaylistManager.action.LOAD", null, this,
				Audio516697_PlaylistManager.class);

		intent.putExtra("com.ixteno.PlaylistManager.extra.FILENAME", "Audio516697_playlist.json");
		intent.putExtra("com.ixteno.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Yields "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	private String getSoundTypeName(int ringtoneType) {
		String typeName;

		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: "
						+ String.valueOf(ringtoneType));
		}
		return typeName;
	}

	private boolean canWriteSettings() {
		// Before API 23 there is no separate write-settings grant, so this returns true.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Only MEDIA_MOUNTED counts; read-only or removed storage fails this check.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio516697_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 is the return from the write-settings screen opened by requestWriteSettings.
	 * If the grant is now present and a request is pending, it continues with the
	 * storage-permission step; otherwise the pending request is dropped. Every code is also passed
	 * to the superclass.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingPermissionType != -1
							&& pendingPermissionTrack != -1) {
						requestStorageThenSetAsSound(pendingPermissionType,
								pendingPermissionTrack);
					}
				} else {
					pendingPermissionType = -1;
					pendingPermissionTrack = -1;
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Routes the music-control buttons. Play, pause and stop become intents sent to AudioService
	 * using its action names. Prev and next go to the service when it is playing this playlist;
	 * otherwise they only move the playlist's current index and redraw the list. Shuffle and
	 * repeat cycle their modes with a toast.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int viewId = v.getId();

			if (viewId == R.id.play) {
				if (audioService != null) {
					// Play re-sends this playlist to the service and starts the playlist's current
					// index, or 0 with no playlist; PLAYER_TYPE is always 0.
					audioService.setPlaylist(playlist);
					audioService.playlistPosition = 0;
					Intent playIntent = new Intent(
							audioService.getPlayAction(), null, this,
							audioService.getClass());
					int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;

					playIntent.putExtra("com.ixteno.extra.TRACK_INDEX",
							trackIndex);
					playIntent.putExtra("com.ixteno.extra.PLAYER_TYPE",
							0);
					startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(
							audioService.getPauseAction(), null, this,
							audioService.getClass());

					startService(pauseIntent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(
							audioService.getStopAction(), null, this,
							audioService.getClass());

					startService(stopIntent);
				}
			} else if (viewId == R.id.prev) {
				if (isPlayingPlaylist()) {
					Intent prevIntent = new Intent(
							audioService.getPrevAction(), null, this,
							audioService.getClass());

					startService(prevIntent);
				} else if (playlist != null) {
					// When this playlist is not playing, only the selection moves and no audio
					// starts.
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent nextIntent = new Intent(
							audioService.getNextAction(), null, this,
							audioService.getClass());

					startService(nextIntent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Any mode other than SEQUENTIAL counts as on, so a press turns shuffle off.
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// Each press advances OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				Playlist.RepeatMode repeatMode = getRepeatMode();

				switch (repeatMode) {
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
	}

	@Override
	public final void onItemClick(int trackIndex) {
		if (trackIndex < 0) {
			return;
		}
		playTrack(trackIndex);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int trackIndex) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem item = playlist.getItem(trackIndex);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, trackIndex, Menu.NONE,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs telephony.
			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(1, trackIndex, Menu.NONE,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, trackIndex, Menu.NONE,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Dispatches a context action by group id, using the item id as the track index. Actions
	 * either call a bound service directly or fill intent, which is started after the switch.
	 * logEvent marks actions that also call getEventName and getActivityTitleForAnalytics at the
	 * end, and unknown groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id holds the track index set in onCreateContextMenu. -1 means the item did
		// not come from that menu.
		final int trackIndex = item.getItemId();

		if (trackIndex != -1) {
			int groupId = item.getGroupId();

			// Track info stores the item and shows progress dialog 3, whose onPrepareDialog starts
			// the lookup.
			if (groupId == 6) {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						pendingItem = audioItem;
						showDialog(3);
					}
				}
				return true;
			}
			Intent intent = null;
			boolean logEvent = false;
			AudioItem audioItem;

			switch (groupId) {
				// Each sound type goes through requestWriteSettings first when settings cannot be
				// written, otherwise straight to the storage-permission step.
				case 1:
					if (ringtoneMenuEnabled) {
						if (canWriteSettings()) {
							requestStorageThenSetAsSound(1, trackIndex);
						} else {
							requestWriteSettings(1, trackIndex);
						}
					}
					break;
				case 2:
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							requestStorageThenSetAsSound(2, trackIndex);
						} else {
							requestWriteSettings(2, trackIndex);
						}
					}
					break;
				case 3:
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							requestStorageThenSetAsSound(3, trackIndex);
						} else {
							requestWriteSettings(3, trackIndex);
						}
					}
					break;
				case 4:
					if (shareMenuEnabled) {
						Intent sharingIntent = null;

						if (playlist != null) {
							audioItem = playlist.getItem(trackIndex);
							if (audioItem != null) {
								String text = buildNowPlayingText(audioItem);

								// Falls back to the app name when the built text is empty.
								if (text.length() == 0) {
									text = getString(R.string.listening_to,
											AdTypeResolver.getAppName(this, accentColorSeed));
								}
								sharingIntent = new Intent(Intent.ACTION_SEND);
								sharingIntent.setType("text/plain");
								sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
						if (sharingIntent != null) {
							startActivity(sharingIntent);
						}
					}
					break;
				case 11:
					// download the track and start playing it once it's cached
					if (playlist != null) {
						audioItem = playlist.getItem(trackIndex);
						if (audioItem != null && audioItem.isCacheable()
								&& !audioItem.type.isLive()) {
							// The play PendingIntent carries the track index, player type 0, the
							// playlist id, the manager prefix, the title when non-empty and a
							// PendingIntent that loads the playlist file. Each PendingIntent gets
							// its own code from RequestCodes.next.
							int requestCode = RequestCodes.next();
							Playlist currentPlaylist = playlist;
							String title = audioItem.title;
							Intent playIntent = new Intent("com.ixteno.audio.action.PLAY", null, this,
									AudioService.class);

							playIntent.putExtra("com.ixteno.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.ixteno.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null) {
								playIntent.putExtra("com.ixteno.extra.PLAYLIST_ID", currentPlaylist.playlistId);
							}
							playIntent.putExtra("com.ixteno.extra.PLAYLIST_MANAGER_PREFIX",
									Audio516697_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.ixteno.extra.TITLE", title);
							}
							Intent loadIntent = Audio516697_PlaylistManager.createLoadIntent(this,
									"Audio516697_playlist.json");
							playIntent.putExtra("com.ixteno.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							PendingIntent playbackIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

							if (playbackIntent != null) {
								// With the cache service bound, the download starts directly.
								// Otherwise a DOWNLOAD intent with autoplay is started after the
								// switch, which also creates the service if it is not running.
								if (audioCacheService != null) {
									audioCacheService.startDownload(audioItem.url, false, true, playbackIntent);
								} else {
									intent = new Intent("com.ixteno.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.ixteno.extra.FROM_URI", audioItem.url);
									intent.putExtra("com.ixteno.extra.AUTOPLAY", true);
									intent.putExtra("com.ixteno.extra.AUTOPLAY_INTENT", playbackIntent);
								}
								logEvent = true;
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				// Queues a download without autoplay, only for cacheable items that are not live
				// streams.
				case 12:
					if (playlist != null) {
						audioItem = playlist.getItem(trackIndex);
						if (audioItem != null && audioItem.isCacheable()
								&& !audioItem.type.isLive()) {
							if (audioCacheService == null) {
								intent = new Intent("com.ixteno.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ixteno.extra.FROM_URI", audioItem.url);
								intent.putExtra("com.ixteno.extra.AUTOPLAY", false);
							} else {
								audioCacheService.queueDownload(audioItem.url);
							}
						}
					}
					break;
				// Cancels a download, but only when the cache service is bound.
				case 13:
					if (playlist != null && audioCacheService != null) {
						audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.url);
						}
					}
					break;
				// Groups 14 and 15 both just play the track.
				case 14:
				case 15:
					playTrack(trackIndex);
					logEvent = true;
					break;
				// Pause (16) and stop (17) apply only when the track is the service's current
				// track in this playlist; any other track is ignored.
				case 16:
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(trackIndex)) {
						audioService.playlistPosition = 0;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					}
					break;
				case 17:
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(trackIndex)) {
						audioService.playlistPosition = 0;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					}
					break;
				// Resets saved progress to 0. For the service's current track it also seeks the
				// player to 0; for another track it needs the cache service. The list is redrawn
				// only when something was reset.
				case 18:
					if (audioService != null && playlist != null) {
						boolean playItem = false;

						if (playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(trackIndex)) {
							audioService.playlistPosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setItemProgress(playlist.urlAt(trackIndex), 0);
							}
							playItem = true;
						} else if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.urlAt(trackIndex), 0);
							playItem = true;
						}
						if (playItem) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();

							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// Deletes the cached file, through the service when it is bound or with a DELETE
				// intent otherwise.
				case 19:
					if (playlist != null) {
						audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							if (audioCacheService == null) {
								intent = new Intent("com.ixteno.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ixteno.extra.FROM_URI", audioItem.url);
							} else {
								audioCacheService.deleteItem(audioItem.url);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			if (intent != null) {
				startService(intent);
			}
			if (logEvent) {
				getEventName();
				getActivityTitleForAnalytics();
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Builds the screen: it inflates the music controls into their stub, wires the control buttons
	 * and the RecyclerView, restores track-info and menu state from a saved bundle, and reads the
	 * autoplay extra. It then either starts a background playlist load (expandable playlists) or
	 * builds the playlist right away from resource arrays. Last, it ties the volume keys to the
	 * music stream and loads the content ad, rotation and toolbar colors.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcaster = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio516697_activity_title);
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated root's own id instead of replacing it.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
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
		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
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
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (accentColorSeed == -1) {
			accentColorSeed = AdTypeResolver.defaultAccentColor(this);
		}
		// true while the track info dialog is showing or its data is being fetched
		boolean trackInfoPending;
		// Keys written by onSaveInstanceState. A saved pendingItem means a lookup was in progress,
		// which also counts as pending track info.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressPending = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}
		Intent intent = getIntent();
		if (intent != null) {
			// -1 when the launching intent has no "AutoPlayTrack" extra.
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// A load already running in the manager is not started again.
		if (!Audio516697_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio516697_track_types, R.array.Audio516697_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The max age is normally one day, or 0 while track info is showing or pending.
				loadPlaylist((!showingTrackInfo && !trackInfoPending) ? (24 * 60 * 60 * 1000) : 0L);
			} else {
				// A non-expandable playlist is built synchronously from the four resource arrays,
				// with the saved shuffle and repeat modes and this class name as the playlist id,
				// then shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.cacheKey = "Audio516697/playlist_3";
				expander = expander.withResources(this,
						R.array.Audio516697_track_files,
						R.array.Audio516697_track_titles,
						R.array.Audio516697_track_descriptions,
						R.array.Audio516697_track_types);
				expander.creationMode = Playlist.CreationMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.playlistId = getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		} else {
			// While a load is running, a fresh start still works out expandability for the refresh
			// action, and a recreated activity keeps its saved values. If the manager is
			// expanding, the refresh progress is shown.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio516697_track_types,
						R.array.Audio516697_track_files);
				this.needRefreshAction = playlistExpandable;
			}
			if (Audio516697_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		// init volume control
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.loadContentAd(this,
				findViewById(R.id.contentAdLayout), AdSettings.AdPosition.CONTENT);
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();

		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 makes applyToolbarTheme take the accent from the toolbar theme; onToolbarSwatchReady
		// may later pass a real color.
		applyToolbarTheme(-1);
	}

	/**
	 * Dialog 2 shows track info from audio_track_info, and both its OK button and cancel clear
	 * showingTrackInfo. Dialog 3 is an indeterminate progress dialog. Cancelling it cancels the
	 * lookup and removes the dialog, so the next showDialog(3) builds and prepares it afresh.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public final void onClick(
									DialogInterface dialog,
									int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(
								new DialogInterface.OnCancelListener() {
									public final void onCancel(
											DialogInterface dialog) {
										showingTrackInfo = false;
									}
								})
						.create();
				break;
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(
						Audio516697.this);

				dialog = progressDialog;
				progressDialog
						.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							public final void onCancel(
									DialogInterface dialog) {
								if (infoTask != null) {
									infoTask.cancel(true);
									infoTask = null;
									pendingItem = null;
									removeDialog(3);
								}
							}
						});
			}
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Inflates the options menu, keeping share as an action-bar icon when enabled and the refresh
	 * item only when needRefreshAction is set. A refresh progress requested before the menu
	 * existed is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionEnabled) {
			MenuItem shareItem = menu
					.findItem(R.id.share);

			// make share menu item appear in Action Bar if there's space
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressPending) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadContentAd(this, findViewById(R.id.contentAdLayout), AdSettings.AdPosition.CONTENT);
	}

	/**
	 * Cancels any running lookup, drops the service reference and pending item, and stops the
	 * blinker.
	 */
	@Override
	public void onDestroy() {

		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		blinker.stop();
		super.onDestroy();
	}

	/**
	 * Handles options-menu actions, returning true for handled items and deferring the rest to the
	 * superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		Playlist.RepeatMode repeatMode;
		Playlist.ShuffleMode shuffleMode;

		switch (item.getItemId()) {
			// goto_current_track only shows a no_current_track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			// Refresh saves the scroll position and asks the manager to expand again.
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

					startService(stopIntent);
				}
				break;
			// The repeat entries need a playlist; without one, the superclass gets the item.
			case R.id.repeat_mode_all:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
				} else {
					handled = false;
				}
				break;
			// The shuffle entries always change the mode but leave handled false, so the
			// superclass also receives the item.
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				handled = false;
				break;
			// With a current track in the service, the share text is the service's now-playing
			// text in listening_to (unless it is the no_track text) plus the item's url. Otherwise
			// it is the playlist's current item through buildNowPlayingText, and if still empty,
			// the app name.
			case R.id.share:
				String text = "";

				if (audioService != null && audioService.hasCurrentTrack()) {
					String trackTitle = audioService.getNowPlayingText();

					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, trackTitle);
					}
					AudioItem audioItem = audioService.getCurrentItem();

					if (audioItem != null && audioItem.hasUrl()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += audioItem.url;
					}
				} else if (playlist != null) {
					if (playlist.getCurrentIndex() != -1) {
						text = buildNowPlayingText(playlist.getCurrentItem());
					}
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to, AdTypeResolver.getAppName(this, accentColorSeed));
				}
				Intent sharingIntent = new Intent(
						Intent.ACTION_SEND);

				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
				startActivity(sharingIntent);
				break;
			default:
				handled = false;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the list position and playlist state each time the activity leaves the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * Dialog 2 refreshes its views from the track-info fields. Dialog 3 starts the lookup for
	 * pendingItem: live streams fetch metadata with MetadataTask, assets are read with
	 * AssetLoadTask, and other urls use HtmlLoadTask. With no pending item, the dialog is removed
	 * and an error toast is shown.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				updateTrackInfoViews();
				break;
			case 3:
				final AudioItem localItem = pendingItem;
				if (localItem != null) {
					if (localItem.type.isLive()) {
						// A url equal to lastBadHtml skips the fetch and shows the dialog with
						// empty stream stats.
						if (isNewHtml(localItem.url)) {
							pendingItem = localItem;
							MetadataTask task = new MetadataTask(new TrackInfoLoadListener(this, localItem));
							infoTask = task;
							task.execute(localItem.url);
						} else {
							showTrackInfo(localItem, StreamStats.empty());
						}
					} else { // the URL doesn't refer to a live stream
						pendingItem = localItem;
						TrackInfoReceiver asyncCallback = new TrackInfoReceiver(this, localItem);
						if (localItem.isAsset()) {
							AssetLoadTask task = new AssetLoadTask(asyncCallback);
							infoTask = task;
							try {
								// asset path is relative to the playlist's folder, if it has one
								String assetPath = localItem.url;
								// For example, folder "music" and url "intro.mp3" open the asset
								// "music/intro.mp3"; a null or empty folder leaves the url as it
								// is.
								String basePath = playlist.folder;
								if (basePath != null && !"".equals(basePath)) {
									assetPath = basePath + "/" + assetPath;
								}
								AssetFileDescriptor fd = this.getAssets().openFd(assetPath);
								task.execute(fd);
							} catch (IOException e) {
								// A missing asset shows the dialog with only the item's title
								// and description.
								e.printStackTrace();
								// Clearing these before the fallback keeps onSaveInstanceState
								// from saving a lookup that no longer runs.
								infoTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new TrackInfoFallback(this, localItem));
								}
							}
						} else {
							HtmlLoadTask task = new HtmlLoadTask(asyncCallback);
							infoTask = task;
							task.execute(localItem.url);
						}
					}
				} else if (handler != null) {
					// Posted so the removal happens after onPrepareDialog returns rather than
					// inside it.
					handler.post(new Runnable() {
						public final void run() {
							removeDialog(3);
							Toast.makeText(Audio516697.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					});
				}
				break;
		}
	}

	/**
	 * Shows the trackInfo fields in the track-info dialog, once it exists.
	 */
	void updateTrackInfoViews() {
		// Nothing happens before showTrackInfo sets showingTrackInfo or before dialog 2 has been
		// created. Artist, album, year, stream status and description each show their heading,
		// divider and text only when non-empty. A missing title shows track_has_no_title.
		if (showingTrackInfo && trackInfoView != null) {
			TextView titleText = trackInfoView.findViewById(R.id.title_text);

			if (titleText != null) {
				titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
			}
			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = trackInfoView.findViewById(R.id.artist_text);

			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.VISIBLE);
				}
				if (artistText != null) {
					artistText.setText(trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.GONE);
				}
				if (artistText != null) {
					artistText.setVisibility(View.GONE);
				}
			}
			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumText = trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.VISIBLE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.VISIBLE);
				}
				if (albumText != null) {
					albumText.setText(trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.GONE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.GONE);
				}
				if (albumText != null) {
					albumText.setVisibility(View.GONE);
				}
			}
			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearText = trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.VISIBLE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.VISIBLE);
				}
				if (yearText != null) {
					yearText.setText(trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.GONE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.GONE);
				}
				if (yearText != null) {
					yearText.setVisibility(View.GONE);
				}
			}
			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null
					&& trackInfoShoutcast.length() > 0) {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.VISIBLE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if (shoutcastText != null) {
					shoutcastText.setText(trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.GONE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.GONE);
				}
				if (shoutcastText != null) {
					shoutcastText.setVisibility(View.GONE);
				}
			}
			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null
					&& trackInfoDescription.length() > 0) {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (descriptionText != null) {
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);
				} else {
					// This return leaves before the scroll position is restored, as does the
					// branch for an empty description.
					return;
				}
			} else {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.GONE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.GONE);
				}
				if (descriptionText != null) {
					descriptionText.setVisibility(View.GONE);
				}
				return;
			}
			// Posted so scrollTo runs after the dialog's layout pass.
			final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				scrollView.post(new Runnable() {
					public final void run() {
						scrollView
								.scrollTo(
										0,
										trackInfoScrollY);
					}
				});
			}
		}
	}

	/**
	 * Ends the track-info lookup and closes the track-info dialog, before it is shown afresh.
	 */
	void stopTrackInfoLookup() {
		// removeDialog drops the cached dialog, so the next showDialog(2) builds trackInfoView
		// anew.
		infoTask = null;
		pendingItem = null;
		removeDialog(2);
	}

	/**
	 * Shows the track-info dialog from its top.
	 */
	void resetTrackInfoDialog() {
		trackInfoScrollY = 0;
	}

	/**
	 * Each time the menu is shown, it checks the submenu entry that matches the current shuffle
	 * and repeat modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();

			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int menuId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem checkedItem = subMenu.findItem(menuId);

				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();

			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int menuId;

				switch (repeatMode) {
					// An unexpected mode is shown as OFF.
					default:
					case OFF:
						menuId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						menuId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuId = R.id.repeat_mode_all;
						break;
				}
				MenuItem checkedItem = subMenu.findItem(menuId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Finishes a storage request from requestStorageThenSetAsSound: a grant for code 1, 2 or 3
	 * sets the pending track as ringtone, notification or alarm sound. The pending request is
	 * dropped whatever the outcome, and other codes go to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions,
						grantResults);
				break;
		}
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * Coming back from the background reloads an expandable playlist after AdLoader.reset. An
	 * EXPANDED status expands again, a SAVED status loads the file with a one-day max age, and any
	 * other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.reset();
			PlaylistStatus status = Audio516697_PlaylistManager
					.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Marks the instance as retained across a configuration change; onPause clears the mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	// invoked when the activity may be temporarily destroyed, save the instance
	// state here
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Only an active lookup is saved, so onCreate treats its presence as pending track info.
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is shown. Otherwise the key
		// is absent and onCreate restores 0.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription",
				trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady",
				startProgressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable",
				playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds AudioService with a START intent and binds AudioCacheService. It registers local
	 * receivers for playback, ringtone and playlist-manager broadcasts, each only once until
	 * onStop clears it. The controls are refreshed even before the service connects, which shows
	 * the idle state.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// Read from preferences on every start.
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.ixteno.audio.action.START",
					null, this, AudioService.class);

			intent.putExtra("com.ixteno.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ixteno.broadcast.STATE_CHANGED");

			intentFilter.addAction("com.ixteno.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.ixteno.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.ixteno.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.ixteno.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcaster.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ixteno.SetRingtoneService.RINGTONE_SET");

			intentFilter.addAction("com.ixteno.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcaster.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ixteno.Audio516697.PlaylistManager.broadcast.PLAYLIST_LOADED");

			intentFilter.addAction("com.ixteno.Audio516697.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.ixteno.Audio516697.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.ixteno.Audio516697.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.ixteno.Audio516697.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcaster.registerReceiver(playlistReceiver, intentFilter);
			}
		}
		updateControls();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
	 * unbinds both services and unregisters every receiver. It clears cached view references and
	 * hides the refresh progress so onStart begins from a known state.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Audio516697_PlaylistManager.isSaving(this)) {
				savePlaylistFile();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || serviceBinding) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcaster.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcaster.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcaster.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// A null trackTitleView makes updateControls reapply the now-playing title after a
		// restart.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	} // end onStop()

	/**
	 * A primaryColor of -1 leaves the controls background unchanged; otherwise music_controls is
	 * painted with it. The on-primary color then drives the control colors.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int onPrimaryColor) {
		if (primaryColor != -1) {
			this.toolbarColor = primaryColor;
			LinearLayout layout = findViewById(R.id.music_controls);

			if (layout != null) {
				layout.setBackgroundColor(this.toolbarColor);
			}
		}
		applyToolbarTheme(onPrimaryColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Sets accentColor from onPrimaryColor, or from the toolbar theme when that is -1. It derives
	 * tintColor with ThemeUtils.adjustColor when a toolbar theme exists. Play, pause, prev, next
	 * and the three time and title labels use the accent; shuffle and repeat use the tint, the
	 * color their update methods give them when off.
	 */
	private void applyToolbarTheme(int onPrimaryColor) {
		if (onPrimaryColor == -1) {
			int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				this.accentColor = ThemeUtils.extractColor(ThemeUtils.resolveThemeValue(this, toolbarThemeId));
			}
		} else {
			this.accentColor = onPrimaryColor;
		}
		this.tintColor = this.accentColor;
		int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			this.tintColor = ThemeUtils
					.adjustColor(ThemeUtils.resolveThemeValue(this, toolbarThemeId), this.accentColor);
		}
		ImageView playView = findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(this.accentColor);
		}
		TextView currentView = findViewById(R.id.time_current);
		if (currentView != null) {
			currentView.setTextColor(this.accentColor);
		}
		ImageView prevView = findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalView = findViewById(R.id.time_total);
		if (totalView != null) {
			totalView.setTextColor(this.accentColor);
		}
	}

	/**
	 * Marks the track as current. If the adapter has an item at that index and the service is
	 * bound, it gives the service this playlist and sends a PLAY intent with the index. Clearing
	 * trackTitleView makes updateControls refresh the title, and without a binding it binds again
	 * with the same intent.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = (adapter != null) ? adapter
				.getItem(trackIndex) : null;

		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playlistPosition = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.ixteno.extra.TRACK_INDEX", trackIndex);
				startService(intent);
				trackTitleView = null;
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateControls();
				}
			}
		}
	}

	// ShowRefreshAction refers to showing the refresh action on the Action Bar
	// or not
	private void showRefreshAction() {
		// When the refresh item exists, it is passed to g.b at once; otherwise the request is
		// recorded in startProgressPending for onCreateOptionsMenu.
		boolean progressPending = false;

		if (refreshMenuItem != null) {
			android.support.v4.view.g.b(refreshMenuItem);
		} else {
			progressPending = true;
		}
		startProgressPending = progressPending;
	}

	/**
	 * Always clears startProgressPending, so a request made before the menu existed is dropped as
	 * well.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.g.a(refreshMenuItem);
		}
		startProgressPending = false;
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the resource arrays. A settings-only
	 * Playlist with the cache key, creation mode, current shuffle and repeat modes and the
	 * playlist id is set as the manager's current playlist before the intent is sent. The intent
	 * asks for saving after expanding, and the refresh progress shows until PLAYLIST_EXPANDED or
	 * ERROR_EXPANDING arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.ixteno.Audio516697.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio516697_PlaylistManager
				.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
				this);

		expander.cacheKey = "Audio516697/playlist_3";
		expander.creationMode = Playlist.CreationMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.playlistId = getClass().getName();
		Playlist settings = expander.build();
		Audio516697_PlaylistManager.setCurrentPlaylist(settings);
		intent.putExtra("com.ixteno.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio516697_track_files);
		intent.putExtra("com.ixteno.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio516697_track_titles);
		intent.putExtra("com.ixteno.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio516697_track_descriptions);
		intent.putExtra("com.ixteno.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio516697_track_types);
		intent.putExtra("com.ixteno.PlaylistManager.extra.FILENAME", "Audio516697_playlist.json");
		intent.putExtra("com.ixteno.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * Puts the playlist into the list, creating the PlaylistAdapter on first use, and scrolls to
	 * the saved row. Pending autoplay then runs only when the service is stopped, or is paused on
	 * some other playlist. The autoplay flags are cleared once checked.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();

		if (adapter == null) {
			adapter = new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio516697);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;

			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService
						.getPlaylist());

				// For example, with the service paused on this same playlist, samePlaylist is
				// true, the condition fails and nothing restarts.
				if (audioService.isStopped()
						|| (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService
						.getPlaylist());

				if (audioService.isStopped()
						|| (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			} else {
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Preferences file holding REPEAT_MODE and PLAYLIST_MODE; the list position is kept separately
	 * in getPreferences.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences(
				"com.ixteno.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The fallbacks to the playlist, the service and then OFF apply only when loadRepeatMode
	 * returns null. That happens only if getAppPreferences gives null, since a missing key already
	 * reads as OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadRepeatMode();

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

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();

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

	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences preferences = getAppPreferences();
		Playlist.RepeatMode repeatMode = null;

		if (preferences != null) {
			// A missing key reads as OFF; valueOf throws IllegalArgumentException for a stored
			// name that is not a RepeatMode constant.
			repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		SharedPreferences preferences = getAppPreferences();
		Playlist.ShuffleMode shuffleMode = null;

		if (preferences != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(preferences
					.getString("PLAYLIST_MODE",
							Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return shuffleMode;
	}

	/**
	 * Scrolls to the row saved under "listIndex", or to 0 when none was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

		if (preferences != null) {
			int index = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Stores the first fully visible row (0 when none), plus the playlist's player state and
	 * current index; commit writes synchronously.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when this activity's playlist is the one loaded in the service; most UI updates
	 * from the service depend on it.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist
				.isSamePlaylist(audioService
						.getPlaylist());
	}

	/**
	 * False for null and for the url recorded in lastBadHtml.
	 */
	private boolean isNewHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Ends the lookup and, on the handler's thread, replaces dialog 3 with dialog 2 filled from
	 * the item and the stream stats. Artist, album and year are reset to empty and the scroll goes
	 * to the top. showingTrackInfo is set before showDialog so onPrepareDialog fills the views.
	 */
	void showTrackInfo(final AudioItem item, final StreamStats data) {
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public final void run() {
					removeDialog(3);
					trackInfoTitle = item.title;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					String shoutcast = "";
					String lineSeparator = System.getProperty("line.separator");

					// StreamStats.empty() is compared by identity, so only real stats add the
					// current song and the status block.
					if (data != null && data != StreamStats.empty()) {
						String streamTitle = data.getCurrentSong();

						// For example, item title "Radio" and current song "Tune" give "Radio", a
						// blank line, then "Tune".
						if (streamTitle.length() > 0) {
							trackInfoTitle = item.title + lineSeparator
									+ lineSeparator + streamTitle;
						}
						// Five lines: online or offline status (serverStatus 0 means offline),
						// current and unique listeners, peak listeners, maximum listeners, and
						// bitrate.
						shoutcast = getString(data.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
								+ lineSeparator
								+ getString(R.string.metadata_current_listeners,
								data.currentListeners, data.uniqueListeners)
								+ lineSeparator
								+ getString(R.string.metadata_peak_listeners,
								data.peakListeners)
								+ lineSeparator
								+ getString(R.string.metadata_max_listeners,
								data.maxListeners)
								+ lineSeparator
								+ getString(R.string.metadata_bitrate, data.bitrate);
					}
					trackInfoShoutcast = shoutcast;
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.url);
				}
			});
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!"com.ixteno.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.ixteno.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

		}
	}

	/**
	 * Updates the controls from AudioService broadcasts, but only while the service is playing
	 * this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// check if this activity is managing the playlist
			if (!isPlayingPlaylist()) {
				return;
			}
			if ("com.ixteno.broadcast.STATE_CHANGED".equals(action)) {
				String stateText = intent.getStringExtra("com.ixteno.extra.STATE");
				intent.getIntExtra("com.ixteno.extra.PLAYER_TYPE", 0);
				// valueOf throws for a null or unknown state name.
				AudioService.PlaybackState state = AudioService.PlaybackState
						.valueOf(stateText);
				switch (state) {
					case Playing:
						updateControls();
						updatePlayPauseVisibility(true);
						stopBlinking();
						break;
					// Paused shows the play button and starts the time label blinking.
					case Paused:
						updatePlayPauseVisibility(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					// Stopped rewinds the seek bar and clears the title unless it already reads
					// no_track.
					case Stopped:
						resetSeekBar();
						updatePlayPauseVisibility(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// Preparing shows the new now-playing text and the pause button before
					// playback starts.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseVisibility(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
				}
				// Redraws every row after any state change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.ixteno.broadcast.POSITION_CHANGED"
					.equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra(
							"com.ixteno.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.ixteno.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.ixteno.extra.NOW_PLAYING_TEXT");

				// Empty text becomes no_track. Non-empty text that arrives while the service is
				// stopped and a title other than no_track is shown blanks the title instead.
				if (nowPlayingText == null
						|| nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.ixteno.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.ixteno.broadcast.ERROR".equals(action)) {
				String errorMessage = intent
						.getStringExtra("com.ixteno.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Applies playlist-manager results. A loaded or expanded playlist replaces this one, gets the
	 * saved shuffle and repeat modes, and is synced with the service and redrawn. A failed load
	 * falls back to expanding, and an expanding error only hides the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean samePlaylist;

			if ("com.ixteno.Audio516697.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced. It is true when the service has no
				// playlist or holds one matching the old playlist, and in that case the new
				// instance is handed to the service below.
				samePlaylist = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio516697_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					restorePlaylistState(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// A loaded playlist is written back to the file straight away.
					savePlaylistFile();
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playlistPosition = 0;
					}
					updateControls();
					if (audioService != null && isPlayingPlaylist()) {
						AudioService.PlaybackState playbackState = audioService.getState();

						if (playbackState == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else if ("com.ixteno.Audio516697.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// There is no saved file to load, so the playlist is built from the resources.
				expandPlaylist();
			} else if ("com.ixteno.Audio516697.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				samePlaylist = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio516697_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					restorePlaylistState(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playlistPosition = 0;
					}
				}
				hideRefreshAction();
			} else if ("com.ixteno.Audio516697.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.ixteno.Audio516697.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING hides the refresh progress; valueOf throws for an unknown
				// status name.
				String statusString = intent.getStringExtra("com.ixteno.PlaylistManager.extra.STATUS");

				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
					}
				}
			}
		}
	}

	/**
	 * The playlist travels through the manager's static current-playlist slot, and only the file
	 * name goes in the intent. So setCurrentPlaylist must run before startService.
	 */
	private void savePlaylistFile() {
		Intent intent = new Intent("com.ixteno.Audio516697.PlaylistManager.action.SAVE",
				null, this, Audio516697_PlaylistManager.class);

		intent.putExtra("com.ixteno.PlaylistManager.extra.FILENAME", "Audio516697_playlist.json");
		Audio516697_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Leaves the current time visible; it does nothing until currentTimeView has been looked up.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Refreshes the seek bar and labels from the service. While the service plays this playlist,
	 * the bar is enabled with the duration as its maximum and positions and times are copied. The
	 * title is refreshed when unset or no_track, the progress poll starts if playing, and user
	 * drags seek. Otherwise everything resets to 0:00 and no_track and the list is redrawn;
	 * nothing happens without a seek bar.
	 */
	private void updateControls() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasCurrentTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null
							|| statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					String time;
					if (position != -1) {
						seekBar.setProgress(position);
						time = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						time = "0:00";
					}
					setCurrentTime(time);
					int duration = audioService.getDuration();
					if (duration != -1) {
						time = TimeFormatter.format(duration);
					} else {
						time = "0:00";
					}
					setTotalTime(time);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// The listener is replaced on each call. Only drags by the user move the label,
				// and they seek only while this playlist is in the service.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// only user-initiated changes seek the player
						if (fromUser && audioService != null) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseVisibility(audioService.isPlaying());
				return;
			}
			// no service or another playlist is playing: reset the controls
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseVisibility(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();

			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Looks the view up once and reuses it, skipping silently when the layout has none.
	 */
	private void setCurrentTime(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	private void setTotalTime(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	/**
	 * Records the text in statusText even when no title view exists, so it can still be saved and
	 * compared later.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Picks the repeat-one icon for ONE_TRACK and the plain icon otherwise. OFF ends in tintColor,
	 * while ONE_TRACK and ALL_TRACKS end in the accent.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView indicatorView = findViewById(R.id.indicator_repeat);

		if (indicatorView != null) {
			int color;

			switch (mode) {
				case OFF:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = this.tintColor;
					break;
				case ONE_TRACK:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = this.accentColor;
					break;
				case ALL_TRACKS:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorView.setColorFilter(ThemeUtils.resolveColor(
							Audio516697.this,
							R.attr.colorPrimary));
					color = this.accentColor;
					break;
				default:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			indicatorView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * SEQUENTIAL sets the shuffle icon in tintColor; SHUFFLE keeps whatever icon is shown and
	 * recolors it with the accent.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton indicatorView = findViewById(R.id.indicator_shuffle);

		if (indicatorView != null) {
			int color;

			switch (mode) {
				case SEQUENTIAL:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = this.tintColor;
					break;
				case SHUFFLE:
					color = this.accentColor;
					break;
				default:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicatorView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			indicatorView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Shows one of play and pause: pause only when playing is true and this playlist is in the
	 * service, and play in every other case.
	 */
	private void updatePlayPauseVisibility(boolean playing) {
		boolean active = playing && isPlayingPlaylist();

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (active) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (active) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// hands the given playlist to the service, carrying over the service's current track and state
	private void restorePlaylistState(Playlist loadedPlaylist) {
		// With no service playlist, the loaded playlist is simply handed over. When
		// servicePlaylist.sameAs(playlist) holds, only the player state is copied before handing
		// over. When the service holds a different playlist altogether, the method returns and the
		// service keeps its own.
		if (audioService != null && loadedPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.resetShuffle();
				if (!servicePlaylist.sameAs(playlist)) {
					if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
						return;
					}
					// The service's own index is used unless it is -1 or its item differs from the
					// service's current item. In that case the current item is searched in the
					// loaded playlist by item, then by url. An index that is still invalid leaves
					// the loaded playlist's index unchanged.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = loadedPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = loadedPlaylist.indexOfUrl(currentItem.url);
							}
						} else {
							index = -1;
						}
					}
					if (loadedPlaylist.isValidIndex(index)) {
						loadedPlaylist.setCurrentIndex(index);
					}
				}
				loadedPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.playlistPosition = 0;
		}
	}

	/**
	 * Applies the mode to both playlists and saves it as "PLAYLIST_MODE". Turning shuffle on
	 * reshuffles this playlist, and the service's playlist too unless it already has the same
	 * order as this one. A null or empty message shows no toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;

		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Sends the mode to the service, stores it on the playlist, updates the icon and saves it as
	 * "REPEAT_MODE"; a null or empty message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Reconciles AudioCacheService records with the playlist on a background thread, reading the
	 * activity's fields directly. It reports whether anything changed so onPostExecute can redraw
	 * the list, and it stops early when onStop cancels it.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Audio516697 activity;

		@Override
		protected final Boolean doInBackground(Void... args) {
			// Works only with a playlist and a bound cache service.
			Playlist currentPlaylist = activity.playlist;
			boolean modified = false;

			if (currentPlaylist != null && activity.audioCacheService != null) {
				boolean downloadEnabled = CachePolicy.isAutoCacheEnabled();
				boolean queueEnabled = CachePolicy.isPrefetchEnabled();

				if (activity.audioService != null) {
					boolean playingPlaylist = activity.playlist
							.isSamePlaylist(activity.audioService
									.getPlaylist());
					// When another playlist is playing, AudioItem.empty() is compared instead of
					// the service's item.
					AudioItem currentItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);

						if (item != null) {
							String uri = item.url;
							boolean isCurrentItem = item
									.matches(currentItem);

							if (activity.audioCacheService.containsItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// Persistent entries lose their downloaded flag when auto-caching
								// is off, their file name is empty, or their file is gone.
								if (cacheItem.persistent) {
									if (!downloadEnabled
											|| activity.audioCacheService == null
											|| cacheItem.fileName == null
											|| cacheItem.fileName.length() <= 0
											|| !new File(
											activity.audioCacheService
													.getFilePath(cacheItem.fileName))
											.exists()) {
										activity.audioCacheService
												.setItemDownloaded(uri, false);
										modified = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// Non-persistent DOWNLOADED entries are confirmed when caching
									// is on and the file exists, and are reset to NONE otherwise.
									// Either way the entry counts as a change.
									if (downloadEnabled
											&& activity.audioCacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName
											.length() > 0
											&& new File(
											activity.audioCacheService
													.getFilePath(cacheItem.fileName))
											.exists()) {
										activity.audioCacheService.setItemDownloaded(uri, true);
									} else {
										activity.audioCacheService.setItemState(uri,
												CacheItem.CacheState.NONE);
									}
									modified = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// With prefetch on, QUEUED entries of cacheable, non-live items
								// are queued again. PLAYING or STREAMING entries that are not the
								// service's current item become STOPPED.
								if (queueEnabled
										&& cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable()
											&& !item.type.isLive()) {
										activity.audioCacheService.queueDownload(item.url);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING
										|| cacheState == CacheItem.CacheState.STREAMING)
										&& (!playingPlaylist || !isCurrentItem)) {
									// marked as playing, but it isn't the current item
									activity.audioCacheService.setItemState(
											uri, CacheItem.CacheState.STOPPED);
									modified = true;
								}
							}
							// The current item's entry takes the service's state: STREAMING or
							// PLAYING while playing, PAUSED while paused. Any other service state
							// leaves the entry alone.
							if (playingPlaylist && isCurrentItem) {
								CacheItem.CacheState pendingState = null;

								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										pendingState = CacheItem.CacheState.STREAMING;
									} else {
										pendingState = CacheItem.CacheState.PLAYING;
									}
								} else if (activity.audioService.isPaused()) {
									pendingState = CacheItem.CacheState.PAUSED;
								} else { // not interesting: stopped, buffering...
									continue;
								}
								activity.audioCacheService.setItemState(uri, pendingState);
								modified = true;
							}
						}
					}
				} else {
					// Without the audio service, only the downloaded-file checks run, and playback
					// states are left as they are.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);

						if (item != null) {
							String uri = item.url;

							if (activity.audioCacheService
									.containsItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.persistent) {
									if (!downloadEnabled
											|| activity.audioCacheService == null
											|| cacheItem.fileName == null
											|| cacheItem.fileName.length() <= 0
											|| !new File(
											activity.audioCacheService
													.getFilePath(cacheItem.fileName))
											.exists()) {
										activity.audioCacheService
												.setItemDownloaded(uri, false);
										modified = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (downloadEnabled
											&& activity.audioCacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName
											.length() > 0
											&& new File(
											activity.audioCacheService
													.getFilePath(cacheItem.fileName))
											.exists()) {
										activity.audioCacheService.setItemDownloaded(uri, true);
									} else {
										activity.audioCacheService.setItemState(uri,
												CacheItem.CacheState.NONE);
									}
									modified = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return modified;
		}

		@Override
		protected final void onCancelled() {

		}

		/**
		 * Redraws only when the task finished without being cancelled and changed something.
		 */
		@Override
		protected final void onPostExecute(Boolean modified) {
			if (!isCancelled() && modified && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView
						.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Refreshed from PodcastPreferences in onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Reuses one Toast, so a new message replaces the text of the last one instead of adding
	 * another toast.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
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

}
