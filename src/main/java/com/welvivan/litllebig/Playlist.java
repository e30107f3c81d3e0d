/*
 * Holds a playlist's id, name, header strings and track list, with two nested helpers that produce
 * one. PlaylistFile stores a playlist as one JSON object in the app's private storage; its
 * volatile state can be set to CANCELLED by another thread, and read() polls it between tracks.
 * PlaylistBuilder fills a new Playlist from four parallel string arrays and copies its own header
 * fields in build(). Both guard their end state, so a cancel that arrives while they run is never
 * overwritten.
 */
package com.welvivan.litllebig;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of tracks with its header fields. PlaylistFile reads and writes one as JSON in the
 * app's private files; PlaylistBuilder makes one from the app's string arrays.
 */
public class Playlist {
    /**
     * id and name are fixed; the header strings and the contents of the track list can change
     * after construction.
     */
    public final String id;
    public final String name;
    public String description;
    public String artist;
    public String genre;
    public String cover;
    /**
     * The list reference is final, but the list is mutable; readers and builders add tracks to it
     * in place.
     */
    public final List<PlaylistItem> tracks = new ArrayList<PlaylistItem>();

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * A playlist file: its save time, its header fields and its tracks. The playlist managers set
     * state to CANCELLED from the main thread to stop a read.
     */
    public static class PlaylistFile {
        public enum PlaylistState { WAITING, READING, WRITING, DONE, FAILED, CANCELLED }

        /**
         * Save time of the file in milliseconds, as write() stores it.
         */
        public long lastModified;
        /**
         * volatile, so a CANCELLED written on another thread is seen by the loop in read().
         */
        public volatile PlaylistState state = PlaylistState.WAITING;
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException for a missing file and IOException for one that can't be
         * read as UTF-8 text. Content that is no playlist leaves the state FAILED.
         */
        public void read(Context context, String filename) throws IOException {
            // READING is set before the file is opened, so a missing file throws while the state
            // is still READING.
            state = PlaylistState.READING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Opens the file by name in the app's private files directory; FileNotFoundException
            // comes from this call.
            InputStream in = context.openFileInput(filename);
            try {
                byte[] buffer = new byte[8192];
                int count;
                // The whole file is buffered before decoding, so a multi-byte character split
                // across two reads is decoded intact.
                while ((count = in.read(buffer)) > 0) {
                    bytes.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
            // A new decoder reports malformed input by throwing CharacterCodingException, which is
            // an IOException, instead of inserting replacement characters as new String(bytes)
            // would.
            String text = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes.toByteArray())).toString();
            try {
                JSONObject json = new JSONObject(text);
                // id and name are required: getString() throws JSONException if either is missing,
                // and the state then ends FAILED.
                Playlist result = new Playlist(json.getString("id"), json.getString("name"));
                // Absent keys read back as null, which matches what write() leaves out.
                result.description = json.optString("description", null);
                result.artist = json.optString("artist", null);
                result.genre = json.optString("genre", null);
                result.cover = json.optString("cover", null);
                // tracks is required; a file without it ends FAILED.
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    // Polled before each track; on a cancel the method returns with state
                    // CANCELLED and with neither the playlist nor lastModified set.
                    if (isCancelled()) {
                        return;
                    }
                    JSONObject track = tracks.getJSONObject(i);
                    result.tracks.add(new PlaylistItem(track.optString("path", null), track.optString("title", null),
                            track.optString("description", null), track.optString("type", null)));
                }
                // Read last, so lastModified changes only after the whole file has parsed; a
                // missing key still ends FAILED.
                lastModified = json.getLong("lastModified");
                // playlist is set before finish(), so a cancel that arrives at this point leaves a
                // parsed playlist with state CANCELLED.
                playlist = result;
                finish(PlaylistState.DONE);
            } catch (JSONException e) {
                finish(PlaylistState.FAILED);
            }
        }

        public void write(Context context, String filename) throws IOException {
            // WRITING is set first so that onDestroy() in the manager can see a write in progress.
            state = PlaylistState.WRITING;
            // Stamped before serializing, so the stored value is the time write() began, and that
            // is the time the manager's age check compares against.
            lastModified = System.currentTimeMillis();
            String text;
            try {
                JSONArray tracks = new JSONArray();
                // playlist must not be null here, so this needs a store made with the
                // PlaylistFile(Playlist) constructor.
                for (PlaylistItem item : playlist.tracks) {
                    tracks.put(new JSONObject().put("path", item.path).put("title", item.title)
                            .put("description", item.description).put("type", item.type));
                }
                // Null header or track fields are left out of the JSON, because put() with a null
                // value removes the key.
                text = new JSONObject().put("lastModified", lastModified).put("id", playlist.id)
                        .put("name", playlist.name).put("description", playlist.description)
                        .put("artist", playlist.artist).put("genre", playlist.genre)
                        .put("cover", playlist.cover).put("tracks", tracks).toString();
            } catch (JSONException e) {
                // Wrapped so callers handle a single IOException type; nothing has been written
                // yet at this point.
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces any existing file of the same name.
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(text.getBytes(StandardCharsets.UTF_8));
            } finally {
                out.close();
            }
            // Reached only after the bytes were written and the stream closed.
            finish(PlaylistState.DONE);
        }

        /**
         * The playlist read from the file, or the one given to write.
         */
        public Playlist toPlaylist(Context context) {
            // On a store made with the no-argument constructor, this returns null until read() has
            // succeeded.
            return playlist;
        }

        /**
         * A cancel that came in meanwhile stays.
         */
        private void finish(PlaylistState end) {
            if (!isCancelled()) {
                state = end;
            }
        }

        public boolean isReading() {
            return state == PlaylistState.READING;
        }

        public boolean isWriting() {
            return state == PlaylistState.WRITING;
        }

        public boolean isCancelled() {
            return state == PlaylistState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == PlaylistState.FAILED;
        }
    }

    /**
     * Makes a playlist with the given header from the tracks named by four parallel arrays; cancel()
     * stops adding tracks.
     */
    public static class PlaylistBuilder {
        private enum BuildState { WAITING, BUILDING, DONE, CANCELLED }

        public String description;
        public String artist;
        public String genre;
        public String cover;
        private final Playlist playlist;
        /**
         * volatile, because cancel() is called from another thread while addTracks() loops.
         */
        private volatile BuildState state = BuildState.WAITING;

        public PlaylistBuilder(String id, String name) {
            playlist = new Playlist(id, name);
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Only WAITING moves to BUILDING, so a builder cancelled before addTracks() stays
            // CANCELLED and adds no tracks.
            if (state == BuildState.WAITING) {
                state = BuildState.BUILDING;
            }
            // The arrays are indexed together; titles, descriptions and types must be at least as
            // long as files, or this throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                playlist.tracks.add(new PlaylistItem(files[i], titles[i], descriptions[i], types[i]));
            }
            return this;
        }

        public Playlist build() {
            // Header fields are copied at build time, so values set after addTracks() still count,
            // as the manager relies on.
            playlist.description = description;
            playlist.artist = artist;
            playlist.genre = genre;
            playlist.cover = cover;
            // A cancelled build still returns the playlist with whatever tracks were added;
            // callers tell the two cases apart with isCancelled().
            if (!isCancelled()) {
                state = BuildState.DONE;
            }
            return playlist;
        }

        public void cancel() {
            // There is no check of the current state, so even a DONE builder becomes CANCELLED.
            state = BuildState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == BuildState.CANCELLED;
        }

        public boolean isBuilding() {
            return state == BuildState.BUILDING;
        }

        public boolean isWaiting() {
            return state == BuildState.WAITING;
        }
    }
}
