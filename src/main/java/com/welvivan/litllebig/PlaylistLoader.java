/*
 * Parses an M3U playlist line by line and reports each track to the listener as soon as its line
 * is read, so entries arrive before the whole file has been read. After the last line the listener
 * gets at most one error: ERROR_UNREADABLE if opening or reading throws, or ERROR_NO_ENTRIES if
 * the file held only blank and comment lines. Entries already reported stay reported when a later
 * read fails.
 */
package com.welvivan.litllebig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Reads an M3U playlist: each line that is neither empty nor a # comment names a track, relative
 * to the playlist's folder unless its path is absolute.
 */
public class PlaylistLoader {
	public interface PlaylistListener {
		void onItemAdded(PlaylistItem item);

		void onError(String error, int exceptionKind);
	}

	static final int ERROR_UNREADABLE = -1;
	static final int ERROR_NO_ENTRIES = -3;

	private final PlaylistListener listener;

	public PlaylistLoader(PlaylistListener listener) {
		this.listener = listener;
	}

	/**
	 * Tells the listener each entry in turn, then ERROR_NO_ENTRIES if there was none; a file that
	 * can't be read is ERROR_UNREADABLE.
	 */
	public void load(String path) {
		File playlist = new File(path);
		int entries = 0;
		try {
			// Decodes as UTF-8 whatever the platform charset is; a missing file throws here and
			// becomes ERROR_UNREADABLE.
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(playlist), StandardCharsets.UTF_8));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					// Trimming first makes a line of only spaces count as empty and an indented
					// "#" line count as a comment.
					line = line.trim();
					if (line.length() > 0 && !line.startsWith("#")) {
						File track = new File(line);
						if (!track.isAbsolute()) {
							// A relative line resolves against the playlist's folder, e.g.
							// "bell.ogg" in files/favourites.m3u becomes files/bell.ogg.
							track = new File(playlist.getParentFile(), line);
						}
						// The title is the file name alone, so "/sounds/drum.ogg" is titled
						// "drum.ogg".
						listener.onItemAdded(new PlaylistItem(track.getPath(), track.getName(), "", "sound"));
						entries++;
					}
				}
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			// Returning here keeps a read failure from also producing ERROR_NO_ENTRIES.
			listener.onError(e.getMessage(), ERROR_UNREADABLE);
			return;
		}
		if (entries == 0) {
			listener.onError("No entries in " + path, ERROR_NO_ENTRIES);
		}
	}
}
