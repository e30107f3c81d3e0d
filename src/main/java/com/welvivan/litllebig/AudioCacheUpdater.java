/*
 * Works on the worker thread. It finds or builds the map for the given file name, marks KEY as
 * cached and DOWNLOADED, writes the whole map back, and broadcasts the result with the request's
 * extras.
 */
package com.welvivan.litllebig;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records KEY as downloaded in the cache file AUDIO_CACHE_FILENAME, which is not
 * the one in use, and broadcasts SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioCacheSaver.showForegroundNotification(this);
        String filename = intent.getStringExtra("com.welvivan.litllebig.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.welvivan.litllebig.extra.KEY");
        String result = "SAVED";
        try {
            // the map in memory, else the saved index, else a new one
            AudioCacheMap map = AudioCacheService.findCache(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, filename, AudioCacheService.getCapacity());
                } catch (FileNotFoundException e) {
                    // Created only when no index exists. It is saved below but not registered with
                    // AudioCacheService.
                    map = new AudioCacheMap(AudioCacheService.getCapacity(), null);
                }
            }
            // The flag is set before the state, so a status listener on a map found in memory sees
            // cached already true when DOWNLOADED arrives.
            map.setFlag(key, true);
            map.setState(key, CacheItem.State.DOWNLOADED);
            // Writes every item of the map, replacing the file. Any IOException here or in a load
            // other than FileNotFoundException ends in ERROR.
            map.save(this, filename);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.welvivan.litllebig.AudioCacheUpdater.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(intent));
    }
}
