/*
 * Handles save requests one at a time on the IntentService worker thread. It enters the foreground
 * first, then looks up the map registered under FILENAME in AudioCacheService, writes it with
 * save, and reports SAVED or ERROR in a local broadcast. AudioCacheUpdater reuses the notification
 * helper.
 */
package com.welvivan.litllebig;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the index of the cache map registered under FILENAME to the private file of that name and
 * broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.welvivan.litllebig.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * A service started with startForegroundService has to show a notification from API 26 on.
     */
    static void showForegroundNotification(Service service) {
        // Posts a bare notification on channel audio_cache, with R.id.audio_cache_notification as
        // its id.
        service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs before any work, so the service is already in the foreground when the save starts.
        showForegroundNotification(this);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Returns null when no map is registered under this name; the result then stays ERROR and
        // no file is written.
        AudioCacheMap map = AudioCacheService.findCache(filename);
        String result = "ERROR";
        if (map != null) {
            try {
                map.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Unlike the loader and the updater, it sends back only FILENAME, not all of the request's
        // extras.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.welvivan.litllebig.AudioCacheSaver.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_FILENAME, filename));
    }
}
