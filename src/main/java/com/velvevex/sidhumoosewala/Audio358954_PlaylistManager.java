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

/**
 * Loads, expands and saves playlists on a worker thread.
 * 
 * Callers communicate with Audio358954_PlaylistManager via Intents and receive the results as local broadcasts.
 * The status of the most recent action is also kept in shared preferences so that other threads can read it.
 */

public class Audio358954_PlaylistManager extends IntentService
{
	// intent broadcast manager for sending broadcasts:
	private LocalBroadcastManager broadcastManager;
	
	// the playlist that is presently loaded:
	private static Playlist loadedPlaylist = null;

	// The playlist io object for load new playlists or saving the loaded playlist:
	private volatile Playlist.PlaylistLoader playlistIo;

	// The playlist expander object for expanding placeholder playlists:
	private volatile Playlist.PlaylistExpander expander;

	// set to true when a request is received asking for the process to be canceled:
	private volatile boolean cancelRequested;
	
	// status of the most recently requested action:
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * The name passed to super names the IntentService worker thread; intents are handled one at a
	 * time on it, in arrival order.
	 */
	public Audio358954_PlaylistManager()
	{
		// create worker thread:
		super("Audio358954_PlaylistManager");
	}

	/**
	 * A static method so the static final action and broadcast names below can use it during class
	 * initialisation. Extras use a different prefix, so the two must not be assumed to match.
	 */
	public static String getPackagePrefix()
	{
		return "com.velvevex.sidhumoosewala.Audio358954.PlaylistManager.";
	}
	
	/**
	 * readStatus and setStatus must use this same preferences file and the "STATUS" key, or
	 * readers fall back to UNKNOWN.
	 */
	static final String PREFS_NAME = "com.velvevex.sidhumoosewala.Audio358954.PlaylistManager";
	
	public static final String ACTION_LOAD = getPackagePrefix() + "action.LOAD";
	public static final String ACTION_EXPAND = getPackagePrefix() + "action.EXPAND";
	public static final String ACTION_SAVE = getPackagePrefix() + "action.SAVE";
	public static final String ACTION_CANCEL = getPackagePrefix() + "action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = 			getPackagePrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = 		getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = 		getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = 			getPackagePrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = 					getPackagePrefix() + "broadcast.ERROR";
	
	public static final String EXTRA_FILENAME = 					"com.velvevex.sidhumoosewala.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = 					"com.velvevex.sidhumoosewala.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = 						"com.velvevex.sidhumoosewala.PlaylistManager.extra.STATUS";

	public static final String EXTRA_FILES_RES_ID = 				"com.velvevex.sidhumoosewala.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = 				"com.velvevex.sidhumoosewala.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = 			"com.velvevex.sidhumoosewala.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = 			"com.velvevex.sidhumoosewala.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =  		"com.velvevex.sidhumoosewala.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = 			"com.velvevex.sidhumoosewala.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Returns an intent to load the playlist with the given filename.
	 * 
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		// The explicit component sends the intent to this service even though the action string is
		// custom.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio358954_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist. Without this extra, a load
		// defaults to one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Reads the status of the PlaylistManager service per the most recently-set value in preferences. 
	 * Unlike the status field, this function may be used by other threads to read the status safely.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS"))
		{
			// valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
			// constant, so renaming a constant breaks values already stored.
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static void setLoadedPlaylist(Playlist playlist)
	{
		// A static field, so the playlist outlives this service instance for as long as the
		// process lives.
		loadedPlaylist = playlist;
	}
	
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}
	
