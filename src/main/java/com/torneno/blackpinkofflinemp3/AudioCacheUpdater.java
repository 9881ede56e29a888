package com.torneno.blackpinkofflinemp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is no longer the current one: in that cache
 * (its registered map, else its file, else a new one) KEY becomes downloaded and saved at PATH,
 * and the file is written. Broadcasts SAVED with the start intent's extras, or ERROR with KEY.
 */
public class AudioCacheUpdater extends IntentService {
    /**
     * Differs from AudioCacheSaver's id 2, so both services can be in the foreground at once with
     * separate notifications.
     */
    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored, and no broadcast is sent.
        if (intent == null ||
            !"com.example.blackpinkofflinemp3.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.example.blackpinkofflinemp3.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.blackpinkofflinemp3.extra.KEY");
        String path = intent.getStringExtra("com.example.blackpinkofflinemp3.extra.PATH");
        Intent broadcastIntent = new Intent();
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            // A registered map is changed in place, so that map and its file agree.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.readFile(this, filename);
                } catch (FileNotFoundException ex) {
                    // With no file yet, the new cache holds only this download.
                    map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
                }
            }
            // Path and saved are set before state, so a listener told of DOWNLOADED finds the item
            // complete.
            map.setItemPath(key, path);
            map.setItemSaved(key, true);
            map.setItemState(key, CacheItem.State.DOWNLOADED);
            map.writeFile(this, filename);
            broadcastIntent.setAction("com.example.blackpinkofflinemp3.AudioCacheUpdater.broadcast.SAVED");
            // SAVED carries every start extra, including KEY and PATH. ERROR carries only KEY.
            broadcastIntent.putExtras(intent);
        } catch (IOException ex) {
            ex.printStackTrace();
            broadcastIntent.setAction("com.example.blackpinkofflinemp3.AudioCacheUpdater.broadcast.ERROR");
            broadcastIntent.putExtra("com.example.blackpinkofflinemp3.extra.KEY", key);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
