/*
 * Keeps an index of downloaded audio files keyed by source URI and ties it to a named cache file
 * that other services save and load. Requests arrive through onStartCommand or the bound methods
 * and start FileDownloader, AudioCacheSaver, AudioCacheLoader or AudioCacheUpdater; their results
 * come back as local broadcasts to four inner receivers, which update the index and rebroadcast
 * AudioCache events. The static caches map shares AudioCacheMap instances by file name, and
 * cacheIndex is the one in use for currentFile. activeDownloads counts downloads that hold the
 * foreground notification; when the count returns to zero the index is saved if changed and the
 * notification is dropped. onCreate must run before any receiver or broadcast method is used,
 * since it creates broadcastManager and registers the receivers.
 */
package com.welvivan.litllebig;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds one active AudioCacheMap in cacheIndex for the file named by currentFile; the public
 * accessors at the end forward to it and return empty defaults when it is null, which happens
 * after onDestroy.
 */
public class AudioCacheService extends Service implements CacheEventListener {

    /**
     * Handles FileDownloader broadcasts. It acts only on URIs whose request was stamped with the
     * current cache file, or that are already in cacheIndex; DOWNLOADED, CANCELLED and ERROR each
     * release one activeDownloads slot, but only when the download belongs to the current file or
     * is still in pendingDownloads.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // download() stamps each request with the value of currentFile at that moment, so a
            // mismatch here means the user has switched cache files since the request started.
            String baseFilename = intent.getStringExtra("com.welvivan.litllebig.extra.AUDIO_CACHE_FILENAME");
            // true when the download was started for the cache file currently in use
            boolean isUiCache = (baseFilename != null && baseFilename.equals(currentFile));

            if ("com.welvivan.litllebig.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.welvivan.litllebig.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }

                // A URI from another cache file that this index does not know is left alone; the
                // index has nothing to update for it.
                if (!isUiCache && !cacheIndex.hasItem(fromUri)) {
                    return;
                }

                String toPath = intent.getStringExtra("com.welvivan.litllebig.extra.TO_PATH");
                // Recording the URI as pending lets the terminal handlers below and in
                // AudioCacheUpdaterReceiver release its slot even when it belongs to another cache
                // file.
                cacheIndex.setState(fromUri, CacheItem.State.DOWNLOADING);
                addPendingDownload(fromUri);

                broadcastDownloading(fromUri, toPath);
            }

            if ("com.welvivan.litllebig.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.welvivan.litllebig.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }

                // A URI that is both in this index and requested for another file updates this
                // index here, and is also forwarded to the updater by the block after it.
                if (isUiCache || cacheIndex.hasItem(fromUri)) {
                    String toPath = intent.getStringExtra("com.welvivan.litllebig.extra.TO_PATH");
                    cacheIndex.setFlag(fromUri, true);
                    cacheIndex.setState(fromUri, CacheItem.State.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("com.welvivan.litllebig.extra.AUTOPLAY", false);
                    // For another cache file the updater's SAVED handler autoplays and broadcasts.
                    if (autoplay && isUiCache) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.welvivan.litllebig.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // don't worry
                            }
                        }
                    }

                    // This is worked out before the URI leaves pendingDownloads, because isPending
                    // reads that set; after the removal it would be false for downloads of another
                    // file.
                    boolean releaseSlot = isUiCache || isPending(fromUri);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            // The set is set back to null when empty; isPending treats null as
                            // empty, and addPendingDownload creates a new set when it is needed.
                            pendingDownloads = null;
                        }
                    }
                    if (isUiCache) {
                        broadcastDownloaded(fromUri, toPath);
                    }
                    if (releaseSlot) {
                        // The count is clamped at zero, so an extra release cannot take it
                        // negative. The last release saves the index only if hasUnsavedChanges is
                        // true, and removes the foreground notification.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }

                // downloads for another cache file are recorded in that file by the updater
                if (!isUiCache) {
                    String toPath = intent.getStringExtra("com.welvivan.litllebig.extra.TO_PATH");
                    if (baseFilename != null && baseFilename.length() > 0 && fromUri != null && fromUri.length() > 0
                            && toPath != null && toPath.length() > 0) {
                        // The updater records the downloaded path in the cache file named by
                        // baseFilename and answers with a broadcast handled by
                        // AudioCacheUpdaterReceiver. The original extras are copied first, so
                        // AUTOPLAY and AUTOPLAY_INTENT travel with it; KEY and PATH are then added
                        // as the updater's lookup key and value.
                        Intent updateIntent = new Intent("com.welvivan.litllebig.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            updateIntent.putExtras(intent.getExtras());
                        }
                        updateIntent.putExtra("com.welvivan.litllebig.extra.AUDIO_CACHE_FILENAME", baseFilename);
                        updateIntent.putExtra("com.welvivan.litllebig.extra.KEY", fromUri);
                        updateIntent.putExtra("com.welvivan.litllebig.extra.PATH", toPath);
                        ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                    }
                }
            }

            if ("com.welvivan.litllebig.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.welvivan.litllebig.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }

                if (!isUiCache && !cacheIndex.hasItem(fromUri)) {
                    return;
                }

                // Missing extras default to 0. The reused notification builder keeps the last
                // values until the next update overwrites them.
                long progress = intent.getLongExtra("com.welvivan.litllebig.extra.PROGRESS_BYTES", 0);
                long total = intent.getLongExtra("com.welvivan.litllebig.extra.TOTAL_BYTES", 0);

                String toPath = intent.getStringExtra("com.welvivan.litllebig.extra.TO_PATH");
                // Only the last path segment is shown, e.g. "/files/audio/song.mp3" becomes
                // "song.mp3".
                String name = toPath != null ? getFileName(toPath) : "";

                Notification note = getNotificationBuilder().setContentText(name).setProgress((int) total, (int) progress, false).build();
                // It uses the same id that startForeground used, so this replaces the foreground
                // notification rather than posting a second one.
                notificationManager.notify(R.id.audio_download_notification, note);
            }

            if ("com.welvivan.litllebig.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.welvivan.litllebig.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }

                if (!isUiCache && !cacheIndex.hasItem(fromUri)) {
                    return;
                }

                // The state is recorded for any known URI, but the slot is released only for the
                // current file's download or a URI still pending.
                cacheIndex.setState(fromUri, CacheItem.State.CANCELLED);

                if (!isUiCache && !isPending(fromUri)) {
                    return;
                }

                if (pendingDownloads != null) {
                    pendingDownloads.remove(fromUri);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                }

                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveCurrentCache();
                    stopForeground(true);
                }
            }

            if ("com.welvivan.litllebig.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.welvivan.litllebig.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }

                if (!isUiCache && !cacheIndex.hasItem(fromUri)) {
                    return;
                }

                cacheIndex.setState(fromUri, CacheItem.State.ERROR);

                // A downloader message is passed on together with the URI; without one, the
                // generic error is sent with an empty FILE extra.
                String errorText = intent.getStringExtra("com.welvivan.litllebig.extra.ERROR_MESSAGE");
                if (errorText != null && errorText.length() > 0) {
                    Intent errorIntent = new Intent();
                    errorIntent.setAction("com.welvivan.litllebig.AudioCache.broadcast.ERROR");
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra("com.welvivan.litllebig.extra.ERROR_MESSAGE", errorText);
                    errorIntent.putExtra("com.welvivan.litllebig.extra.FILE", fromUri);
                    broadcastManager.sendBroadcast(errorIntent);
                }
                else
                {
                    broadcastError();
                }

                if (!isUiCache && !isPending(fromUri)) {
                    return;
                }

                if (pendingDownloads != null) {
                    pendingDownloads.remove(fromUri);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                }

                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveCurrentCache();
                    stopForeground(true);
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater for downloads that belonged to another cache file.
     * Only URIs still in pendingDownloads release an activeDownloads slot; the other URIs get the
     * broadcast alone.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.welvivan.litllebig.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("com.welvivan.litllebig.extra.KEY");
                if (uri == null || uri.length() <= 0) {
                    return;
                }

                String path = intent.getStringExtra("com.welvivan.litllebig.extra.PATH");
                boolean autoplay = intent.getBooleanExtra("com.welvivan.litllebig.extra.AUTOPLAY", false);
                // Autoplay happens here for downloads of another cache file, since
                // FileDownloaderReceiver sends the autoplay intent only for the current file.
                if (autoplay) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.welvivan.litllebig.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // don't worry
                        }
                    }
                }

                // DOWNLOADED is broadcast in both branches; only a pending URI also leaves the set
                // and gives back its slot.
                if (isPending(uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(uri, path);

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
                else {
                    broadcastDownloaded(uri, path);
                }
                return;
            }

            // A cancelled or failed update only releases the slot. The item state was already set
            // by FileDownloaderReceiver when the URI was in this index.
            if ("com.welvivan.litllebig.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.welvivan.litllebig.extra.KEY");
                if (uri == null || uri.length() <= 0) {
                    return;
                }

                if (isPending(uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
                return;
            }

            if ("com.welvivan.litllebig.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.welvivan.litllebig.extra.KEY");
                if (uri == null || uri.length() <= 0) {
                    return;
                }

                if (isPending(uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. A normal load makes the loaded map current for
     * currentFile. A merge-and-delete load folds the current entries into the loaded map, deletes
     * the loaded file from storage and marks its name not found. The two are told apart by
     * MERGE_AND_DELETE.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.welvivan.litllebig.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.welvivan.litllebig.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.welvivan.litllebig.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean deleted = false;
                        // The current file is never merged into itself or deleted, and nothing
                        // happens unless a map is registered under the loaded name.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
                            AudioCacheMap map = findCache(filename);
                            if (map != null) {
                                map.deleteResultListener = deleteListener;
                                map.statusListener = statusListener;

                                // Direction matters: the loaded map receives the current entries,
                                // and then becomes the index for currentFile.
                                if (map != cacheIndex && cacheIndex != null) {
                                    map.mergeFrom(cacheIndex);
                                }

                                cacheIndex = map;
                                // Registering the merged map under currentFile means later
                                // findCache and switchCache calls for the current name return the
                                // merged map, not the previous one.
                                registerCache(currentFile, cacheIndex);

                                // The name is resolved within the app's private files directory by
                                // getFileStreamPath; deletion runs as a FileDeleteTask and its
                                // result is ignored.
                                File cacheFile = getFileStreamPath(filename);
                                String cacheFileName = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    FileDeleteTask deletor = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onResult(boolean result) {
                                            // the result of removing the merged file is not used
                                        }
                                    });
                                    deletor.execute(cacheFileName);
                                }

                                // The not-found flag stops mergeAndDelete from asking the loader
                                // for this name again, since its file is being removed.
                                markNotFound(AudioCacheService.this, filename);
                                deleted = true;

                                if (filename != null && filename.length() > 0) {
                                    if (caches != null) {
                                        caches.remove(filename);
                                    }
                                }
                            }
                        }

                        if (deleted) {
                            // Moving lastChangeTime forward makes hasUnsavedChanges true, so the
                            // next saveCurrentCache writes the merged index under currentFile.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else {
                        // A load finishing for a file the user has switched away from is ignored.
                        // Passing true merges the interim index into the registered map if they
                        // differ, so entries added while loading are kept.
                        if (filename.equals(currentFile)) {
                            switchCache(filename, true);

                            if (filename.equals(pendingLoadFile)) {
                                pendingLoadFile = "";
                            }

                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);

                            // Clearing loadingFilename lets loadCache accept this name again; it
                            // rejects a name equal to the load in flight.
                            loadingFilename = "";
                        }
                    }
                }
            }

            if ("com.welvivan.litllebig.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.welvivan.litllebig.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }

            if ("com.welvivan.litllebig.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.welvivan.litllebig.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.welvivan.litllebig.extra.MERGE_AND_DELETE", false);
                // A missing file met during merge-and-delete is marked so it is not tried again;
                // for a normal load it is reported as an error, and only for the load being
                // tracked.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }

            if ("com.welvivan.litllebig.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.welvivan.litllebig.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.welvivan.litllebig.extra.MERGE_AND_DELETE", false);
                // Errors during merge-and-delete are neither broadcast nor marked, so a later
                // mergeAndDelete call for the same name tries again.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results for the save started by saveCache. Each outcome clears
     * savingFilename, which allows a new save of that name, and then starts any load queued in
     * pendingLoadFile.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.welvivan.litllebig.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.welvivan.litllebig.extra.FILENAME");
                // Results for any other name are ignored, since savingFilename is set only by
                // saveCache.
                if (filename != null && filename.equals(savingFilename)) {
                    // hasUnsavedChanges compares against the time this save started, so changes
                    // made while it ran still count as unsaved.
                    lastSavedTime = savingTime;
                    broadcastSaved(filename);
                    savingFilename = "";

                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        loadCache(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
                return;
            }

            if ("com.welvivan.litllebig.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.welvivan.litllebig.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";

                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        loadCache(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
                return;
            }

            if ("com.welvivan.litllebig.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.welvivan.litllebig.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";

                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        loadCache(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }
        }
    }

    /**
     * The same capacity is used for each AudioCacheMap this service creates.
     */
    static int getCapacity() {
        return 1024;
    }

