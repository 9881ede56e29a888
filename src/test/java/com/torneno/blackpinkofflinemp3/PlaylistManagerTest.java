/*
 * Tests PlaylistManager's save, load, expand and cancel commands under Robolectric, checking its
 * broadcasts, the static current playlist, AudioService.playlist and the status it stores. setUp
 * makes a one-track playlist with id "p1" current and clears AudioService.playlist, so a test can
 * see whether loading or expanding hands the playlist on. Every command goes through one
 * controller, and its outcome is read by awaiting recorded broadcasts, whose error ones carry a
 * status string.
 */
package com.torneno.blackpinkofflinemp3;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PREFIX = PlaylistManager.getActionPrefix();
    /**
     * Extra names are fixed strings here, while action names come from the manager's own prefix.
     */
    private static final String EXTRA = "com.torneno.blackpinkofflinemp3.PlaylistManager.extra.";
    private static final String LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ERROR = PREFIX + "broadcast.ERROR";

    private Application app;
    private Broadcasts broadcasts;
    private ServiceController<PlaylistManager> controller;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Built before the service so the service uses the broadcast manager this recorder listens
        // on.
        broadcasts = new Broadcasts(LOADED, NOT_LOADED, SAVED, EXPANDED, ERROR);
        controller = Robolectric.buildService(PlaylistManager.class).create();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("p1", "src");
        expander.title = "Title";
        expander.artist = "Artist";
        PlaylistManager.setCurrentPlaylist(
            expander.expand(new String[] {"old.mp3"}, new String[] {"Old"}, new String[] {"d"},
                            new String[] {"audio"}).build());
        // A static field, so it is cleared to stop one test's playlist from leaking into the next.
        AudioService.playlist = null;
    }

    private Intent action(String name, String filename) {
        return new Intent(PREFIX + "action." + name, null, app, PlaylistManager.class)
            .putExtra(EXTRA + "FILENAME", filename);
    }

    private void start(Intent intent) {
        controller.withIntent(intent).startCommand(0, 1);
    }

    private void saveAndLoad() throws InterruptedException {
        start(action("SAVE", "list.json"));
        assertEquals("list.json", broadcasts.await(SAVED).getStringExtra(EXTRA + "FILENAME"));
        // Clearing the current playlist means only the load can bring "p1" back.
        PlaylistManager.setCurrentPlaylist(null);
        start(PlaylistManager.createLoadIntent(app, "list.json"));
        assertEquals("p1", broadcasts.await(LOADED).getStringExtra(EXTRA + "PLAYLIST_ID"));
    }

    private String errorStatus(int count) throws InterruptedException {
        return broadcasts.await(ERROR, count).getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void savesAndLoadsPlaylist() throws Exception {
        saveAndLoad();
        Playlist playlist = PlaylistManager.getCurrentPlaylist();
        assertEquals("src", playlist.source);
        assertEquals("Title", playlist.title);
        assertEquals("Artist", playlist.artist);
        assertEquals("old.mp3", playlist.tracks.get(0).file);
        assertEquals("Old", playlist.tracks.get(0).title);
        // The loaded object itself is handed to AudioService, not a copy.
        assertSame(playlist, AudioService.playlist);
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(app));

        PlaylistManager.setCurrentPlaylist(null);
        start(action("SAVE", "other.json"));
        // Saving with no current playlist fails with ERROR_SAVING; the empty filename below fails
        // the same way, as the second ERROR.
        assertEquals("ERROR_SAVING", errorStatus(1));
        PlaylistManager.setCurrentPlaylist(playlist);
        start(action("SAVE", ""));
        assertEquals("ERROR_SAVING", errorStatus(2));
        assertFalse(app.getFileStreamPath("other.json").exists());
    }

    @Test
    public void refusesStaleMissingOrUnnamedPlaylist() throws Exception {
        start(action("SAVE", "list.json"));
        broadcasts.await(SAVED);
        // Waits past the 1 ms maximum age given below, so the saved file counts as STALE.
        Thread.sleep(5);
        start(action("LOAD", "list.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertEquals("STALE", broadcasts.await(NOT_LOADED).getStringExtra(EXTRA + "STATUS"));
        start(action("LOAD", "missing.json"));
        assertEquals("NOT_FOUND", broadcasts.await(NOT_LOADED, 2).getStringExtra(EXTRA + "STATUS"));
        // An empty filename is an ERROR_LOADING error, not a NOT_FOUND result.
        start(action("LOAD", ""));
        assertEquals("ERROR_LOADING", errorStatus(1));
        assertFalse(PlaylistManager.isLoadingOrExpanding(app));
    }

    @Test
    public void expandsAndSavesPlaylist() throws Exception {
        saveAndLoad();
        // Expanding replaces the tracks with the resource arrays, keeping title and artist, then
        // saves to expanded.json, the second SAVED after the one in saveAndLoad.
        start(action("EXPAND", "expanded.json")
                  .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                  .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                  .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                  .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                  .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        assertEquals("p1", broadcasts.await(EXPANDED).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist playlist = PlaylistManager.getCurrentPlaylist();
        String[] files = app.getResources().getStringArray(R.array.playlist_files);
        assertEquals(files.length, playlist.tracks.size());
        assertEquals(files[1], playlist.tracks.get(1).file);
        assertEquals("Title", playlist.title);
        assertEquals("Artist", playlist.artist);
        assertSame(playlist, AudioService.playlist);
        assertEquals("expanded.json", broadcasts.await(SAVED, 2).getStringExtra(EXTRA + "FILENAME"));
        assertFalse(PlaylistManager.isSavingOrExpanding(app));

        PlaylistManager.setCurrentPlaylist(null);
        // With no current playlist, expanding fails with ERROR_EXPANDING.
        start(action("EXPAND", ""));
        assertEquals("ERROR_EXPANDING", errorStatus(1));
        assertFalse(PlaylistManager.isExpanding(app));
    }

    @Test
    public void cancelStopsTheNextLoad() throws Exception {
        start(action("SAVE", "list.json"));
        broadcasts.await(SAVED);
        // A null filename is enough for CANCEL; the cancel then makes the next load fail with
        // CANCELLED_LOADING, stored as the status, with no LOADED broadcast.
        start(action("CANCEL", null));
        start(PlaylistManager.createLoadIntent(app, "list.json"));
        assertEquals("CANCELLED_LOADING", errorStatus(1));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, PlaylistManager.readStatus(app));
        assertTrue(broadcasts.all(LOADED).isEmpty());
    }
}
