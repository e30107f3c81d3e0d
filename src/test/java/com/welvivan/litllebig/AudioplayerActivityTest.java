/*
 * Drives the launcher screen AudioplayerActivity and the Audioplayer_1589018127_8f0692a023 screen
 * under Robolectric: it reads the grid back as its text, taps grid positions, and checks the
 * track-info dialogs and playlist handling. Tags come from ShadowMediaMetadataRetriever, keyed on
 * the bell file's path, and are read off the main thread, so tests poll with waitFor while idling
 * the main looper. Dialog 3 is the progress dialog shown while tags are read and dialog 2 lists
 * the result.
 */
package com.welvivan.litllebig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Absolute path in the app files folder; fake metadata is registered under it and the first
	 * grid item must use it.
	 */
	private final String bell = new File(app.getFilesDir(), "bell.ogg").getPath();

	private static RecyclerView grid(AudioplayerActivity activity) {
		// The grid must be the first child of the content view.
		return (RecyclerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static List<String> shownTitles(AudioplayerActivity activity) {
		shadowOf(Looper.getMainLooper()).idle();
		List<String> titles = new ArrayList<>();
		RecyclerView grid = grid(activity);
		for (int i = 0; i < grid.getChildCount(); i++) {
			// Only laid-out children are counted, so the list is what is on screen rather than the
			// whole adapter.
			titles.add(((TextView) grid.getChildAt(i)).getText().toString());
		}
		return titles;
	}

	private static <T extends AudioplayerActivity> T open(Class<T> screen) {
		T activity = Robolectric.buildActivity(screen).setup().get();
		// Idling lets work posted during setup run before the test looks at the screen.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** Dialog 2 when it shows, as the items it lists; dialog 3 is gone by then. */
	private static String trackInfoShown(AudioplayerActivity activity) {
		assertEquals(null, shadowOf(activity).getDialogById(3));
		assertEquals(Integer.valueOf(2), shadowOf(activity).getLastShownDialogId());
		// Joins dialog 2's six items with "|"; the fifth item is empty in every test here and the
		// last is the path or description.
		return String.join("|", shadowOf((AlertDialog) shadowOf(activity).getDialogById(2)).getItems());
	}

	private static void tap(AudioplayerActivity activity, int position) {
		grid(activity).findViewHolderForAdapterPosition(position).itemView.performClick();
	}

	/** Lets the tag reader's thread finish and its result reach the main thread. */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls at most 500 times 10 ms, about five seconds, and returns quietly on timeout so the
		// assertion that follows reports the failure.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The start of the app: the launcher screen and what it shows. */
	@Test
	public void opensOnTheGridOfItems() {
		AudioplayerActivity activity = open(AudioplayerActivity.class);
		List<String> titles = shownTitles(activity);
		System.out.println("The soundboard shows: " + String.join(", ", titles));
		// Three built-in sounds and the Favourites playlist, in this order.
		assertEquals(List.of("Bell", "Applause", "Drum roll", "Favourites"), titles);
		assertTrue(grid(activity).getLayoutManager() instanceof ColumnGridLayoutManager);
		assertEquals(bell, activity.items.get(0).path);
	}

	@Test
	public void trackInfoListsTheTags() throws InterruptedException {
		ShadowMediaMetadataRetriever.addMetadata(bell, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ringer");
		ShadowMediaMetadataRetriever.addMetadata(bell, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Bells");
		ShadowMediaMetadataRetriever.addMetadata(bell, MediaMetadataRetriever.METADATA_KEY_GENRE, "Chime");
		AudioplayerActivity activity = open(AudioplayerActivity.class);
		tap(activity, 0);
		// While the tags are read the progress dialog shows and menu item 1 stays hidden.
		assertTrue(shadowOf(activity).getDialogById(3) instanceof ProgressDialog);
		assertFalse(shadowOf(activity).getOptionsMenu().findItem(1).isVisible());
		waitFor(() -> activity.trackInfoReady);

		// Title, the three tags, an empty item, then the path: "Bell|Ringer|Bells|Chime||" plus
		// the bell path.
		assertEquals("Bell|Ringer|Bells|Chime||" + bell, trackInfoShown(activity));
		shadowOf(Looper.getMainLooper()).idle();
		// Once the info is shown, menu item 1 becomes visible and reopens dialog 2 after it was
		// dismissed.
		assertTrue(shadowOf(activity).getOptionsMenu().findItem(1).isVisible());
		shadowOf(activity).getDialogById(2).dismiss();
		shadowOf(activity).clickMenuItem(1);
		assertTrue(shadowOf(activity).getDialogById(2).isShowing());
	}

	@Test
	public void missingTagsAreListedEmptyOnBothScreens() throws InterruptedException {
		ShadowMediaMetadataRetriever.addMetadata(bell, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ringer");
		ShadowMediaMetadataRetriever.addMetadata(bell, MediaMetadataRetriever.METADATA_KEY_GENRE, "Chime");
		AudioplayerActivity launcher = open(AudioplayerActivity.class);
		tap(launcher, 0);
		waitFor(() -> launcher.trackInfoReady);
		// The launcher lists the path last; the missing album shows as an empty item.
		assertEquals("Bell|Ringer||Chime||" + bell, trackInfoShown(launcher));
		Audioplayer_1589018127_8f0692a023 other = open(Audioplayer_1589018127_8f0692a023.class);
		tap(other, 0);
		waitFor(() -> other.showingTrackInfo);
		// Audioplayer_1589018127_8f0692a023 lists the same tags, with the description "One ring of
		// a bell" in place of the path.
		assertEquals("Bell|Ringer||Chime||One ring of a bell", trackInfoShown(other));
	}

	@Test
	public void trackWithoutTagsShowsTitleAndPath() throws InterruptedException {
		AudioplayerActivity activity = open(AudioplayerActivity.class);
		tap(activity, 0);
		waitFor(() -> activity.trackInfoReady);
		// With no tags at all, only the title and the path are filled.
		assertEquals("Bell|||||" + bell, trackInfoShown(activity));
	}

	@Test
	public void unreadableTrackShowsAToast() throws InterruptedException {
		// Makes the retriever throw for the bell's data source; the screen must show a toast,
		// close dialog 3 and leave trackInfoReady false.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(bell), new IllegalArgumentException("not audio"));
		AudioplayerActivity activity = open(AudioplayerActivity.class);
		tap(activity, 0);
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(activity).getDialogById(3));
		assertFalse(activity.trackInfoReady);
	}

	@Test
	public void playlistEntriesFollowIt() throws IOException {
		try (FileWriter m3u = new FileWriter(new File(app.getFilesDir(), "favourites.m3u"))) {
			// A header comment, a relative name, a blank line and an absolute path: the comment
			// and blank line are skipped and the relative name resolves into the files folder.
			m3u.write("#EXTM3U\nbell.ogg\n\n/sounds/drum.ogg\n");
		}
		AudioplayerActivity activity = open(AudioplayerActivity.class);
		// Position 3 is the Favourites item; tapping it appends the playlist's entries after it,
		// as items 4 and 5.
		tap(activity, 3);
		assertEquals(List.of("Bell", "Applause", "Drum roll", "Favourites", "bell.ogg", "drum.ogg"), shownTitles(activity));
		assertEquals(bell, activity.items.get(4).path);
		assertEquals("/sounds/drum.ogg", activity.items.get(5).path);
	}

	@Test
	public void playlistErrorsAreKept() throws IOException {
		AudioplayerActivity activity = open(AudioplayerActivity.class);
		tap(activity, 3);
		// With no favourites.m3u yet, the kept error names the file.
		assertTrue(activity.errorMessage.contains("favourites.m3u"));
		try (FileWriter m3u = new FileWriter(new File(app.getFilesDir(), "favourites.m3u"))) {
			m3u.write("#EXTM3U\n");
		}
		tap(activity, 3);
		// A playlist of only a comment gives "No entries in …", and neither tap added items,
		// leaving the four built-in ones.
		assertTrue(activity.errorMessage.startsWith("No entries in "));
		assertEquals(4, activity.items.size());
	}

	@Test
	public void otherScreenListsTheDescription() throws InterruptedException {
		Audioplayer_1589018127_8f0692a023 activity = open(Audioplayer_1589018127_8f0692a023.class);
		tap(activity, 0);
		waitFor(() -> activity.showingTrackInfo);
		assertEquals("Bell|||||One ring of a bell", trackInfoShown(activity));
		tap(activity, 3);
		// Audioplayer_1589018127_8f0692a023 keeps its error in lastError instead of errorMessage.
		assertTrue(activity.lastError.contains("favourites.m3u"));
	}
}