	/**
	 * Return true if the PlaylistManager service is in the process of expanding a playlist.
	 * This method may be called by other threads.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Return true if the PlaylistManager service is in the process of loading/expanding a playlist.
	 * This method may be called by other threads.
	 */
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Return true if the PlaylistManager service is in the process of expanding or saving a playlist.
	 * While the saving state itself does not require a progress dialog, the fact that it follows an expanding
	 * action makes it more straightforward to just use a progress dialog. (Otherwise information would have to 
	 * be sent about the service state to any non-restartable activities.)
	 * This method may be called by other threads.
	 */
	static boolean isBusy(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		// SAVING and EXPANDING count as busy, but LOADING does not.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Must be set before any intent is handled, because every broadcast goes through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
    @Override
    public void onDestroy()
    {
		// if there is a copy operation in progress, and it's not saving, then tell it to stop:
		if (status != PlaylistStatus.SAVING && playlistIo != null && (playlistIo.isPending() || playlistIo.isRunning()))
		{
			// A save is never interrupted here, so a write that has started runs to the end.
			playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		// if there is an expand operation in progress, then tell it to stop:
		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}

    	super.onDestroy();
    }
    
	@Override
	// Called by startService(). Do NOT call directly.
	// Called asynchronously and sequentially on the worker thread, after onStartCommand has handled
	// any cancel request.
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
		{	// not currently using sticky, so a null intent shouldn't happen
			return;
		}
		
		// dispatch the intent based on the action:
		if (ACTION_LOAD.equals(intent.getAction()))
		{
			// Set before validation so other threads see LOADING as soon as work begins.
			setStatus(PlaylistStatus.LOADING);
			
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);	// defaults to one day

			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// load the playlist:
			Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

			// if the loading process had been previously canceled, or it was just canceled:
			if (cancelRequested || (playlistIo != null && playlistIo.isCancelled()) || (expander != null && expander.isCancelled()))
			{
				// Cancellation wins even if a playlist was read. cancelRequested is only ever set
				// in this class, never cleared, so every later load on this instance also reports
				// cancelled.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
	
			if (loadedPlaylist != null)
			{	// playlist loaded successfully, so broadcast a notification of that:
				Intent doneIntent = new Intent();
				doneIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	            doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The local variable shadows the static field, so "this." is what updates the
				// shared loaded playlist.
				this.loadedPlaylist = loadedPlaylist;
	            doneIntent.putExtra(EXTRA_FILENAME, filename);
	            doneIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
	            broadcastManager.sendBroadcast(doneIntent);
			}
			else
			{	// playlist loading failed for some reason
				Intent notLoadedIntent = new Intent();
				notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            // Here status is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if the reader
	            // failed without an exception. Receivers use it to tell these cases apart.
	            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
	            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
	            broadcastManager.sendBroadcast(notLoadedIntent);
			}
		}
		else if (ACTION_EXPAND.equals(intent.getAction()))
		{
			setStatus(PlaylistStatus.EXPANDING);
			if (loadedPlaylist == null)
			{	// there is no playlist to expand
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			Playlist playlist = null;
			// The id is kept so later cancel and error broadcasts can still name the playlist.
			String playlistId = loadedPlaylist.id;
			
			// get extras for the expand action:
	    	int trackFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	    	// All four resource IDs are needed. A missing one defaults to 0, which is never a
	    	// valid resource ID, so getStringArray throws Resources.NotFoundException.
	    	int trackTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	    	int trackDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	    	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	    	String saveAsFilename = intent.getStringExtra(EXTRA_FILENAME);
	    	// An empty filename turns saving off. A null filename still passes this check, and
	    	// savePlaylist then reports ERROR_SAVING.
	    	boolean saveAfterExpanding = !"".equals(saveAsFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,  false);

	    	if (cancelRequested)
	    	{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, loadedPlaylist.id);
	    	}
	    	else if (loadedPlaylist != null)
	    	{
		    	// get string arrays of file names and track descriptions from the resource IDs
		    	Resources res = getResources();
		    	if (res != null)
		    	{
		    		// instantiate and configure playlist expander to expand tracks to play (e.g. files):
		    		expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
		    		if (expander != null)
		    		{
				    	// get arrays of file names and track descriptions from the resource IDs:
				    	String[] trackFiles = res.getStringArray(trackFilesResId);
				    	String[] trackTitles = res.getStringArray(trackTitlesResId);
				    	String[] trackDescriptions = res.getStringArray(trackDescriptionsResId);
				    	String[] trackTypes = res.getStringArray(trackTypesResId);
				    	
		    			// The expander takes the path and type settings of the loaded playlist, so
		    			// expanded entries resolve the same way.
		    			expander.description = loadedPlaylist.description;
		    			expander.owner = loadedPlaylist.owner;
		    			expander.coverArt = loadedPlaylist.coverArt;
		        		expander.created = loadedPlaylist.created;

			    		// expand the loaded playlist to add tracks to play (e.g. files) derived from the supplied titles:
				    	playlist = expander.expand(trackFiles, trackTitles, trackDescriptions, trackTypes).build();
		    		}
		    	}
	    	}
	    	
			// Checked before the result, because a cancelled expander may still have returned a
			// playlist.
			if (expander != null && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			}
			else if (playlist != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				
				// AudioService takes the expanded playlist before the static field is replaced below.
				AudioService.onPlaylistExpanded(playlist);

				Intent doneIntent = new Intent();
				doneIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	            doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Later SAVE actions and getLoadedPlaylist now see the expanded playlist.
				this.loadedPlaylist = playlist;
		        doneIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		        broadcastManager.sendBroadcast(doneIntent);
				
				if (saveAfterExpanding)
				{
			        // Runs after the EXPANDED broadcast. Status then moves on to SAVING and ends
			        // as SAVED or ERROR_SAVING.
			        savePlaylist(playlist, saveAsFilename);
		        }
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if (ACTION_SAVE.equals(intent.getAction()))
		{
			setStatus(PlaylistStatus.SAVING);
			// If nothing has been loaded, this is null and savePlaylist reports ERROR_SAVING.
			Playlist playlist = this.loadedPlaylist;
			String saveAsFilename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, saveAsFilename);
		}
		else if (ACTION_CANCEL.equals(intent.getAction()))
		{	// no need to do anything here; everything is handled by onStartCommand, which gets 
			// called before this method
		}
    }	// onHandleIntent()

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// if the action received is a cancel request, set the cancelRequested flag
		// in such a way that it can be read by the thread that is processing any asynchronous 
		// instructions:
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			// onStartCommand runs on the main thread while onHandleIntent may be busy on the
			// worker thread. The volatile fields make this flag and the loader and expander
			// visible across those threads.
			cancelRequested = true;
			
			// if there is a load or copy operation in progress, then tell it to stop.
			if (playlistIo != null)
			{
				playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			// if there is an expand operation in progress, then tell it to stop:
			if (expander != null)
			{
				expander.cancel();
			}
			
			// stop the service:
			stopSelf();
		}
	    // The super call queues the intent for onHandleIntent, including cancel intents, which
	    // arrive there as a no-op.
	    return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		// load the playlist:
		Playlist loadedPlaylist = null;

		// Stored in the field before reading starts, so onStartCommand and onDestroy can stop it
		// mid-read.
		playlistIo = new Playlist.PlaylistLoader();
		if (playlistIo == null)
		{
			return loadedPlaylist;
		}
		
		try
		{	// open the playlist file:
			// The time is taken before the read, so the time spent reading does not count toward
			// the file's age.
			long requestTimeMillisecs = System.currentTimeMillis();
			playlistIo.load(this, filename);
			
			// do not load playlist if loading was cancelled:
			if (playlistIo.isCancelled() ||  playlistIo.hasFailed())
			{	// stop processing because loading was cancelled
				return loadedPlaylist;
			}
			
			// figure out how old the playlist is:
			long ageMillisecs = requestTimeMillisecs - playlistIo.timestamp;
			
			// if the playlist is too old, don't return with a playlist, and set an appropriate status:
			if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs))
			{
				// Example: with maxAge 86400000 and a file modified 90000000 ms before the
				// request, the age is above the limit, so the result is STALE. A negative age,
				// meaning a modified time after the request, is also STALE.
				loadedPlaylist = null;
				setStatus(PlaylistStatus.STALE);
				return loadedPlaylist;
			}

