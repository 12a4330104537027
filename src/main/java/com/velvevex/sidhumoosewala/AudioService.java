/*
 * Playback service built around one MediaPlayer at a time. Commands arrive as start intents in
 * onStartCommand or as direct calls through the binder. play builds a fresh player for each track
 * and prepares it asynchronously. The player's callbacks (onPrepared, onCompletion, onError) then
 * drive the states Stopped, Preparing, Playing and Paused. Every change of state goes through
 * setState, which keeps the broadcasts and the playlist's playerState in step. A static instance
 * lets playlist managers hand a reloaded playlist to the running service.
 */
package com.velvevex.sidhumoosewala;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. Started with PLAY, PAUSE, STOP, PREV, NEXT
 * (START only brings it up); bound through LocalBinder. Every change is told by a local broadcast
 * with category DEFAULT: STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED,
 * ERROR. When a track ends, repeat ONE_TRACK plays it again; otherwise the playlist moves on along
 * its play order (shuffled or not) and playback stops at the end unless it repeats ALL_TRACKS.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlayerState { Playing, Paused, Preparing, Stopped }

    private static final String ACTION_PLAY = "com.velvevex.sidhumoosewala.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.velvevex.sidhumoosewala.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.velvevex.sidhumoosewala.audio.action.STOP";
    private static final String ACTION_PREV = "com.velvevex.sidhumoosewala.audio.action.PREV";
    private static final String ACTION_NEXT = "com.velvevex.sidhumoosewala.audio.action.NEXT";
    private static final String BROADCAST = "com.velvevex.sidhumoosewala.broadcast.";
    private static final String EXTRA = "com.velvevex.sidhumoosewala.extra.";

    // The running service, for the playlist managers' static hooks.
    private static AudioService instance;

    // Errors since a screen last reset it (MediaPlayer errors and unopenable assets).
    public int errorCount;
    // The screens always set false: a track that is played again starts from its beginning.
    private boolean autoResume;

    private LocalBroadcastManager broadcaster;
    private Playlist playlist;
    // Used only while there is no playlist; otherwise the playlist's own mode counts.
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /**
     * Null while stopped or after a failure; a new player is made for every track that is not
     * resumed.
     */
    private MediaPlayer player;
    // The track the player is for (null when stopped).
    private AudioItem item;
    /**
     * Changed only through setState, which also copies it into playlist.playerState.
     */
    private PlayerState state = PlayerState.Stopped;

    /**
     * A running service that holds the same playlist (isSame) adopts the freshly loaded copy, with
     * its current track kept. Managers call this from their worker thread.
     */
    public static void onPlaylistLoaded(final Playlist playlist) {
        // Playlists are touched on the main thread only; this runs before the manager's broadcast.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Read inside the posted runnable, so a service destroyed in the meantime is
                // skipped.
                AudioService service = instance;
                // An empty playlist is never adopted, so a load that produced nothing cannot
                // replace the playing list.
                if ((service != null) && (playlist != null) && (playlist.size() > 0) && playlist.isSame(service.playlist)) {
                    // Points the new copy at the track being played; when the copy lacks that
                    // track, it keeps its own current index.
                    int index = playlist.indexOf(service.item);
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                    // The player and item are left alone; only later play, next and previous calls
                    // use the new list.
                    service.playlist = playlist;
                }
            }
        });
    }

    /**
     * Same rule as onPlaylistLoaded, for the list a manager has just expanded.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        onPlaylistLoaded(playlist);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
        // Overwritten by a newer instance; cleared in onDestroy only while it still points here,
        // so an old instance's destroy never clears a newer one.
        instance = this;
    }

    @Override
    public void onDestroy() {
        this.releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns a new binder for each onBind call, wrapping this service.
        return new LocalBinder<>(this);
    }

    /**
     * PLAY takes TRACK_INDEX (default: the playlist's current track; -1, no current track, is the
     * first); PLAY of the paused track resumes it. PREV and NEXT move through the playlist and play
     * the track reached.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // With no playlist the default is 0, and play then returns at once. For example, with
            // no TRACK_INDEX and a current index of -1, max(-1, 0) = 0 plays the first track;
            // TRACK_INDEX 3 plays index 3.
            int current = (this.playlist != null) ? this.playlist.getCurrentIndex() : 0;
            this.play(Math.max(intent.getIntExtra(EXTRA + "TRACK_INDEX", current), 0));
        } else if (ACTION_PAUSE.equals(action)) {
            this.pause();
        } else if (ACTION_STOP.equals(action)) {
            this.stop();
        } else if (ACTION_PREV.equals(action)) {
            // Plays only when previous reports a move; a false result leaves the player as it is.
            if ((this.playlist != null) && this.playlist.previous()) {
                this.play(this.playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            // MANUAL here, AUTOMATIC in onCompletion; the playlist decides what each one allows.
            if ((this.playlist != null) && this.playlist.next(Playlist.AdvanceType.MANUAL)) {
                this.play(this.playlist.getCurrentIndex());
            }
        }
        // START_NOT_STICKY: a killed service is not recreated with a null intent, and the null
        // check above covers any other case.
        return START_NOT_STICKY;
    }

    private void play(int index) {
        // An out-of-range index, such as 5 in a three-track list, does nothing and sends no
        // broadcast.
        if ((this.playlist == null) || !this.playlist.isValidIndex(index)) {
            return;
        }
        AudioItem next = this.playlist.getItem(index);
        // Set before the resume check, so the playlist's current index follows even a resume.
        this.playlist.setCurrentIndex(index);
        // Resumes only the same track (same uri and title) while paused; every other case,
        // including a replay of a finished track, builds a new player and starts from the
        // beginning.
        if ((this.state == PlayerState.Paused) && AudioItem.areSame(this.item, next)) {
            this.player.start();
            this.setState(PlayerState.Playing);
            return;
        }
        // The old player is released before the new one is created, so at most one player holds
        // audio resources.
        this.releasePlayer();
        this.item = next;
        this.player = new MediaPlayer();
        this.player.setOnPreparedListener(this);
        this.player.setOnCompletionListener(this);
        this.player.setOnErrorListener(this);
        try {
            if (next.isAsset()) {
                String folder = this.playlist.folder;
                // Asset paths are relative to the asset root: folder "songs" and uri "a.mp3" give
                // "songs/a.mp3"; an empty or null folder uses the uri as it is.
                String path = ((folder == null) || folder.isEmpty()) ? next.uri : folder + "/" + next.uri;
                AssetFileDescriptor fd = this.getAssets().openFd(path);
                // The offset and length select the track's bytes inside the package file.
                this.player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The descriptor can be closed once setDataSource has returned.
                fd.close();
            } else {
                this.player.setDataSource(next.uri);
            }
        } catch (IOException e) {
            // fail releases this new player through stop and ends the service, so no Preparing
            // broadcast follows.
            this.fail("Unable to open " + next.uri);
            return;
        }
        // TRACK_CHANGED is sent before Preparing, so screens can show the new track while it
        // buffers.
        this.broadcaster.sendBroadcast(this.newBroadcast("TRACK_CHANGED"));
        this.setState(PlayerState.Preparing);
        // prepareAsync returns at once; onPrepared then starts playback, or onError reports the
        // failure.
        this.player.prepareAsync();
    }

    private void pause() {
        // A pause in any other state is ignored, so pausing while Preparing does not keep
        // onPrepared from starting playback.
        if (this.state == PlayerState.Playing) {
            this.player.pause();
            this.setState(PlayerState.Paused);
        }
    }

    private void stop() {
        this.releasePlayer();
        // Clearing item makes the next play of the same track a fresh start and empties the
        // now-playing text.
        this.item = null;
        this.setState(PlayerState.Stopped);
        // stopSelf ends the started service; a bound client keeps it alive until it unbinds.
        this.stopSelf();
    }

    private void releasePlayer() {
        if (this.player != null) {
            this.player.release();
            this.player = null;
        }
    }

    /**
     * Counts the error, stops, then broadcasts ERROR, so the message is the last text the screen shows.
     */
    private void fail(String message) {
        this.errorCount++;
        this.stop();
        Intent intent = this.newBroadcast("ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        this.broadcaster.sendBroadcast(intent);
    }

    private void setState(PlayerState state) {
        this.state = state;
        if (this.playlist != null) {
            this.playlist.playerState = state;
        }
        Intent intent = this.newBroadcast("STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", state.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
        this.broadcaster.sendBroadcast(intent);
        // The text changes only on Preparing (the new title) and on Stopped (empty, because item
        // is null by then); Playing and Paused keep the same track's text.
        if ((state == PlayerState.Preparing) || (state == PlayerState.Stopped)) {
            Intent text = this.newBroadcast("NOW_PLAYING_TEXT_CHANGED");
            text.putExtra(EXTRA + "NOW_PLAYING_TEXT", this.getNowPlayingText());
            this.broadcaster.sendBroadcast(text);
        }
    }

    private Intent newBroadcast(String name) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Ignores a callback from a player that has since been replaced.
        if (mp == this.player) {
            mp.start();
            this.setState(PlayerState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != this.player) {
            return;
        }
        // ONE_TRACK replays through play, which builds a new player because the state is not
        // Paused.
        if (this.getRepeatMode() == Playlist.RepeatMode.ONE_TRACK) {
            this.play(this.playlist.getCurrentIndex());
        } else if (this.playlist.next(Playlist.AdvanceType.AUTOMATIC)) {
            this.play(this.playlist.getCurrentIndex());
        } else {
            this.stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion; the message ends with the what and extra codes in brackets.
        this.fail("Unable to play " + ((this.item != null) ? this.item.title : "") + " (" + what + ", " + extra + ")");
        return true;
    }

    public Playlist getPlaylist() {
        return this.playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Does not touch the player; the new list takes effect at the next play, previous or next.
        this.playlist = playlist;
    }

    /**
     * The track the player is for, which may differ from the playlist's current index after the
     * list changed; null when stopped.
     */
    public AudioItem getCurrentItem() {
        return this.item;
    }

    public String getNowPlayingText() {
        return ((this.item != null) && (this.item.title != null)) ? this.item.title : "";
    }

    public PlayerState getPlayerState() {
        return this.state;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (this.playlist != null) ? this.playlist.repeatMode : this.repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Kept in the field as well, so the mode still applies when there is no playlist.
        this.repeatMode = mode;
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (this.playlist != null) ? this.playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    /**
     * A player prepared for the current track: playing or paused.
     */
    public boolean isPrepared() {
        // Preparing counts as not prepared, so getPosition, getDuration and seekTo never reach a
        // player before it has finished preparing.
        return (this.player != null) && ((this.state == PlayerState.Playing) || (this.state == PlayerState.Paused));
    }

    public boolean isPlaying() {
        return this.state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return this.state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return this.state == PlayerState.Stopped;
    }

    public boolean isStreaming() {
        // item.type is never null, by AudioItem's rule.
        return (this.item != null) && this.item.type.isLiveStream();
    }

    /**
     * Milliseconds into the track, or -1 without a prepared player.
     */
    public int getPosition() {
        return this.isPrepared() ? this.player.getCurrentPosition() : -1;
    }

    /**
     * Track length in milliseconds, or -1 without a prepared player.
     */
    public int getDuration() {
        return this.isPrepared() ? this.player.getDuration() : -1;
    }

    /**
     * Seeks a prepared player and broadcasts POSITION_CHANGED; does nothing otherwise.
     */
    public void seekTo(int position) {
        if (this.isPrepared()) {
            // The broadcast reports the requested position at once, not the position reached when
            // the seek completes.
            this.player.seekTo(position);
            Intent intent = this.newBroadcast("POSITION_CHANGED");
            intent.putExtra(EXTRA + "SEEK_POSITION", position);
            this.broadcaster.sendBroadcast(intent);
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
