package com.torneno.blackpinkofflinemp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI over HTTP to TO_PATH. Every result is a local broadcast that carries the
 * extras the download was started with: DOWNLOADING, PROGRESS, then DOWNLOADED or ERROR.
 */
public class FileDownloader extends IntentService {
    /**
     * At most one PROGRESS broadcast every 500 ms.
     */
    private static final long PROGRESS_INTERVAL_MS = 500;

    public FileDownloader() {
        super("FileDownloader");
    }

    private void broadcast(Intent startIntent, String action, Intent extras) {
        Intent intent = new Intent("com.example.blackpinkofflinemp3.FileDownloader.broadcast." + action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The start extras go in first, so a result extra with the same key wins.
        intent.putExtras(startIntent);
        if (extras != null) {
            intent.putExtras(extras);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String uri = intent.getStringExtra("com.example.blackpinkofflinemp3.extra.FROM_URI");
        String path = intent.getStringExtra("com.example.blackpinkofflinemp3.extra.TO_PATH");
        // Sent before any check, so receivers see DOWNLOADING even for a download that fails at
        // once.
        broadcast(intent, "DOWNLOADING", null);
        File file = new File(path);
        // Only a file this download wrote is removed when it fails.
        boolean created = false;
        HttpURLConnection connection = null;
        try {
            // An existing file without OVERWRITE fails before created is set, so that file is left
            // in place.
            if (file.exists() && !intent.getBooleanExtra("com.example.blackpinkofflinemp3.extra.OVERWRITE", false)) {
                throw new IOException("File already exists: " + path);
            }
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra("com.example.blackpinkofflinemp3.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int status = connection.getResponseCode();
            // Any status below 400 is accepted.
            if (status >= 400) {
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage());
            }
            String contentType = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra("com.example.blackpinkofflinemp3.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the bare media type is compared: audio/mpeg; charset=x is checked as
            // audio/mpeg. The refused list must hold lower-case types.
            if (contentType != null && refused != null &&
                refused.contains(contentType.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable content type: " + contentType);
            }
            // This is -1 when the server sends no length, and it is passed on as TOTAL_BYTES
            // unchanged.
            long totalBytes = connection.getContentLength();
            long byteCount = 0;
            // Starting at 0 makes the first chunk always send a PROGRESS broadcast.
            long lastProgressTime = 0;
            // Set before the output stream opens, so any failure from here on deletes what was
            // written.
            created = true;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[16384];
                int count;
                // read returns -1 at the end of the body.
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                    byteCount += count;
                    long now = System.currentTimeMillis();
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MS) {
                        lastProgressTime = now;
                        Intent progress = new Intent();
                        progress.putExtra("com.example.blackpinkofflinemp3.extra.PROGRESS_BYTES", byteCount);
                        progress.putExtra("com.example.blackpinkofflinemp3.extra.TOTAL_BYTES", totalBytes);
                        broadcast(intent, "PROGRESS", progress);
                    }
                }
            }
            // Sent after both streams are closed, so the file is complete.
            broadcast(intent, "DOWNLOADED", null);
        } catch (IOException ex) {
            if (created) {
                file.delete();
            }
            Intent error = new Intent();
            // toString keeps the exception class in the message.
            error.putExtra("com.example.blackpinkofflinemp3.extra.ERROR_MESSAGE", ex.toString());
            broadcast(intent, "ERROR", error);
        } finally {
            if (connection != null) {
                // Runs on success and on failure alike.
                connection.disconnect();
            }
        }
    }
}
