package com.torneno.blackpinkofflinemp3;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map that AudioCacheService registered under FILENAME to that file in the app's
 * files folder, then broadcasts SAVED, or ERROR when there is no map or the write fails.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Differs from AudioCacheUpdater's id 3, so each foreground service has its own notification.
     */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification a cache file service shows while it runs in the foreground.
     */
    static Notification buildNotification(Context context) {
        // Posted on the audio_cache channel. On Android 8 and later, that channel must exist
        // before startForeground is called.
        return new NotificationCompat.Builder(context, "audio_cache")
            .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setOngoing(true)
            .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs once per service creation, before any intent is handled.
        startForeground(NOTIFICATION_ID, buildNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.example.blackpinkofflinemp3.extra.FILENAME");
        // The map comes from the service's registry, not from disk. A filename with no registered
        // map ends in ERROR.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        if (map != null) {
            try {
                map.writeFile(this, filename);
                result = "SAVED";
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        // Only the filename is sent back, so receivers match results by file.
        Intent broadcastIntent = new Intent("com.example.blackpinkofflinemp3.AudioCacheSaver.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.blackpinkofflinemp3.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
