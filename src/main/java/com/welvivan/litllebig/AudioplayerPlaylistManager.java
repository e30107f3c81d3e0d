package com.welvivan.litllebig;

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
 * Loads, expands and saves playlist files.
 */
public class AudioplayerPlaylistManager extends IntentService {

    /**
     * Action and broadcast names are built on this prefix, so a receiver filtering on them must
     * use exactly the same string.
     */
    private static final String PREFIX = "com.welvivan.litllebig.Audioplayer_1589018127_8f0692a023.PlaylistManager.";

    /**
     * Action intent for loading a playlist from a file
     */
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";

    /**
     * Broadcast intent sent when a playlist has been loaded
     */
    private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast intent sent when a playlist could not be loaded
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Action intent for expanding the playlist by adding metadata for its tracks
     */
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";

    /**
     * Broadcast intent sent when a playlist has been expanded
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Action intent for saving a playlist to the specified file
     */
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";

    /**
     * Broadcast intent sent when a playlist has been saved
     */
    private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Error while loading, expanding or saving a playlist file
     */
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /**
     * Cancels loading or expanding
     */
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    /**
     * Default maximum age of a loaded playlist in milliseconds
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

    /**
     * Status is kept in this preferences file so the static is* checks can read it without a
     * running service instance.
     */
    private static final String PREFS_NAME = "com.welvivan.litllebig.Audioplayer_1589018127_8f0692a023.PlaylistManager";
    /**
     * The value stored under this key is Status.name(), which readStatus turns back into a Status.
     */
    private static final String KEY_STATUS = "STATUS";

    /**
     * Extras use a prefix of their own, different from PREFIX. Senders and receivers must both
     * build keys from this one.
     */
    private static final String EXTRA_PREFIX = "com.welvivan.litllebig.PlaylistManager.extra.";

    /**
     * Filename of the playlist.
     */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    /**
     * Maximum age of a loaded playlist file in milliseconds. When a
     * playlist is loaded and the age of the file is higher than this
     * extra specifies, the playlist is stale and not loaded.
     * Value: long
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Static, so it outlives one service instance. loadComplete, expandingComplete and
     * setCurrentPlaylist replace it.
     */
    private static Playlist currentPlaylist;

    /**
     * Builder used for expanding the playlist
     */
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Broadcast manager
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * For cancelling playlist reading
     */
    private volatile boolean cancelled;

    /**
     * Playlist file being read or written
     */
    private volatile Playlist.PlaylistFile playlistFile;

    /**
     * Status of this playlist manager
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Creates an empty playlist manager.
     */
    public AudioplayerPlaylistManager() {
        // Name of the worker thread that runs onHandleIntent.
        super("Audioplayer_1589018127_8f0692a023_PlaylistManager");
    }

