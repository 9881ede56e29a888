package com.torneno.blackpinkofflinemp3;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its id, where it came from, what it is, and its tracks.
 */
public class Playlist {
    final String id;
    final String source;
    final String title;
    final String description;
    final String artist;
    final String trackType;
    final List<Track> tracks;

    public static class Track {
        final String file;
        final String title;
        final String description;
        final String trackType;

        Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    private Playlist(String id, String source, String title, String description, String artist,
                     String trackType, List<Track> tracks) {
        this.id = id;
        this.source = source;
        this.title = title;
        this.description = description;
        this.artist = artist;
        this.trackType = trackType;
        // Both callers pass a new list, so no other reference can change the tracks.
        this.tracks = Collections.unmodifiableList(tracks);
    }

    /**
     * Builds the playlist that the loader read.
     */
    Playlist(PlaylistLoader loader, Context context) {
        // optString gives an empty string for a missing field, so a file without, for example, an
        // artist still loads.
        this(loader.data.optString("id"), loader.data.optString("source"),
             loader.data.optString("title"), loader.data.optString("description"),
             loader.data.optString("artist"), loader.data.optString("trackType"),
             readTracks(loader.data.optJSONArray("tracks")));
    }

    private static List<Track> readTracks(JSONArray array) {
        List<Track> tracks = new ArrayList<>();
        // A missing tracks array gives an empty list.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject track = array.optJSONObject(i);
            tracks.add(new Track(track.optString("file"), track.optString("title"),
                                 track.optString("description"), track.optString("trackType")));
        }
        return tracks;
    }

    /**
     * Loads a playlist from, or saves one to, a file in the app's files folder.
     */
    public static class PlaylistLoader {
        public enum LoadState { LOADING, SAVING, COMPLETE, CANCELLED }

        /**
         * Volatile because PlaylistManager sets CANCELLED on the main thread while load runs on a
         * worker thread.
         */
        volatile LoadState state;
        long timestamp;
        JSONObject data;
        private Playlist playlist;

        /**
         * A loader for load().
         */
        PlaylistLoader() {
            state = LoadState.LOADING;
        }

        /**
         * A loader for save().
         */
        PlaylistLoader(Playlist playlist) {
            state = LoadState.SAVING;
            this.playlist = playlist;
        }

        /**
         * Finished early: cancelled before the load or save completed.
         */
        boolean isFinished() {
            // True only for CANCELLED. COMPLETE does not count as finished here.
            return state == LoadState.CANCELLED;
        }

        /**
         * Reads the file and the time it was saved. A missing file throws FileNotFoundException.
         */
        void load(Context context, String filename) throws IOException {
            String text;
            try (InputStream in = context.openFileInput(filename)) {
                text = AudioCacheMap.readText(in);
            }
            // A cancel during the read skips parsing, so state stays CANCELLED and data is not
            // set.
            if (state == LoadState.CANCELLED) {
                return;
            }
            try {
                JSONObject object = new JSONObject(text);
                // A missing or non-numeric timestamp fails the load, so the age check always has a
                // value.
                timestamp = object.getLong("timestamp");
                data = object;
            } catch (JSONException ex) {
                throw new IOException(ex);
            }
            // A cancel during parsing wins over COMPLETE, even though data is already set.
            if (state != LoadState.CANCELLED) {
                state = LoadState.COMPLETE;
            }
        }

        /**
         * Writes the playlist with the current time.
         */
        void save(Context context, String filename) throws IOException {
            // Opening the file empties it before the JSON is built, so a JSONException leaves it
            // empty.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONArray tracks = new JSONArray();
                for (Track track : playlist.tracks) {
                    tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
                                   .put("description", track.description)
                                   .put("trackType", track.trackType));
                }
                // load later measures the playlist's age from this timestamp.
                timestamp = System.currentTimeMillis();
                data = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                    .put("source", playlist.source).put("title", playlist.title)
                    .put("description", playlist.description).put("artist", playlist.artist)
                    .put("trackType", playlist.trackType).put("tracks", tracks);
                out.write(data.toString().getBytes("UTF-8"));
            } catch (JSONException ex) {
                throw new IOException(ex);
            }
            // Set after the stream is closed. save never checks for a cancel.
            state = LoadState.COMPLETE;
        }
    }

    /**
     * Builds a playlist with the given id and source from the tracks that expand() is given.
     */
    public static class PlaylistExpander {
        public enum ExpandState { STARTED, RUNNING, FINISHED, CANCELLED }

        /**
         * Volatile, so the loop in expand sees a cancel() made from the main thread.
         */
        volatile ExpandState state = ExpandState.STARTED;
        String title;
        String description;
        String artist;
        String trackType;
        private final String id;
        private final String source;
        private final List<Track> tracks = new ArrayList<>();

        PlaylistExpander(String id, String source) {
            this.id = id;
            this.source = source;
        }

        /**
         * Adds a track for each file, with the title, description and track type of the same
         * index. A cancel stops it between tracks.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                String[] trackTypes) {
            // A cancel before expand keeps CANCELLED, and the loop then adds nothing.
            if (state != ExpandState.CANCELLED) {
                state = ExpandState.RUNNING;
            }
            for (int i = 0; i < files.length && state != ExpandState.CANCELLED; i++) {
                // titles, descriptions and trackTypes must be at least as long as files, or this
                // throws ArrayIndexOutOfBoundsException.
                tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            // A cancel part way through keeps the tracks added so far and leaves the state
            // CANCELLED.
            if (state != ExpandState.CANCELLED) {
                state = ExpandState.FINISHED;
            }
            return this;
        }

        Playlist build() {
            // The tracks are copied, so later expand calls do not change a playlist already built.
            return new Playlist(id, source, title, description, artist, trackType,
                                new ArrayList<>(tracks));
        }

        void cancel() {
            state = ExpandState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }
    }
}
