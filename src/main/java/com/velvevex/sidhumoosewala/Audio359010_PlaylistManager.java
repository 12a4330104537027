package com.velvevex.sidhumoosewala;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService, so LOAD, EXPAND and SAVE run one at a time on a single worker thread, in the
 * order they were queued. Results go out as local broadcasts. The status is kept in shared
 * preferences so other components can read it through the static getters.
 */
public class Audio359010_PlaylistManager extends IntentService {
    /**
     * This is the in-memory copy of the last status written by setStatus(). broadcastError() and
     * the not-loaded broadcast report this value, so setStatus() must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * A Broadcaster instance.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Instance field containing the state of the most recent load operation.
     */
    private volatile Playlist.PlaylistLoader loader;


    /**
     * Name of the shared preferences file.
     */
    static final String SHARED_PREF_NAME = "com.velvevex.sidhumoosewala.Audio359010.PlaylistManager";

    /**
     * Shared preference key for current playlist loading status.
     */
    static final String SHARED_PREF_KEY_STATUS = "STATUS";

    /**
     * Intent used to indicate a currently-loaded playlist has been saved.
     */
    static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    /**
     * An action to cancel an ongoing load and/or expand operation.
     */
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * Field containing the state of the most recent expand operation.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Indicates whether the load/expand/save operations should be cancelled.
     */
    private volatile boolean cancelled;

    /**
     * An action to load a playlist.
     */
    private static final String ACTION_LOAD =
            getActionPrefix() + "action.LOAD";

    /**
     * Intent used to indicate a playlist has been loaded and is ready for use.
     */
    static final String BROADCAST_PLAYLIST_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";

    /**
     * An action to expand a loaded playlist.
     */
    private static final String ACTION_EXPAND =
            getActionPrefix() + "action.EXPAND";

    /**
     * Constant used for identifying files_res_id in intent data.
     */
    private static final String EXTRA_FILES_RES_ID =
            "com.velvevex.sidhumoosewala.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Constant used for identifying titles_res_id in intent data.
     */
    private static final String EXTRA_TITLES_RES_ID =
            "com.velvevex.sidhumoosewala.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Constant used for identifying descriptions_res_id in intent data.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.velvevex.sidhumoosewala.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Constant used for identifying track_types_res_id in intent data.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.velvevex.sidhumoosewala.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Intent used to indicate a playlist has been expanded and is ready for use.
     */
    static final String BROADCAST_PLAYLIST_EXPANDED =
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    /**
     * An action to save a currently-loaded playlist.
     */
    private static final String ACTION_SAVE =
            getActionPrefix() + "action.SAVE";




    /**
     * Key for maximum age (in ms) param for loading playlist.
     */
    private static final String EXTRA_MAX_AGE_MS =
            "com.velvevex.sidhumoosewala.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Use 24 hours as default age above which to treat a saved playlist as stale.
     */
    private static final long MAX_AGE_MILLISECS_DEFAULT = 24 * 60 * 60 * 1000;

    /**
     * Intent used to indicate a playlist could not be loaded, and specifying an
     * error status and filename in the extra fields.
     */
    static final String BROADCAST_PLAYLIST_NOT_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcast intent used to indicate some kind of error has occurred, and specifying the
     * status and filename/playlist ID in the extra fields.
     */
    static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * Key for status param.
     */
    private static final String EXTRA_STATUS =
            "com.velvevex.sidhumoosewala.PlaylistManager.extra.STATUS";

    /**
     * Key for playlist filename param.
     */
    private static final String EXTRA_FILENAME =
            "com.velvevex.sidhumoosewala.PlaylistManager.extra.FILENAME";

    /**
     * Key for ID param used for identifying a playlist.
     */
    private static final String EXTRA_PLAYLIST_ID =
            "com.velvevex.sidhumoosewala.PlaylistManager.extra.PLAYLIST_ID";




    /**
     * Key for saveAfterExpanding flag param.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.velvevex.sidhumoosewala.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Current loaded playlist.
     */
    private static Playlist loadedPlaylist;

    public Audio359010_PlaylistManager() {
        super(Audio359010_PlaylistManager.class.getSimpleName());
    }

