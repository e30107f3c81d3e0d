/*
 * IntentService that loads a playlist from a private file, expands the current playlist from four
 * string-array resources, or saves it back, handling one intent at a time on its worker thread.
 * onHandleIntent() sets a status through setStatus(), which mirrors it into shared preferences,
 * then works through a Playlist.PlaylistFile or a Playlist.PlaylistBuilder and broadcasts the
 * outcome. The static currentPlaylist links the actions: a load or an expand replaces it, and
 * expand and save read it. A CANCEL intent is acted on in onStartCommand() on the main thread,
 * where it flags the shared fileStore and expander so that the running job stops.
 */
package com.welvivan.litllebig;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE requests one at a time on a worker thread. Each status change is kept
 * both in a field and in shared preferences so other components can poll it through readStatus(),
 * and every outcome is announced by a local broadcast.
 */
public class Audioplayer_1589018127_c1efa10c2a_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it outlives a single service instance; it is replaced only after a successful
	 * load or expand.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread writes these while onStartCommand() and onDestroy() read
	 * or change them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The store of the current load or save, replaced by each call to loadPlaylist() or
	 * savePlaylist(); after a job ends it still points at the last store.
	 */
	private volatile Playlist.PlaylistFile fileStore;
	/**
	 * Builder of the current expand, kept after the job so that onDestroy() and a cancel can still
	 * reach it.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by a CANCEL intent in onStartCommand(), and read by the load and expand branches
	 * after their work.
	 */
	private volatile boolean cancelled;
	/**
	 * Set in onCreate(); local broadcasts stay inside this app's process.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	
	/**
	 * The action and broadcast names share the same prefix and differ only in the "action." or
	 * "broadcast." segment.
	 */
	private static final String BROADCAST_PREFIX = getActionPrefix()+"broadcast.",
								PLAYLISTS_LOADED = BROADCAST_PREFIX+"PLAYLIST_LOADED",
								PLAYLISTS_NOT_LOADED = BROADCAST_PREFIX+"PLAYLIST_NOT_LOADED",
								PLAYLISTS_EXPANDED = BROADCAST_PREFIX+"PLAYLIST_EXPANDED",
								PLAYLISTS_SAVED = BROADCAST_PREFIX+"PLAYLIST_SAVED",
								ERROR = BROADCAST_PREFIX+"ERROR";
	private static final String ACTION_PREFIX = getActionPrefix(),
								ACTION_LOAD = ACTION_PREFIX+"action.LOAD",
								ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND",
								ACTION_SAVE = ACTION_PREFIX+"action.SAVE",
								ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";
	/**
	 * Extra names are shared by requests and replies: EXTRA_FILENAME, for one, names the file in a
	 * LOAD intent and again in the LOADED, NOT_LOADED, SAVED and ERROR broadcasts.
	 */
	private static final String EXTRA_PREFIX = "com.welvivan.litllebig.PlaylistManager",
								EXTRA_ = EXTRA_PREFIX+".extra.",
								EXTRA_FILENAME = EXTRA_+"FILENAME",
								EXTRA_FILES_RES_ID = EXTRA_+"FILES_RES_ID",
								EXTRA_TITLES_RES_ID = EXTRA_+"TITLES_RES_ID",
								EXTRA_DESCRIPTIONS_RES_ID = EXTRA_+"DESCRIPTIONS_RES_ID",
								EXTRA_TRACK_TYPES_RES_ID = EXTRA_+"TRACK_TYPES_RES_ID",
								EXTRA_PLAYLIST_ID = EXTRA_+"PLAYLIST_ID",
								EXTRA_MAX_AGE_MILLISECS = EXTRA_+"MAX_AGE_MILLISECS",
								EXTRA_SAVE_AFTER_EXPANDING = EXTRA_+"SAVE_AFTER_EXPANDING",
								EXTRA_STATUS = EXTRA_+"STATUS";
	/**
	 * Name of the shared-preferences file that holds the status; readStatus() and saveStatus()
	 * must both use it.
	 */
	private static final String SETTINGS_PREFIX = "com.welvivan.litllebig.Audioplayer_1589018127_c1efa10c2a.PlaylistManager";
	/**
	 * Key under which the status enum's name() is stored.
	 */
	private static final String STATUS = "STATUS";

	/**
	 * The name given here is used for the worker thread that IntentService starts.
	 */
	public Audioplayer_1589018127_c1efa10c2a_PlaylistManager() {
		super("Audioplayer_1589018127_c1efa10c2a_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check, so any saved file is read whatever its
	 * timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		return new Intent(ACTION_LOAD, null, context, Audioplayer_1589018127_c1efa10c2a_PlaylistManager.class)
						.putExtra(EXTRA_FILENAME, filename)
						.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	}
	
	/**
	 * Returns the playlist read from filename, or null when the read was cancelled, failed, found
	 * no file or found a stale one. Every outcome except cancellation is left in status for the
	 * caller, and only a fresh result is passed to AudioService.onPlaylistLoaded().
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Shadows the field; both are pointed at the same new store below.
		Playlist.PlaylistFile fileStore;
		Playlist result = null;
		
		// Kept in a field so that a cancel request or onDestroy() can mark this store as cancelled
		// while it reads.
		fileStore = this.fileStore = new Playlist.PlaylistFile();
		if (fileStore != null) {
			try {
				// The time is taken before the read, so the time a slow read takes is not counted
				// in the age.
				long now = System.currentTimeMillis(), age;
				
				fileStore.read(this, filename);
				// In this branch the result stays null; a cancelled read keeps LOADING for the caller
				// to replace.
				if (fileStore.isCancelled() || fileStore.hasFailed()) {
					if (fileStore.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					age = now - fileStore.lastModified;
					// Worked example: with a max age of 86400000 and a file written 25 hours ago,
					// age is 90000000, so the status is STALE. A negative age, from a timestamp in
					// the future, is also STALE.
					if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// toPlaylist() returns the playlist parsed by read(); it does not use its
						// context argument.
						result = fileStore.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the load here, before onHandleIntent() sets
						// currentPlaylist and sends the broadcast.
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException fnf) {
				// This catch must stay before the IOException catch, because FileNotFoundException
				// is a subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				// Other I/O errors, including a file that is not valid UTF-8, end as
				// ERROR_LOADING.
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} 
		}

		// Null unless the FRESH branch ran.
		return result;
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored. valueOf() throws if the stored name no longer
	 * matches an enum constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		SharedPreferences prefs;
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// The same file name that saveStatus() uses, so any context of the app reads what the
		// service wrote.
		prefs = contextWrapper.getSharedPreferences(SETTINGS_PREFIX, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(STATUS)) {
			// The default passed to getString() is never used, because contains() was checked
			// first.
			status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}

	/**
	 * A method rather than a constant, so that BROADCAST_PREFIX, declared before ACTION_PREFIX,
	 * can use it without a forward reference. The trailing dot lets suffixes be appended directly:
	 * ACTION_LOAD is this string followed by "action.LOAD".
	 */
	public static String getActionPrefix() {
		return "com.welvivan.litllebig.Audioplayer_1589018127_c1efa10c2a.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		// EXPAND and SAVE read whatever was last set here or by a successful load or expand.
		Audioplayer_1589018127_c1efa10c2a_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * Writes playlist to filename and broadcasts SAVED. A null playlist, a null or empty filename
	 * or a write error sets ERROR_SAVING and broadcasts ERROR instead. On the normal path the
	 * status goes SAVING, then SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		Playlist.PlaylistFile store;
		
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// While the status is SAVING, onDestroy() leaves this store's state alone.
			store = this.fileStore = new Playlist.PlaylistFile(playlist);
			if (store != null) {
				try {
					store.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * commit() writes synchronously, so readStatus() sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set first, so broadcasts built after this call carry the same status that
		// is stored.
		this.status = status;
		saveStatus(STATUS, status);
	}

	private void broadcastSaved(String filename) {
		Intent reply = new Intent();
		
		reply.setAction(PLAYLISTS_SAVED);
		// Receivers' filters must list CATEGORY_DEFAULT, because an intent matches a filter only
		// if all of the intent's categories appear in that filter.
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(reply);
	}
	
	private void saveStatus(String setting, PlaylistStatus value) {
		SharedPreferences prefs;
		SharedPreferences.Editor editor;
		
		prefs = getSharedPreferences(SETTINGS_PREFIX, Context.MODE_PRIVATE);
		if (prefs != null) {
			editor = prefs.edit();
			if (editor != null) {
				editor.putString(setting, value.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The broadcast carries the current status, so setStatus() must be called before this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent reply = new Intent();
		
		reply.setAction(ERROR);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers get the status as the string of its enum name.
		reply.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			reply.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			reply.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(reply);
	}

	static Playlist getCurrentPlaylist() {
		// Static, so it can be read without a service instance; it is null until a load, an expand
		// or setCurrentPlaylist() has supplied a playlist.
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		// These checks read the preferences on every call rather than the field, so they work
		// without a service instance.
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status;
		
		status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status;
		
		status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate() runs before any intent is handled, so every broadcast call below can rely on
		// broadcaster being set.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// read() checks for CANCELLED between tracks, so setting it here stops a load at its next
		// track.
		if ((status != PlaylistStatus.SAVING) && (fileStore != null) && (fileStore.isReading() || fileStore.isWriting())) {
			fileStore.state = Playlist.PlaylistFile.PlaylistState.CANCELLED;
		}
		// Only a builder that has not finished is cancelled; a DONE builder keeps its state.
		if ((expander != null) && (expander.isWaiting() || expander.isBuilding())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) { // runs on another thread
		Playlist playlist = null;
		String action, id, filename;
		long maxAgeMillisecs;
		boolean saveAfterExpanding;

		if (intent != null) {
			// Actions are compared as full strings; an unknown action does nothing and sets no
			// status.
			action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is set before the filename is checked, so pollers see LOADING even for a
				// request that then fails.
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is absent, the max age is one day (24 × 60 × 60 × 1000 ms).
				maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if ((filename != null) && (!"".equals(filename))) {
					// Runs the whole read on this thread; loadPlaylist() sets STALE, NOT_FOUND,
					// ERROR_LOADING or FRESH, or leaves LOADING on a cancel.
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation wins over any result. loadPlaylist() may already have set
					// FRESH, and that is overwritten here.
					if (cancelled || ((fileStore != null) && fileStore.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						Intent loaded = new Intent();
						
						loaded.setAction(PLAYLISTS_LOADED);
						loaded.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist is published before the broadcast, so receivers calling
						// getCurrentPlaylist() get the new one.
						Audioplayer_1589018127_c1efa10c2a_PlaylistManager.currentPlaylist = playlist;
						loaded.putExtra(EXTRA_FILENAME, filename);
						// Receivers get the id of the loaded playlist in EXTRA_PLAYLIST_ID along
						// with the filename.
						loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(loaded);
					} else {
						// The status sent here is STALE, NOT_FOUND or ERROR_LOADING.
						Intent notLoaded = new Intent();
						
						notLoaded.setAction(PLAYLISTS_NOT_LOADED);
						notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						notLoaded.putExtra(EXTRA_STATUS, status.name());
						notLoaded.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(notLoaded);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				Resources resources;
				Playlist source;
				int filesResId, titlesResId, descriptionsResId, trackTypesResId;
				String filenameOnDemand;
				String[] resFiles, resTitles, resDescriptions, resTrackTypes;
				
				// Set before currentPlaylist is checked, so a missing playlist still passes
				// through EXPANDING on its way to ERROR_EXPANDING.
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local, so a setCurrentPlaylist() call from another thread
				// cannot swap the playlist partway through the expansion.
				source = currentPlaylist;
				if (source != null) {
					// Kept for the broadcasts below.
					id = source.id;
					// All four array ids must be supplied, because getStringArray() throws for id
					// 0.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filenameOnDemand = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving. A null filename passes this check, and
					// savePlaylist() then reports ERROR_SAVING.
					saveAfterExpanding = (!"".equals(filenameOnDemand)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
					} else if (playlist == null) {
						if (source != null) {
							resources = getResources();
							if (resources != null) {
								// Stored in a field so that a cancel request can reach it while
								// tracks are added. It also copies the source metadata.
								expander = new Playlist.PlaylistBuilder(source.id, source.name);
								if (expander != null) {
									// The four arrays are used as parallel lists: addTracks()
									// walks the files and reads the other three at the same index.
									resFiles = resources.getStringArray(filesResId);
									resTitles = resources.getStringArray(titlesResId);
									resDescriptions = resources.getStringArray(descriptionsResId);
									resTrackTypes = resources.getStringArray(trackTypesResId);
									expander.description = source.description;
									expander.cover = source.cover;
									expander.artist = source.artist;
									expander.genre = source.genre;
									// addTracks() stops early if cancel() is called meanwhile, and
									// build() still returns the partial playlist, so the cancel
									// check below must come before the playlist check.
									playlist = expander.addTracks(resFiles, resTitles, resDescriptions, resTrackTypes).build();
								}
							}
						}
					}
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// This receives the expanded playlist, before it becomes currentPlaylist
						// below.
						AudioService.onPlaylistExpanded(playlist);
						Intent expanded = new Intent();
						
						expanded.setAction(PLAYLISTS_EXPANDED);
						expanded.addCategory(Intent.CATEGORY_DEFAULT);
						Audioplayer_1589018127_c1efa10c2a_PlaylistManager.currentPlaylist = playlist;
						expanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(expanded);
						// Saving runs after the EXPANDED broadcast, so the status moves on to
						// SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filenameOnDemand);
						}
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					// With no current playlist, the ERROR broadcast carries neither a filename nor
					// an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is set here and again inside savePlaylist() on the normal path; a bad
				// argument turns it into ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				// Saves the shared playlist, whichever of a load, an expand or
				// setCurrentPlaylist() produced it.
				playlist = currentPlaylist;
				filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand()
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action;
		
		if (intent != null) {
			action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// This runs on the main thread while the worker may be busy with a job, so a
				// cancel takes effect at once instead of waiting in the queue behind that job.
				cancelled = true;
				if (fileStore != null) {
					fileStore.state = Playlist.PlaylistFile.PlaylistState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf() without a start id stops the service whatever else is queued, which
				// in turn leads to onDestroy().
				stopSelf();
			}
		}
		// The CANCEL intent is still passed on, so onHandleIntent() must treat it as a no-op if it
		// runs.
		return super.onStartCommand(intent, flags, startId);
	}

}
