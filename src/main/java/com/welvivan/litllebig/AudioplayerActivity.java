/*
 * Builds the soundboard from four parallel string arrays and shows it in a two-column
 * RecyclerView. A tapped playlist is read by PlaylistLoader, whose listener inserts the entries
 * after the tapped item. A tapped sound shows progress dialog 3 while a worker thread reads its
 * tags. The callback, no-tags and time-out runnables then fill the track fields on the main
 * thread, show dialog 2 and reveal the track info menu item. All shared state lives in package
 * fields and static helpers that those classes call.
 */
package com.welvivan.litllebig;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The soundboard: a grid of the app's sounds and playlists. Tapping a playlist inserts its
 * entries after it; tapping a sound shows its track info.
 */
public class AudioplayerActivity extends Activity {
	private static final int MENU_TRACK_INFO = 1;
	/**
	 * Ten seconds, after which the time-out closes the progress dialog.
	 */
	private static final long TRACK_INFO_TIMEOUT_MILLIS = 10000;

	String errorMessage;
	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackGenre;
	String trackComment;
	String trackPath;
	/**
	 * False until the first track info arrives, and the menu item stays hidden until then.
	 */
	boolean trackInfoReady;

	/**
	 * Its indices are the adapter positions, so every change must be followed by a matching
	 * adapter notification.
	 */
	final List<AudioItem> items = new ArrayList<AudioItem>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private RecyclerView.Adapter<ItemHolder> adapter;
	private Runnable trackInfoTimeout;
	/**
	 * Entries of the tapped playlist inserted so far, so that they keep the playlist's order.
	 */
	private int inserted;