    /**
     * Convenience method for creating a new intent to load the specified playlist.
     * @param ctxt the application context.
     * @param filename name of the file containing the playlist data.
     * @return a new intent with appropriate params set for loading the specified playlist.
     */
    static Intent createLoadIntent(final Context ctxt, final String filename) {
        final Intent intent = new Intent(Audio359010_PlaylistManager.ACTION_LOAD, null, ctxt,
                Audio359010_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 turns off the staleness check in loadPlaylist(). Intents built
        // without this extra fall back to the 24-hour default instead.
        intent.putExtra(EXTRA_MAX_AGE_MS, 0L);
        return intent;
    }

    /**
     * Loads a Playlist from the named file.
     * @param filename name of file from which the Playlist will be loaded.
     * @param maxAgeMillis the maximum age of a saved playlist file; older files are
     * treated as stale.
     * @return the loaded Playlist, or null if none was loaded.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        // Stored in the field before loading starts, so a cancel arriving on the main thread can
        // mark this loader CANCELLED while load() runs.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;

        if (loader != null) {
            try {
                // The time is taken before load(), so the age is measured from the start of the
                // load and the time spent reading does not count.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // If the loader was cancelled or failed without throwing, null is returned and the
                // status is left as the caller set it.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long age = now - loader.timestamp;
                    // A timestamp in the future (age < 0) also counts as stale. For example, with
                    // the default 86,400,000 ms, a file saved 90,000,000 ms ago is STALE, and one
                    // saved 1,000 ms ago is read.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        // The saved file is older than allowed, so mark it as stale.
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // Hand the loaded playlist to the AudioService.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * setStatus persists the current status of the playlist in a private shared
     * preference.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        // The field is set first so this process sees the new value at once. commit() writes
        // synchronously, so getStatus() elsewhere sees it once this returns.
        status = newStatus;
        final SharedPreferences sharedPref = getSharedPreferences(SHARED_PREF_NAME,
                MODE_PRIVATE);
        if (sharedPref != null) {
            final SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(SHARED_PREF_KEY_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * broadcastError sends a broadcast with error details in extra fields.
     * @param filename the (optional) name of the playlist file.
     * @param playlistId the (optional) id of the playlist.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(Audio359010_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio359010_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(Audio359010_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(Audio359010_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Accessor for currently-loaded playlist.
     * @return the Playlist that's currently loaded, or null if none is loaded.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Gets the prefix used for action and broadcast names.
     * @return the action prefix for this service.
     */
    public static String getActionPrefix() {
        // The static constants call this during class initialization. It must therefore not depend
        // on any static field, which may not be set yet.
        return "com.velvevex.sidhumoosewala.Audio359010.PlaylistManager.";
    }

    /**
     * Sets the currently-loaded playlist.
     * @param newPlaylist the new playlist to be stored.
     */
    static void setLoadedPlaylist(final Playlist newPlaylist) {
        loadedPlaylist = newPlaylist;
    }

    /**
     * getStatus retrieves the current status of the playlist, as stored in a private
     * shared preference.
     * @return the current status of the playlist.
     */
    static PlaylistStatus getStatus(final ContextWrapper ctxt) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPref = ctxt.getSharedPreferences(SHARED_PREF_NAME,
                MODE_PRIVATE);
        // The stored string is passed to valueOf(), which throws if it is not the name of a
        // current PlaylistStatus constant.
        if (sharedPref != null && sharedPref.contains(SHARED_PREF_KEY_STATUS)) {
            result = PlaylistStatus.valueOf(sharedPref.getString(SHARED_PREF_KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * isLoadingOrExpanding determines whether the current playlist is in the
     * middle of loading, or is being expanded.
     * @return true if the playlist is currently being loaded or expanded; false
     * otherwise.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper ctxt) {
        final PlaylistStatus status = getStatus(ctxt);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * isExpanding determines whether the current playlist is being expanded.
     * @return true if the playlist is being expanded; false otherwise.
     */
    static boolean isExpanding(final ContextWrapper ctxt) {
        final PlaylistStatus status = getStatus(ctxt);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * isSavingOrExpanding determines whether the current playlist is in the
     * middle of saving, or is being expanded.
     * @return true if the playlist is currently being saved or expanded; false
     * otherwise.
     */
    static boolean isSavingOrExpanding(final ContextWrapper ctxt) {
        final PlaylistStatus status = getStatus(ctxt);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Cancel is handled here on the main thread because onHandleIntent() would only see it
        // after the current load or expand finished on the single worker thread.
        if (intent != null && Audio359010_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            // Set state of any currently running loaders and/or expanders to CANCELLED
            // so they terminate early.
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }

            // The cancel intent is still passed to super below and queued. onHandleIntent()
            // ignores it.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is not cancelled, so a save in progress can finish.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    // Mark the loader as being CANCELLED so it will terminate itself as soon
                    // as it can cleanly.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Audio359010_PlaylistManager.ACTION_LOAD.equals(action)) {
                // Load the playlist synchronously in this background thread.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MS,
                        MAX_AGE_MILLISECS_DEFAULT);
                // A null or empty filename gives ERROR_LOADING. In that case broadcastError()
                // omits the filename extra if it is null.
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // All three are checked because a cancel can arrive while loading. It may set
                    // the flag, mark the loader, or cancel a running expander.
                    if (!cancelled && (loader == null || !loader.isCancelled()) &&
                            (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            final Intent msg = new Intent();
                            msg.setAction(Audio359010_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                            msg.addCategory(Intent.CATEGORY_DEFAULT);
                            // loadedPlaylist is replaced only when the load succeeded and was
                            // not cancelled.
                            loadedPlaylist = playlist;
                            msg.putExtra(Audio359010_PlaylistManager.EXTRA_FILENAME, filename);
                            msg.putExtra(Audio359010_PlaylistManager.EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            broadcaster.sendBroadcast(msg);
                        } else {
                            // No playlist was loaded; report the current status.
                            final Intent msg = new Intent();
                            msg.setAction(Audio359010_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                            msg.addCategory(Intent.CATEGORY_DEFAULT);
                            // This carries the status left by loadPlaylist(), such as STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            msg.putExtra(Audio359010_PlaylistManager.EXTRA_STATUS, status.name());
                            msg.putExtra(Audio359010_PlaylistManager.EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(msg);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (Audio359010_PlaylistManager.ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static is read once into a local, so a concurrent setLoadedPlaylist() cannot
                // change which playlist is expanded.
                final Playlist loadedPlaylistCopy = Audio359010_PlaylistManager.loadedPlaylist;
                if (loadedPlaylistCopy != null) {
                    final String savePlaylistId = loadedPlaylistCopy.id;

                    // Each of the four resource ids defaults to 0. Each must name a string array,
                    // because getStringArray() throws Resources.NotFoundException for an id that
                    // does not exist.
                    final int filesResId = intent.getIntExtra(Audio359010_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(Audio359010_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(
                            Audio359010_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(
                            Audio359010_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(
                            Audio359010_PlaylistManager.EXTRA_FILENAME);
                    // An empty filename turns off saving. A null filename passes this test, and
                    // savePlaylist() then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
                            Audio359010_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, savePlaylistId);
                    } else {
                        final Resources res = getResources();
                        if (res != null) {
                            // Stored in the field so onStartCommand() and onDestroy() can cancel
                            // it while expand() runs.
                            expander = new Playlist.PlaylistExpander(loadedPlaylistCopy.id,
                                    loadedPlaylistCopy.description);
                            if (expander != null) {
                                final String[] blockFiles = res.getStringArray(filesResId);
                                final String[] blockHumanReadableTitles = res.getStringArray(titlesResId);
                                final String[] blockDescriptions = res.getStringArray(
                                        descriptionsResId);
                                final String[] blockTrackTypes = res.getStringArray(trackTypesResId);

                                expander.description = loadedPlaylistCopy.description;
                                expander.owner = loadedPlaylistCopy.owner;
                                expander.coverArt = loadedPlaylistCopy.coverArt;
                                expander.created = loadedPlaylistCopy.created;

                                expandedPlaylist = expander.expand(
                                        blockFiles, blockHumanReadableTitles, blockDescriptions,
                                        blockTrackTypes).build();
                            }
                        }
                    }

                    // If the expander was cancelled in the meantime, don't replace the
                    // current playlist reference.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, savePlaylistId);
                    } else {
                        if (expandedPlaylist != null) {
                            // EXPANDED is written before the optional save. That save then moves
                            // the status on to SAVED or ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            final Intent msg = new Intent();
                            msg.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            msg.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = expandedPlaylist;
                            msg.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(msg);
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, savePlaylistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (Audio359010_PlaylistManager.ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // This is null if nothing has been loaded, and savePlaylist() then reports
                // ERROR_SAVING.
                final Playlist playlist = Audio359010_PlaylistManager.loadedPlaylist;
                final String filename = intent.getStringExtra(
                        Audio359010_PlaylistManager.EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (Audio359010_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    /**
     * Persists a Playlist object to a file.
     * @param playlist the Playlist to be saved.
     * @param filename the path and name of the file to which it will be saved.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist, a null filename or an empty filename all end in ERROR_SAVING with an
        // error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the loader field, so a cancel during the save targets this loader.
            // onDestroy() leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent msg = new Intent();
                    msg.setAction(BROADCAST_PLAYLIST_SAVED);
                    msg.addCategory(Intent.CATEGORY_DEFAULT);
                    msg.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(msg);
                } catch (final IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

}
