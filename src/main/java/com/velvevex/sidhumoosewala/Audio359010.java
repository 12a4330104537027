package com.velvevex.sidhumoosewala;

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
import android.content.res.AssetFileDescriptor;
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
 * Listens for clicks on the control buttons and for the adapter's row clicks and row context
 * menus, so onClick, onItemClick and onCreateItemContextMenu all land in this class and share the
 * fields below.
 */
public class Audio359010
        extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextMenuListener {

    private static boolean defaultEnabled = true;
    /**
     * Static, so it is shared by every instance; isParentReachable asks it whether the "material"
     * theme applies to this activity.
     */
    private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();
    /**
     * -1 means not looked up yet; onCreate fills it from AppInfo, and the share paths use it for
     * the fallback text that names the app.
     */
    int appNameResId = -1;
    /**
     * Background color taken from onToolbarSwatchReady and painted onto the music controls bar.
     */
    private int toolbarColor;
    /**
     * Request code of a sound assignment waiting on a permission prompt: 1 ringtone, 2
     * notification sound, 3 alarm sound; -1 when nothing waits. It is paired with pendingItemIndex
     * and the two are reset together once the prompt resolves.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist position the waiting assignment applies to, or -1; set together with
     * pendingRequestCode by saveWithPermission and requestWriteSettingsPermission.
     */
    private int pendingItemIndex = -1;
    /**
     * Last text handed to setTrackTitle. It is saved with the instance state, and several checks
     * compare it with the "no track" string to decide whether the title may be overwritten.
     */
    private String statusText;
    /**
     * Bound playback service, set in onServiceConnected and cleared in onDestroy; null before the
     * first connection, so uses check it first.
     */
    private AudioService audioService;
    /**
     * Cache service taken from cacheConnection; the cache menu actions call it directly when set
     * and fall back to starting AudioCacheService with an intent when it is null.
     */
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private PlayerType playerType = PlayerType.STREAM;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background cache reconciliation task; onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheSyncTask;
    private CacheCallbacks cacheListener;
    /**
     * The activity's own playlist. The service may hold this same object or another one; isSame
     * decides whether both describe the same list, and several paths replace this field with the
     * service's or the manager's instance.
     */
    private Playlist playlist;
    /**
     * Item whose info is being fetched while progress dialog 3 is up; saved as a parcelable so a
     * recreated activity can restart the fetch, and cleared when a result or failure arrives.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task behind dialog 3, kept so cancelling the dialog or destroying the
     * activity can cancel it.
     */
    MetadataLoader currentTask;
    /**
     * Content of info dialog 2, kept in fields so onPrepareDialog can redraw it after recreation
     * and onSaveInstanceState can persist it; trackInfoScrollY is the description's scroll offset
     * in pixels.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Uri of a stream page whose fetch failed, written by TrackResolvedCallback.onError;
     * isNewHtmlMessage uses it to skip a second remote fetch. Volatile so a write from any thread
     * is seen by the UI thread's reads.
     */
    volatile String lastBadHtml;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the previous one.
     */
    private Toast toast = null;
    /**
     * Tint for the control buttons and time texts; applyThemeColors overwrites it from the toolbar
     * theme or the palette swatch.
     */
    private int defaultIconColor = 0xdfffffff;
    /**
     * Second tint, derived by applyThemeColors from defaultIconColor; the shuffle and repeat icons
     * switch between it and defaultIconColor according to mode.
     */
    private int activeIconColor = 0xdfffffff;
    /**
     * True between onServiceConnected and either onServiceDisconnected or the unbind in onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called and cleared in onStop after unbindService; it keeps onStart
     * from binding a second time and tells onStop whether there is a binding to release.
     */
    private boolean bindRequested = false;
    /**
     * Set and cleared by cacheConnection's callbacks.
     */
    private boolean cacheServiceBound;
    /**
     * True when the resource arrays make the playlist expandable, meaning it comes through the
     * playlist manager (load, expand, save) rather than being built in onCreate; saved with the
     * instance state.
     */
    private boolean playlistExpandable;
    /**
     * Switches for the row context menu entries; each entry is added and acted on only while its
     * flag is true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Shows the share item as an action with its own icon in the toolbar; false removes it from
     * the options menu.
     */
    private boolean shareAsAction = true;
    /**
     * Current phase of the blinking elapsed-time text; blinkTimer flips it on each tick.
     */
    private boolean textBlinkState = false;
    /**
     * Asks for track 0 to start once both the playlist and the service are available; onCreate
     * resets it to false, and refreshAdapter or onServiceConnected consumes it.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainedInstance;
    /**
     * Created while the activity is constructed on the main thread, so its posts run there;
     * showTrackInfo and dialog 3 use it to defer dialog work.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is consumed
     * once by refreshAdapter or onServiceConnected, which reset it to -1.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Content view of dialog 2, inflated in onCreateDialog and searched by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item of the options menu, or null when the menu is not built yet or has no refresh
     * item; showRefreshProgress needs it to show the progress.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a progress request made while refreshMenuItem was null; onCreateOptionsMenu replays
     * it, and the flag is saved with the instance state.
     */
    private boolean progressRequested;
    /**
     * Keeps the refresh item in the options menu; set when the playlist is expandable and saved
     * with the instance state.
     */
    private boolean refreshNeeded;
    /**
     * True while info dialog 2 should show; its OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * Views looked up lazily by their setters; onStop clears trackTitleView and seekBar so the
     * next start looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Binds the activity to AudioService; on connection it takes the service instance from the
     * LocalBinder, redraws the controls and makes the activity's and the service's playlists
     * agree.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be the app's LocalBinder; serviceRef.get() yields the AudioService
            // instance.
            audioService =
                    (AudioService) ((LocalBinder) service).serviceRef.get();
            serviceBound = true;
            // Position, duration and state can be read only once the service is known.
            refreshPlaybackUi();
            // onStop stops the blinking, so a service still paused on this playlist restarts it
            // here when the activity comes back.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist that isSame as ours wins: the activity adopts the
                // service's instance so both share one object with its current index and state. An
                // empty or missing service playlist receives ours. A non-empty but different
                // service playlist is left alone and ours is not pushed.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSame(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // The error count is reset and auto-resume turned off whenever the
                        // activity hands over or confirms the playlist, as playTrack also does.
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        AudioListAdapter adapter =
                                (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                }
                // A pending autoplay from the launch intent runs now that the service exists; an
                // explicit index takes precedence over autoPlayPending, and both are consumed.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The icons follow the stored preferences, not the service's own modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag changes; audioService still points at the old instance until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connection to AudioCacheService, switches it to the "audio_cache.dat" store and then
     * merges this activity's "Audio359010_cache.dat" into it, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService =
                    (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeCache("Audio359010_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            // The listener goes away with the connection.
            cacheListener = null;
        }
    };

    /**
     * Builds the share text for one item. With a title it reads "title (artist, album, year)",
     * listing only the non-empty tags, then the uri when hasWebUri: title "Song", artist "", album
     * "Live", year "1999" gives "Song (Live, 1999)". With no title it falls back to the uri. The
     * result is wrapped in the listening_to string, so a null item still yields that string around
     * an empty part.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                nowPlayingText = title;

                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText += " (";
                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasAlbum) {
                            nowPlayingText += ", " + album;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    }  else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }
                if (item.hasWebUri()) {
                    nowPlayingText += " " + item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Second step of a sound assignment, after write-settings access: checks
     * WRITE_EXTERNAL_STORAGE. Without it, either the rationale dialog or the system prompt
     * appears, and the result arrives in onRequestPermissionsResult under the same request code.
     * With it, the track is assigned at once.
     */
    private void saveWithPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // True when the user has denied before; the system prompt then appears only after the
            // user accepts the explanation.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String rationale = getString(R.string.file_save_permission_request);
                showConfirmDialog(rationale,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode doubles as the permission request
                                        // code, so onRequestPermissionsResult maps 1, 2 or 3 back
                                        // to the sound type.
                                        ActivityCompat.requestPermissions(Audio359010.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // The negative button or any other code drops the pending
                                        // assignment, as a cancel does below.
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        }
                );
                return;
            }
            // First-time request; control continues in onRequestPermissionsResult, which also
            // clears the pending fields.
            ActivityCompat.requestPermissions(Audio359010.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }
        // request codes 1-3 map to ringtone types 1 (ringtone), 2 (notification) and 4 (alarm)
        switch (requestCode) {
            case 1:
                setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Cleared after a direct assignment so a later permission result cannot reuse them.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Asks Audio359010_PlaylistManager to load the saved playlist file; PlaylistManagerReceiver
     * handles the manager's loaded, not-loaded and error broadcasts. Callers pass
     * DateUtils.DAY_IN_MILLIS, or 0 from onCreate when a track info dialog was showing or pending.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMs) {
        Intent actionIntent =
                new Intent("com.velvevex.sidhumoosewala.Audio359010.PlaylistManager.action.LOAD", null,
                        Audio359010.this, Audio359010_PlaylistManager.class);
        actionIntent.putExtra("com.velvevex.sidhumoosewala.PlaylistManager.extra.FILENAME",
                "Audio359010_playlist.json");
        actionIntent.putExtra("com.velvevex.sidhumoosewala.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(actionIntent);
    }

    /**
     * Fills the dialog 2 fields from a stream metadata result and shows the dialog. The work is
     * posted to uiHandler, so callers on other threads can use it. With metadata, the song title
     * goes under the item title after a blank line ("Radio" and "Song" give "Radio", two line
     * separators, "Song"), and a five-line statistics block is built; otherwise only the item
     * title shows.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // The fetch is over: the state save must stop recording it, and cancelling dialog 3 must
        // not find a task.
        pendingItem = null;
        currentTask = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Progress dialog 3 is removed before dialog 2 opens.
                    removeDialog(3);
                    String shoutcastText = "";
                    // Reference comparison with StreamInfo.empty(), which callers pass when there
                    // is no metadata.
                    if (info != null && info != StreamInfo.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSep + lineSep + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A status of 0 reads as offline, anything else as online; current and
                        // unique listeners, peak, maximum and bitrate follow, one per line.
                        shoutcastText = getString(info.status != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline) + lineSep +
                                getString(R.string.metadata_current_listeners, info.currentListeners,
                                        info.uniqueListeners) + lineSep +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSep +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + lineSep +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // Stream results carry no tags, so these three sections stay hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = shoutcastText;
                    trackInfoDescription = item.description;
                    // Dialog 2 opens scrolled to its top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtmlMessage(item.uri);
                }  // run()
            });
        } // handler != null
    }

    /**
     * The fetch for the track info dialog has ended, so a state save no longer records it and
     * cancelling the progress dialog has nothing to cancel.
     */
    private void setNewTrackSelection() {
        pendingItem = null;
        currentTask = null;
    }

    /**
     * Tags often come padded with blanks; trimmed, a blank tag is empty and its section hides.
     */
    private void prepareTrackInfoString() {
        trackInfoArtist = (trackInfoArtist != null) ? trackInfoArtist.trim() : "";
        trackInfoAlbum = (trackInfoAlbum != null) ? trackInfoAlbum.trim() : "";
        trackInfoYear = (trackInfoYear != null) ? trackInfoYear.trim() : "";
    }

    /**
     * The info dialog opens scrolled to its top.
     */
    private void positionAudio() {
        trackInfoScrollY = 0;
    }

    /**
     * SEQUENTIAL is tinted with activeIconColor, which applyThemeColors derives from
     * ThemeUtils.getSecondaryColor. SHUFFLE keeps the current drawable and takes the full
     * defaultIconColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode order) {
        ImageButton shuffleButton =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (order) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(activeIconColor,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(defaultIconColor,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                // Any other value is drawn as SEQUENTIAL.
                default:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(activeIconColor,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle order everywhere it lives: the activity's playlist, the service's
     * playlist, the icon and the "PLAYLIST_MODE" preference, then toasts message when it is
     * non-empty. Choosing SHUFFLE reshuffles the activity's list on every call that has a
     * playlist.
     */
    private void setShuffleMode(Playlist.ShuffleMode order, String message) {
        if (playlist != null) {
            playlist.shuffleMode = order;
            if (order == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = order;
            if (order == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    // The service's list is reshuffled only when hasSameOrder reports an order
                    // different from the activity's freshly shuffled list; with no activity list
                    // it is shuffled unconditionally.
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(order);
        SharedPreferences prefs =
                getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                String orderName = order.name();
                prefsEdit.putString("PLAYLIST_MODE", orderName);
                // commit writes the preference before returning, so getShuffleMode reads the new
                // value right away.
                prefsEdit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF keeps the plain repeat drawable tinted activeIconColor; ALL_TRACKS uses the same
     * drawable tinted defaultIconColor; ONE_TRACK switches to the repeat-one drawable tinted
     * defaultIconColor; other values look like OFF.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatButton =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(activeIconColor,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(
                            ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(defaultIconColor,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(defaultIconColor,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(activeIconColor,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Stores a repeat mode on the service, the activity's playlist, the icon and the "REPEAT_MODE"
     * preference, then toasts message when it is non-empty. The service gets the mode through
     * setRepeatMode, not through a playlist object.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs =
                getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                String modeName = mode.name();
                prefsEdit.putString("REPEAT_MODE", modeName);
                prefsEdit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The same listener goes to both setPositiveButton and setNegativeButton, so each handler
     * tells buttons apart by the which code, BUTTON_POSITIVE or BUTTON_NEGATIVE. cancelListener
     * handles dismissal by cancel.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Shows one of play and pause and hides the other. Playing counts only while the service holds
     * this activity's playlist, so another list playing in the background leaves the play button
     * showing.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = (playing && isPlayingCurrentPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looked up once and cached; onStop keeps this view, unlike trackTitleView and seekBar.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * True for a non-null uri that differs from the last failed one: with lastBadHtml "u1", the
     * uri "u1" gives false, and dialog 3 then shows empty metadata instead of fetching again.
     */
    private boolean isNewHtmlMessage(String uri) {
        return (uri != null &&
                !uri.equals(lastBadHtml));
    }

    /**
     * Yields "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Parent navigation is reachable only when the "material" theme check passes.
        return themeChecker.hasTheme(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio359010_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
        // DO NOTHING
    }

    /**
     * First step of a sound assignment when the app cannot yet write system settings. OK opens the
     * system write-settings screen for this package under request code 50, and onActivityResult
     * picks the stored request back up; cancel or the negative button clears it.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        String rationale = getString(R.string.write_settings_permission_request);
        showConfirmDialog(rationale,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent;
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.velvevex.sidhumoosewala"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                }
        );
    }

    /**
     * Before API 23 this access is granted at install time, so there is nothing to check.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE, as on a device with no
     * phone radio, counts as no telephony, and ringtone assignment is refused then.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Null or empty messages are ignored.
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

    /**
     * Expanding the refresh item's action view shows the progress; if the menu is not built yet,
     * the request is stored in progressRequested for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        boolean startWhenReady;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        progressRequested = startWhenReady;
    }

    /**
     * Also clears a stored request, so a later menu build does not show progress.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRequested = false;
    }

    /**
     * Sets the control bar colors. An iconColor of -1 derives defaultIconColor from the toolbar
     * theme's primary color; any other value is used as is. activeIconColor starts equal to it and
     * becomes ThemeUtils.getSecondaryColor when the toolbar theme resolves. Buttons and time texts
     * get defaultIconColor, while the shuffle and repeat icons get activeIconColor whatever their
     * mode until updateShuffleIcon and updateRepeatIcon run.
     */
    private void applyThemeColors(int iconColor) {
        if (iconColor == -1) {
            int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                defaultIconColor =
                        ThemeUtils.getPrimaryColor(ThemeUtils.getThemeColor(this, themeRes));
            }
        } else {
            defaultIconColor = iconColor;
        }
        activeIconColor = defaultIconColor;
        int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            activeIconColor =
                    ThemeUtils.getSecondaryColor(ThemeUtils.getThemeColor(this, themeRes), defaultIconColor);
        }

        ImageView playButton =
                (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(defaultIconColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton =
                (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(defaultIconColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView =
                (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(defaultIconColor);
        }

        TextView currentTimeView =
                (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(defaultIconColor);
        }

        ImageView prevButton =
                (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(defaultIconColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton =
                (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(defaultIconColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleButton =
                (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(activeIconColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatButton =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(activeIconColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView =
                (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(defaultIconColor);
        }
    }

    /**
     * Checks the preconditions and sends the assignment to SetRingtoneService: external storage
     * mounted, a playlist, a valid index, not a live stream, and, for TYPE_RINGTONE alone, a
     * device with telephony. A failed check ends with a long toast instead. The service receives
     * the item, the playlist folder and the sound type.
     */
    private void setAsRingtone(int itemIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem =
                        (playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null);
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(Audio359010.this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony()) {
                        if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(Audio359010.this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    Intent ringtoneIntent = new Intent(Audio359010.this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.velvevex.sidhumoosewala.SetRingtoneService.AUDIO_ITEM", audioItem);
                    ringtoneIntent.putExtra("com.velvevex.sidhumoosewala.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    ringtoneIntent.putExtra("com.velvevex.sidhumoosewala.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(ringtoneIntent);

                } else {
                    Toast.makeText(Audio359010.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio359010.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio359010.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps RingtoneManager TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM to display names; other
     * types throw IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameResId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                nameResId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameResId);
    }

    /**
     * Starts track index through the service. The index is used both as a playlist index and as an
     * adapter position, so an index the adapter cannot resolve stops here. Without audioService
     * nothing is sent. If the service is not bound yet, it is bound with the same intent and the
     * UI refresh waits for onServiceConnected.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            // The selection moves even if no play intent is sent afterwards.
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter playlistAdapter =
                (AudioListAdapter) recyclerView.getAdapter();
        final AudioItem audioItem =
                (playlistAdapter != null ?
                        playlistAdapter.getItem(index) : null);
        if (audioItem == null) {
            return;
        }
        if (audioService != null) {
            // The service gets the activity's playlist before the play intent, so the index refers
            // to this list.
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoResume(false);
            Intent audioIntent = new Intent(audioService.getPlayAction(),
                    null, Audio359010.this, audioService.getClass());
            audioIntent.putExtra("com.velvevex.sidhumoosewala.extra.TRACK_INDEX", index);
            startService(audioIntent);
            // Dropping the cached title view lets refreshPlaybackUi rewrite the title from the
            // service's now-playing text once the service is prepared.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(audioIntent,
                        audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Creates the adapter on the first call, with this activity as row click and context menu
     * listener, and swaps the playlist in on later calls. It then scrolls to the "listIndex"
     * position saved by savePlaybackState and runs a pending autoplay when the service is stopped,
     * or paused on another playlist; in any other state, such as playing or paused on this same
     * list, the request is cleared without playing.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio359010));
        } else {
            AudioListAdapter adapter =
                    (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Per-activity preferences from getPreferences, separate from the shared mode file.
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        // Without a playlist or a service the autoplay request stays pending for
        // onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean isCurrent = (playlist.isSame(audioService.getPlaylist()));
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrent)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending){
                boolean isCurrent = (playlist.isSame(audioService.getPlaylist()));
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrent)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * The preference is read first. The playlist and service fallbacks apply only without
     * preferences, and the stored default is SEQUENTIAL. A stored name that is not a ShuffleMode
     * constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs =
                getModePreferences();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }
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

    /**
     * Same lookup as getShuffleMode, with the "REPEAT_MODE" key and a stored default of OFF; a
     * stored name that is not a RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode =
                null;
        SharedPreferences prefs =
                getModePreferences();
        if (prefs != null) {
            String modeName =
                    prefs.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name());
            repeatMode =
                    Playlist.RepeatMode.valueOf(modeName);
        }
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

    /**
     * Saves the list position and playback state to per-activity preferences: the first fully
     * visible row (0 when none is, since NO_POSITION is -1), and with a playlist its player state
     * name and current index. Nothing is saved before layoutManager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEdit = prefs.edit();
                if (prefsEdit != null) {
                    prefsEdit.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        String stateName = playlist.playerState.name();
                        prefsEdit.putString("playerState", stateName);
                        int currentTrack = playlist.getCurrentIndex();
                        prefsEdit.putInt("currentTrack", currentTrack);
                    }
                    prefsEdit.commit();
                }
            }
        }
    }

    /**
     * A named file, so shuffle and repeat are shared by all code that opens
     * "com.velvevex.sidhumoosewala.AudioActivity", not kept per activity.
     */
    private SharedPreferences getModePreferences() {
        return getSharedPreferences("com.velvevex.sidhumoosewala.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * True when the service holds a playlist isSame as the activity's, whatever its player state.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.isSame(audioService.getPlaylist()));
    }

    /**
     * Looks the seek bar up again and redraws the controls from the service. For this activity's
     * playlist it enables seeking and, when the service is prepared, sets the maximum to the
     * duration, shows position and duration (0:00 when either is -1), and starts the one-second
     * progress updater while playing. Otherwise it disables and zeroes the bar, shows "no track",
     * stops blinking and redraws the list.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is rewritten only when no title view is cached, no status is set,
                    // or the status is the "no track" text, so a title set by broadcasts survives.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String timeText = "0:00";
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        timeText = TimeFormat.format(progress);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(timeText);
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        timeText = TimeFormat.format(duration);
                    } else {
                        timeText = "0:00";
                    }
                    setTotalTime(timeText);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Each call installs a fresh listener; only user drags act, seeking the service
                // only while it plays this playlist but updating the elapsed text either way.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress,
                                                          boolean fromUser) {
                                if (fromUser && audioService != null) {
                                    if (isPlayingCurrentPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    String timeText = TimeFormat.format(progress);
                                    setCurrentTime(timeText);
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
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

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
    }

    /**
     * Saves the activity's playlist to "Audio359010_playlist.json" through the manager service.
     * The playlist travels through the manager's static setLoadedPlaylist slot, filled before the
     * SAVE intent is sent, not through an intent extra.
     */
    private void savePlaylist() {
        Intent actionIntent =
                new Intent("com.velvevex.sidhumoosewala.Audio359010.PlaylistManager.action.SAVE", null,
                        Audio359010.this, Audio359010_PlaylistManager.class);
        actionIntent.putExtra("com.velvevex.sidhumoosewala.PlaylistManager.extra.FILENAME",
                "Audio359010_playlist.json");
        Audio359010_PlaylistManager.setLoadedPlaylist(playlist);
        startService(actionIntent);
    }

    /**
     * Rebuilds the playlist from resource arrays through the manager service. A skeleton playlist
     * with path, update mode, current shuffle and repeat modes and owner class goes into the
     * manager's static slot; the intent names the four track arrays and the JSON file and asks for
     * a save after expanding; the refresh progress shows until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent actionIntent =
                new Intent("com.velvevex.sidhumoosewala.Audio359010.PlaylistManager.action.EXPAND", null,
                        getApplicationContext(), Audio359010_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio359010/playlist_826981_702461_359010";
        expander.updateMode =
                Playlist.UpdateMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio359010_PlaylistManager.setLoadedPlaylist(expander.build());
        actionIntent.putExtra("com.velvevex.sidhumoosewala.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio359010_track_files);
        actionIntent.putExtra("com.velvevex.sidhumoosewala.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio359010_track_titles);
        actionIntent.putExtra("com.velvevex.sidhumoosewala.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio359010_track_descriptions);
        actionIntent.putExtra("com.velvevex.sidhumoosewala.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio359010_track_types);
        actionIntent.putExtra("com.velvevex.sidhumoosewala.PlaylistManager.extra.FILENAME",
                "Audio359010_playlist.json");
        actionIntent.putExtra("com.velvevex.sidhumoosewala.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(actionIntent);
        showRefreshProgress();
    }

    /**
     * Stops the blink and leaves the elapsed time visible.
     */
    private void stopBlinking() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Each tick shows or hides the elapsed time text according to textBlinkState and then flips
     * it; the paused state starts the timer and stopBlinking stops it.
     */
    private PeriodicTimer blinkTimer = new PeriodicTimer(
            new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(
                                (textBlinkState ? View.VISIBLE : View.INVISIBLE));
                        textBlinkState = !textBlinkState;
                    }
                }
            });

    /**
     * Copies the service position to the seek bar and elapsed text, then posts itself again after
     * 1000 ms while the service is playing, so the updates end once playback stops or pauses. A
     * position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    String timeText = "0:00";
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);

                        timeText = TimeFormat.format(progress);
                        setCurrentTime(timeText);
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * statusText is recorded even when the view is missing, so the title still reaches the saved
     * state.
     */
    private void setTrackTitle(String titleText) {
        statusText = titleText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    /**
     * Builds the screen in a fixed order: control bar and listeners, list, restored dialog and
     * title state, launch extras, then the playlist, whose source depends on whether the manager
     * is already busy. Volume stream, ads and colors come last; binding waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager =
                LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio359010_activity_title);

        ViewStub controlsView =
                (ViewStub) findViewById(R.id.music_controls);
        if (controlsView != null) {
            // With NO_ID the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            controlsView.setLayoutResource(R.layout.music_controls);
            controlsView.setInflatedId(ViewStub.NO_ID);
            View inflated = controlsView.inflate();
            // A failed inflation hides the stub.
            if (inflated == null) {
                controlsView.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells the RecyclerView that item changes do not change its own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the resource id as not looked up yet.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getNameResId(this);
        }

        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            showingTrackInfo =
                    savedInstanceState.getBoolean("ShowingTrackInfo");
            // A dialog that was showing or a fetch that was in progress makes the playlist load
            // below use a maximum age of 0.
            trackInfoPending = showingTrackInfo;
            // The key "LastBad7Html" matches the one onSaveInstanceState writes.
            lastBadHtml =
                    savedInstanceState.getString("LastBad7Html");
            pendingItem =
                    savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle =
                    savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum =
                    savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist =
                    savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear =
                    savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                    savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                    savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Restores the title text before any service is bound.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressRequested =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launching intent asks for no autoplay.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is idle, the playlist either comes from the manager (expandable arrays,
        // answered later by a broadcast) or is built here from the four resource arrays and shown
        // at once. When it is busy, as after recreation while a load runs, the activity waits for
        // its broadcast, recomputing the flags only on a fresh start and showing progress if an
        // expansion runs.
        if (!Audio359010_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio359010_track_types,
                    R.array.Audio359010_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Example: a plain start passes DateUtils.DAY_IN_MILLIS, while a recreation with
                // dialog 2 open passes 0.
                long maxAgeMs =
                        (!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
                loadPlaylistWithMaxAge(maxAgeMs);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio359010/playlist_826981_702461_359010";
                expander = expander
                        .fromResources(this,
                                R.array.Audio359010_track_files,
                                R.array.Audio359010_track_titles,
                                R.array.Audio359010_track_descriptions,
                                R.array.Audio359010_track_types);
                expander.updateMode =
                        Playlist.UpdateMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio359010_track_types,
                        R.array.Audio359010_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio359010_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, adContentLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 derives the colors from the toolbar theme; onToolbarSwatchReady can apply palette
        // colors later.
        applyThemeColors(-1);
    }

    /**
     * Loads the banner again when the base class reports its delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adContentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, adContentLayout);
    }

    /**
     * Builds the options menu: share becomes a toolbar action with an icon or disappears, and
     * refresh stays only when refreshNeeded, in which case a progress request stored before the
     * menu existed is replayed now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareAsAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRequested) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * access was granted, the stored assignment continues with the storage check in
     * saveWithPermission; otherwise it is dropped. Every code also goes to the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    saveWithPermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes whenever the menu
     * is prepared; OFF and any unlisted mode check repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem shuffleItem = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int repeatId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatItem = repeatMenu.findItem(repeatId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles options items. Refresh saves the list position and starts an expansion; shuffle
     * items change the mode but report unhandled; repeat items need a playlist; stop sends the
     * stop action; share builds text from the service's now-playing text and web uri, else from
     * the playlist's current item, else from the app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int itemId = item.getItemId();

        Playlist.RepeatMode mode;
        Playlist.ShuffleMode order;

        switch (itemId) {
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                Audio359010.getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.shuffle_mode_off:
                order = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(order, null);
                // handled stays false, so super.onOptionsItemSelected runs too.
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                order = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(order, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent audioIntent =
                            new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                    startService(audioIntent);
                }
                break;

            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    // The "no track" placeholder is not shared.
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem =
                            audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasWebUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // A current index of -1 means no track is selected, so this branch is skipped
                    // then.
                    shareText = getNowPlayingText(playlist.getCurrentItem());
                }
                // The last fallback names the app.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AppInfo.getName(this, appNameResId));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;

            default:
                handled = false;
                break;
        }// switch (itemId)

        if (handled) return true;

        return super.onOptionsItemSelected(item);
    }

    /**
     * Dialog 2 shows track info from the trackInfo fields, and its OK and cancel clear
     * showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel stops
     * currentTask and drops pendingItem; the fetch itself starts in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                // Without a running task, cancelling just dismisses the dialog.
                                if (currentTask != null) {
                                    currentTask.cancel(true);
                                    currentTask = null;
                                    pendingItem = null;
                                    removeDialog(3);
                                }
                            }
                        });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Dialog 2: fills the title, falling back to track_has_no_title, and for artist, album, year,
     * statistics and description shows heading, divider and text only when the text is non-empty.
     * Dialog 3: starts the fetch for pendingItem. onPrepareDialog runs whenever the dialog is
     * shown, including when the framework restores managed dialog 3 after recreation, so a
     * restored pendingItem restarts its fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {

                        TextView titleText =
                                (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleText != null) {
                            String text = (trackInfoTitle != null &&
                                    trackInfoTitle.length() > 0 ?
                                    trackInfoTitle :
                                    getString(R.string.track_has_no_title));
                            titleText.setText(text);
                        }

                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
                        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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

                        View icyHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View icyLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView icyText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (icyHeading != null) {
                                icyHeading.setVisibility(View.VISIBLE);
                            }
                            if (icyLine != null) {
                                icyLine.setVisibility(View.VISIBLE);
                            }
                            if (icyText != null) {
                                icyText.setText(trackInfoShoutcast);
                                icyText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (icyHeading != null) {
                                icyHeading.setVisibility(View.GONE);
                            }
                            if (icyLine != null) {
                                icyLine.setVisibility(View.GONE);
                            }
                            if (icyText != null) {
                                icyText.setVisibility(View.GONE);
                            }
                        }

                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setText(trackInfoDescription);
                                descriptionText.setVisibility(View.VISIBLE);

                                // restore the saved scroll position once the view is laid out
                                final ScrollView scrollView =
                                        (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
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
                        }
                    }
                }
                break;
            case 3:
                if (pendingItem != null) {
                    // Live streams query their remote page with RemoteInfoTask unless their uri
                    // already failed, in which case the dialog shows empty metadata at once.
                    if (pendingItem.type.isLiveStream()) {
                        if (isNewHtmlMessage(pendingItem.uri)) {
                            final AudioItem item = pendingItem;
                            RemoteInfoTask remoteInfoTask =
                                    new RemoteInfoTask(new TrackResolvedCallback(this, item));
                            currentTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(pendingItem, StreamInfo.empty());
                        }

                    } else {
                        // Other items use a tag reader: AssetInfoTask on an asset file descriptor
                        // or HttpInfoTask on the uri, both reporting through TrackInfoLoaded,
                        // NoTrackInfo or TrackInfoFailed, while callback receives stream metadata.
                        final AudioItem item = pendingItem;
                        MetadataLoader.IMetadataAvailable callback =
                                new MetadataLoader.IMetadataAvailable() {
                                    public void onMetadataAvailable(StreamInfo stationInfo) {
                                        showTrackInfo(item, stationInfo);
                                    }
                                };
                        if (pendingItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            assetInfoTask.setTrackInfoCallbacks(new TrackInfoLoaded(this, item), new NoTrackInfo(this, item), new TrackInfoFailed(this));
                            currentTask = assetInfoTask;
                            AssetFileDescriptor afd = null;
                            try {
                                String path = pendingItem.uri;
                                // The asset path gets the playlist folder in front: folder "music"
                                // and uri "a.mp3" open "music/a.mp3". A null or empty folder, or no
                                // playlist yet after recreation, leaves the uri as it is.
                                String folder = (playlist != null) ? playlist.folder : null;
                                if (folder != null && !("".equals(folder))) {
                                    path = folder + "/" + path;
                                }
                                afd = getAssets().openFd(path);
                                assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                // An asset that cannot be opened shows the dialog with empty
                                // metadata; the removal and the display are posted, so they run
                                // after this preparation ends.
                                e.printStackTrace();
                                currentTask = null;
                                pendingItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(3);
                                            showTrackInfo(item, StreamInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            HttpInfoTask infoTask = new HttpInfoTask(callback);
                            infoTask.setTrackInfoCallbacks(new TrackInfoLoaded(this, item), new NoTrackInfo(this, item), new TrackInfoFailed(this));
                            currentTask = infoTask;
                            infoTask.execute(new String[]{pendingItem.uri});
                        }
                    }
                } else {
                    // No pending item, for example when a fetch finished before recreation, so the
                    // empty progress dialog is removed after it shows.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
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
     * Completes a storage permission prompt from saveWithPermission: request codes 1, 2 and 3
     * assign a ringtone, notification or alarm sound when the first result is granted, and do
     * nothing when it is denied or empty. Other codes go to the base class. The pending fields are
     * cleared after the switch in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * The list position and playback state are saved whenever the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainedInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a recreation for a configuration change; onPause clears the flag.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog, title and refresh state that onCreate reads back. The description scroll
     * offset is read from the live view and saved only while dialog 2 shows; otherwise the key is
     * absent and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // pendingItem is saved only while a fetch is in progress; onCreate treats its presence as
        // a pending dialog.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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

        outState.putBoolean("StartProgressWhenActionReady", progressRequested);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * For an expandable playlist, refreshes ads and repeats the manager step the stored status
     * points to: EXPANDED starts another expansion and SAVED a load with a one-day maximum age;
     * other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refreshAds();
            PlaylistStatus status = Audio359010_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * A bgColor of -1 leaves the control bar background alone; the icon colors are reapplied
     * either way, and -1 derives them from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int iconColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(iconColor);
    }

    /**
     * Binds the playback service with the START action and player type 0, registers the three
     * local receivers that are not yet registered, and redraws the controls; onStop releases the
     * binding and the receivers.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // Binding is requested only when the activity is neither bound nor waiting on a bind, so a
        // bind made by playTrack is not repeated.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent =
                    new Intent("com.velvevex.sidhumoosewala.audio.action.START", null, Audio359010.this,
                            AudioService.class);
            startIntent.putExtra("com.velvevex.sidhumoosewala.extra.PLAYER_TYPE", 0);
            bindService(startIntent,
                    audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Service broadcasts go to AudioServiceReceiver: state, now-playing text, position, track
        // change and error.
        final IntentFilter audioFilter =
                new IntentFilter("com.velvevex.sidhumoosewala.broadcast.STATE_CHANGED");
        audioFilter.addAction("com.velvevex.sidhumoosewala.broadcast.NOW_PLAYING_TEXT_CHANGED");
        audioFilter.addAction("com.velvevex.sidhumoosewala.broadcast.POSITION_CHANGED");
        audioFilter.addAction("com.velvevex.sidhumoosewala.broadcast.TRACK_CHANGED");
        audioFilter.addAction("com.velvevex.sidhumoosewala.broadcast.ERROR");
        audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
        if (audioReceiver == null) {
            audioReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(
                    audioReceiver, audioFilter);
        }

        final IntentFilter ringtoneFilter =
                new IntentFilter("com.velvevex.sidhumoosewala.SetRingtoneService.RINGTONE_SET");
        ringtoneFilter.addAction("com.velvevex.sidhumoosewala.SetRingtoneService.ERROR");
        ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
        if (ringtoneReceiver == null) {
            ringtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(
                    ringtoneReceiver, ringtoneFilter);
        }

        final IntentFilter playlistFilter =
                new IntentFilter("com.velvevex.sidhumoosewala.Audio359010.PlaylistManager.broadcast.PLAYLIST_LOADED");
        playlistFilter.addAction("com.velvevex.sidhumoosewala.Audio359010.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        playlistFilter.addAction("com.velvevex.sidhumoosewala.Audio359010.PlaylistManager.broadcast.PLAYLIST_SAVED");
        playlistFilter.addAction("com.velvevex.sidhumoosewala.Audio359010.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        playlistFilter.addAction("com.velvevex.sidhumoosewala.Audio359010.PlaylistManager.broadcast.ERROR");
        playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
        if (playlistReceiver == null) {
            playlistReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(
                    playlistReceiver, playlistFilter);
        }

        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels
     * cache reconciliation, unbinds the service, unregisters the receivers and drops cached views
     * so the next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio359010_PlaylistManager.isSavingOrExpanding(Audio359010.this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (bindRequested) {
            unbindService(audioConnection);
            // serviceBound is cleared here because onServiceDisconnected is not called for an
            // unbind.
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Lets the next refreshPlaybackUi rewrite the title from the service.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
        // onServiceConnected starts the blinking again after the next start.
        stopBlinking();
    }

    /**
     * Cancels the running metadata task and drops the pending item and the service reference
     * before the base class tears down.
     */
    @Override
    protected void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play pushes the activity's playlist to the service and plays the
     * playlist's current index, or 0 without a playlist. Previous and next go to the service only
     * while it plays this playlist; otherwise they only move the selection in the activity's
     * playlist and redraw the list. Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS, OFF, each with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v == null) return;
        int id = v.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                Intent audioIntent =
                        new Intent(audioService.getPlayAction(), null,
                                Audio359010.this, audioService.getClass());
                int trackIndex = 0;
                if (playlist != null) {
                    // getCurrentIndex can be -1 when nothing is selected, and that value is sent
                    // as it is.
                    trackIndex = playlist.getCurrentIndex();
                }
                audioIntent.putExtra("com.velvevex.sidhumoosewala.extra.TRACK_INDEX", trackIndex);
                audioIntent.putExtra("com.velvevex.sidhumoosewala.extra.PLAYER_TYPE", 0);
                startService(audioIntent);

                Audio359010.getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
               Intent audioIntent =
                    new Intent(audioService.getPauseAction(), null,
                            Audio359010.this, audioService.getClass());
               startService(audioIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
               Intent audioIntent =
                    new Intent(audioService.getStopAction(), null,
                            Audio359010.this, audioService.getClass());
               startService(audioIntent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
               Intent audioIntent =
                    new Intent(audioService.getPrevAction(), null,
                        Audio359010.this, audioService.getClass());
               startService(audioIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio359010.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
               Intent audioIntent =
                    new Intent(audioService.getNextAction(), null,
                        Audio359010.this, audioService.getClass());
               startService(audioIntent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio359010.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode order = getShuffleMode();
            if (order == Playlist.ShuffleMode.SEQUENTIAL) {
                order = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(order, getString(R.string.audio_shuffle_is_on));
            } else {
                order = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(order, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
            }
        }

    }

    /**
     * Ignores negative positions such as RecyclerView.NO_POSITION and plays the tapped row.
     */
    @Override
    public void onItemClick(final int position) {
        if (position < 0) return;
        playTrack(position);

        Audio359010.getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu. The group id names the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id carries the row position, which
     * onContextItemSelected reads back. An invalid position gives an empty menu, and the ringtone
     * entry also needs telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6,
                        position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
                if (hasTelephony()) {
                    menu.add(1,
                            position, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(2,
                        position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3,
                        position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4,
                        position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches a context action by group id, with the item id as playlist position. Groups 1 to
     * 3 start a sound assignment, first through write-settings access when it is missing; 6 opens
     * the progress dialog that fetches track info; 11 to 19 are cache and playback actions; 4
     * shares. Recognised groups return true; unknown groups and an item id of -1 go to the base
     * class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // Showing dialog 3 triggers the fetch in onPrepareDialog.
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            saveWithPermission(1,
                                    itemId);
                        } else {
                            requestWriteSettingsPermission(1,
                                    itemId);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            saveWithPermission(2,
                                    itemId);
                        } else {
                            requestWriteSettingsPermission(2,
                                    itemId);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            saveWithPermission(3,
                                    itemId);
                        } else {
                            requestWriteSettingsPermission(3,
                                    itemId);
                        }
                    }
                    break;
                // Downloads the track with autoplay: the cache service gets a PendingIntent that
                // starts AudioService with the PLAY action for this index, carrying the playlist
                // id, the manager's action prefix, the title and a second PendingIntent that
                // starts the manager's load of the saved playlist file.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioItem.isCacheable()) {
                                if (!audioItem.type.isLiveStream()) {
                                    // Each PendingIntent gets its own request code from
                                    // AndromoIdGenerator, so an existing PendingIntent with an equal
                                    // intent is not reused for a different track.
                                    int id = AndromoIdGenerator.nextId();
                                    Playlist theList = playlist;
                                    String title = audioItem.title;
                                    Intent playNextIntent =
                                            new Intent("com.velvevex.sidhumoosewala.audio.action.PLAY", null, this,
                                                    AudioService.class);
                                    playNextIntent.putExtra("com.velvevex.sidhumoosewala.extra.TRACK_INDEX", itemId);
                                    playNextIntent.putExtra("com.velvevex.sidhumoosewala.extra.PLAYER_TYPE", 0);
                                    if (theList != null) {
                                        playNextIntent.putExtra("com.velvevex.sidhumoosewala.extra.PLAYLIST_ID",
                                                theList.id);
                                    }
                                    playNextIntent.putExtra(
                                            "com.velvevex.sidhumoosewala.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio359010_PlaylistManager.getActionPrefix());
                                    if (title != null && !(title.isEmpty())) {
                                        playNextIntent.putExtra("com.velvevex.sidhumoosewala.extra.TITLE", title);
                                    }
                                    Intent loadIntent =
                                            Audio359010_PlaylistManager.createLoadIntent(
                                                    this, "Audio359010_playlist.json");
                                    // The load PendingIntent gets its own fresh request code too.
                                    PendingIntent loadPending =
                                            PendingIntent.getService(this, AndromoIdGenerator.nextId(), loadIntent, 0);
                                    playNextIntent.putExtra("com.velvevex.sidhumoosewala.extra.PLAYLIST_LOAD_INTENT",
                                            loadPending);

                                    PendingIntent pendingIntent =
                                            PendingIntent.getService(this, id, playNextIntent, 0);
                                    // A null PendingIntent ends the action with an error toast and
                                    // no download.
                                    if (pendingIntent == null) {
                                        Toast.makeText(this,
                                                R.string.error_unable_to_start_audio_service,
                                                Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                    // A bound cache service is called directly; otherwise
                                    // AudioCacheService is started with an equivalent DOWNLOAD
                                    // intent.
                                    if (audioCacheService != null) {
                                        audioCacheService.download(
                                                audioItem.uri, false, true, pendingIntent);
                                    } else {
                                        Intent cacheIntent =
                                                new Intent("com.velvevex.sidhumoosewala.AudioCache.action.DOWNLOAD",
                                                        null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.velvevex.sidhumoosewala.extra.FROM_URI",
                                                audioItem.uri);
                                        cacheIntent.putExtra("com.velvevex.sidhumoosewala.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra("com.velvevex.sidhumoosewala.extra.AUTOPLAY_INTENT",
                                                pendingIntent);
                                        startService(cacheIntent);
                                    }

                                    Audio359010.getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                }
                            }

                        }
                    }
                    break;
                // Queues a download without autoplay, by direct call or by intent.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioItem.isCacheable()) {
                                if (!audioItem.type.isLiveStream()) {
                                    if (audioCacheService != null) {
                                        audioCacheService.enqueueDownload(audioItem.uri);
                                    } else {
                                        Intent cacheIntent =
                                                new Intent("com.velvevex.sidhumoosewala.AudioCache.action.DOWNLOAD",
                                                        null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.velvevex.sidhumoosewala.extra.FROM_URI",
                                                audioItem.uri);
                                        cacheIntent.putExtra("com.velvevex.sidhumoosewala.extra.AUTOPLAY", false);
                                        startService(cacheIntent);
                                    }
                                }
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Both groups play the row.
                case 14:
                case 15:
                    playTrack(itemId);
                    Audio359010.getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause here, and stop below, act only when the row is the current track of
                    // the playlist the service holds.
                    if (audioService != null && playlist != null) {
                        boolean isActive = (playlist.isSame(audioService.getPlaylist()));
                        isActive = (isActive && playlist.isCurrentIndex(itemId));
                        if (isActive) {
                            audioService.errorCount = 0;
                            audioService.setAutoResume(false);
                            Intent audioIntent =
                                    new Intent(audioService.getPauseAction(), null,
                                            Audio359010.this, audioService.getClass());
                            startService(audioIntent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean isActive = (playlist.isSame(audioService.getPlaylist()));
                        isActive = (isActive && playlist.isCurrentIndex(itemId));
                        if (isActive) {
                            audioService.errorCount = 0;
                            audioService.setAutoResume(false);
                            Intent audioIntent =
                                    new Intent(audioService.getStopAction(), null,
                                            Audio359010.this, audioService.getClass());
                            startService(audioIntent);
                        }
                    }
                    break;
                case 18:
                    // Restarts from zero: for the current track the service seeks to 0 and the
                    // cached progress is reset; for another row only the cached progress is reset;
                    // the list redraws when something changed.
                    if (audioService != null && playlist != null) {
                        boolean refreshUi = false;
                        boolean isActive = (playlist.isSame(audioService.getPlaylist()));
                        isActive = (isActive && playlist.isCurrentIndex(itemId));
                        if (isActive) {
                            audioService.errorCount = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            refreshUi = true;
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(itemId), 0);
                                refreshUi = true;
                            }
                        }
                        if (refreshUi) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Deletes the cached copy, by direct call or with a DELETE intent.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent cacheIntent =
                                        new Intent("com.velvevex.sidhumoosewala.AudioCache.action.DELETE", null,
                                                getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.velvevex.sidhumoosewala.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                case 4:
                    // Shares the row's now-playing text; a missing item or playlist gives an error
                    // toast and no share.
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String shareText = getNowPlayingText(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            AppInfo.getName(this, appNameResId));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(Audio359010.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio359010.this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                        return true;
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.velvevex.sidhumoosewala.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.velvevex.sidhumoosewala.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED install the manager's playlist with
     * the stored modes, reconcile it with the service's playlist, redraw the adapter and icons,
     * and hand it to the service when the service had none or the same list; LOADED also saves and
     * refreshes the controls. NOT_LOADED starts an expansion, and an ERROR carrying
     * ERROR_EXPANDING hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.velvevex.sidhumoosewala.Audio359010.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares against the old
                // playlist.
                boolean isActive = (audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSame(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio359010_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    Playlist newPlaylist = playlist;
                    if (audioService != null && newPlaylist != null) {
                        boolean useNewPlaylist = true;
                        Playlist musicServiceList = audioService.getPlaylist();
                        if (musicServiceList != null) {
                            Playlist.checkState();
                            // A service list that does not match but isSame as the new one is
                            // replaced by the new one with the service's track kept selected; one
                            // that is not the same list stays with the service, which is not given
                            // the new list.
                            if (!musicServiceList.matches(playlist)) {
                                if (musicServiceList.isSame(newPlaylist)) {
                                    // keep the service's current track selected in the new playlist
                                    int trackPos = musicServiceList.getCurrentIndex();
                                    // Example: the service list's index should point at the
                                    // playing item; if it is -1 or points at something else, the
                                    // playing item is searched in the new list by item, then by
                                    // uri, so finding it at 5 selects 5. Not finding it leaves the
                                    // new list's index as it is.
                                    if (trackPos == -1 ||
                                            !AudioItem.areSame(musicServiceList.getItem(trackPos),
                                                    audioService.getCurrentItem())) {
                                        AudioItem curItem = audioService.getCurrentItem();
                                        if (curItem != null) {
                                            trackPos = newPlaylist.indexOf(curItem);
                                            if (trackPos == -1) {
                                                trackPos = newPlaylist.indexOfUri(curItem.uri);
                                            }
                                        } else {
                                            trackPos = -1;
                                        }
                                    }
                                    if (newPlaylist.isValidIndex(trackPos)) {
                                        newPlaylist.setCurrentIndex(trackPos);
                                    }
                                } else {
                                    useNewPlaylist = false;
                                }
                            }
                            if (useNewPlaylist) {
                                // The new list takes over the service's player state.
                                newPlaylist.playerState = audioService.getPlayerState();
                            }
                        }
                        if (useNewPlaylist) {
                            audioService
                                    .setPlaylist(newPlaylist);
                            audioService.errorCount = 0;
                        }
                    } // if audioService != null
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A freshly loaded list is written back to the file at once.
                    savePlaylist();
                    // isActive reflects the service's playlist before the swap.
                    if (isActive) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    refreshPlaybackUi();
                    // Resumes the pause blink if the service is paused on this playlist.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.velvevex.sidhumoosewala.Audio359010.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.velvevex.sidhumoosewala.Audio359010.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same reconciliation as PLAYLIST_LOADED; the expansion request already asked the
                // manager to save, so no savePlaylist call follows.
                boolean isActive = (audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSame(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio359010_PlaylistManager.getLoadedPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    Playlist newPlaylist = playlist;
                    if (audioService != null && newPlaylist != null) {
                        boolean useNewPlaylist = true;
                        Playlist musicServiceList = audioService.getPlaylist();
                        if (musicServiceList != null) {
                            Playlist.checkState();
                            if (!musicServiceList.matches(playlist)) {
                                if (musicServiceList.isSame(newPlaylist)) {
                                    // keep the service's current track selected in the new playlist
                                    int trackPos = musicServiceList.getCurrentIndex();
                                    if (trackPos == -1 ||
                                            !AudioItem.areSame(musicServiceList.getItem(trackPos),
                                                    audioService.getCurrentItem())) {
                                        AudioItem curItem = audioService.getCurrentItem();
                                        if (curItem != null) {
                                            trackPos = newPlaylist.indexOf(curItem);
                                            if (trackPos == -1) {
                                                trackPos = newPlaylist.indexOfUri(curItem.uri);
                                            }
                                        } else {
                                            trackPos = -1;
                                        }
                                    }
                                    if (newPlaylist.isValidIndex(trackPos)) {
                                        newPlaylist.setCurrentIndex(trackPos);
                                    }
                                } else {
                                    useNewPlaylist = false;
                                }
                            }
                            if (useNewPlaylist) {
                                newPlaylist.playerState = audioService.getPlayerState();
                            }
                        }
                        if (useNewPlaylist) {
                            audioService
                                    .setPlaylist(newPlaylist);
                            audioService.errorCount = 0;
                        }
                    }
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isActive) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                // The refresh progress hides even when the manager returned no playlist.
                hideRefreshProgress();
            } else if ("com.velvevex.sidhumoosewala.Audio359010.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.velvevex.sidhumoosewala.Audio359010.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status =
                        intent.getStringExtra("com.velvevex.sidhumoosewala.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a name that is not a PlaylistStatus constant.
                    PlaylistStatus errorValue = PlaylistStatus.valueOf(status);
                    switch (errorValue) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles cache records with files on disk and with the service's player state for each
     * playlist track, off the main thread. It returns true when any record changed, and
     * onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio359010 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean result = false;
            Playlist list = activity.playlist;
            if (list != null && activity.audioCacheService != null) {
                // Storage availability and connectivity are read once per run.
                boolean storageAvailable = ConnectivityChecker.isStorageAvailable();
                boolean online = ConnectivityChecker.canDownloadNow();
                if (activity.audioService != null) {
                    // With the service on another list, the state updates at the end are skipped
                    // for every track.
                    boolean isCurrent = activity.playlist.isSame(activity.audioService.getPlaylist());
                    AudioItem audioItem =
                            (isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int trackCount = activity.playlist.size();
                    String uri;
                    boolean isPlaying;
                    for (int n = 0; n < trackCount; n++) {
                        // Cancellation is checked before each track, so a cancel from onStop ends
                        // the loop at the next track.
                        if (isCancelled()) break;
                        AudioItem item = activity.playlist.getItem(n);
                        if (item != null) {
                            uri = item.uri;
                            isPlaying = item.isSameAs(audioItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A record flagged downloaded whose file does not exist, or whose
                                // storage is unavailable, is marked not ready.
                                if (cacheItem.downloaded) {
                                    boolean fileReadable = false;
                                    if (storageAvailable && activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        String path = activity.audioCacheService.getCachePath(cacheItem.fileName);
                                        File file = new File(path);
                                        fileReadable = file.exists();
                                    }
                                    if (!fileReadable) {
                                        activity.audioCacheService.setReady(uri, false);
                                        result = true;
                                    }
                                } else {
                                    // A record in the DOWNLOADED state without the downloaded flag
                                    // becomes ready if its file exists and drops to NONE if not;
                                    // either way the list needs a redraw.
                                    if (cacheItem.state == CacheItem.Status.DOWNLOADED) {
                                        boolean fileReadable = false;
                                        if (storageAvailable && activity.audioCacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0) {
                                            String path = activity.audioCacheService.getCachePath(cacheItem.fileName);
                                            File file = new File(path);
                                            fileReadable = file.exists();
                                        }
                                        if (fileReadable) {
                                            activity.audioCacheService.setReady(uri, true);
                                        } else {
                                            activity.audioCacheService.setStatus(uri,
                                                    CacheItem.Status.NONE);
                                        }
                                        result = true;
                                    }
                                }
                                CacheItem.Status status = cacheItem.state;
                                // Queued downloads are queued again while a download is possible
                                // now.
                                if (online && status == CacheItem.Status.QUEUED) {
                                    if (item.isCacheable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.audioCacheService.enqueueDownload(item.uri);
                                        }
                                    }
                                } else if (status == CacheItem.Status.PLAYING
                                        || status == CacheItem.Status.STREAMING) {
                                    // PLAYING or STREAMING marks become STOPPED unless the record
                                    // is the service's current item on this playlist.
                                    if (!isCurrent || !isPlaying) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                        result = true;
                                    }
                                }

                            }
                            // The current item gets STREAMING or PLAYING from the service while it
                            // plays, and PAUSED while it is paused.
                            if (isCurrent && isPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.Status.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.Status.PLAYING);
                                    }
                                    result = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri,
                                            CacheItem.Status.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run.
                    int trackCount = activity.playlist.size();
                    for (int n = 0; n < trackCount; n++) {
                        if (isCancelled()) break;
                        AudioItem item = activity.playlist.getItem(n);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean fileReadable = false;
                                    if (storageAvailable && activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        String path = activity.audioCacheService.getCachePath(cacheItem.fileName);
                                        File file = new File(path);
                                        fileReadable = file.exists();
                                    }
                                    if (!fileReadable) {
                                        activity.audioCacheService.setReady(uri, false);
                                        result = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.Status.DOWNLOADED) {
                                        boolean fileReadable = false;
                                        if (storageAvailable && activity.audioCacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0) {
                                            String path = activity.audioCacheService.getCachePath(cacheItem.fileName);
                                            File file = new File(path);
                                            fileReadable = file.exists();
                                        }
                                        if (fileReadable) {
                                            activity.audioCacheService.setReady(uri, true);
                                        } else {
                                            activity.audioCacheService.setStatus(uri,
                                                    CacheItem.Status.NONE);
                                        }
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(Object result) {
            // A cancelled run, a false result or a missing list view skips the redraw.
            Boolean success = (Boolean) result;
            if (isCancelled() || !success || activity.recyclerView == null) return;
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Updates the controls from service broadcasts, and drops every broadcast while the service
     * holds a different playlist. State changes set buttons, blinking, seek bar and title and then
     * redraw the list; position and now-playing text update their views; track changes are
     * ignored; errors replace the title with the message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            boolean isPlaying = isPlayingCurrentPlaylist();
            if (!isPlaying) {
                return;
            }
            if ("com.velvevex.sidhumoosewala.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.velvevex.sidhumoosewala.extra.STATE");
                intent.getIntExtra("com.velvevex.sidhumoosewala.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name.
                AudioService.PlayerState playerState =
                        AudioService.PlayerState.valueOf(state);
                switch (playerState) {
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);

                        stopBlinking();

                        // A stopped service blanks the title unless it already shows "no track".
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);

                        stopBlinking();
                        break;

                    // Paused makes the elapsed time blink until the next state change stops it.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Preparing counts as playing for the buttons, so pause shows while the
                        // track loads.
                        updatePlayPauseButtons(true);

                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    default:
                        break;
                } // switch (playerState)

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.velvevex.sidhumoosewala.broadcast.POSITION_CHANGED".equals(action)) {
                // Without a cached seek bar the position broadcast is dropped.
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.velvevex.sidhumoosewala.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormat.format(seekPos));
                }
                return;
            }

            if ("com.velvevex.sidhumoosewala.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText =
                        intent.getStringExtra("com.velvevex.sidhumoosewala.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    // A non-empty title from a stopped service is blanked unless the title already
                    // shows "no track"; an empty text becomes "no track".
                    if (audioService != null &&
                            audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
                            statusText != null &&
                            !(statusText.equals(getString(R.string.no_track)))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
                return;
            }

            if ("com.velvevex.sidhumoosewala.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }

            if ("com.velvevex.sidhumoosewala.broadcast.ERROR".equals(action)) {
                String error =
                        intent.getStringExtra("com.velvevex.sidhumoosewala.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
                return;
            }
        } // onReceive
    }

    /**
     * Receives RemoteInfoTask's outcome for a live stream: a result opens the info dialog, and two
     * error codes record the uri as a bad page. It holds a strong reference to the activity.
     */
    static final class TrackResolvedCallback
        implements MetadataLoader.DownloadCallback
    {
        private final Audio359010 outer;
        private final AudioItem item;

        TrackResolvedCallback(Audio359010 audio, AudioItem item)
        {
            super();
            this.outer = audio;
            this.item = item;
        }

        @Override
        public final void onResolved(StreamInfo info)
        {
            outer.showTrackInfo(item, info);
        }

        @Override
        public final void onError(String uri, int code)
        {
            // Only ERROR_BAD_PAGE and ERROR_NOT_FETCHED record the uri. Any other code returns and
            // leaves lastBadHtml unchanged.
            if (code != RemoteInfoTask.ERROR_BAD_PAGE)
            {
                if (code != RemoteInfoTask.ERROR_NOT_FETCHED)
                    return;
            }
            outer.lastBadHtml = uri;
        }
    }

    /**
     * Handles tags read from a file: removes progress dialog 3, clears the pending fetch, fills
     * the info fields from the tags (blank when there are none), trims them and opens dialog 2 at
     * its top. Example: artist " A " shows as "A", and a year of only blanks hides its section.
     */
    static final class TrackInfoLoaded
        implements TrackInfoCallback
    {
        private final Audio359010 outer;
        private final AudioItem item;

        TrackInfoLoaded(Audio359010 audio, AudioItem item)
        {
            super();
            this.outer = audio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo)
        {
            outer.removeDialog(3);
            outer.setNewTrackSelection();
            outer.trackInfoTitle = item.title;
            if (trackInfo != null)
            {
                outer.trackInfoArtist = trackInfo.artist;
                outer.trackInfoAlbum = trackInfo.album;
                outer.trackInfoYear = trackInfo.year;
            }
            else
            {
                outer.trackInfoArtist = "";
                outer.trackInfoAlbum = "";
                outer.trackInfoYear = "";
            }
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            outer.prepareTrackInfoString();
            outer.showingTrackInfo = true;
            outer.positionAudio();
            outer.showDialog(2);
        }
    }

    /**
     * Used when a file has no tags: dialog 2 opens with the item's title and description only.
     */
    static final class NoTrackInfo
        implements Runnable
    {
        private final Audio359010 outer;
        private final AudioItem item;

        NoTrackInfo(Audio359010 audio, AudioItem item)
        {
            super();
            this.outer = audio;
            this.item = item;
        }

        @Override
        public final void run()
        {
            outer.removeDialog(3);
            outer.setNewTrackSelection();
            outer.positionAudio();
            outer.trackInfoTitle = item.title;
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            outer.prepareTrackInfoString();
            outer.showingTrackInfo = true;
            outer.showDialog(2);
        }
    }

    /**
     * Used when reading tags fails: the progress dialog goes away and a long toast reports it.
     */
    static final class TrackInfoFailed
        implements Runnable
    {
        private final Audio359010 outer;

        TrackInfoFailed(Audio359010 audio)
        {
            super();
            this.outer = audio;
        }

        @Override
        public final void run()
        {
            outer.removeDialog(3);
            // Dialog 3 is removed first so the toast is not hidden behind it.
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
