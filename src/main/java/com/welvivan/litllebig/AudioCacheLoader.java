/*
 * Handles one load request at a time on the IntentService worker thread. It reads the saved index
 * with AudioCacheService's capacity, passes the map to registerCache, and reports the outcome as a
 * local broadcast whose action ends in the result word.
 */
package com.welvivan.litllebig;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache index saved in the private file FILENAME, registers it under that name and
 * broadcasts LOADED, FILE_NOT_FOUND or ERROR with the request's extras (MERGE_AND_DELETE among
 * them).
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.welvivan.litllebig.extra.FILENAME");
        // Stays LOADED unless one of the catches overwrites it, and the broadcast below is sent in
        // every case.
        String result = "LOADED";
        try {
            AudioCacheService.registerCache(filename, AudioCacheMap.load(this, filename, AudioCacheService.getCapacity()));
        } catch (FileNotFoundException e) {
            // A missing index is an expected outcome, so no stack trace is printed and receivers
            // can tell it apart from ERROR.
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // putExtras copies every extra of the request, so receivers get FILENAME, MERGE_AND_DELETE
        // and anything else the caller sent.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.welvivan.litllebig.AudioCacheLoader.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(intent));
    }
}