	static final class ItemHolder extends RecyclerView.ViewHolder {
		ItemHolder(TextView view) {
			super(view);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Resources res = getResources();
		// The arrays are read by the same index, so the other three need at least as many entries
		// as files.
		String[] files = res.getStringArray(R.array.audio_files);
		String[] titles = res.getStringArray(R.array.audio_titles);
		String[] descriptions = res.getStringArray(R.array.audio_descriptions);
		String[] types = res.getStringArray(R.array.audio_types);
		for (int i = 0; i < files.length; i++) {
			// Stores an absolute path under the app's files folder.
			items.add(new AudioItem(titles[i], new File(getFilesDir(), files[i]).getPath(), descriptions[i], types[i]));
		}

		adapter = new RecyclerView.Adapter<ItemHolder>() {
			@Override
			public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
				TextView view = new TextView(parent.getContext());
				// Padding is given in pixels.
				view.setPadding(24, 24, 24, 24);
				return new ItemHolder(view);
			}

			@Override
			public void onBindViewHolder(final ItemHolder holder, int position) {
				((TextView) holder.itemView).setText(items.get(position).title);
				holder.itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The position is read at click time, because insertions move items after
						// they were bound.
						onItemClick(items.get(holder.getAdapterPosition()));
					}
				});
			}

			@Override
			public int getItemCount() {
				return items.size();
			}
		};
		RecyclerView grid = new RecyclerView(this);
		grid.setLayoutManager(new ColumnGridLayoutManager(this, 2));
		grid.setAdapter(adapter);
		setContentView(grid);
	}

	void onItemClick(AudioItem item) {
		if ("playlist".equals(item.type)) {
			// Reset for each tap, so the entries of this playlist follow the tapped item in their
			// own order.
			inserted = 0;
			new PlaylistLoader(createPlaylistListener(item)).load(item.path);
		} else {
			showTrackInfo(item);
		}
	}

	/**
	 * Shows dialog 3 while a worker reads the tags of the item's file; the time-out ends the wait.
	 */
	private void showTrackInfo(final AudioItem item) {
		showDialog(3);
		trackInfoTimeout = createTimeout();
		// The time-out is posted before the worker starts, so a hanging read still ends.
		handler.postDelayed(trackInfoTimeout, TRACK_INFO_TIMEOUT_MILLIS);
		final PlaylistCallback callback = createInfoCallback(item);
		final Runnable noTags = createNoTagsRunnable(item);
		// The same Runnable as the time-out. On failure it is removed and posted at once, so its
		// toast appears now and only once.
		final Runnable failed = trackInfoTimeout;
		new Thread(new Runnable() {
			@Override
			public void run() {
				MediaMetadataRetriever retriever = new MediaMetadataRetriever();
				try {
					retriever.setDataSource(item.path);
					final PlaylistInfo info = new PlaylistInfo(readTag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
							readTag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
							readTag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE));
					// A file with no artist, album or genre goes to the no-tags path instead of
					// the callback.
					if (info.artist.isEmpty() && info.album.isEmpty() && info.genre.isEmpty()) {
						// All results are posted to the main-thread handler, because dialogs and
						// fields are touched there.
						handler.post(noTags);
					} else {
						handler.post(new Runnable() {
							@Override
							public void run() {
								callback.onInfoReceived(info);
							}
						});
					}
				} catch (RuntimeException e) {
					handler.removeCallbacks(failed);
					handler.post(failed);
				} finally {
					try {
						// Errors from release are ignored so that they cannot hide the result
						// already posted.
						retriever.release();
					} catch (Exception e) {
						// nothing more to free
					}
				}
			}
		}).start();
	}

	/**
	 * A tag the file lacks is read as an empty string.
	 */
	private static String readTag(MediaMetadataRetriever retriever, int key) {
		String value = retriever.extractMetadata(key);
		return value == null ? "" : value;
	}

	PlaylistLoader.PlaylistListener createPlaylistListener(AudioItem item) {
		return new AudioplayerPlaylistListener(this, item);
	}

	PlaylistCallback createInfoCallback(AudioItem item) {
		return new AudioplayerTrackInfoCallback(this, item);
	}

	Runnable createNoTagsRunnable(AudioItem item) {
		return new AudioplayerNoTagsRunnable(this, item);
	}

	Runnable createTimeout() {
		return new AudioplayerTrackInfoTimeout(this);
	}

	/**
	 * What dialog 2 lists: title, artist, album, genre, comment and path.
	 */
	CharSequence[] getTrackInfo() {
		// Dialog 2 lists the fields in this order.
		return new CharSequence[] {trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackPath};
	}

	boolean isTrackInfoReady() {
		return trackInfoReady;
	}

	/**
	 * Inserts an entry of the tapped playlist after it and the entries before this one.
	 */
	static void insertPlaylistItem(AudioplayerActivity activity, AudioItem item, PlaylistItem added) {
		// Counts from the tapped item's current index. With the playlist at index 4, the first
		// entry goes to 5 and the second to 6, as inserted grows by one each time.
		int position = activity.items.indexOf(item) + 1 + activity.inserted++;
		activity.items.add(position, new AudioItem(added.title, added.path, added.description, added.type));
		// Notifies a single insertion, so the grid moves the later items without rebinding
		// everything.
		activity.adapter.notifyItemInserted(position);
	}

	/**
	 * Drops dialog 2, so that it is built again from the track fields.
	 */
	static void dropTrackInfoDialog(AudioplayerActivity activity) {
		// showDialog would otherwise reuse the dialog built from the previous fields.
		activity.removeDialog(2);
	}

	/**
	 * Cancels the pending time-out of the track info.
	 */
	static void cancelTrackInfoTimeout(AudioplayerActivity activity) {
		// Does nothing when the time-out has already run.
		activity.handler.removeCallbacks(activity.trackInfoTimeout);
	}

	static void refreshOptionsMenu(AudioplayerActivity activity) {
		activity.invalidateOptionsMenu();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 2) {
			// The items have no click listener; the dialog only displays them.
			return new AlertDialog.Builder(this).setTitle(R.string.track_info).setItems(getTrackInfo(), null).create();
		}
		if (id == 3) {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.reading_track_info));
			return dialog;
		}
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_TRACK_INFO, Menu.NONE, R.string.track_info);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// onPrepareOptionsMenu runs again after refreshOptionsMenu, which is how the item appears
		// once info is ready.
		menu.findItem(MENU_TRACK_INFO).setVisible(isTrackInfoReady());
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_TRACK_INFO) {
			showDialog(2);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
