/*
 * Loads a playlist from a file, expands the current playlist with track arrays read from Android
 * resources, and saves a playlist back to a file, reporting each outcome through local broadcasts.
 * Work intents are handled one at a time on the IntentService worker thread in onHandleIntent,
 * while a cancel request is caught earlier in onStartCommand, which sets a flag and cancels the
 * active PlaylistFile or PlaylistBuilder. Every status change is also written to a private
 * SharedPreferences entry, so other components can query progress through the static getStatus
 * helpers. The last loaded or expanded playlist lives in a static field shared across service
 * instances, and expanding works on it, so a load or setCurrentPlaylist must come first.
 */
package com.welvivan.litllebig;

import static com.welvivan.litllebig.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.welvivan.litllebig.Playlist.PlaylistBuilder;
import com.welvivan.litllebig.Playlist.PlaylistFile;
import com.welvivan.litllebig.Playlist.PlaylistFile.PlaylistState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1589018127_6ffe4036b8_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD = "com.welvivan.litllebig.Audioplayer_1589018127_6ffe4036b8.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.welvivan.litllebig.Audioplayer_1589018127_6ffe4036b8.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.welvivan.litllebig.Audioplayer_1589018127_6ffe4036b8.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.welvivan.litllebig.Audioplayer_1589018127_6ffe4036b8.PlaylistManager.action.CANCEL";
	/**
	 * The action and broadcast names both begin with the string returned by getActionPrefix, so a
	 * receiver can match either kind by that prefix.
	 */
	private static final String BC_PLAYLIST_LOADED = "com.welvivan.litllebig.Audioplayer_1589018127_6ffe4036b8.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BC_PLAYLIST_NOT_LOADED = "com.welvivan.litllebig.Audioplayer_1589018127_6ffe4036b8.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BC_PLAYLIST_EXPANDED = "com.welvivan.litllebig.Audioplayer_1589018127_6ffe4036b8.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BC_PLAYLIST_SAVED = "com.welvivan.litllebig.Audioplayer_1589018127_6ffe4036b8.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BC_ERROR = "com.welvivan.litllebig.Audioplayer_1589018127_6ffe4036b8.PlaylistManager.broadcast.ERROR";
	/**
	 * The extra keys use a shorter prefix that does not match getActionPrefix.
	 */
	private static final String EXTRA_FILENAME = "com.welvivan.litllebig.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.welvivan.litllebig.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.welvivan.litllebig.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.welvivan.litllebig.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.welvivan.litllebig.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.welvivan.litllebig.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.welvivan.litllebig.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.welvivan.litllebig.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.welvivan.litllebig.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String PREFS_NAME = "com.welvivan.litllebig.Audioplayer_1589018127_6ffe4036b8.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Assigned by loadPlaylist and savePlaylist on the worker thread, and cancelled from
	 * onStartCommand and onDestroy, which run on the main thread; the volatile fields let each
	 * thread see the other's writes.
	 */
	private volatile PlaylistFile loader;
	private volatile PlaylistBuilder expander;
	private static Playlist currentPlaylist;
	/**
	 * Nothing resets this flag, so once a cancel arrives, any later load or expand handled by the
	 * same instance reports cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * broadcastError reads this value, so each caller sets the status before broadcasting.
	 */
	private volatile PlaylistStatus status;
	private LocalBroadcastManager broadcaster;
	
	public Audioplayer_1589018127_6ffe4036b8_PlaylistManager() {
		super("Audioplayer_1589018127_6ffe4036b8_PlaylistManager");
		// Only held in memory; the preference entry is not written until the first setStatus.
		status = UNKNOWN;
	}
	
	static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Audioplayer_1589018127_6ffe4036b8_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist, so a file of any age is
        // accepted; without this extra, onHandleIntent defaults to one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}
	
	/**
	 * Updates both the in-memory status and the persisted copy, so the static query helpers see
	 * the same value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(PREF_STATUS, status);
	}

	
    /**
     * Reads the last stored status from the shared preferences.
     * @return The stored status, or UNKNOWN if none was stored.
     */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus status;
		SharedPreferences prefs;
		status = UNKNOWN;
		prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored string is not the name of a
			// PlaylistStatus constant.
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, UNKNOWN.name()));
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return "com.welvivan.litllebig.Audioplayer_1589018127_6ffe4036b8.PlaylistManager.";
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist, expandedPlaylist;
		String action, filename, playlistId;
		boolean save;
		int filesResId, titlesResId, descriptionsResId, trackTypesResId;
		long maxAgeMilliSecs;
		Resources res;
		String[] files, titles, descriptions, trackTypes;
		Intent bcIntent;

		if (intent != null) {
			action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// 1000 * 60 * 60 * 24 = 86,400,000 ms, one day.
				maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24l);
				// A null filename leaves the filename extra out of the error broadcast, while an
				// empty one is still included.
				if (filename == null || "".equals(filename)) {
					setStatus(ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// Checked after the read, so a cancel that arrives mid-read is reported even
					// if a playlist came back; a builder cancelled by an earlier expand in this
					// instance also lands here.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						bcIntent = new Intent();
						bcIntent.setAction(BC_PLAYLIST_LOADED);
						bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced only by a successful, uncancelled load.
						currentPlaylist = playlist;
						bcIntent.putExtra(EXTRA_FILENAME, filename);
						bcIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(bcIntent);
					} else {
						bcIntent = new Intent();
						bcIntent.setAction(BC_PLAYLIST_NOT_LOADED);
						bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// This carries whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						bcIntent.putExtra(EXTRA_STATUS, status.name());
						bcIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(bcIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(EXPANDING);
				expandedPlaylist = null;
				playlist = currentPlaylist;
				if (playlist != null) {
					playlistId = playlist.id;
					// A missing extra yields 0, which is not a valid resource id, so
					// getStringArray would throw Resources.NotFoundException.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes this test, since "".equals(null) is false, and
					// savePlaylist then reports ERROR_SAVING.
					save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// This branch broadcasts the cancellation itself, and the !cancelled test
					// further down stops a second error broadcast for the same request.
					if (cancelled) {
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						expandedPlaylist = null;
					} else if (playlist != null) {
						res = getResources();
						if (res != null) {
							//Expand playlist
							expander = new PlaylistBuilder(playlist.id, playlist.name);
							if (expander != null) {
								files = res.getStringArray(filesResId);
								titles = res.getStringArray(titlesResId);
								descriptions = res.getStringArray(descriptionsResId);
								trackTypes = res.getStringArray(trackTypesResId);
							
								// Metadata comes from the current playlist; tracks come from the
								// four parallel resource arrays.
								expander.description = playlist.description;
								expander.cover = playlist.cover;
								expander.artist = playlist.artist;
								expander.genre = playlist.genre;
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A builder cancelled during addTracks or build takes the else branch and
					// reports CANCELLED_EXPANDING.
					if (expander == null || !expander.isCancelled()) {
						if (expandedPlaylist != null) {
							setStatus(EXPANDED);
							// AudioService is told before the broadcast, and before
							// currentPlaylist is swapped to the expanded version.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							bcIntent = new Intent();
							bcIntent.setAction(BC_PLAYLIST_EXPANDED);
							bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							bcIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(bcIntent);
							// Saving runs after the EXPANDED broadcast, so the status then moves
							// on to SAVING and then SAVED or ERROR_SAVING.
							if (save)
								savePlaylist(expandedPlaylist, filename);
						} else if (!cancelled) {
							setStatus(ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					} else {
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist, the error broadcast carries neither a filename nor
					// a playlist id.
					setStatus(ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(SAVING);
				// savePlaylist sets SAVING again itself, and reports ERROR_SAVING if the playlist
				// is null or the filename is null or empty.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override public void onCreate() { 
	  super.onCreate();
	  // Every broadcast goes through this manager, and onCreate runs before any onHandleIntent
	  // call.
	  broadcaster = LocalBroadcastManager.getInstance(this);
	} 
	 
	@Override
	public void onDestroy() {
		// While saving, the writer is not cancelled, so a write in progress can finish; an active
		// builder is cancelled either way.
		if (status != SAVING) {
			if (loader != null && (loader.isReading() || loader.isWriting())) {
				loader.state = PlaylistState.CANCELLED;
			}
		}
		if (expander != null && (expander.isWaiting() || expander.isBuilding())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs;
		SharedPreferences.Editor editor;
		prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a getStatus call made right afterwards sees the
				// new value.
				editor.commit();
			}
		}
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(SAVING);
			// Replacing loader lets a cancel or onDestroy reach the writer instead of an earlier
			// reader.
			loader = new PlaylistFile(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.write(this, filename);
				setStatus(SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch(IOException e) {
				e.printStackTrace();
			}
		}
		// Reached on rejected input and on an IOException; the successful path returns before this
		// point.
		setStatus(ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent bcIntent = new Intent();
		bcIntent.setAction(BC_PLAYLIST_SAVED);
		bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(bcIntent);

	}

	/**
	 * Lets other code supply the playlist for a later expand or save without loading it first.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
   private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist;
		long now;
		long fileTimestamp;
		
		playlist = null;
		loader  = new PlaylistFile();
		if (loader != null) {
			try {
				// Taken before the read, so the age is measured from the moment loading began.
				now = System.currentTimeMillis();
				loader.read(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Despite its name, this holds the file's age: a file modified two hours
					// earlier gives 7,200,000, which is within the one-day default, so the status
					// becomes FRESH.
					fileTimestamp = now - loader.lastModified;
					// A negative age, meaning a modification time in the future, counts as STALE
					// unless the age check is turned off.
					if (maxAgeMilliSecs <= 0 || fileTimestamp >= 0 && fileTimestamp <= maxAgeMilliSecs) {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * These read the persisted status, so they work from any component without a reference to the
	 * service.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status;
		status = getStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status;
		status = getStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent bcIntent = new Intent();
		bcIntent.setAction(BC_ERROR);
		bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra is whatever value the caller set just before calling here.
		bcIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			bcIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			bcIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(bcIntent);
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
	 * effect while the worker is still busy with an earlier intent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null)
					loader.state = PlaylistState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// The cancel intent is still passed to the superclass and queued, and onHandleIntent
		// ignores it when its turn comes.
		return super.onStartCommand(intent, flags, startId);
	}

}