			// create a playlist from the now-loaded items:
			loadedPlaylist = playlistIo.getPlaylist(this);
			
			setStatus(PlaylistStatus.FRESH);
			
			// hand the loaded playlist to the audio service:
			AudioService.onPlaylistLoaded(loadedPlaylist);
		}
		// playlist file not found:
		catch (FileNotFoundException fnf)
		{
			// FileNotFoundException is a subclass of IOException, so it must be caught first to
			// report NOT_FOUND.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return loadedPlaylist;
	}
	
	private void savePlaylist(Playlist playlist, String saveAsFilename)
	{
		if (playlist != null && saveAsFilename != null && !"".equals(saveAsFilename))
		{
			setStatus(PlaylistStatus.SAVING);

			// create a playlist io object for the given playlist:
			playlistIo = new Playlist.PlaylistLoader(playlist);
			if (playlistIo == null)
			{
				return;
			}
			
			try
			{	// write the playlist to the given file:
				// Assigned to the field first, so onDestroy can see that a write is in progress.
				playlistIo.save(this, saveAsFilename);
				
				setStatus(PlaylistStatus.SAVED);
				
				// send notification to any receivers that the playlist was saved:
				Intent	savedIntent = new Intent();
				savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
	            savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            savedIntent.putExtra(EXTRA_FILENAME, saveAsFilename);
	            broadcastManager.sendBroadcast(savedIntent);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(saveAsFilename, null);
			}
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(saveAsFilename, null);
		}
	}
	
	private void setStatus(PlaylistStatus status)
	{
		// The field only serves this service. Other threads read the status through preferences,
		// and commit writes it synchronously before returning.
		this.status = status;	// note this.status is of type volatile
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId)
	{
        Intent doneIntent = new Intent();
        doneIntent.setAction(BROADCAST_ERROR);
        doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status is sent, so callers must call setStatus before broadcastError.
        doneIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null)
        {
        	doneIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
        	doneIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(doneIntent);
	}
}
