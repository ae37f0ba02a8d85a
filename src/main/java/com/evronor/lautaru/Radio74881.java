package com.evronor.lautaru;

import android.Manifest;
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
import android.content.res.Resources;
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ObjectsCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Activity that plays radio streams from a playlist.
 *
 * Layouts:
 *  audio_main
 */
public class Radio74881
        extends AndromoActivity
        implements View.OnClickListener,
                   PlaylistAdapter.ItemClickListener,
                   PlaylistAdapter.ItemContextMenuListener
{
	/** Default value for the accent color */
	int accentColor = -1;

	private static boolean enabled = true;

	/** Checks if the right theme is applied for the app type before this Activity is launched */
	private static ThemeChecker themeChecker = new ThemeChecker();

	/** Interfaces for communicating with the sevice (playing, pausing etc.)*/
	private AudioService audioService;
	private AudioCacheService cacheService;

	/** Used to register for local events. */
	private LocalBroadcastManager localBroadcastManager;

	/** Broadcast receivers for different types of events */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/** Service connection objects, used to bind to the services */
	private ServiceConnection playbackConnection;
	private ServiceConnection cacheConnection;

	/** Flags that tell us the current status of the services */
	private boolean cacheBound;
	private boolean serviceBound = false;
	/**
	 * True from bindService until onServiceConnected or onStop.
	 */
	private boolean serviceBinding = false;

	/** Dialog ID for the track info box while reading meta data */
	private static final int TRACK_INFO_PROGRESS_DIALOG = 3;

	/** Dialog ID to show Shoutcast info */
	private static final int TRACK_INFO_DIALOG = 2;

	/** Layout of the Show Track Info dialog */
	private View trackInfoView;

	/** Determines if the phone could be used for play ringtones and notifications */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;

	/** Determines if the menu should show the share button and if the list control should
	 * show the share commands in the item context menu. */
	private boolean shareEnabled = true;
	private boolean shareMenuShown = true;

	/** Background task that syncs the cache states of the playlist items. */
	private CacheSyncTask cacheSyncTask;

	/** Key of the last bad html data. */
	volatile String lastBadHtml;

	/** Whether the playlist can be expanded by the playlist manager */
	private boolean playlistExpandable;

	/** Determines if playback should start when the playlist is loaded. It is
	 * set to true when the activity is started and not restored after a configuration change.
	 */
	private boolean autoStartPending;

	/** Remember if we've detached from the activity while we had an active background task. */
	private boolean retainingInstance;

	/** The UI elements */
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;

	/** The action bar refresh button. */
	private MenuItem refreshMenuItem;

	/** Update the action bar refresh action state in onCreateOptionsMenu. */
	private boolean progressPending;

	/** Update the action bar refresh action state in onCreateOptionsMenu. */
	private boolean refreshPending;

	/** The primary color of the music_controls layout. */
	private int toolbarColor;

	/** Information about currently playing station */
	private String statusText;

	/** The text color to be used for the secondary text. */
	private int secondaryTextColor = -536870913;

	/**
	 * The color that should contrast over the primary or accent color. Icons and text should be
	 * this color to ensure they can be seen over the primary or accent background colors.
	 */
	private int textColor = -536870913;

	private int rotation = -1;

	/** Properties related to the track info dialog */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose info is still loading. It is saved as "GettingTrackInfo" so the load restarts
	 * after recreation.
	 */
	AudioItem pendingTrackItem;
	TrackInfoLoader trackInfoTask;

	/** Used to show feedback to user using the application's Toast - used to prevent queueing of toasts. */
	private Toast toast = null;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Track index from the "AutoPlayTrack" launch extra. -1 means none.
	 */
	private int autoPlayTrack = -1;

	/** Tracks the playlist currently loaded in memory */
	private Playlist playlist;

	/** Current visibility state of the blinking time text. */
	private boolean blinkVisible = false;

	/** Used to post work to the UI thread. */
	private final Handler handler = new Handler();

	/** Blinks the time text while playback is paused. */
	private BlinkController blinker = new BlinkController(new Runnable() {
		// Each call flips blinkVisible, so successive runs alternate the time text between visible
		// and invisible. The playback states other than Paused stop the blinker and force the text
		// visible again.
		@Override
		public void run() {
			if (timeText != null) {
				if (blinkVisible) {
					timeText.setVisibility(View.VISIBLE);
				} else {
					timeText.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/** Updates the playback position every second while playing. */
	private Runnable progressUpdater = new Runnable() {
		// Polls the service once a second and reposts itself only while it is playing, so polling
		// stops on pause or stop. It is restarted from updateNowPlayingUi. A position of -1 means
		// no position is known and shows as "0:00".
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormat.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
					// With a seek bar the callback is posted on the seek bar, otherwise on the
					// time text. Only one path runs per tick, so the callback is never queued
					// twice.
					return;
				}
				int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormat.format(position));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					timeText.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/** Controls for playback. */
	private AudioCacheController cacheTask;
	private SeekBar seekBar;
	private TextView timeText;
	private TextView titleText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/** Request code stored on-demand until the permission call is executed. */
	private int permissionRequestType = -1;
	/**
	 * -1 means no pending request. It is always reset together with permissionRequestType.
	 */
	private int permissionItemId = -1;

	/**
	 * Example: title "Song", artist "Band", no album, year "1999" gives "Song (Band, 1999)". A
	 * remote item then has a space and its URL appended. Without a title the URL alone is used.
	 * The result is always wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem track) {
		String text = "";

		// Add the track title, artist and album if possible
		if (track != null) {
			String title = track.title;

			if (title != null && title.length() > 0) {
				// If we have a title, the display format uses parenthesis to indicate
				// other optional metadata we have like artist, album and year.
				String artist = track.artist;
				String album = track.album;
				String year = track.year;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				boolean haveOptionalData = haveArtist || haveAlbum || haveYear;

				if (haveOptionalData) {
					text = title + " (";

					if (haveArtist) {
						text += artist;

						if (haveAlbum) {
							text += ", " + album;
						}

						if (haveYear) {
							text += ", " + year;
						}
					} else {
						if (haveAlbum) {
							text += album;

							if (haveYear) {
								text += ", " + year;
							}
						} else {
							if (haveYear) {
								text += year;
							}
						}
					}

					text += ")";
				}
				else {
					// We don't have any optional metadata
					text = title;
				}
				if (track.isRemote()) {
					text += (text.length() > 0 ? " " : "") + track.url;
				}
			}
			else {
				// If there's no title then just use the URL as a title if possible

				String url = track.url;
				if (url != null && url.length() > 0) {
					text = track.url;
				}
			}
		}

		// Prepend the listening to bit
		text = getString(R.string.listening_to, text);

		return text;
	}

	/**
	 * Sets the ringtone after making sure that permission is given to write external storage.
	 *
	 * @param requestType The type of request for the permission dialog.
	 * @param itemId The ID of the file for which the ringtone will be set.
	 */
	private void setRingtoneWithPermission(int requestType, int itemId) {
		// The request is stored in fields because the permission answer arrives later in
		// onRequestPermissionsResult, which uses permissionItemId. Request types 1, 2 and 3 stand
		// for ringtone, notification and alarm here, in onRequestPermissionsResult and in the
		// context menu groups, so all three places must stay in step.
		permissionRequestType = requestType;
		permissionItemId = itemId;

		// Check permission
		int hasWriteExternalStoragePermission =  android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (hasWriteExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
				                  new DialogInterface.OnClickListener() {
					                  @Override
					                  public void onClick(DialogInterface dialog, int which) {
						                  // Any answer other than OK drops the pending request, so
						                  // a later permission result cannot act on a stale item.
						                  switch (which) {
							                  case DialogInterface.BUTTON_POSITIVE:
								                  ActivityCompat.requestPermissions(Radio74881.this,
								                                                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
								                                                    permissionRequestType);
								                  break;
							                  case DialogInterface.BUTTON_NEGATIVE:
							                  default:
								                  permissionRequestType = -1;
								                  permissionItemId = -1;
								                  break;
						                  }
					                  }
				                  },
				                  new DialogInterface.OnCancelListener() {
					                  @Override
					                  public void onCancel(DialogInterface dialog) {
						                  permissionRequestType = -1;
						                  permissionItemId = -1;
					                  }
				                  }
				);
			}
			else {
				ActivityCompat.requestPermissions(this,
				                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				                                  requestType);
			}
		}
		else {
			// We already have permission, execute the ringtone update code directly
			switch (requestType) {
				case 1:
					setRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(itemId, RingtoneManager.TYPE_ALARM);
					break;
			}

			// Clean-up
			permissionRequestType = -1;
			permissionItemId = -1;
		}
	}

	/**
	 * Starts the playlist loading service.
	 *
	 * @param scanLimitMillis Maximum age of the stored playlist file in milliseconds.
	 */
	private void loadPlaylist(long scanLimitMillis) {
		// Start the service
		Intent intent = new Intent("com.evronor.lautaru.Radio74881.PlaylistManager.action.LOAD", null,
		                           this, Radio74881_PlaylistManager.class);
		intent.putExtra("com.evronor.lautaru.PlaylistManager.extra.FILENAME", "Radio74881_playlist.json");
		intent.putExtra("com.evronor.lautaru.PlaylistManager.extra.MAX_AGE_MILLISECS", scanLimitMillis);
		startService(intent);
	}

	/**
	 * Shows the track info in the dialog provided the shoutcast info is fetched.
	 *
	 * @param item     The AudioItem to show track info for.
	 * @param shoutcastInfo The information received from the Shoutcast server.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
		// Clear the current track info task.
		trackInfoTask = null;
		// Called from loader callbacks. The dialog work is posted to the handler, which was
		// created with the activity on its thread.
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Remove the progress dialog if still around.
					removeDialog(TRACK_INFO_PROGRESS_DIALOG);

					setTrackInfo(item, shoutcastInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);

					// The last stream whose server gave no info is not asked again
					if (shoutcastInfo == ShoutcastInfo.empty() && isNewBadHtml(item.url)) {
						lastBadHtml = item.url;
					}
				}
			});
		}
	}

	/**
	 * Fills the track info dialog fields from the item and the shoutcast info.
	 *
	 * @param item     The AudioItem to show track info for.
	 * @param shoutcastInfo The information received from the Shoutcast server, may be null.
	 */
	private void setTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
		String description;

		// Shoutcast details are shown only when real info arrived. null and the
		// ShoutcastInfo.empty() instance, compared by reference, both fall back to the plain
		// title. For example, title "Radio X" with song "Hit" gives "Radio X", a blank line, then
		// "Hit".
		if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
			// Add the Now Playing info if it exists, otherwise just the title.
			String carriage = System.getProperty("line.separator");
			trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0
					? item.title + carriage + carriage + shoutcastInfo.getSongTitle()
					: item.title;

			// Add the shoutcast info status
			description = getString(shoutcastInfo.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
					+ carriage
					+ getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners,
					            shoutcastInfo.uniqueListeners)
					+ carriage
					+ getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners)
					+ carriage
					+ getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners)
					+ carriage
					+ getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
		} else {
			// Default to just using the track title and no description
			trackInfoTitle = item.title;
			description = "";
		}

		trackInfoShoutcast = description;
		// Artist, album and year are cleared so onPrepareDialog hides those rows for this item.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Updates the playlist mode, stores it in preferences and the player states.
	 *
	 * @param playlistMode The new playlist mode
	 */
	private void setPlaylistMode(Playlist.PlaylistOrder playlistMode, String toastMessage) {
		// Both the activity's playlist and the service's are updated because they may be separate
		// instances. The enum name is stored under "PLAYLIST_MODE". A null or empty message shows
		// no toast, which is what the menu paths pass.
		if (playlist != null) {
			playlist.playlistMode = playlistMode;
		}

		Playlist audioServicePlaylist = null;
		if (audioService != null) {
			audioServicePlaylist = audioService.getPlaylist();
		}
		if (audioServicePlaylist != null) {
			audioServicePlaylist.playlistMode = playlistMode;
		}

		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				editor.commit();
			}
		}

		// Show the new shuffle mode toast
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Updates the repeat mode, stores it in preferences and the player allowed repeat mode.
	 *
	 * @param repeatMode The new repeat mode, one of the values in {@link Playlist.RepeatMode}
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		// Same pattern as setPlaylistMode. The service, the local playlist and the "REPEAT_MODE"
		// preference all receive the new value.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		// Show the toast
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void showConfirmDialog(String message,
	                               DialogInterface.OnClickListener buttonListener,
	                               DialogInterface.OnCancelListener cancelListener
	) {
		AlertDialog dialog = new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, buttonListener)
			.setNegativeButton(android.R.string.cancel, buttonListener)
			.setOnCancelListener(cancelListener)
			.create();
		dialog.show();
	}

	/**
	 * Shows either the play or the pause button.
	 *
	 * @param playing The value of the AudioService current track playing state
	 */
	private void updateControlVisibility(boolean playing) {
		// The pause button shows only while this activity's playlist is playing in the service. In
		// every other case the play button shows instead, so exactly one of the two is visible.
		boolean onPlaylist = playing && isPlayingPlaylist();
		
		// Get the play button
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if(onPlaylist){
				playButton.setVisibility(View.GONE);
			}else{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		// Same for the pause button
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if(onPlaylist){
				pauseButton.setVisibility(View.VISIBLE);
			}else{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean isNewBadHtml(String key) {
		// A null key is never new. Any other key is new unless it equals lastBadHtml.
		return key != null && !key.equals(lastBadHtml);
	}

	/**
	 * Asks the user to allow the app to modify system settings.
	 *
	 * @param requestType The type of request for the permission dialog.
	 * @param itemId The ID of the file for which the ringtone will be set.
	 */
	private void requestWriteSettingsPermission(int requestType, int itemId) {
		// Request code 50 comes back in onActivityResult. If the user granted the right there, the
		// stored type and item are passed on to setRingtoneWithPermission.
		permissionRequestType = requestType;
		permissionItemId = itemId;

		// Open the app's permission settings page
		showConfirmDialog(getString(R.string.write_settings_permission_request),
		                  new DialogInterface.OnClickListener() {
			                  @Override
			                  public void onClick(DialogInterface dialog, int which) {
				                  switch (which) {
					                  case DialogInterface.BUTTON_POSITIVE:
						                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						                  intent.setData(Uri.parse("package:com.evronor.lautaru"));
						                  startActivityForResult(intent, 50);
						                  break;
					                  case DialogInterface.BUTTON_NEGATIVE:
					                  default:
						                  permissionRequestType = -1;
						                  permissionItemId = -1;
						                  break;
				                  }
			                  }
		                  },
		                  new DialogInterface.OnCancelListener() {
			                  @Override
			                  public void onCancel(DialogInterface dialog) {
				                  permissionRequestType = -1;
				                  permissionItemId = -1;
			                  }
		                  }
		);
	}

	/**
	 * Brings the service's playlist in line with a newly loaded playlist and keeps
	 * the currently playing track selected.
	 *
	 * @param newPlaylist The newly loaded playlist.
	 */
	private void syncPlaylist(Playlist newPlaylist) {
		// Hands a newly loaded or expanded playlist to the service while keeping the playing track
		// selected. If the service has no playlist yet, the new one is handed over as is. If the
		// activity's playlist differs from the service's and the service's is not the same list as
		// the new one, the method returns without touching the service.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				Playlist current = playlist;
				boolean same = true;
				// Field-by-field comparison between the activity's playlist and the service's. A
				// null activity playlist fails the instanceof test and counts as different.
				if (current != servicePlaylist) {
					if (current instanceof Playlist) {
						if (!ObjectsCompat.equals(servicePlaylist.title, current.title)
								|| !ObjectsCompat.equals(servicePlaylist.id, current.id)
								|| !ObjectsCompat.equals(servicePlaylist.description, current.description)
								|| !ObjectsCompat.equals(servicePlaylist.audioFolder, current.audioFolder)
								|| !ObjectsCompat.equals(servicePlaylist.playlistMode, current.playlistMode)
								|| !ObjectsCompat.equals(servicePlaylist.advanceMode, current.advanceMode)
								|| !ObjectsCompat.equals(servicePlaylist.repeatMode, current.repeatMode)
								|| !ObjectsCompat.equals(servicePlaylist.lastModified, current.lastModified)
								|| !ObjectsCompat.equals(servicePlaylist.items, current.items)
								|| !ObjectsCompat.equals(servicePlaylist.name, current.name)) {
							same = false;
						}
					} else {
						same = false;
					}
				}
				if (!same) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The stored index is trusted only if it still points at the item the service
					// is actually playing. Otherwise the item is searched for in the new list,
					// first with equals() and then by a case-insensitive URL match. If neither
					// finds it, the index stays -1 and is not applied.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areEqual(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						// Look the playing item up in the new playlist
						AudioItem currentItem = audioService.getCurrentItem();
						index = -1;
						if (currentItem != null) {
							if (newPlaylist.items != null) {
								int size = newPlaylist.items.size();
								for (int i = 0; i < size; i++) {
									if (currentItem.equals(newPlaylist.items.get(i))) {
										index = i;
										break;
									}
								}
							}
							if (index == -1) {
								String url = currentItem.url;
								if (newPlaylist.items != null && url != null) {
									int size = newPlaylist.items.size();
									for (int i = 0; i < size; i++) {
										if (url.equalsIgnoreCase(newPlaylist.items.get(i).url)) {
											index = i;
											break;
										}
									}
								}
							}
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The player state is copied so the list shows the same playing, paused or stopped
				// marker after the swap.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			// The same player type value is set at every hand-over of a playlist to the service in
			// this class.
			audioService.playerType = 3;
		}
	}

	/**
	 * Shows a toast and saves it in the 'toast' object in case it needs to be changed
	 * without having to construct a new one.
	 *
	 * @param message The toast message to display
	 */
	private void showToast(String message) {
		// One Toast is reused, so a quick series of messages replaces the text instead of queuing
		// several toasts. Null or empty messages are ignored.
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			toast.setText(message);
			toast.show();
		}
	}

	/**
	 * Sets text color on secondary text elements to match the defined theme.
	 * @param textColor The color of the main headlines and text for labels and icons. If -1, the toolbar theme color is used
	 */
	private void applyColors(int textColor) {
		// -1 means the color is taken from the toolbar theme. If no theme is set, the previous
		// textColor stays. The secondary color falls back to the primary color when there is no
		// theme.
		if (textColor == -1) {
			// If we use the theme color, make sure that it matches the toolbar
			int theme = ThemeAttrs.getThemeAttr(this, R.attr.toolbar_theme);
			if (theme != 0) {
				this.textColor = ThemeAttrs.getPrimaryTextColor(ThemeAttrs.getThemedContext(this, theme));
			}
		} else {
			this.textColor = textColor;
		}

		// Now the secondary color
		secondaryTextColor = this.textColor;
		int theme = ThemeAttrs.getThemeAttr(this, R.attr.toolbar_theme);
		if (theme != 0) {
			secondaryTextColor = ThemeAttrs.getSecondaryTextColor(ThemeAttrs.getThemedContext(this, theme), this.textColor);
		}

		// Update the elements
		ImageView playButtonView = (ImageView) findViewById(R.id.play);
		if (playButtonView != null) {
			playButtonView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButtonView = (ImageView)findViewById(R.id.pause);
		if (pauseButtonView != null) {
			pauseButtonView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(this.textColor);
		}
		TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(this.textColor);
		}
		ImageView stopButtonView = (ImageView)findViewById(R.id.stop);
		if (stopButtonView != null) {
			stopButtonView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * itemId is a playlist index. The checks run in this order: storage mounted, playlist present,
	 * index valid, item not a live stream, and telephony present for the ringtone type. Each
	 * failure shows its own toast and stops.
	 */
	private void setRingtone(int itemId, int type) {
		if (isStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(itemId)) {
					item = playlist.getItem(itemId);
				}

				if (item != null) {
					// We can't set ringtone for live streams.
					if (item.type.isLiveStream()) {
						// Show a toast message.
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
						               Toast.LENGTH_LONG).show();
						return;
					}
					else if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					// Set up the service call
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.evronor.lautaru.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.evronor.lautaru.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
					intent.putExtra("com.evronor.lautaru.SetRingtoneService.RINGTONE_TYPE", type);
					
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
			               Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Updates the time text view to the specified value.
	 *
	 * @param time The formatted time to display
	 */
	private void setTimeText(String time) {
		// Refresh the fields again
		if (timeText == null) {
			timeText = (TextView) findViewById(R.id.time_current);
		}

		// Update the value
		if (timeText != null) {
			timeText.setText(time);
		}
	}

	/**
	 * Starts playing the selected track of the playlist.
	 *
	 * @param trackIndex The position of the track to play.
	 */
	private void playTrack(int trackIndex) {
		// The index is set before the playlist is handed to the service, so the service starts on
		// the chosen track.
		if (playlist != null) {
			// Set the track position
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
		if (item != null && audioService != null) {
			// Call the player first so it's playing when the UI opens
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setDebugMode(false);

			// Start the service with a Play intent to play the current track
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.evronor.lautaru.extra.TRACK_INDEX", trackIndex);
			startService(playIntent);

			// Reset the title view and bind the service
			titleText = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateNowPlayingUi();
			}
		}
	}

	/**
	 * Updates the track title view to the specified value.
	 *
	 * @param text The title of the current file playing
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (titleText == null) {
			titleText = (TextView) findViewById(R.id.track_title);
		}
		if (titleText != null) {
			titleText.setText(text);
		}
	}

	/**
	 * Returns the display name of a ringtone type.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				// Only the three RingtoneManager types used in this class are accepted.
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

	/**
	 * Asks the playlist manager to expand the playlist.
	 */
	private void expandPlaylist() {
		// Start the service
		Intent intent = new Intent("com.evronor.lautaru.Radio74881.PlaylistManager.action.EXPAND", null,
		                           getApplicationContext(), Radio74881_PlaylistManager.class);

		// Set up the playlist spec and pass it to the playlist manager.
		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);

		// Same name, modes and id as the builder in onCreate, so an expanded playlist is
		// configured like one built from the resources.
		playlistBuilder.name = "Radio74881/radio_playlist_0";
		playlistBuilder.advanceMode = Playlist.PlaylistAdvanceMode.AUTOMATIC;
		playlistBuilder.playlistMode = getPlaylistMode();
		playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
		playlistBuilder.id = getClass().getName();

		// The builder's result reaches the manager through its static current-playlist slot, not
		// through the intent. The intent only carries resource ids and the file name.
		Radio74881_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

		intent.putExtra("com.evronor.lautaru.PlaylistManager.extra.FILES_RES_ID", R.array.Radio74881_track_files);
		intent.putExtra("com.evronor.lautaru.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio74881_track_titles);
		intent.putExtra("com.evronor.lautaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio74881_track_descriptions);
		intent.putExtra("com.evronor.lautaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio74881_track_types);
		// The file name must match loadPlaylist, savePlaylist and the load intent in
		// onContextItemSelected, or the lists would be stored in different files.
		intent.putExtra("com.evronor.lautaru.PlaylistManager.extra.FILENAME", "Radio74881_playlist.json");

		// Specify if the PlaylistManager should save the playlist
		intent.putExtra("com.evronor.lautaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		showRefreshAction();
	}

	/**
	 * Refreshes the list of tracks and starts pending auto-play.
	 */
	private void refreshPlaylist() {
		// Binds the current playlist to the list view, creating the adapter on first use, then
		// handles any pending auto-play. Nothing happens before playlistView exists.
		if (playlistView == null) return;

		if (playlistView.getAdapter() == null) {
			playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restore the scroll index
		restoreScrollPosition();

		// Auto-play waits for both the playlist and the service. autoStartPending stays set when
		// the service is missing, so onServiceConnected can start playback later. An explicit
		// autoPlayTrack index wins over starting at track 0.
		if (playlist != null && audioService != null) {
			// See if we need to autoplay the initial track
			if (autoPlayTrack >= 0) {
				boolean isTheSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				boolean isStopped = audioService.isStopped();
				boolean isPaused = audioService.isPaused();

				// Only autoplay if the player is stopped or paused on a different playlist
				if (isStopped || (isPaused && !isTheSamePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoStartPending) {
				boolean isTheSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				boolean isStopped = audioService.isStopped();
				boolean isPaused = audioService.isPaused();
				
				// Only autoplay if the player is stopped or paused on a different playlist
				if (isStopped || (isPaused && !isTheSamePlaylist)) {
					playTrack(0);
				}
			}
			autoStartPending = false;
		}
	}
	
	/**
	 * @return The shared audio preferences.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.evronor.lautaru.AudioActivity",
		                            MODE_PRIVATE);
	}

	/**
	 * Returns the playlist mode that this activity uses when creating the playlist for playback.
	 *
	 * @return the current playlist mode
	 */
	private Playlist.PlaylistOrder getPlaylistMode() {
		Playlist.PlaylistOrder playlistMode;

		if (playlist != null) {
			playlistMode = playlist.playlistMode;
		} else if (audioService != null) {
			playlistMode = audioService.getPlaylistMode();
		} else {
			playlistMode = Playlist.PlaylistOrder.SEQUENTIAL;
		}
		return playlistMode;
	}

	/**
	 * Reads the activity's preferences and scrolls to the stored index.
	 */
	private void restoreScrollPosition() {
		SharedPreferences appPreferences = getPreferences(MODE_PRIVATE);
		if (appPreferences != null) {
			int index = appPreferences.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void saveScrollAndState() {
		if (layoutManager != null) {
			// Get the current scroll position
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION (no item fully visible, or an empty list) is stored as 0, so
			// restoreScrollPosition always gets a valid index.
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}

			// Get the preferences for this activity
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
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
	 * Returns true if this class's {@link #playlist} is the same as the one
	 * in {@link #audioService}.
	 *
	 * @return True if the two playlists are the same.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null &&
			playlist != null &&
			playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		boolean canWrite;

		// Below Android M no runtime check exists, so writing settings is treated as allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		else {
			canWrite = true;
		}

		return canWrite;
	}

	private boolean isPhoneAvailable() {
		TelephonyManager telMngr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as a phone being present. Only PHONE_TYPE_NONE blocks
		// the ringtone action.
		return telMngr == null || telMngr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Shows the refresh action, starts animation.
	 */
	private void showRefreshAction() {
		// Before onCreateOptionsMenu has run there is no menu item yet. progressPending makes
		// onCreateOptionsMenu start the progress later.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		} else {
			// Set the flag so that progress gets started in onCreateOptionsMenu
			progressPending = true;
		}
	}

	/**
	 * Hides the refresh action.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}

	/**
	 * Updates the title, time and controls according to the playback state of {@link #audioService}.
	 * While playing, the time is refreshed every second.
	 */
	private void updateNowPlayingUi() {
		// Does nothing unless the service is playing this activity's playlist. The title is read
		// only after titleText was cleared, so a title set by a broadcast is not overwritten.
		if (audioService != null && isPlayingPlaylist()) {
			if (audioService.isActive()) {
				if (titleText == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int seekPosition = audioService.getPosition();
				if (seekPosition != -1) {
					setTimeText(TimeFormat.format(seekPosition));
				} else {
					setTimeText("0:00");
				}

				if (audioService.isPlaying() && timeText != null) {
					timeText.postDelayed(progressUpdater, 1000L);
				}
			} else {
				setTimeText("0:00");
			}
			updateControlVisibility(audioService.isPlaying());
		}
	}

	/**
	 * Asks the playlist manager to save the current playlist.
	 */
	private void savePlaylist() {
		// Prepare an intent that tells the manager to execute the save operation
		Intent playlistSaveIntent = new Intent("com.evronor.lautaru.Radio74881.PlaylistManager.action.SAVE", null, this,
		                                       Radio74881_PlaylistManager.class);

		playlistSaveIntent.putExtra("com.evronor.lautaru.PlaylistManager.extra.FILENAME", "Radio74881_playlist.json");
		// The playlist reaches the manager through its static slot, set before the service starts.
		Radio74881_PlaylistManager.setCurrentPlaylist(playlist);

		// Call the service
		startService(playlistSaveIntent);
	}

	/**
	 * Called when the user selects an item from the playlist.
	 *
	 * @param position The position in the list of the selected item.
	 */
	@Override
	public final void onTrackSelected(int position) {
		// Negative positions come from rows without a valid adapter position and are ignored.
		if (position < 0) return;

		playTrack(position);
	}

	/**
	 * This is the context menu builder.
	 *
	 * @param menu The menu to build.
	 * @param index The index of the selected item.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
		// The menu group encodes the action and the item id carries the playlist index, which
		// onContextItemSelected reads back. Groups 1 to 3 are also the ringtone request types.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem currentItem = playlist.getItem(index);
			if (currentItem != null) {
				menu.setHeaderTitle(currentItem.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry is offered only on devices with telephony; setRingtone refuses
			// the same case.
			if (ringtoneEnabled && isPhoneAvailable()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Returns the title string resource of the activity
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio74881_activity_title);
	}


	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	/**
	 * Returns whether this activity wants to set the tool bar colors.
	 *
	 * @return False if the activity wants to handle the tool bar colors.
	 */
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Returns the string array from the resources that defines the parent chain for this activity.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Accesses {@link #themeChecker} to validate that the material theme is
	 * current.
	 *
	 * @return true if the material theme is current.
	 */
	@Override
	protected boolean isParentReachable() {
		return themeChecker.matchesTheme(this, "material");
	}

	/**
	 * Returns whether the activity supports showing a toolbar.
	 *
	 * @return true if the activity wants the toolbar, false if not
	 */
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Handles the result of the write settings permission screen.
	 *
	 * @param requestCode The integer request code originally supplied to
	 *                    startActivityForResult(), allowing you to identify who this
	 *                    result came from.
	 * @param resultCode The integer result code returned by the child activity through its setResult().
	 * @param data An Intent, which can return result data to the caller (various data can be attached to Intent "extras").
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				// Both stored values must still be set. Cancelling either dialog resets them to
				// -1, and then nothing runs.
				if (canWriteSettings()) {
					// If we have one pending, execute the request
					if (permissionRequestType != -1 && permissionItemId != -1) {
						setRingtoneWithPermission(permissionRequestType, permissionItemId);
					}
				}
				else {
					// Clean-up
					permissionRequestType = -1;
					permissionItemId = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}


	/**
	 * Calls the base class.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the clicks on the player controls and the mode indicators.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					// Set the playlist first
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					// Start the service with a Play intent to play the current track
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.evronor.lautaru.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.evronor.lautaru.extra.PLAYER_TYPE", 3);
					startService(playIntent);
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					// Start the service with a Pause intent
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					// Start the service with a Stop intent
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (viewId == R.id.prev) {
				// When another playlist is playing, prev and next only move the selection in this
				// list and redraw it. The service is not told.
				if (isPlayingPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				} else {
					// Update the indicator in the playlist
					if (playlist != null) {
						// Set the playlist position manually and notify the adapter
						playlist.previous();
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else {
					// Update the indicator in the playlist
					if (playlist != null) {
						// Set the playlist position manually and notify the adapter
						playlist.next(Playlist.AdvanceTrigger.MANUAL);
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if(viewId == R.id.indicator_shuffle){
				if(getPlaylistMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
					setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if(viewId == R.id.indicator_repeat){
				switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF)
				{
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

	/**
	 * This is the context menu click handler.
	 *
	 * @param item Item selected from the context menu.
	 */
	@SuppressWarnings("deprecation")
	@Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist index set in onCreateTrackContextMenu.
        // AdapterView.INVALID_POSITION is -1, so a menu item without an index goes to the
        // superclass.
        int index = item.getItemId();
        if (index != AdapterView.INVALID_POSITION) {
            Intent sendIntent;

            switch (item.getGroupId()) {
                case 6:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            pendingTrackItem = trackItem;
                            showDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                    return true;

	            case 1:
		            if (ringtoneEnabled) {
			            if (canWriteSettings()) {
							setRingtoneWithPermission(1, index);
			            }
			            else {
							requestWriteSettingsPermission(1, index);
			            }
		            }
		            break;
	            case 2:
		            if (notificationSoundEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(2, index);
						}
			            else {
				            requestWriteSettingsPermission(2, index);
			            }
		            }
		            break;
	            case 3:
		            if (alarmSoundEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(3, index);
						}
						else {
							requestWriteSettingsPermission(3, index);
						}
		            }
                    break;
                case 4:
					if (shareEnabled) {
						sendIntent = null;
						if (playlist != null) {
							AudioItem currentItem = playlist.getItem(index);
							if (currentItem != null) {
								String title = buildNowPlayingText(currentItem);

								// Use a generic text if we don't have any useful text
								if (title.length() == 0) {
									title = getString(R.string.listening_to, ResourceLookup.getAppName(this, accentColor));
								}
								sendIntent = new Intent(android.content.Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, title);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (sendIntent != null) {
							startActivity(sendIntent);
						}
					}
					break;
                case 11:
                    // Play the chosen track
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
						if (trackItem != null && trackItem.isDownloadable()) {
							if (!trackItem.type.isLiveStream()) {
								// Each PendingIntent gets its own request code from
								// RequestCodes.next(). That keeps it from being matched to an
								// earlier PendingIntent for an equal intent, which would reuse the
								// older extras.
								int requestCode = RequestCodes.next();
								Playlist currentList = playlist;
								String title = trackItem.title;
								Intent playIntent = new Intent("com.evronor.lautaru.audio.action.PLAY", null, this, AudioService.class);
								playIntent.putExtra("com.evronor.lautaru.extra.TRACK_INDEX", index);
								playIntent.putExtra("com.evronor.lautaru.extra.PLAYER_TYPE", 3);
								if (currentList != null) {
									playIntent.putExtra("com.evronor.lautaru.extra.PLAYLIST_ID", currentList.id);
								}
								playIntent.putExtra("com.evronor.lautaru.extra.PLAYLIST_MANAGER_PREFIX", Radio74881_PlaylistManager.getActionPrefix());
								if (title != null && !title.isEmpty()) {
									playIntent.putExtra("com.evronor.lautaru.extra.TITLE", title);
								}

								// Add the load intent so the service can reload the playlist.
								Intent loadIntent = Radio74881_PlaylistManager.createLoadIntent(this, "Radio74881_playlist.json");
								PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(),
										loadIntent, 0);
								playIntent.putExtra("com.evronor.lautaru.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

								PendingIntent pi = PendingIntent.getService(this, requestCode, playIntent, 0);

								if (pi != null) {
									// With a bound cache service the download starts directly.
									// Otherwise it is requested through an intent, and the service
									// carries the autoplay PendingIntent.
									if (cacheService != null) {
										cacheService.startDownload(trackItem.url, false, true, pi);
									} else {
										Intent dlIntent = new Intent("com.evronor.lautaru.AudioCache.action.DOWNLOAD", null,
										                             getApplicationContext(), AudioCacheService.class);
										dlIntent.putExtra("com.evronor.lautaru.extra.FROM_URI", trackItem.url);
										dlIntent.putExtra("com.evronor.lautaru.extra.AUTOPLAY", true);
										dlIntent.putExtra("com.evronor.lautaru.extra.AUTOPLAY_INTENT", pi);
										startService(dlIntent);
									}
								} else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
                    }
                    break;
        
                case 12:
                    // Download the current track
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
						if (trackItem != null && trackItem.isDownloadable()) {
							if (!trackItem.type.isLiveStream()) {
								if (cacheService == null) {
									Intent dlIntent = new Intent("com.evronor.lautaru.AudioCache.action.DOWNLOAD", null,
									                             getApplicationContext(), AudioCacheService.class);
									dlIntent.putExtra("com.evronor.lautaru.extra.FROM_URI", trackItem.url);
									dlIntent.putExtra("com.evronor.lautaru.extra.AUTOPLAY", false);
									startService(dlIntent);
								} else {
									cacheService.queueDownload(trackItem.url);
								}
							}
						}
                    }
                    break;

                case 13:
                    // Cancel a queued or running download of the track
                    if (playlist != null && cacheService != null) {
                        AudioItem trackItem = playlist.getItem(index);
						if (trackItem != null) {
							String url = trackItem.url;
							if (cacheService.cacheMap != null && url != null && url.length() > 0) {
								CacheItem.CacheState state = cacheService.cacheMap.getState(url);
								// Only queued or running downloads are cancelled. The timestamp
								// and cache file name go to FileDownloader with the URL.
								if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
									Intent cancelIntent = new Intent("com.evronor.lautaru.FileDownloader.action.CANCEL",
									                                 null, cacheService.getApplicationContext(), FileDownloader.class);
									cancelIntent.putExtra("com.evronor.lautaru.extra.FROM_URI", url);
									cancelIntent.putExtra("com.evronor.lautaru.extra.TIMESTAMP", System.currentTimeMillis());
									cancelIntent.putExtra("com.evronor.lautaru.extra.AUDIO_CACHE_FILENAME",
									                      cacheService.currentFileName);
									cacheService.startService(cancelIntent);
								}
							}
						}
                    }
                    break;
                case 14:
                case 15:
                    playTrack(index);
                    break;
                case 16:
					// Pause and stop apply only to the current item of the playlist the service is
					// playing. Other items are ignored.
					if (audioService != null && playlist != null
							&& playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setDebugMode(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
					break;
                case 17:
					if (audioService != null && playlist != null
							&& playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setDebugMode(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
					break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean needUiRefresh = false;
                        // For the item the service is currently on, the player position is reset
                        // as well. For any other item, only the cached progress is set to 0, and
                        // only when the cache service is bound.
                        if (playlist.isSameAs(audioService.getPlaylist())
	                        && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setDebugMode(false);
                            audioService.resetPosition();
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getItemUrl(index), 0);
                            }
                            needUiRefresh = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemUrl(index), 0);
                            needUiRefresh = true;
                        }
                        if (needUiRefresh) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(index);
						if (trackItem != null) {
							if (cacheService == null) {
								Intent deleteIntent = new Intent("com.evronor.lautaru.AudioCache.action.DELETE", null,
								                                 getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.evronor.lautaru.extra.FROM_URI", trackItem.url);
								startService(deleteIntent);
							} else {
								cacheService.deleteCacheItem(trackItem.url);
							}
						}
					}
					break;
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

	/**
	 * Initializes the elements of the activity.
	 *
	 * @param bundle Saved state of the activity that was set in onSavedInstanceState()
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		// Callbacks arrive after bindService from onStart or playTrack. Until onServiceConnected
		// runs, audioService is null and every playback call in this class is skipped.
		playbackConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName name, IBinder service) {
				// Set the instance of the service using the service binder
				audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
				serviceBound = true;

				// Show the track title to the user
				updateNowPlayingUi();
				if (audioService != null && isPlayingPlaylist()
             		&& audioService.getState() == AudioService.AudioState.Paused
                     && blinker != null) {
					if (!blinker.running) {
						blinker.handler.postDelayed(blinker.runnable, blinker.delay);
						blinker.running = true;
					}
				}
				if (playlist != null && audioService != null) {
					// get a reference to service's list
					Playlist newPlaylist = audioService.getPlaylist();
					// If the service has nothing loaded, it gets this activity's list. If it holds
					// an equal list, the activity adopts the service's instance so that both
					// change one object. If it holds a different list, the service's list is left
					// alone.
					if (newPlaylist == null || newPlaylist.size() == 0) {
						// The service doesn't have anything, so set it with our list
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setDebugMode(false);
					} else if (playlist.isSameAs(newPlaylist)) {
						// The service has a playlist that is the same as mine, use the service's instance
						playlist = newPlaylist;
						audioService.playerType = 3;
						audioService.setDebugMode(false);
						PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(newPlaylist);
						}
					}

					// Auto-play is handled here as well as in refreshPlaylist because the playlist
					// may be built before the bind completes. autoPlayTrack takes precedence over
					// autoStartPending, and both are cleared so playback starts only once. As in
					// refreshPlaylist, only a player that is stopped, or paused on another
					// playlist, is started.
					boolean mayAutoPlay = audioService.isStopped()
							|| (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
					if (autoPlayTrack >= 0) {
						if (mayAutoPlay) {
							playTrack(autoPlayTrack);
						}
						autoPlayTrack = -1;
						autoStartPending = false;
					} else if (autoStartPending) {
						if (mayAutoPlay) {
							playTrack(0);
						}
						autoStartPending = false;
					}
				}
			}
	
			@Override
			public final void onServiceDisconnected(ComponentName name) {
				serviceBound = false;
			}
		};
	
		cacheConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName name, IBinder service) {
				// Set the bound service here
				cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
				cacheBound = true;

				// Register our own cache
				String audioCacheFile = "audio_cache.dat";
				boolean notFound = false;
				// Only one cache file is open in the service at a time. An open cache under
				// another name is saved before this one is opened, so its entries are written out
				// before the switch. When the cache object exists but has no file
				// name, the file is opened with the other flag value.
				if (audioCacheFile.length() > 0) {
					if (cacheService.cacheMap != null) {
						if (!audioCacheFile.equals(cacheService.currentFileName)) {
							if (cacheService.currentFileName == null || cacheService.currentFileName.length() <= 0) {
								cacheService.switchToCache(audioCacheFile, true);
							} else {
								cacheService.saveCache(cacheService.currentFileName);
								cacheService.switchToCache(audioCacheFile, false);
							}
						}
					} else {
						cacheService.switchToCache(audioCacheFile, false);
					}
				}

				// Merge the radio cache if it exists and wasn't loaded yet
				String radioCacheFile = "Radio74881_cache.dat";
				// The radio cache file is merged (and deleted) by AudioCacheLoader only if it was
				// not already recorded as missing under the "notfound_" key in the service's
				// preferences, and only if it is not the file currently open.
				if (radioCacheFile.length() > 0) {
					SharedPreferences sharedPreferences = cacheService.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
					if (sharedPreferences != null) {
						notFound = sharedPreferences.getBoolean("notfound_" + radioCacheFile, false);
					}
					if (!notFound && !radioCacheFile.equals(cacheService.currentFileName)) {
						Intent intent = new Intent(cacheService, AudioCacheLoader.class);
						intent.putExtra("com.evronor.lautaru.extra.FILENAME", radioCacheFile);
						intent.putExtra("com.evronor.lautaru.extra.MERGE_AND_DELETE", true);
						cacheService.startService(intent);
					}
				}

				// Reconcile the items' cache states with the files and the player
				if (cacheService.cacheMap != null) {
					cacheSyncTask = new CacheSyncTask();
					cacheSyncTask.activity = Radio74881.this;
					cacheSyncTask.execute();
				}
			}
	
			@Override
			public final void onServiceDisconnected(ComponentName name) {
				cacheBound = false;
				cacheTask = null;
			}
		};

		// We use local broadcasts to receive the service events
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio74881_activity_title);

		// Lazily inflate the control header
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.radio_controls);
			controlsStub.setInflatedId(View.NO_ID);
			// If the stub cannot be inflated, it is hidden so the empty space does not show.
			if (controlsStub.inflate() == null) {
				// Couldn't inflate it, hide the view stub
				controlsStub.setVisibility(View.GONE);
			}
		}

		// Initialize the player controls.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}


		// Init the UI elements
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			accentColor = ResourceLookup.getAccentColor(this);
		}
		// See if we've got some state back from the system
		boolean gettingTrackInfo;
		if (bundle != null) {
			// See if we have a track info dialog showing initially
			showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			gettingTrackInfo = showingTrackInfo;

			// Remember the last bad html document we received.
			lastBadHtml = bundle.getString("LastBad7Html");

			// See if we have have a pending data refresh
			pendingTrackItem = bundle.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				gettingTrackInfo = true;
			}

			// Get the track info from the bundle
			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			statusText = bundle.getString("StatusText");
			if(statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = bundle.getBoolean("StartProgressWhenActionReady");
			refreshPending = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		} else {
			gettingTrackInfo = false;
		}

		// See if we got launched from a notification. Auto-play only happens on a fresh
		// start that didn't come from a notification.
		boolean autoPlayFromNotification = false;
		Intent launchIntent = getIntent();
		if (launchIntent != null) {
			autoPlayTrack = bundle == null ? launchIntent.getIntExtra("AutoPlayTrack", -1) : -1;
			autoPlayFromNotification = launchIntent.getBooleanExtra("fromNotification", false);
		}
        autoStartPending = bundle == null && !autoPlayFromNotification;

        // While the manager is already loading or expanding, no new load starts. Its broadcast
        // will deliver the playlist, and the refresh indicator is restored if an expand is
        // running.
        if (!Radio74881_PlaylistManager.isLoadingOrExpanding(this)) {

            // If the playlist is expandable, then we want to request a refresh.
            playlistExpandable = Playlist.isExpandable(this);

            // A stored playlist may be up to a day old. When a track info dialog is
            // being restored, 0 is passed instead.
            if (playlistExpandable) {
                refreshPending = true;
                // Kick off playlist loading. If audio is playing, it will be updated in onServiceConnected()
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ?
                        DateUtils.DAY_IN_MILLIS :
                        0L);
            }
            else {
                // Build the playlist from the resources.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);

                playlistBuilder.name = "Radio74881/radio_playlist_0";
                playlistBuilder.state = Playlist.PlaylistBuilder.BuilderState.BUILDING;

                Resources resources = getResources();
                String[] trackFiles = resources.getStringArray(R.array.Radio74881_track_files);
                String[] trackTitles = resources.getStringArray(R.array.Radio74881_track_titles);
                String[] trackDescriptions = resources.getStringArray(R.array.Radio74881_track_descriptions);
                String[] trackTypes = resources.getStringArray(R.array.Radio74881_track_types);

                playlistBuilder.items = null;
                playlistBuilder.state = Playlist.PlaylistBuilder.BuilderState.BUILDING;

                buildItems:
                {
                    // Items are built only when all four resource arrays exist and have equal
                    // lengths. Otherwise items stays null and an empty playlist is built.
                    if (trackFiles != null
                            && trackTitles != null
                            && trackDescriptions != null
                            && trackTypes != null
                            && trackFiles.length == trackTitles.length
                            && trackFiles.length == trackDescriptions.length
                            && trackFiles.length == trackTypes.length) {

                        playlistBuilder.items = new ArrayList<>(trackFiles.length);
                        for (int i = 0; i < trackFiles.length; ++i) {
                            if (playlistBuilder.state == Playlist.PlaylistBuilder.BuilderState.CANCELLED) {
                                break buildItems;
                            }
                            String trackFile = trackFiles[i];
                            // valueOf throws IllegalArgumentException for a type string that is
                            // not an AudioItemType constant.
                            AudioItem.AudioItemType trackType = AudioItem.AudioItemType.valueOf(trackTypes[i]);
                            AudioItem.AudioItemBuilder itemBuilder = new AudioItem.AudioItemBuilder();
                            itemBuilder.url = trackFile;
                            itemBuilder.title = trackTitles[i];
                            itemBuilder.description = trackDescriptions[i];
                            itemBuilder.type = trackType;
                            AudioItem audioItem = itemBuilder.build();
                            playlistBuilder.items.add(audioItem);
                        }
                    }
                    playlistBuilder.timestamp = System.currentTimeMillis();
                    playlistBuilder.state = Playlist.PlaylistBuilder.BuilderState.FINISHED;
                }

                playlistBuilder.advanceMode = Playlist.PlaylistAdvanceMode.AUTOMATIC;
                playlistBuilder.playlistMode = getPlaylistMode();
                playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
                playlistBuilder.id = getClass().getName();

                playlist = playlistBuilder.build();

                // Update the playlist view.
                refreshPlaylist();
            }
        } else {
            if (bundle == null) {
                playlistExpandable = Playlist.isExpandable(this);
                refreshPending = playlistExpandable;
            }
            if (Radio74881_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

		// We want volume control for our audio
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load the ads
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		applyColors(-1);
	}

	/**
	 * Sets the layout of this activity's content view.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case TRACK_INFO_DIALOG:
				// Create the layout for the dialog
				trackInfoView = LayoutInflater.from(this)
				                              .inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			                  @Override
			                  public void onClick(DialogInterface dialogInterface, int i) {
				                  showingTrackInfo = false;
			                  }
		                  })
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
			                  @Override
			                  public void onCancel(DialogInterface dialogInterface) {
				                  showingTrackInfo = false;
			                  }
		                  })
						.create();
				break;
            case TRACK_INFO_PROGRESS_DIALOG:
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);

                // Set the cancel listener
                ((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
	                    // Cancelling the progress dialog also cancels the loader, so its callback
	                    // cannot open the info dialog afterwards.
	                    if (trackInfoTask != null) {
		                    trackInfoTask.cancel(true);
		                    trackInfoTask = null;
		                    pendingTrackItem = null;
		                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);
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
	 * Create the options menu
	 *
	 * @param menu The menu to inflate
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuShown) {
			// Get the share menu item so we can customize it
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			// Get rid of it altogether.
			menu.removeItem(R.id.share);
		}

		// Get hold of the refresh menu item
		if (refreshPending) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			// Start the progress if it's been requested
			if (progressPending) {
				showRefreshAction();
			}
		} else {
			// We'll never use it.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * In this override we load the delayed ads
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels the pending track info task and releases the service reference.
	 */
	@Override
	public void onDestroy() {
        // Cancel any pending fetch task
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        // Reset the track info data
        pendingTrackItem = null;
        audioService = null;

		// The service reference is dropped before the superclass runs, so late callbacks find no
		// service to act on.
		super.onDestroy();
	}

	/**
	 * This is a menu item selected callback
	 *
	 * @param item The menu item which click we respond to.
	 * @return True if the click was handled here, false otherwise so the superclass can handle it.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
			{
				if (isPlayingPlaylist() && audioService.isActive() && layoutManager != null) {
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;
			}
			case R.id.repeat_mode_off:
			{
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			// The shuffle items leave handled false, so the call is also passed on to
			// super.onOptionsItemSelected.
			case R.id.shuffle_mode_on:
			{
				setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off:
			{
				setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
				break;
			}

			case R.id.refresh:
			{
				saveScrollAndState();
				expandPlaylist();
				handled = true;
				break;
			}
			case R.id.stop:
				if (audioService != null) {
					// Start the service with a Stop intent
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			case R.id.share:
				String message = "";
				if (audioService != null && audioService.isActive()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						message += (message.length() > 0 ? " " : "") + currentItem.url;
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						AudioItem currentItem = playlist.getCurrentItem();
						message = buildNowPlayingText(currentItem);
					}
				}

				// If there's no text to send, just send a generic message
				if (message.length() == 0) {
					message = getString(R.string.listening_to, ResourceLookup.getAppName(this, accentColor));
				}

				Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
				startActivity(sendIntent);
				handled = true;
				break;
		}

		// Let the superclass handle it if we didn't
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the scroll position and playback state.
	 */
	@Override
	public void onPause() {
		super.onPause();

		saveScrollAndState();
		retainingInstance = false;
	}
            
	/**
	 * This is our hook into dialog preparation, used to customize the dialog.
	 *
	 * @param id The ID of the dialog to initialize
	 * @param dialog The dialog to customize.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == TRACK_INFO_DIALOG) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView;

				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
							trackInfoTitle :
							getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// Restore the scroll position
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the restored text has been laid out.
							// Scrolling before layout would have nothing to scroll.
							scrollView.post(new Runnable() {
								                @Override
								                public void run() {
									                scrollView.scrollTo(0, trackInfoScrollY);
								                }
							                }
							);
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == TRACK_INFO_PROGRESS_DIALOG) {
			// Starts the loader that fits the item. Live streams query the Shoutcast server,
			// bundled assets are read locally, and all other items are read from their URL. Every
			// path ends in TRACK_INFO_DIALOG through a callback or a posted runnable.
			final AudioItem trackItem = pendingTrackItem;
			if (trackItem != null) {
				if (trackItem.type.isLiveStream()) {
					// For live streams ask the Shoutcast server if needed.
					if (isNewBadHtml(trackItem.url)) {
						pendingTrackItem = trackItem;
						ShoutcastInfoLoader shoutcastLoader = new ShoutcastInfoLoader(new ShoutcastInfoLoader.Listener() {
							@Override
							public void onShoutcastInfoLoaded(ShoutcastInfo info) {
								showTrackInfo(trackItem, info);
							}
						});
						trackInfoTask = shoutcastLoader;
						shoutcastLoader.execute(trackItem.url);
						return;
					}
					showTrackInfo(trackItem, ShoutcastInfo.empty());
					return;
				}

				pendingTrackItem = trackItem;
				TrackInfoLoader.MetadataListener metadataListener = new TrackInfoLoader.MetadataListener() {
					@Override
					public void onMetadataLoaded(AudioItem metadata) {
						AudioItem info = metadata != null ? metadata : trackItem;
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(TRACK_INFO_PROGRESS_DIALOG);
						trackInfoTitle = info.title;
						trackInfoArtist = info.artist;
						trackInfoAlbum = info.album;
						trackInfoYear = info.year;
						trackInfoShoutcast = "";
						trackInfoDescription = trackItem.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(TRACK_INFO_DIALOG);
					}
				};
				if (trackItem.isAsset()) {
					// Read the metadata from the bundled asset
					AssetMetadataLoader assetLoader = new AssetMetadataLoader(metadataListener);
					trackInfoTask = assetLoader;
					try {
						String url = trackItem.url;
						String folder = playlist.audioFolder;
						// The asset path is relative to the playlist's audio folder if it has one.
						// For example, folder "audio" and url "a.mp3" give "audio/a.mp3".
						String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
						assetLoader.execute(getAssets().openFd(path));
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(TRACK_INFO_PROGRESS_DIALOG);
									setTrackInfo(trackItem, null);
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(TRACK_INFO_DIALOG);
								}
							});
						}
						return;
					}
				}
				UrlMetadataLoader urlLoader = new UrlMetadataLoader(metadataListener);
				trackInfoTask = urlLoader;
				urlLoader.execute(trackItem.url);
				return;
			}

			// Nothing to show, drop the progress dialog
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(TRACK_INFO_PROGRESS_DIALOG);
					}
				});
			}
		}
	}

	/**
	 * This gets called as the application is preparing the options menu.
	 *
	 * @param menu The menu to be prepared for display.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Callback handler for permission requests.
	 *
	 * @param requestCode The integer request code originally supplied to requestPermissions().
	 * @param permissions The requested permissions. Never null.
	 * @param grantResults The grant results for the corresponding permissions which is either PERMISSION_GRANTED or PERMISSION_DENIED. Never null.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			// The codes match the request types used by setRingtoneWithPermission. An empty result
			// array means the request was cancelled.
			case 1:
				// If the request was cancelled, the result arrays are empty
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission was granted, set the ringtone
					setRingtone(permissionItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(permissionItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(permissionItemId, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Clean up the permission request!
		permissionRequestType = -1;
		permissionItemId = -1;
	}

	/**
	 * Refreshes the playlist depending on the playlist manager status.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			// Check the status of the playlist manager
			PlaylistStatus status = Radio74881_PlaylistManager.readStatus(this);
			// Picks up work the manager finished while the activity was stopped. EXPANDED triggers
			// a fresh expand, and SAVED loads the file with a one-day maximum age.
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/**
	 * Override so we can call base class.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	/**
	 * Override so we can call base class.
	 */
	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Remembers that the instance is being retained.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set while the activity is being recreated for a configuration change. onPause clears it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * This callback is used to save dynamic state to the bundle
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Let the base class save stuff.
		super.onSaveInstanceState(outState);

		// Save our pending track info, if we're processing it
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		// Save the last bad html document.
		outState.putString("LastBad7Html", lastBadHtml);

		// Save if the dialog is showing
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is saved only while the dialog is open. Otherwise the last stored
		// value stays in the field.
		if (showingTrackInfo && trackInfoView != null) {
			// Put the scroll position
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
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshPending);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds to the playback service and registers the broadcast receivers.
	 */
	@Override
    public void onStart() {
        super.onStart();
        
        // Get the radio player type from the preferences.
		playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the playback service if needed
        if (!serviceBound && !serviceBinding) {
        	// Flag this as being bound
            serviceBinding = true;
 
            // Bind the service and create if necessary
 			Intent playIntent = new Intent("com.evronor.lautaru.audio.action.START", null, this, AudioService.class);
 			playIntent.putExtra("com.evronor.lautaru.extra.PLAYER_TYPE", 3);
            bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the audio cache service
        if (!cacheBound) {
            cacheBound = bindService(new Intent("com.evronor.lautaru.AudioCache.action.START", null, this, AudioCacheService.class),
                                     cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for playback events
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.evronor.lautaru.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.evronor.lautaru.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.evronor.lautaru.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.evronor.lautaru.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.evronor.lautaru.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
        }

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.evronor.lautaru.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.evronor.lautaru.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
		}

		if(playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.evronor.lautaru.Radio74881.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.evronor.lautaru.Radio74881.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.evronor.lautaru.Radio74881.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.evronor.lautaru.Radio74881.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.evronor.lautaru.Radio74881.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        }

		// Update the UI
		updateNowPlayingUi();
    }

	/**
	 * Saves the playlist if needed, unbinds from the playback service and unregisters the
	 * broadcast receivers.
	 */
	@SuppressWarnings("deprecation")
	@Override
    public void onStop() {
        super.onStop();

        // Start by saving the playlist
		if (playlistExpandable && !Radio74881_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

        // Playback connections
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
	        localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if(playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Views are cleared so they are looked up again after the next start.
		titleText = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
     * Applies the toolbar swatch colors to the player controls.
     */
    @Override
    protected void onToolbarSwatchReady(int foregroundColor, int backgroundColor) {
		// A foreground color of -1 keeps the current control background. The background color goes
		// to applyColors, where -1 selects the theme color.
		if (foregroundColor != -1) {
			toolbarColor = foregroundColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyColors(backgroundColor);
    }

	@Override
	protected void onUserLeaveHint() {}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.evronor.lautaru.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to do once the ringtone is set
			}
			else if ("com.evronor.lautaru.SetRingtoneService.ERROR".equals(action)) {
				// Errors are ignored
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.evronor.lautaru.Radio74881.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// See if we'll have to update the currently loaded audio item
				boolean playerIsPlayingOurPlaylist = true;
				// Evaluated before the playlist field is replaced below, so it compares the
				// service's playlist with the one shown until now. Because && binds tighter than
				// ||, a service with no playlist still counts as playing ours; only a missing
				// service or a different playlist clears the flag.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					playerIsPlayingOurPlaylist = false;
				}

				Playlist.RepeatMode playlistRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlaylistOrder playlistMode = getPlaylistMode();

				// Get the latest playlist and update the adapter
				Playlist newPlaylist = Radio74881_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					// From here on the manager's instance is the activity's playlist. The repeat
					// mode is reset to OFF and the order is taken from getPlaylistMode(), so
					// neither setting comes from the loaded file.
					playlist = newPlaylist;
					playlist.repeatMode = playlistRepeatMode;
					playlist.playlistMode = playlistMode;
					// Order matters here. syncPlaylist keeps the service's current track selected
					// in the new list, the adapter is then rebound, and only after that is the
					// list written back through the manager.
					syncPlaylist(playlist);
					refreshPlaylist();
					savePlaylist();

					// Let the player know about the loaded playlist
					if (playerIsPlayingOurPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					// Update the UI elements
					updateNowPlayingUi();

					if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.AudioState.Paused && blinker != null) {
						// Start blinking the timer
						if (!blinker.running) {
							blinker.handler.postDelayed(blinker.runnable, blinker.delay);
							blinker.running = true;
						}
					}
				}
			} else if ("com.evronor.lautaru.Radio74881.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No playlist, expand it
				expandPlaylist();
			} else if ("com.evronor.lautaru.Radio74881.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// See if we'll have to update the currently loaded audio item
				boolean playerIsPlayingOurPlaylist = true;
				// Same check as for PLAYLIST_LOADED, made before the field is replaced. An
				// expanded playlist is not saved here; onStop saves it when the manager is idle.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					playerIsPlayingOurPlaylist = false;
				}
				Playlist.RepeatMode playlistRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlaylistOrder playlistMode = getPlaylistMode();

				// Get the latest playlist and update the adapter
				Playlist newPlaylist = Radio74881_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = playlistRepeatMode;
					playlist.playlistMode = playlistMode;
					syncPlaylist(playlist);
					refreshPlaylist();

					// Let the player know about the loaded playlist
					if (playerIsPlayingOurPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshAction();
			} else if ("com.evronor.lautaru.Radio74881.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Do nothing
			} else if ("com.evronor.lautaru.Radio74881.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Get the type of error message
				String errorType = intent.getStringExtra("com.evronor.lautaru.PlaylistManager.extra.STATUS");
				if (errorType != null) {
					switch (PlaylistStatus.valueOf(errorType)) {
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	// Do nothing if this is not our playlist
    		String action = intent.getAction();
			// Service events are ignored unless the service is playing this activity's playlist.
			if (!isPlayingPlaylist()) {
                return;
            } else if ("com.evronor.lautaru.broadcast.STATE_CHANGED".equals(action)) {
                // Get the new media state from the service
                String stateString = intent.getStringExtra("com.evronor.lautaru.extra.STATE");

				// Show the corresponding state
				switch (AudioService.AudioState.valueOf(stateString)) {
                    case Preparing:
                        // Update the title text
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControlVisibility(true);
                        // Every state except Paused stops the blinker and forces the time text
                        // visible, since it may have been left hidden mid-blink.
                        if(blinker != null && timeText != null) {
							blinker.handler.removeCallbacks(blinker.runnable);
					        blinker.running = false;
					        timeText.setVisibility(View.VISIBLE);
                        }
                        // Buffering, reset the seek slider
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
						setTimeText("0:00");
                        break;

					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updateControlVisibility(false);
						if(blinker != null && timeText != null) {
							blinker.handler.removeCallbacks(blinker.runnable);
							blinker.running = false;
							timeText.setVisibility(View.VISIBLE);
						}
						// On stop the title is blanked unless it already shows the no_track text.
						if(statusText != null 
							&& !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
        
					case Playing:
						// Show the current playing position
						updateNowPlayingUi();
						updateControlVisibility(true);
						if(blinker == null || timeText == null) break;
						blinker.handler.removeCallbacks(blinker.runnable);
						blinker.running = false;
	        			timeText.setVisibility(View.VISIBLE);
						break;
        
					case Paused:
						// Show the play button
						updateControlVisibility(false);
						if(blinker == null) break;
						// Start blinking the timer
						if (!blinker.running) {
							blinker.handler.postDelayed(blinker.runnable, blinker.delay);
							blinker.running = true;
						}
						break;

					default:
						break;
				}
                RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
            } else if ("com.evronor.lautaru.broadcast.POSITION_CHANGED".equals(action)) {
        		// Update the seekbar if we have it
	            if (seekBar != null) {
		            int position = intent.getIntExtra("com.evronor.lautaru.extra.SEEK_POSITION", 0);
		            seekBar.setProgress(position);

		            // Also update the elapsed time
		            setTimeText(TimeFormat.format(position));
	            } else {
		            int position = intent.getIntExtra("com.evronor.lautaru.extra.SEEK_POSITION", 0);

		            // Also update the elapsed time
		            setTimeText(TimeFormat.format(position));
	            }
            }

	        else if ("com.evronor.lautaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	        	String title = intent.getStringExtra("com.evronor.lautaru.extra.NOW_PLAYING_TEXT");
		        // An empty title shows no_track. While the service is stopped, a real title is
		        // blanked unless no_track is already shown.
		        if (title == null || title.length() == 0) {
		        	title = getString(R.string.no_track);
		        } else {
			        if (audioService != null && audioService.getState() == AudioService.AudioState.Stopped) {
				        if (statusText != null
					        && !statusText.equals(getString(R.string.no_track))) {
				        	title = "";
				        }
			        }
		        }
		        setTrackTitle(title);
	        }

	        else if ("com.evronor.lautaru.broadcast.TRACK_CHANGED".equals(action)) {
	        	// Nothing to do
	        }

    		// Also keep an eye out for errors
    		else if ("com.evronor.lautaru.broadcast.ERROR".equals(action)) {
    			// Show the error message to the user
	    		String message = intent.getStringExtra("com.evronor.lautaru.extra.ERROR_MESSAGE");
	    		if (message != null) {
	                setTrackTitle(message);
    			}
        	}
        }
    }

	/**
	 * Reconciles cache states with the files on disk and the player state. It returns true when
	 * any item changed, so onPostExecute redraws the list only then.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio74881 activity;

		@Override
		protected final Object doInBackground(Object[] param) {
			// Now walk through all the items again and update them
			boolean updatedItems = false;

			if (activity.playlist != null && activity.cacheService != null) {
				// Get the status of the external storage.
				String state = Environment.getExternalStorageState();
				// Read-only storage still counts as available, because only the existence of the
				// files is checked.
				boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(state) ||
					Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);

				boolean downloadAllowed = NetworkChecker.isDownloadAllowed();

				if (activity.audioService == null) {
					// Just walk through all the items, checking if the cached files exist.
					int count = activity.playlist.size();
					// The loop stops between items as soon as the task is cancelled.
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							// Get the existing state
							String itemUrl = item.url;
							if (activity.cacheService.isTracked(itemUrl)) {
								CacheItem ci = activity.cacheService.getCacheItem(itemUrl);
								if (ci.cached) {
									boolean fileExists = false;
									if (externalStorageAvailable && activity.cacheService != null &&
										ci.filename != null && ci.filename.length() > 0) {
										String audioFileName = activity.cacheService.getFilePath(itemUrl);
										File audioFile = new File(audioFileName);
										fileExists = audioFile.exists();
									}
									// File wasn't found, clear the flag
									if (!fileExists) {
										activity.cacheService.setItemFlag(itemUrl, false);
										updatedItems = true;
									}
								} else {
									// A DOWNLOADED item becomes cached if its file exists, or is
									// reset to NONE if the file is gone.
									if (ci.state == CacheItem.CacheState.DOWNLOADED) {
										boolean fileExists = false;
										if (externalStorageAvailable && activity.cacheService != null &&
											ci.filename != null && ci.filename.length() > 0) {
											String audioFileName = activity.cacheService.getFilePath(itemUrl);
											File audioFile = new File(audioFileName);
											fileExists = audioFile.exists();
										}
										if (fileExists) {
											activity.cacheService.setItemFlag(itemUrl, true);
										} else {
											activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
										}
										updatedItems = true;
									}
								}
							}
						}
					}
				} else {
					// Get the current audio item from the audio service
					boolean isTheCurrentList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem theCurrentItem;
					if (isTheCurrentList) {
						theCurrentItem = activity.audioService.getCurrentItem();
					} else {
						// When another playlist is playing, no item of this list counts as
						// current.
						theCurrentItem = AudioItem.empty();
					}
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							// Get the existing state
							String itemUrl = item.url;
							// Compare the unescaped URLs to find the current item.
							boolean isTheCurrentItem = false;
							if (theCurrentItem != null && item.url != null && theCurrentItem.url != null) {
								String unescapedItemUrl = AudioItem.unescape(item.url);
								// URLs are compared unescaped and ignoring case, so the current
								// item is matched however the URL was encoded.
								isTheCurrentItem = unescapedItemUrl.equalsIgnoreCase(AudioItem.unescape(theCurrentItem.url));
							}

							if (activity.cacheService.isTracked(itemUrl)) {
								CacheItem ci = activity.cacheService.getCacheItem(itemUrl);

								if (ci.cached) {
									boolean fileExists = false;
									if (externalStorageAvailable && activity.cacheService != null &&
										ci.filename != null && ci.filename.length() > 0) {
										String audioFileName = activity.cacheService.getFilePath(itemUrl);
										File audioFile = new File(audioFileName);
										fileExists = audioFile.exists();
									}
									// File wasn't found, clear the flag
									if (!fileExists) {
										activity.cacheService.setItemFlag(itemUrl, false);
										updatedItems = true;
									}
								} else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
									// This will set the state to cached if file exists or reset it to NONE
									boolean fileExists = false;
									if (externalStorageAvailable && activity.cacheService != null &&
										ci.filename != null && ci.filename.length() > 0) {
										String audioFileName = activity.cacheService.getFilePath(itemUrl);
										File audioFile = new File(audioFileName);
										fileExists = audioFile.exists();
									}
									if (fileExists) {
										activity.cacheService.setItemFlag(itemUrl, true);
									} else {
										activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
									}
									updatedItems = true;
								}

								CacheItem.CacheState cacheState = ci.state;
								if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
									// If the item is queued and we're allowed to download - queue the download
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.queueDownload(item.url);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING ||
									cacheState == CacheItem.CacheState.STREAMING)
									&& (!isTheCurrentList || !isTheCurrentItem)) {
									// Reset the state to stopped for everything but the current item
									activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.STOPPED);
									updatedItems = true;
								}
							}

							// If this is the current track, reflect the player's state.
							if (isTheCurrentList && isTheCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemStatus(itemUrl,
										                               CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setItemStatus(itemUrl,
										                               CacheItem.CacheState.PLAYING);
									}
									updatedItems = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemStatus(itemUrl,
									                               CacheItem.CacheState.PAUSED);
									updatedItems = true;
								}
							}
						}
					}
				}
			}

			return updatedItems;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean modified = (Boolean) result;

			// Refresh the playlist view unless the task was cancelled
			if (!isCancelled() &&  modified && activity.playlistView != null) {
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
