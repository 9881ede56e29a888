/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every status change is also written to
 * SharedPreferences, so the static query helpers can read it from other components without a
 * reference to the service. The loaded or expanded playlist lives in a static field shared by all
 * instances and passed to AudioService. A cancel request arrives on the main thread through
 * onStartCommand and reaches the running worker through the volatile cancelled, loader and
 * expander fields. onCreate must set broadcaster before any handler or broadcast method runs.
 */
package com.torneno.blackpinkofflinemp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.torneno.blackpinkofflinemp3.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

import static com.torneno.blackpinkofflinemp3.PlaylistStatus.*;

/**
 * Processes intents to load, expand and save the current playlist.
 */
public class PlaylistManager extends IntentService {

    /**
     * These action strings pick the branch in onHandleIntent. Only ACTION_CANCEL is also checked
     * in onStartCommand.
     */
    private static final String ACTION_LOAD = "com.torneno.blackpinkofflinemp3.Audioplayer_1593833527_8f21d92732.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.torneno.blackpinkofflinemp3.Audioplayer_1593833527_8f21d92732.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.torneno.blackpinkofflinemp3.Audioplayer_1593833527_8f21d92732.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.torneno.blackpinkofflinemp3.Audioplayer_1593833527_8f21d92732.PlaylistManager.action.CANCEL";
    /**
     * The extra keys use a shorter prefix than the actions and broadcasts, so they do not start
     * with getActionPrefix().
     */
    private static final String EXTRA_AGE = "com.torneno.blackpinkofflinemp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILENAME = "com.torneno.blackpinkofflinemp3.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.torneno.blackpinkofflinemp3.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.torneno.blackpinkofflinemp3.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RESOURCE_ID = "com.torneno.blackpinkofflinemp3.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RESOURCE_ID = "com.torneno.blackpinkofflinemp3.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = "com.torneno.blackpinkofflinemp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RESOURCE_ID = "com.torneno.blackpinkofflinemp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.torneno.blackpinkofflinemp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * The broadcast actions begin with PREFERENCES_NAME plus a dot, as the request actions do.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.torneno.blackpinkofflinemp3.Audioplayer_1593833527_8f21d92732.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.torneno.blackpinkofflinemp3.Audioplayer_1593833527_8f21d92732.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.torneno.blackpinkofflinemp3.Audioplayer_1593833527_8f21d92732.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.torneno.blackpinkofflinemp3.Audioplayer_1593833527_8f21d92732.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = "com.torneno.blackpinkofflinemp3.Audioplayer_1593833527_8f21d92732.PlaylistManager.broadcast.ERROR";
    /**
     * PREFERENCES_NAME is both the preferences file name and, with a dot appended, the prefix
     * returned by getActionPrefix.
     */
    private static final String PREFERENCES_NAME = "com.torneno.blackpinkofflinemp3.Audioplayer_1593833527_8f21d92732.PlaylistManager";
    private static final String PREFERENCES_STATUS_KEY = "STATUS";
    /**
     * Static, so it outlives each service instance. It is set by a completed load, a completed
     * expand and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the worker thread and read by onDestroy on the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = UNKNOWN;
    /**
     * Set only by onStartCommand on the main thread, and read by the worker between steps.
     */
    private volatile boolean cancelled;
    /**
     * Replaced on each load or save so a cancel request or onDestroy can set the state of the one
     * in use.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcaster;

    /**
     * Creates an instance of PlaylistManager.
     */
    public PlaylistManager() {
        // The name given to super names the worker thread.
        super("PlaylistManager");
    }