    /**
     * Creates an intent for loading a playlist from a file. Using this method to
     * start loading a playlist file ensures that all necessary extras are added
     * to the intent.
     *
     * @param context Used to construct intent
     * @param filename Filename of the playlist file to load
     * @return Intent for loading a playlist file, {@link #ACTION_LOAD}. To start
     * loading, use {@link Context#startService(Intent)}
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, AudioplayerPlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero turns off the staleness check in loadPlaylist, so a file loaded through this intent
        // is never STALE. DEFAULT_MAX_AGE_MILLISECS applies only when the extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

        /**
     * Loads a playlist from a file with the specified maximum age.
     * @param path Path to the playlist file.
     * @param maxAge Maximum age in milliseconds of the playlist file. When
     *        maxAge > 0 and the playlist file is older, or its time lies
     *        in the future, the playlist is stale and not loaded.
     * @return Returns the loaded Playlist instance if the file could be
     * loaded in time, otherwise null 
     */
    private Playlist loadPlaylist(String path, final long maxAge) {
        // Kept in a field so onStartCommand and onDestroy, on the main thread, can mark the read
        // as cancelled.
        playlistFile = new Playlist.PlaylistFile();
        Playlist playlist = null;
        if (playlistFile != null) {
            try {
                long loadStart = System.currentTimeMillis();
                playlistFile.read(this, path);
                // Skip if reading was cancelled or failed
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    // Age is measured from before the read, so reading time does not count.
                    // Example: loadStart 10,000, lastModified 4,000, age 6,000; with maxAge 5,000
                    // the file is STALE.
                    long age = loadStart - playlistFile.lastModified;
                    // A negative age means a modification time in the future. It counts as stale
                    // only when maxAge > 0.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.toPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist before loadComplete makes it
                        // currentPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistFile.hasFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status of the playlist manager from shared preferences
     *
     * @param context Context to use
     * @return Status
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(AudioplayerPlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(KEY_STATUS)) {
                // valueOf throws IllegalArgumentException for a stored name that matches no Status
                // constant.
                status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * The current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Checks if the playlist manager is still expanding a playlist
     *
     * @param context Context to read the status with
     * @return true while expanding
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks if the playlist manager is still loading a playlist
     *
     * @param context Context to read the status with
     * @return true while loading or expanding
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks if the playlist manager is still saving a playlist
     *
     * @param context Context to read the status with
     * @return true while saving or expanding
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        // EXPANDING counts as saving, because an expand may end with a save.
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    /**
     * @param currentPlaylist the currentPlaylist to set
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        AudioplayerPlaylistManager.currentPlaylist = currentPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // An empty or null filename, or no playlist, is reported as ERROR_SAVING without touching
        // any file.
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            updateStatus(PlaylistStatus.SAVING);
            // Write the playlist to the file
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.write(this, filename);
                updateStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The field feeds this instance's broadcasts. The preference feeds the static status checks.
     * Both must stay in step.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent reply = new Intent();
        reply.setAction(AudioplayerPlaylistManager.BROADCAST_PLAYLIST_SAVED);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioplayerPlaylistManager.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(reply);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously. Every caller runs on the IntentService worker
                // thread.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String id) {
        Intent reply = new Intent();
        reply.setAction(AudioplayerPlaylistManager.BROADCAST_ERROR);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status, so callers must call updateStatus before broadcastError.
        reply.putExtra(AudioplayerPlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            reply.putExtra(AudioplayerPlaylistManager.EXTRA_FILENAME, filename);
        }
        if (id != null) {
            reply.putExtra(AudioplayerPlaylistManager.EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(reply);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING, a write in progress is not marked cancelled and is left to finish.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null && (playlistFile.isReading() || playlistFile.isWriting())) {
                playlistFile.state = Playlist.PlaylistFile.PlaylistState.CANCELLED;
            }
        }
        if (expander != null && (expander.isBuilding() || expander.isWaiting())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // IntentService handles intents one at a time on one worker thread. A CANCEL therefore
            // cannot reach this method while a load runs, which is why onStartCommand acts on it.
            if (ACTION_LOAD.equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Absent extra: 24 hours, 1000 * 60 * 60 * 24 = 86,400,000 ms.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation wins over the result: even a playlist that was read is reported
                    // as CANCELLED_LOADING.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            loadComplete(playlist, filename);
                        } else {
                            // Status is STALE, NOT_FOUND or ERROR_LOADING here.
                            loadFailed(filename);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                Playlist current = currentPlaylist;
                if (current == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String id = current.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    boolean write = false;
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check. If saving is requested, savePlaylist then
                    // reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        write = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (current != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Stored in a field so onStartCommand and onDestroy can cancel it
                            // while tracks are added.
                            expander = new Playlist.PlaylistBuilder(current.id, current.name);
                            if (expander != null) {
                                // Load track resources
                                String[] filenames = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] meta = res.getStringArray(descrResId);
                                String[] types = res.getStringArray(typesResId);

                                // Copy properties from the current playlist
                                expander.description = current.description;
                                expander.artist = current.artist;
                                expander.genre = current.genre;
                                expander.cover = current.cover;
                                expandedPlaylist = expander
                                        .addTracks(filenames, titles, meta, types)
                                        .build();
                            }
                        }
                    }
                    // Expanding was cancelled
                    if (expander != null && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else {
                        if (expandedPlaylist != null) {
                            updateStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the expanded playlist before
                            // expandingComplete makes it currentPlaylist.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            expandingComplete(expandedPlaylist);
                            // Saving happens only after the expanded playlist has become
                            // currentPlaylist and its broadcast is built.
                            if (write) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else if (!cancelled) {
                            updateStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, id);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING when currentPlaylist is null.
                updateStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    private void expandingComplete(Playlist playlist) {
        if (playlist != null) {
            Intent reply = new Intent();
            reply.setAction(BROADCAST_PLAYLIST_EXPANDED);
            reply.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            reply.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(reply);
        }
    }

    private void loadComplete(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent reply = new Intent();
            reply.setAction(BROADCAST_PLAYLIST_LOADED);
            reply.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            reply.putExtra(EXTRA_FILENAME, filename);
            reply.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(reply);
        }
    }

    private void loadFailed(String filename) {
        Intent reply = new Intent();
        reply.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_STATUS, status.name());
        reply.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(reply);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so it can flag the read or the builder while onHandleIntent is
        // busy with another intent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistFile.PlaylistState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still queued and later reaches onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