    /**
     * Static, so it is shared by every instance in the process and outlives onDestroy; a recreated
     * service can reuse registered maps without loading them again. It is created lazily as a
     * ConcurrentHashMap in registerCache.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * An empty name means no cache file chosen yet; setCurrentFile then merges the interim index
     * into the first file it switches to.
     */
    private String currentFile = "";

    LocalBroadcastManager broadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the save in flight, or "" when there is none; saveCache refuses to start a second
     * save of the same name.
     */
    private String savingFilename;
    /**
     * When the current save started; it becomes lastSavedTime only after the saver reports SAVED.
     */
    private long savingTime;
    /**
     * Millisecond timestamps of the last index change and of the start of the last successful
     * save, compared by hasUnsavedChanges.
     */
    private long lastChangeTime;
    private long lastSavedTime;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * The number of downloads holding the foreground notification. It is incremented only in
     * startForegroundNotification and decremented by the terminal handlers.
     */
    private int activeDownloads;
    /**
     * Name of the load in flight, so loader results for other names and repeat loadCache calls can
     * be told apart.
     */
    private String loadingFilename;
    private String pendingLoadFile = "";
    /**
     * URIs with an outstanding download, held as a lazily created set; null stands for empty.
     */
    private Set<String> pendingDownloads;

    /**
     * Each accepted download adds one to the count before the notification starts; later calls
     * reuse the same id, so one notification serves all downloads.
     */
    private void startForegroundNotification(Notification note) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, note);
    }

    /**
     * A null map removes the name from the registry; an empty or null name is ignored. This is
     * where the shared map is first created.
     */
    public static void registerCache(String theFilename, AudioCacheMap theMap) {
        if (theFilename == null || theFilename.length() <= 0) {
            return;
        }

        if (caches == null) {
            caches = new ConcurrentHashMap<String, AudioCacheMap>();
        }

        if (caches != null) {
            if (theMap != null) {
                caches.put(theFilename, theMap);
            }
            else {
                caches.remove(theFilename);
            }
        }
    }

    /**
     * Returns null for an empty name or before any map has been registered.
     */
    public static AudioCacheMap findCache(String theFilename) {
        if (theFilename == null || theFilename.length() <= 0 || caches == null) {
            return null;
        }
        return caches.get(theFilename);
    }

    /**
     * Stores a "notfound_" plus file name flag in the "AudioCacheService" preferences, which
     * mergeAndDelete reads. apply() writes it asynchronously.
     */
    private static void markNotFound(Context context, String theFilename) {
        if (theFilename == null || theFilename.length() <= 0) {
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putBoolean("notfound_" + theFilename, true);
                ed.apply();
            }
        }
    }

    /**
     * Given to each AudioCacheMap this service creates or adopts. It turns delete results into a
     * DELETED broadcast, or an ERROR broadcast whose message includes the path.
     */
    private AudioCacheMap.DeleteResultListener deleteListener = new AudioCacheMap.DeleteResultListener() {
        @Override
        public void onResult(String theUri, String thePath, boolean deleted) {
                if (deleted) {
                    broadcastDeleted(theUri, thePath);
                } else {
                    broadcastErrorMessage(theUri, getString(R.string.unable_to_delete_file, thePath));
                }
            }
        };

    /**
     * Field initializers run in order, so deleteListener is already set when it is passed here;
     * statusListener is attached later, in onCreate.
     */
    private AudioCacheMap cacheIndex = new AudioCacheMap(getCapacity(), deleteListener);

    /**
     * The map is registered under its name before AudioCacheSaver starts, since the saver is given
     * only the name. savingTime is taken before the save starts, so edits made during the save
     * count as unsaved afterwards.
     */
    private void saveCache(String theFilename, AudioCacheMap theMap) {
        if (theFilename == null || theFilename.length() <= 0 || theMap == null) {
            return;
        }

        if (theFilename.equals(savingFilename)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheSaver.class);
        AudioCacheService.registerCache(theFilename, theMap);
        intent.putExtra("com.welvivan.litllebig.extra.FILENAME", theFilename);
        savingFilename = theFilename;
        savingTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Saves only when something changed since the last successful save; it is called whenever the
     * last download slot is released and on destroy.
     */
    private void saveCurrentCache() {
        if (hasUnsavedChanges()) {
            saveCache(currentFile, cacheIndex);
        }
    }

    /**
     * Example: an item changes at t=1000 while a save started at t=900 is running; on SAVED
     * lastSavedTime becomes 900, and 1000 > 900 keeps the change pending. Equal times count as
     * saved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSavedTime;
    }

    /**
     * These senders go out through the local broadcast manager with CATEGORY_DEFAULT, so only this
     * process's receivers see them.
     */
    void broadcastCancelled(String theFilename) {
        Intent intent = new Intent();
        intent.setAction("com.welvivan.litllebig.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welvivan.litllebig.extra.FILENAME", theFilename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String theFilename) {
        Intent intent = new Intent();
        intent.setAction("com.welvivan.litllebig.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welvivan.litllebig.extra.FILENAME", theFilename);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastLoaded(String theFilename) {
        Intent intent = new Intent();
        intent.setAction("com.welvivan.litllebig.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welvivan.litllebig.extra.FILENAME", theFilename);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String theUri, String thePath) {
        Intent intent = new Intent();
        intent.setAction("com.welvivan.litllebig.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welvivan.litllebig.extra.FROM_URI", theUri);
        intent.putExtra("com.welvivan.litllebig.extra.TO_PATH", thePath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyCached(String theUri, String thePath) {
        Intent intent = new Intent();
        intent.setAction("com.welvivan.litllebig.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welvivan.litllebig.extra.FROM_URI", theUri);
        intent.putExtra("com.welvivan.litllebig.extra.TO_PATH", thePath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Same action as broadcastErrorMessage but with an empty FILE and no message; receivers tell
     * the two apart by the extras.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.welvivan.litllebig.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welvivan.litllebig.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastErrorMessage(String theUri, String theMessage) {
        Intent intent = new Intent();
        intent.setAction("com.welvivan.litllebig.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welvivan.litllebig.extra.ERROR_MESSAGE", theMessage);
        intent.putExtra("com.welvivan.litllebig.extra.FILE", theUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String theUri, String thePath) {
        Intent intent = new Intent();
        intent.setAction("com.welvivan.litllebig.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welvivan.litllebig.extra.FROM_URI", theUri);
        intent.putExtra("com.welvivan.litllebig.extra.TO_PATH", thePath);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloaded(String theUri, String thePath) {
        Intent intent = new Intent();
        intent.setAction("com.welvivan.litllebig.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welvivan.litllebig.extra.FROM_URI", theUri);
        intent.putExtra("com.welvivan.litllebig.extra.TO_PATH", thePath);
        broadcastManager.sendBroadcast(intent);
    }

    private CacheEventListener.CacheStatusListener clientListener;
    /**
     * Attached to the current index. Every item state change counts as an unsaved change, is
     * rebroadcast as STATUS_CHANGE with the state's enum name, and is passed to clientListener
     * when one is set.
     */
    private CacheEventListener.CacheStatusListener statusListener = new CacheEventListener.CacheStatusListener() {
        @Override
        public void onStatusChanged(String theKey, CacheItem.State state) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.welvivan.litllebig.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.welvivan.litllebig.extra.STATUS", state.name());
            intent.putExtra("com.welvivan.litllebig.extra.FILE", theKey);
            broadcastManager.sendBroadcast(intent);

            if (clientListener != null) {
                clientListener.onStatusChanged(theKey, state);
            }
        }
    };

    /**
     * Built once and reused, so fields set by a progress update remain until overwritten;
     * download() resets the content text but not the progress. The "audio_cache" channel id
     * matches the channel created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Prefers the last '/' and looks for '\\' only when there is no '/'. Examples: "a\\b/c.mp3"
     * gives "c.mp3", "dir\\x.mp3" gives "x.mp3", and a name with no separator is returned
     * unchanged.
     */
    private static String getFileName(String theName) {
        if (theName == null) {
            return "";
        }

        String result = theName;
        int pos = result.lastIndexOf('/');
        if (pos < 0) {
            pos = result.lastIndexOf('\\');
        }
        if (pos >= 0) {
            pos++;
            result = result.substring(pos);
        }

        return result;
    }

    /**
     * Always saves the current index, whatever name is passed, and does not check for unsaved
     * changes.
     */
    private void saveCacheFile(String theFilename) {
        saveCache(theFilename, cacheIndex);
    }

    /**
     * An ArraySet drops duplicates, so a URI reported as DOWNLOADING twice is still a single
     * entry.
     */
    private void addPendingDownload(String theFilename) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(theFilename);
    }


    /**
     * Ignores a repeat request while the same name is loading; loadingFilename is cleared by the
     * loader receiver's outcomes. The loader is started as a plain service, not a foreground one.
     */
    void loadCache(String theFilename) {
        if (theFilename == null || theFilename.length() <= 0) {
            return;
        }

        if (theFilename.equals(loadingFilename)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.welvivan.litllebig.extra.FILENAME", theFilename);
        loadingFilename = theFilename;
        startService(intent);
        if (theFilename.equals(pendingLoadFile)) {
            pendingLoadFile = "";
        }
    }


    // android.app.Service
    @Override
    public IBinder onBind(Intent theIntent) {
        // Each bind gets a new ServiceBinder wrapping this instance, so clients call the public
        // methods directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        int importance = NotificationManager.IMPORTANCE_LOW;
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O; on those versions the channel must be
        // created before the builder's notifications are posted to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            String channelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel("audio_cache", channelName, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a null or AudioCacheMap.EMPTY index, so the status listener below is attached
        // to a real map.
        if (cacheIndex == null || cacheIndex == AudioCacheMap.EMPTY) {
            cacheIndex = new AudioCacheMap(getCapacity(), deleteListener);
        }
        cacheIndex.statusListener = statusListener;

        // Each receiver is registered only once, guarded by its null field; onDestroy unregisters
        // it and sets the field back to null.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welvivan.litllebig.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.welvivan.litllebig.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.welvivan.litllebig.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.welvivan.litllebig.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.welvivan.litllebig.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welvivan.litllebig.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.welvivan.litllebig.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.welvivan.litllebig.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welvivan.litllebig.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.welvivan.litllebig.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.welvivan.litllebig.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.welvivan.litllebig.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welvivan.litllebig.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.welvivan.litllebig.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.welvivan.litllebig.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Receivers are already unregistered, so this instance never hears the outcome of this
        // last save. The map can stay reachable through caches, so its listeners are removed to
        // stop callbacks into a destroyed service.
        saveCurrentCache();

        if (cacheIndex != null) {
            cacheIndex.statusListener = null;
            cacheIndex.deleteResultListener = null;
        }
        cacheIndex = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent theIntent, int theFlags, int theStartId) {
        // Every start intent must carry an action, since neither the intent nor its action is
        // checked for null. START_NOT_STICKY means the system does not restart the service with a
        // null intent after killing it.
        String action = theIntent.getAction();

        if (action.equals("com.welvivan.litllebig.AudioCache.action.START")) {
        }
        else if (action.equals("com.welvivan.litllebig.AudioCache.action.SAVE_CACHE")) {
            // Without a FILENAME extra the current file is used; if that is empty too, saveCache
            // returns without doing anything.
            String theFilename = theIntent.getStringExtra("com.welvivan.litllebig.extra.FILENAME");
            if (theFilename == null || theFilename.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    theFilename = currentFile;
                }
            }
            // ONLY_IF_CHANGED skips the save when lastChangeTime is not later than lastSavedTime.
            boolean onlyIfChanged = theIntent.getBooleanExtra("com.welvivan.litllebig.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCacheFile(theFilename);
            }
        }
        else if (action.equals("com.welvivan.litllebig.AudioCache.action.LOAD_CACHE")) {
            String theFilename = theIntent.getStringExtra("com.welvivan.litllebig.extra.FILENAME");
            if (theFilename == null || theFilename.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    theFilename = currentFile;
                }
            }
            loadCache(theFilename);
        }
        else if (action.equals("com.welvivan.litllebig.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.welvivan.litllebig.AudioCache.action.DOWNLOAD")) {
            // The autoplay PendingIntent goes to FileDownloader, which hands it back on
            // DOWNLOADED; the current-file receiver or the updater receiver then sends it.
            String fromUri = theIntent.getStringExtra("com.welvivan.litllebig.extra.FROM_URI");
            boolean overwrite = theIntent.getBooleanExtra("com.welvivan.litllebig.extra.OVERWRITE", false);
            boolean autoplay = theIntent.getBooleanExtra("com.welvivan.litllebig.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = theIntent.getParcelableExtra("com.welvivan.litllebig.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.welvivan.litllebig.AudioCache.action.DELETE")) {
            String fromUri = theIntent.getStringExtra("com.welvivan.litllebig.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Returning true makes the system call onRebind, not onBind, when a client binds again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }


    // AudioCacheService
    public void setProgress(String theKey, int theProgress) {
        if (cacheIndex != null) {
            cacheIndex.setProgress(theKey, theProgress);
        }
    }

    public void setState(String theKey, CacheItem.State theState) {
        if (cacheIndex != null) {
            cacheIndex.setState(theKey, theState);
        }
    }

    /**
     * True only for a URI recorded by download() or a DOWNLOADING broadcast and not yet finished.
     */
    boolean isPending(String theKey) {
        return (pendingDownloads != null && theKey != null && pendingDownloads.contains(theKey));
    }

    /**
     * The name must be non-null. Switching to the same name does nothing. The old index is
     * registered and saved before the switch; with no previous file it is merged into the new
     * file's map instead of being saved.
     */
    public void setCurrentFile(String theFilename) {
        if (theFilename.length() <= 0) {
            return;
        }

        boolean merge = false;
        if (cacheIndex != null) {
            if (theFilename.equals(currentFile)) {
                return;
            }
            if (currentFile != null && currentFile.length() > 0) {
                registerCache(currentFile, cacheIndex);
                saveCacheFile(currentFile);
            }
            else {
                merge = true;
            }
        }
        switchCache(theFilename, merge);
    }

    /**
     * Returns true when the URI is already pending, already cached with its file on disk, or newly
     * queued. It returns false for an empty URI, a null index, or no network. The cache check
     * comes before the network check, so cached files succeed offline.
     */
    public boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(fromUri)) {
            return true;
        }

        if (cacheIndex != null && fromUri != null && fromUri.length() > 0) {
            if (!overwrite && cacheIndex.isCached(fromUri)) {
                String toPath = cacheIndex.getFilePath(fromUri);
                File file = new File(toPath);
                if (file.exists()) {
                    cacheIndex.setState(fromUri, CacheItem.State.READY);
                    broadcastAlreadyCached(fromUri, toPath);
                    return true;
                }
            }

            if ( !NetworkUtils.isAvailable() ) {
                return false;
            }

            // QUEUED is set before the downloader starts, so cancelDownload can find the item
            // while it waits.
            cacheIndex.setState(fromUri, CacheItem.State.QUEUED);
            String folder = cacheIndex.getCacheDirectory();
            File created = new File(folder);
            // mkdirs' result is ignored; an existing directory is fine.
            created.mkdirs();

            String tmp = cacheIndex.getTempPath(fromUri);
            cacheIndex.setTempPath(fromUri, tmp);

            Intent intent = new Intent(this, FileDownloader.class);

            intent.putExtra("com.welvivan.litllebig.extra.FROM_URI", fromUri);
            intent.putExtra("com.welvivan.litllebig.extra.TO_PATH", cacheIndex.getFilePath(fromUri));
            intent.putExtra("com.welvivan.litllebig.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.welvivan.litllebig.extra.AUTOPLAY", autoplay);
            // FileDownloaderReceiver compares this stamp with currentFile to decide whether the
            // result updates the current index or is forwarded to the updater.
            intent.putExtra("com.welvivan.litllebig.extra.AUDIO_CACHE_FILENAME", currentFile);
            intent.putExtra("com.welvivan.litllebig.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null) {
                intent.putExtra("com.welvivan.litllebig.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
            // The downloader always receives false here; the overwrite argument only skips the
            // already-cached check above.
            intent.putExtra("com.welvivan.litllebig.extra.OVERWRITE", false);

            // Responses of type text/html are listed as unacceptable to the downloader.
            ArrayList<String> unusable = new ArrayList<String>();
            unusable.add("text/html");
            intent.putStringArrayListExtra("com.welvivan.litllebig.extra.UNACCEPTABLE_MIME_TYPES", unusable);

            // Each accepted request takes one slot here, to be released when its DOWNLOADED,
            // CANCELLED or ERROR is handled.
            Notification note = getNotificationBuilder().setContentText("").build();
            startForegroundNotification(note);
            startService(intent);

            addPendingDownload(fromUri);

            return true;
        }
        return false;
    }

    /**
     * A plain download without overwrite or autoplay.
     */
    public boolean startDownload(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The downloader's CANCELLED broadcast then
     * updates the state and releases the slot.
     */
    public void cancelDownload(String fromUri) {
        if (cacheIndex != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.State state = cacheIndex.getState(fromUri);

            if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING) {
                Intent intent = new Intent("com.welvivan.litllebig.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.welvivan.litllebig.extra.FROM_URI", fromUri);
                intent.putExtra("com.welvivan.litllebig.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.welvivan.litllebig.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    /**
     * An unregistered name gets a new empty map, registered at once and loaded asynchronously; the
     * LOADED handler calls this again to adopt the result. A registered map gets this service's
     * listeners and, if asked, the current entries. mergeCurrent has no effect in the new-map
     * branch.
     */
    private void switchCache(String theFilename, boolean mergeCurrent) {
        AudioCacheMap map = findCache(theFilename);
        if (map == null) {
            cacheIndex = new AudioCacheMap(getCapacity(), deleteListener);
            cacheIndex.statusListener = statusListener;
            registerCache(theFilename, cacheIndex);

            loadCache(theFilename);
        }
        else {
            map.deleteResultListener = deleteListener;
            map.statusListener = statusListener;

            if (mergeCurrent && cacheIndex != null && map != cacheIndex) {
                map.mergeFrom(cacheIndex);
            }

            cacheIndex = map;
        }

        // currentFile changes last, so receivers still compare against the old name until the
        // switch is complete.
        currentFile = theFilename;
    }

    /**
     * Returns true for any cached key, even one with an empty path, and false otherwise, including
     * when NetworkUtils reports no network. A missing file resets the item at once; an existing
     * one is reset in the delete callback.
     */
    public boolean deleteCachedFile(final String theFilename) {
        if (cacheIndex == null || theFilename == null || theFilename.length() <= 0) {
            return false;
        }

        if (! NetworkUtils.isAvailable() ) {
            return false;
        }

        if (cacheIndex.isCached(theFilename)) {
            String thePath = cacheIndex.getFilePath(theFilename);
            if (thePath != null && thePath.length() > 0) {
                File file = new File(thePath);
                if (file.exists()) {
                    final String filePath = thePath;
                    // onDestroy may drop cacheIndex before the deletion ends.
                    final AudioCacheMap index = cacheIndex;
                    FileDeleteTask deletor = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onResult(boolean result) {
                            if (result) {
                                index.setFlag(theFilename, false);
                                index.setState(theFilename, CacheItem.State.READY);
                                broadcastDeleted(theFilename, filePath);
                            }
                            else {
                                broadcastErrorMessage(theFilename, getString(R.string.unable_to_delete_file, filePath));
                            }
                        }
                    });
                    deletor.execute(filePath);
                }
                else {
                    cacheIndex.setFlag(theFilename, false);
                    cacheIndex.setState(theFilename, CacheItem.State.READY);
                }
            }
            return true;
        }

        return false;
    }

    // AudioCacheMap
    public CacheItem getItem( String theKey )
    {
        if ( cacheIndex != null ) {
            return cacheIndex.getItem(theKey);
        }
        return CacheItem.empty();
    }

    public String getFilePath( String theKey )
    {
        if ( cacheIndex != null ) {
            return cacheIndex.getFilePath(theKey);
        }
        return "";
    }

    public String getCacheDirectory() {
        if ( cacheIndex != null ) {
            return cacheIndex.getCacheDirectory();
        }
        return "";
    }

    public boolean hasItem( String theKey )
    {
        if ( cacheIndex != null ) {
            return cacheIndex.hasItem(theKey);
        }
        return false;
    }

    public String getCachedName( String theKey )
    {
        if ( cacheIndex != null ) {
            return cacheIndex.getCachedName(theKey);
        }
        return "";
    }

    public boolean isCached( String theKey )
    {
        if ( cacheIndex != null ) {
            return cacheIndex.isCached(theKey);
        }
        return false;
    }

    public void setFlag( String theKey, boolean theFlag )
    {
        if ( cacheIndex != null ) {
            cacheIndex.setFlag(theKey, theFlag);
        }
    }

    public void setProgressAndState( String theKey, int theProgress, CacheItem.State theState )
    {
        if ( cacheIndex != null ) {
            cacheIndex.setProgressAndState(theKey, theProgress, theState);
        }
    }

    /**
     * The name must be non-null. Names flagged by markNotFound and the current file are skipped;
     * otherwise the loader is started with MERGE_AND_DELETE, and AudioCacheLoaderReceiver does the
     * merge and the deletion.
     */
    public void mergeAndDelete(String theFilename) {
        if (theFilename.length() <= 0) {
            return;
        }

        boolean notfound = false;
        if (theFilename != null && theFilename.length() > 0) {
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                notfound = prefs.getBoolean("notfound_" + theFilename, false);
            }
        }

        if (notfound || theFilename.equals(currentFile)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.welvivan.litllebig.extra.FILENAME", theFilename);
        intent.putExtra("com.welvivan.litllebig.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }


}