    /**
     * Creates an Intent to load a playlist.
     *
     * @param context    Application context.
     * @param filename   Filename of the playlist to load.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit intent aimed at this service class, so only PlaylistManager receives it.
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // An age of 0 makes loadPlaylist skip the staleness test, because its check requires
        // maximumAgeMs > 0.
        intent.putExtra(EXTRA_AGE, 0L);
        return intent;
    }

    /**
     * Loads a playlist from disk. It runs synchronously on the thread where it is called.
     *
     * @param filename     The filename of the playlist.
     * @param maximumAgeMs The maximum age allowed of the stored playlist. If it is older than this, the playlist is
     *                     rejected as stale.
     */
    private Playlist loadPlaylist(String filename, long maximumAgeMs) {
        // Stays null unless the load completes, is not cancelled and passes the age test.
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        try {
            // The time is taken before loading, so age is measured from when the request started.
            long currentTime = System.currentTimeMillis();
            loader.load(this, filename);
            // A playlist is built only when the loader is not finished early (cancelled) and
            // reports COMPLETE after load returns.
            if (!loader.isFinished() && loader.state == LoadState.COMPLETE) {
                long age = currentTime - loader.timestamp;
                // Example: with a maximum of 86400000 ms, a playlist saved 1000 ms earlier is
                // accepted, while one 90000000 ms old or with a timestamp in the future (negative
                // age) is marked STALE. Any maximum of zero or less accepts any age.
                if (!(maximumAgeMs > 0 && (age < 0 || age > maximumAgeMs))) {
                    playlist = new Playlist(loader, this);
                    setStatus(FRESH);
                    // AudioService gets the playlist here, but currentPlaylist is assigned by
                    // onHandleIntent only after its cancellation checks.
                    AudioService.setPlaylist(playlist);
                } else {
                    setStatus(STALE);
                }
            }
        } catch (FileNotFoundException ex) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // get NOT_FOUND instead of ERROR_LOADING.
            setStatus(NOT_FOUND);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(ERROR_LOADING);
        }
        // When the loader is not COMPLETE and nothing was thrown, no status is set here and the
        // caller's LOADING stays in place.
        return playlist;
    }

    /**
     * Saves a playlist to disk. It runs synchronously on the thread where it is called.
     *
     * @param filename Filename to save to.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips the save and falls through to
        // ERROR_SAVING.
        if (playlist != null && filename != null && !filename.equals("")) {
            setStatus(SAVING);
            // The loader is stored in the shared field so a cancel request or onDestroy can mark
            // its state during the save.
            loader = new Playlist.PlaylistLoader(playlist);
            try {
                loader.save(this, filename);
                setStatus(SAVED);
                broadcastSaved(filename);
                // Returning here skips the error path below.
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        // setStatus must come before broadcastError, which copies the current status into the
        // broadcast.
        setStatus(ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Reads status that is persisted as a preference.
     *
     * @param contextWrapper Context wrapper.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus ret = UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFERENCES_STATUS_KEY)) {
            // The stored string comes from persistStatus writing value.name(), so valueOf turns it
            // back into the same constant.
            ret = PlaylistStatus.valueOf(prefs.getString(PREFERENCES_STATUS_KEY, UNKNOWN.name()));
        }
        return ret;
    }

    /**
     * Returns the prefix for all intent actions.
     */
    public static String getActionPrefix() {
        // Receivers can match every action and broadcast of this service with this one prefix.
        return PREFERENCES_NAME + ".";
    }

    /**
     * Sets the current playlist.
     *
     * @param currentPlaylist Playlist to make the current one.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Sets the status for the playlist and also stores it as a preference.
     *
     * @param status Status value to set and persist.
     */
    private void setStatus(PlaylistStatus status) {
        // The in-memory copy feeds broadcasts and onDestroy. The persisted copy serves readStatus
        // from any context.
        this.status = status;
        persistStatus(PREFERENCES_STATUS_KEY, status);
    }

    /**
     * Stores status as a preference.
     *
     * @param key   Key name.
     * @param value Value. The enum name is stored as a string.
     */
    private void persistStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on the calling worker thread, so a readStatus right
                // after returns the new value.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts the saved status.
     *
     * @param filename Filename of the saved playlist.
     */
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        // LocalBroadcastManager delivers only to receivers in this app's process.
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Broadcasts an error along with the filename and the current playlist's ID.
     *
     * @param filename Filename of any saved playlist.
     * @param playlistId ID of the current playlist.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers which failure happened, such as ERROR_SAVING or
        // CANCELLED_EXPANDING.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Returns the current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * True if playlist is currently being expanded.
     *
     * @param contextWrapper Context wrapper.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Reads the persisted value, so it reports the last status written even after the service
        // has stopped.
        return readStatus(contextWrapper).equals(EXPANDING);
    }

    /**
     * True if playlist is currently being loaded or expanded.
     *
     * @param contextWrapper Context wrapper.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = readStatus(contextWrapper);
        return currentStatus.equals(LOADING) || currentStatus.equals(EXPANDING);
    }

    /**
     * True if playlist is currently being saved or expanded.
     *
     * @param contextWrapper Context wrapper.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = readStatus(contextWrapper);
        return currentStatus.equals(SAVING) || currentStatus.equals(EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is marked CANCELLED only if it exists, the status is not SAVING, and it is
        // still LOADING or SAVING.
        if (!(status.equals(SAVING) || loader == null) &&
                (loader.state == LoadState.LOADING || loader.state == LoadState.SAVING)) {
            loader.state = LoadState.CANCELLED;
        }
        // Only an expander that is STARTED or RUNNING is cancelled. A finished one is left
        // unchanged.
        if ((expander != null) &&
                (expander.state == Playlist.PlaylistExpander.ExpandState.RUNNING ||
                        expander.state == Playlist.PlaylistExpander.ExpandState.STARTED)) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is validated, so observers see it even
                // for a request that then fails.
                setStatus(LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                long maximumAgeMs = intent.getLongExtra(EXTRA_AGE, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maximumAgeMs);
                    // Cancellation is tested before the null result because a cancelled load also
                    // returns null. Testing it first reports CANCELLED_LOADING instead of
                    // PLAYLIST_NOT_LOADED.
                    if (cancelled || (loader != null && loader.isFinished()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whichever of NOT_FOUND, STALE, ERROR_LOADING or
                        // LOADING loadPlaylist left behind.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static current playlist changes only after a successful, uncancelled
                        // load.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(EXPANDING);
                Playlist playlist = null;
                // This local variable hides the static field of the same name for the rest of this
                // branch.
                Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist != null) {
                    final String playlistId = currentPlaylist.id;
                    int newTracksResId = intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
                    int newTitlesResId = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
                    int newDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
                    int newTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test. In that case savePlaylist later rejects it
                    // with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived earlier stops the expand before any resources are
                    // read.
                    if (cancelled) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                    } else {
                        Resources resources = getResources();
                        // The new expander goes into the shared field before expand runs, so
                        // onStartCommand can cancel it mid-expand.
                        if ((resources != null) && ((expander = new Playlist.PlaylistExpander(
                                currentPlaylist.id, currentPlaylist.source)) != null)) {
                            String[] newFiles = resources.getStringArray(newTracksResId);
                            String[] newTitles = resources.getStringArray(newTitlesResId);
                            String[] newDescriptions = resources.getStringArray(newDescriptionsResId);
                            String[] newTrackTypes = resources.getStringArray(newTrackTypesResId);
                            // Metadata is copied from the current playlist so the expanded one
                            // keeps its title, description, artist and track type.
                            expander.title = currentPlaylist.title;
                            expander.description = currentPlaylist.description;
                            expander.artist = currentPlaylist.artist;
                            expander.trackType = currentPlaylist.trackType;
                            playlist = expander.expand(newFiles, newTitles, newDescriptions, newTrackTypes)
                                    .build();
                        }
                    }
                    // Cancellation is checked before the result, so a cancel during expand gives
                    // CANCELLED_EXPANDING whether or not a playlist was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(EXPANDED);
                        // AudioService receives the expanded playlist, and the static
                        // currentPlaylist is replaced with it right afterwards.
                        AudioService.updatePlaylist(playlist);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        PlaylistManager.currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                        // The save runs on the same worker thread after the EXPANDED broadcast, so
                        // SAVED or ERROR_SAVING follows it.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // When the inputs are valid, savePlaylist sets SAVING again itself.
                setStatus(SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Called when a start or cancel intent is received.
     *
     * @param intent  Intent that was received.
     * @param flags   Flags.
     * @param startId The ID.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // onStartCommand runs on the main thread before the intent is queued, so the flag
                // reaches a worker that is still busy with an earlier intent. The cancel intent is
                // then passed to super and queued, and onHandleIntent ignores it.
                cancelled = true;
                if (loader != null) {
                    loader.state = LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf stops the service, which leads to onDestroy and its own cancellation
                // checks on the loader and expander.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
