package com.torneno.blackpinkofflinemp3;

/**
 * The app's player is not among these sources; this holds only the playlist it plays.
 */
public class AudioService {
    /**
     * Volatile, so a playlist set on a worker thread is seen by other threads.
     */
    static volatile Playlist playlist;

    /**
     * Makes the playlist the one to play.
     */
    static void setPlaylist(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    /**
     * Replaces the playlist held when the new one has the same id.
     */
    static void updatePlaylist(Playlist playlist) {
        Playlist current = AudioService.playlist;
        // When no playlist is held, or the new one has another id, the held one is kept.
        if (current != null && playlist != null && current.id.equals(playlist.id)) {
            AudioService.playlist = playlist;
        }
    }
}
