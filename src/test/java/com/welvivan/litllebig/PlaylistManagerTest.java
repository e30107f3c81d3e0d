/*
 * Tests AudioplayerPlaylistManager, Audioplayer_1589018127_c1efa10c2a_PlaylistManager and
 * Audioplayer_1589018127_6ffe4036b8_PlaylistManager through their load, expand, save and cancel
 * actions. Each manager gets intents built from its own action prefix through a direct
 * onHandleIntent call, and local receivers record the broadcasts of all three prefixes, read back
 * as "NAME STATUS". Results are also checked through readStatus, through the static current
 * playlist and against AudioService.playlist.
 */
package com.welvivan.litllebig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * All three managers use these extra names; only the action prefix differs.
	 */
	private static final String EXTRA = "com.welvivan.litllebig.PlaylistManager.extra.";
	private static final String PREFIX = AudioplayerPlaylistManager.getPrefix();

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> received = new ArrayList<>();
	private AudioplayerPlaylistManager manager;

	@Before
	public void setUp() {
		manager = Robolectric.buildService(AudioplayerPlaylistManager.class).create().get();
		// The current playlist is static, so it is cleared before each test and none is left over
		// from another.
		AudioplayerPlaylistManager.setCurrentPlaylist(null);
		listen(PREFIX);
		listen(Audioplayer_1589018127_c1efa10c2a_PlaylistManager.getActionPrefix());
		listen(Audioplayer_1589018127_6ffe4036b8_PlaylistManager.getActionPrefix());
	}

	private void listen(String prefix) {
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			// Actions are prefix + "broadcast." + name, e.g. PREFIX + "broadcast.PLAYLIST_LOADED".
			filter.addAction(prefix + "broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
	}

	/** The broadcasts so far, each as "NAME STATUS" (the status extra when there is one). */
	private List<String> sent() {
		shadowOf(Looper.getMainLooper()).idle();
		List<String> names = new ArrayList<>();
		for (Intent intent : received) {
			String action = intent.getAction();
			String status = intent.getStringExtra(EXTRA + "STATUS");
			// A PLAYLIST_NOT_LOADED intent with STATUS "STALE" becomes "PLAYLIST_NOT_LOADED
			// STALE"; without a status only the name is kept.
			names.add(action.substring(action.lastIndexOf('.') + 1) + (status == null ? "" : " " + status));
		}
		return names;
	}

	private String last() {
		List<String> names = sent();
		return names.get(names.size() - 1);
	}

	private static Intent request(String prefix, String action, String filename) {
		// Actions are prefix + "action." + name; the file name may be null, to test requests
		// without one.
		return new Intent(prefix + "action." + action).putExtra(EXTRA + "FILENAME", filename);
	}

	private void writeFile(String name, byte[] content) throws Exception {
		try (OutputStream out = app.openFileOutput(name, Context.MODE_PRIVATE)) {
			out.write(content);
		}
	}

	private void writePlaylistSavedAt(String name, long lastModified) throws Exception {
		// A minimal saved playlist with no tracks, whose lastModified the test sets to check
		// freshness.
		writeFile(name, ("{\"lastModified\":" + lastModified + ",\"id\":\"p\",\"name\":\"n\",\"tracks\":[]}").getBytes());
	}

	private PlaylistStatus load(String filename, long maxAge) {
		// Runs the load on the test thread and returns the status the manager stored, read back
		// through the app.
		manager.onHandleIntent(request(PREFIX, "LOAD", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
		return AudioplayerPlaylistManager.readStatus(app);
	}

	/** Expand the current playlist with the app's arrays and save it, then load the file back. */
	private void roundTrip(String prefix, Consumer<Intent> manager, Supplier<Playlist> current, Consumer<Playlist> setCurrent) {
		// Sets every field that must survive the save and the load.
		Playlist mine = new Playlist("p1", "Mine");
		mine.description = "my sounds";
		mine.artist = "me";
		mine.genre = "fun";
		mine.cover = "cover.png";
		setCurrent.accept(mine);

		// Expands with the four arrays and asks to save afterwards, so one request yields
		// PLAYLIST_EXPANDED and then PLAYLIST_SAVED.
		manager.accept(request(prefix, "EXPAND", "mine.json")
				.putExtra(EXTRA + "FILES_RES_ID", R.array.audio_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.audio_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.audio_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.audio_types)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", received.get(received.size() - 2).getAction());
		assertEquals("PLAYLIST_SAVED", last());
		// The expanded playlist is the same object as AudioService.playlist and has four tracks.
		assertSame(current.get(), AudioService.playlist);
		assertEquals(4, AudioService.playlist.tracks.size());

		// Clearing the current playlist first shows that the load itself sets it again.
		setCurrent.accept(null);
		manager.accept(request(prefix, "LOAD", "mine.json"));
		assertEquals("PLAYLIST_LOADED", last());
		Playlist loaded = current.get();
		assertSame(loaded, AudioService.playlist);
		assertEquals("p1 Mine my sounds me fun cover.png",
				loaded.id + " " + loaded.name + " " + loaded.description + " " + loaded.artist + " " + loaded.genre + " " + loaded.cover);
		assertEquals(4, loaded.tracks.size());
		// The fourth track is the Favourites entry, with type "playlist" and the description from
		// its array.
		PlaylistItem last = loaded.tracks.get(3);
		assertEquals("favourites.m3u Favourites Your favourite sounds playlist",
				last.path + " " + last.title + " " + last.description + " " + last.type);
	}

	@Test
	public void expandSaveAndLoad() {
		roundTrip(PREFIX, manager::onHandleIntent,
				AudioplayerPlaylistManager::getCurrentPlaylist, AudioplayerPlaylistManager::setCurrentPlaylist);
		// After a save and a load the stored status is FRESH.
		assertEquals(PlaylistStatus.FRESH, AudioplayerPlaylistManager.readStatus(app));
	}

	@Test
	public void c1efa10c2aManagerExpandsSavesAndLoads() {
		roundTrip(Audioplayer_1589018127_c1efa10c2a_PlaylistManager.getActionPrefix(),
				Robolectric.buildService(Audioplayer_1589018127_c1efa10c2a_PlaylistManager.class).create().get()::onHandleIntent,
				Audioplayer_1589018127_c1efa10c2a_PlaylistManager::getCurrentPlaylist,
				Audioplayer_1589018127_c1efa10c2a_PlaylistManager::setCurrentPlaylist);
	}

	@Test
	public void manager6ffe4036b8ExpandsSavesAndLoads() {
		roundTrip(Audioplayer_1589018127_6ffe4036b8_PlaylistManager.getActionPrefix(),
				Robolectric.buildService(Audioplayer_1589018127_6ffe4036b8_PlaylistManager.class).create().get()::onHandleIntent,
				Audioplayer_1589018127_6ffe4036b8_PlaylistManager::getCurrentPlaylist,
				Audioplayer_1589018127_6ffe4036b8_PlaylistManager::setCurrentPlaylist);
	}

	@Test
	public void loadRulesOfThePlaylistFile() throws Exception {
		long now = System.currentTimeMillis();
		// A file 10,000 ms old is STALE for a 5,000 ms limit and is broadcast as not loaded; a
		// limit of 0 accepts it as FRESH.
		writePlaylistSavedAt("old.json", now - 10_000);
		assertEquals(PlaylistStatus.STALE, load("old.json", 5_000));
		assertEquals("PLAYLIST_NOT_LOADED STALE", last());
		assertEquals(PlaylistStatus.FRESH, load("old.json", 0));
		// A lastModified one minute ahead is STALE as well.
		writePlaylistSavedAt("future.json", now + 60_000);
		assertEquals(PlaylistStatus.STALE, load("future.json", 5_000));

		// A missing file is NOT_FOUND; a few raw bytes and plain text are both ERROR_LOADING.
		assertEquals(PlaylistStatus.NOT_FOUND, load("missing.json", 0));
		writeFile("binary.json", new byte[] {(byte) 0xff, (byte) 0xfe, 0});
		assertEquals(PlaylistStatus.ERROR_LOADING, load("binary.json", 0));
		writeFile("text.json", "no playlist".getBytes());
		assertEquals(PlaylistStatus.ERROR_LOADING, load("text.json", 0));
		assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", last());
		// The other two managers broadcast the same ERROR_LOADING for the text file.
		Robolectric.buildService(Audioplayer_1589018127_c1efa10c2a_PlaylistManager.class).create().get()
				.onHandleIntent(request(Audioplayer_1589018127_c1efa10c2a_PlaylistManager.getActionPrefix(), "LOAD", "text.json"));
		assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", last());
		Robolectric.buildService(Audioplayer_1589018127_6ffe4036b8_PlaylistManager.class).create().get()
				.onHandleIntent(request(Audioplayer_1589018127_6ffe4036b8_PlaylistManager.getActionPrefix(), "LOAD", "text.json"));
		assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", last());

		// read from another instance, as another component would
		AudioplayerPlaylistManager other = Robolectric.buildService(AudioplayerPlaylistManager.class).create().get();
		// Once the loads above have finished, neither loading nor saving is flagged.
		assertFalse(AudioplayerPlaylistManager.isLoading(other));
		assertFalse(AudioplayerPlaylistManager.isSaving(other));
	}

	@Test
	public void requestsWithoutTheirInputFail() {
		// A load with no file name fails and is broadcast as "ERROR ERROR_LOADING".
		assertEquals(PlaylistStatus.ERROR_LOADING, load(null, 0));
		assertEquals("ERROR ERROR_LOADING", last());
		// Expanding with no file name is ERROR_EXPANDING, and saving with no current playlist is
		// ERROR_SAVING.
		manager.onHandleIntent(request(PREFIX, "EXPAND", null));
		assertEquals("ERROR ERROR_EXPANDING", last());
		manager.onHandleIntent(request(PREFIX, "SAVE", "none.json"));
		assertEquals("ERROR ERROR_SAVING", last());
		AudioplayerPlaylistManager.setCurrentPlaylist(new Playlist("p", "n"));
		// An empty file name is ERROR_SAVING too, even once a playlist is set.
		manager.onHandleIntent(request(PREFIX, "SAVE", ""));
		assertEquals("ERROR ERROR_SAVING", last());
	}

	@Test
	public void cancelDropsTheResult() throws Exception {
		writePlaylistSavedAt("p.json", System.currentTimeMillis());
		// A CANCEL received first makes the next load end as CANCELLED_LOADING, broadcast as
		// ERROR, and leaves no current playlist although p.json is fresh.
		manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
		assertEquals(PlaylistStatus.CANCELLED_LOADING, load("p.json", 0));
		assertEquals("ERROR CANCELLED_LOADING", last());
		assertNull(AudioplayerPlaylistManager.getCurrentPlaylist());

		AudioplayerPlaylistManager.setCurrentPlaylist(new Playlist("p", "n"));
		// The expand that follows reports CANCELLED_EXPANDING too, and the playlist set before it
		// stays current.
		manager.onHandleIntent(request(PREFIX, "EXPAND", null));
		assertTrue(sent().contains("ERROR CANCELLED_EXPANDING"));
		assertEquals("p", AudioplayerPlaylistManager.getCurrentPlaylist().id);
	}
}
