package com.torneno.blackpinkofflinemp3;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files folder into a new map, registers it with
 * AudioCacheService.putCacheMap() and broadcasts LOADED; FILE_NOT_FOUND when the file is not
 * there, or, for MERGE_AND_DELETE, when the service marked it not found; ERROR when it can't be
 * read. Each result carries FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // With no intent there is nothing to load, and no broadcast is sent.
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.example.blackpinkofflinemp3.extra.FILENAME");
        boolean merge = intent.getBooleanExtra("com.example.blackpinkofflinemp3.extra.MERGE_AND_DELETE", false);
        String result;
        // For a merge, a file already marked under notfound_ plus its name is not read again, and
        // the result is FILE_NOT_FOUND.
        if (merge && getSharedPreferences(AudioCacheService.SHARED_PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean("notfound_" + filename, false)) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheService.putCacheMap(filename, AudioCacheMap.readFile(this, filename));
                result = "LOADED";
            } catch (FileNotFoundException ex) {
                result = "FILE_NOT_FOUND";
            } catch (IOException ex) {
                ex.printStackTrace();
                result = "ERROR";
            }
        }
        // The action ends in LOADED, FILE_NOT_FOUND or ERROR. The filename and merge flag are sent
        // back so receivers can match the result to their request.
        Intent broadcastIntent = new Intent("com.example.blackpinkofflinemp3.AudioCacheLoader.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.blackpinkofflinemp3.extra.FILENAME", filename);
        broadcastIntent.putExtra("com.example.blackpinkofflinemp3.extra.MERGE_AND_DELETE", merge);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
