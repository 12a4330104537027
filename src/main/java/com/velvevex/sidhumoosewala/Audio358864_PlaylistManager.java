/*
 * An IntentService that loads, expands and saves a playlist on its worker thread. It reports each
 * outcome as a local broadcast and stores its status in SharedPreferences, so other components can
 * query it through readStatus. The loaded or expanded playlist is kept in a static field, so it
 * outlives the service instance. EXPAND and SAVE operate on whatever LOAD or setCurrentPlaylist
 * last left there. CANCEL is handled on the main thread in onStartCommand: it flips a flag and
 * cancels the loader or expander the worker thread may be using, which is why those fields are
 * volatile.
 */
package com.velvevex.sidhumoosewala;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio358864_PlaylistManager extends IntentService {
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread in
	 * onHandleIntent.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static so the playlist survives the service stopping itself once its queue is empty.
	 */
	private static Playlist currentPlaylist;
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Holds the last value passed to updateStatus; the STATUS extra of broadcasts is read from it.
	 */
	private volatile PlaylistStatus status;

	public Audio358864_PlaylistManager() {
		super("Audio358864_PlaylistManager");
		this.status = PlaylistStatus.UNKNOWN;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.velvevex.sidhumoosewala.Audio358864.PlaylistManager.action.LOAD".equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.velvevex.sidhumoosewala.PlaylistManager.extra.FILENAME");
				// The age limit defaults to one day when the extra is absent. createLoadIntent
				// passes 0, which disables the age check in loadPlaylist.
				long maxAge = intent.getLongExtra("com.velvevex.sidhumoosewala.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					// The status is set before broadcasting because broadcastError copies the
					// current status into the intent.
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
				// Cancellation is checked after loading returns and overrides the result, so a
				// playlist that finished loading is discarded if CANCEL arrived meanwhile.
				if (this.cancelled || (this.playlistStore != null && this.playlistStore.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (loadedPlaylist != null) {
					Intent loadedIntent = new Intent();
					loadedIntent.setAction("com.velvevex.sidhumoosewala.Audio358864.PlaylistManager.broadcast.PLAYLIST_LOADED");
					loadedIntent.addCategory("android.intent.category.DEFAULT");
					// currentPlaylist changes only on a successful load.
					currentPlaylist = loadedPlaylist;
					loadedIntent.putExtra("com.velvevex.sidhumoosewala.PlaylistManager.extra.FILENAME", filename);
					loadedIntent.putExtra("com.velvevex.sidhumoosewala.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
					this.broadcastManager.sendBroadcast(loadedIntent);
				} else {
					// This branch covers STALE, NOT_FOUND and ERROR_LOADING. It also covers a
					// loader that reported failure, in which case status is still LOADING.
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction("com.velvevex.sidhumoosewala.Audio358864.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					notLoadedIntent.addCategory("android.intent.category.DEFAULT");
					notLoadedIntent.putExtra("com.velvevex.sidhumoosewala.PlaylistManager.extra.STATUS", this.status.name());
					notLoadedIntent.putExtra("com.velvevex.sidhumoosewala.PlaylistManager.extra.FILENAME", filename);
					this.broadcastManager.sendBroadcast(notLoadedIntent);
				}
			} else if ("com.velvevex.sidhumoosewala.Audio358864.PlaylistManager.action.EXPAND".equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlist.id;
				int filesResId = intent.getIntExtra("com.velvevex.sidhumoosewala.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.velvevex.sidhumoosewala.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.velvevex.sidhumoosewala.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.velvevex.sidhumoosewala.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.velvevex.sidhumoosewala.PlaylistManager.extra.FILENAME");
				// Saving needs both the flag and a non-empty filename. A missing filename is null,
				// which passes this check, and savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.velvevex.sidhumoosewala.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				Playlist expandedPlaylist;
				if (this.cancelled) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					expandedPlaylist = null;
				} else {
					Resources resources = getResources();
					if (resources != null) {
						// Kept in a field so onStartCommand and onDestroy can cancel it from the
						// main thread while expand runs here.
						this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (this.playlistExpander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							Playlist.PlaylistExpander expander = this.playlistExpander;
							// id and title go through the constructor; the remaining metadata is
							// copied from the current playlist.
							expander.description = playlist.description;
							expander.owner = playlist.owner;
							expander.coverArt = playlist.coverArt;
							expander.created = playlist.created;
							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						} else {
							expandedPlaylist = null;
						}
					} else {
						expandedPlaylist = null;
					}
				}
				// A cancel that arrives during expand is detected here, after expand returns.
				if (this.playlistExpander == null || !this.playlistExpander.isCancelled()) {
					if (expandedPlaylist != null) {
						updateStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the playlist before the broadcast goes out, so
						// receivers reacting to it find the service already updated.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						Intent expandedIntent = new Intent();
						expandedIntent.setAction("com.velvevex.sidhumoosewala.Audio358864.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						expandedIntent.addCategory("android.intent.category.DEFAULT");
						currentPlaylist = expandedPlaylist;
						expandedIntent.putExtra("com.velvevex.sidhumoosewala.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						this.broadcastManager.sendBroadcast(expandedIntent);
						// The save runs after the EXPANDED broadcast, so receivers see the
						// expansion before any save status.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ("com.velvevex.sidhumoosewala.Audio358864.PlaylistManager.action.SAVE".equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				// SAVE writes the static current playlist; a null playlist ends in ERROR_SAVING
				// inside savePlaylist.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.velvevex.sidhumoosewala.PlaylistManager.extra.FILENAME"));
			} else if ("com.velvevex.sidhumoosewala.Audio358864.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Returns a playlist only when the stored copy is fresh enough. maxAge 0 or below accepts any
	 * age. Otherwise the age must lie in 0..maxAge. Example: with a one-day limit, a copy saved
	 * two days ago yields STALE and null.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		PlaylistStatus playlistStatus = null;
		this.playlistStore = new Playlist.PlaylistLoader();
		if (this.playlistStore != null) {
			try {
				// The time is taken before loading, so time spent reading the file does not count
				// toward the age.
				long currentTimeMillis = System.currentTimeMillis();
				this.playlistStore.load(this, filename);
				if (this.playlistStore.isCancelled() || this.playlistStore.hasFailed()) {
					return null;
				}
				long age = currentTimeMillis - this.playlistStore.timestamp;
				if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
					playlist = this.playlistStore.getPlaylist(this);
					updateStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else {
					updateStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException e) {
				playlistStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				playlistStatus = PlaylistStatus.ERROR_LOADING;
			}
			// Exception statuses are applied here, after the try; success paths already set theirs
			// inside it.
			if (playlistStatus != null) {
				updateStatus(playlistStatus);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		updateStatus(PlaylistStatus.SAVING);
		// The saving loader replaces playlistStore. onDestroy skips cancelling it while the status
		// is SAVING.
		this.playlistStore = new Playlist.PlaylistLoader(playlist);
		if (this.playlistStore != null) {
			try {
				this.playlistStore.save(this, filename);
				updateStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("com.velvevex.sidhumoosewala.Audio358864.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory("android.intent.category.DEFAULT");
				intent.putExtra("com.velvevex.sidhumoosewala.PlaylistManager.extra.FILENAME", filename);
				this.broadcastManager.sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Reads the status field, so callers update status first; null arguments simply omit their
	 * extras.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.velvevex.sidhumoosewala.Audio358864.PlaylistManager.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.velvevex.sidhumoosewala.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			intent.putExtra("com.velvevex.sidhumoosewala.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.velvevex.sidhumoosewala.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.broadcastManager.sendBroadcast(intent);
	}

	private void updateStatus(PlaylistStatus playlistStatus) {
		this.status = playlistStatus;
		SharedPreferences sharedPreferences = getSharedPreferences("com.velvevex.sidhumoosewala.Audio358864.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor edit = sharedPreferences.edit();
			if (edit != null) {
				edit.putString("STATUS", playlistStatus.name());
				// commit writes synchronously, so a readStatus call made right after sees the new
				// value.
				edit.commit();
			}
		}
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.velvevex.sidhumoosewala.Audio358864.PlaylistManager.action.LOAD", null, context, Audio358864_PlaylistManager.class);
		intent.putExtra("com.velvevex.sidhumoosewala.PlaylistManager.extra.FILENAME", filename);
		// 0 turns off the freshness check, so any stored copy is accepted.
		intent.putExtra("com.velvevex.sidhumoosewala.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	public static String getActionPrefix() {
		return "com.velvevex.sidhumoosewala.Audio358864.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.velvevex.sidhumoosewala.Audio358864.PlaylistManager", Context.MODE_PRIVATE);
		// Returns UNKNOWN when the service has never written a status.
		return (sharedPreferences == null || !sharedPreferences.contains("STATUS")) ? playlistStatus : PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onHandleIntent runs queued intents one at a time. A CANCEL handled there would wait
		// behind the very load or expand it should stop, so it is acted on here instead.
		if (intent != null && "com.velvevex.sidhumoosewala.Audio358864.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			this.cancelled = true;
			if (this.playlistStore != null) {
				this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.playlistExpander != null) {
				this.playlistExpander.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A loader that is still pending or running is cancelled unless a save is in progress, so
		// a write is not cut off by shutdown.
		if (this.status != PlaylistStatus.SAVING && this.playlistStore != null && (this.playlistStore.isPending() || this.playlistStore.isRunning())) {
			this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
			this.playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned here because onCreate runs before any onHandleIntent call, and every broadcast
		// uses it.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
}
