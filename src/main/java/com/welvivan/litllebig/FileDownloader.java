/*
 * IntentService that downloads FROM_URI into a partial file beside TO_PATH and renames it into
 * place once it is complete. onStartCommand() records cancel requests in a concurrent set on the
 * main thread, and onHandleIntent() checks that set before starting and between buffer reads on
 * the worker thread. Every broadcast is built by reply(), which copies all extras of the request,
 * so receivers can tell which download it concerns.
 */
package com.welvivan.litllebig;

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
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP(S) to TO_PATH, one request at a time, and reports DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR in local broadcasts that carry the request's extras.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.welvivan.litllebig.FileDownloader.";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    private static final String EXTRA = "com.welvivan.litllebig.extra.";

    /**
     * URIs whose queued or running download is to stop; each download takes its own mark away.
     */
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    /**
     * Set in onCreate(), before any intent is handled.
     */
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Marks a cancelled URI at once, on the main thread, while onHandleIntent may be busy with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // A cancel can arrive while its URI is still queued; onHandleIntent() then finds the
            // mark and skips that download.
            cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents still reach the queue through super.onStartCommand() and are dropped
        // here.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        // the partial file, as AudioCacheMap.getTempPath names it
        File partial = new File(toPath + ".part");
        // remove() both tests and clears the mark, so a later request for the same URI downloads
        // normally.
        if (cancelled.remove(fromUri)) {
            broadcast(reply("CANCELLED", intent));
            return;
        }
        broadcast(reply("DOWNLOADING", intent));
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
            try {
                connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
                // getResponseCode() sends the request; any code but 200, such as 206 or 404, is
                // reported as ERROR with text like "404 Not Found".
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    broadcast(error(intent, code + " " + connection.getResponseMessage()));
                    return;
                }
                String type = connection.getContentType();
                ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                // Only the media type is compared: for "text/html; charset=utf-8" the part before
                // ";" is trimmed to "text/html" and looked up in the list.
                if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                    broadcast(error(intent, getString(R.string.unacceptable_type, type)));
                    return;
                }
                // This is -1 when the server gives no length, and it is passed on unchanged as
                // TOTAL_BYTES, so receivers must handle that value.
                long total = connection.getContentLength();
                long progress = 0;
                InputStream in = connection.getInputStream();
                // Data goes to the .part file, so a half-done download never sits at TO_PATH.
                OutputStream out = new FileOutputStream(partial);
                try {
                    byte[] buffer = new byte[65536];
                    int count;
                    // The cancel set is checked before each read, so a cancel stops the loop
                    // within one 64 KiB buffer; the loop ends when read() returns -1 at the end of
                    // the stream.
                    while (!cancelled.contains(fromUri) && (count = in.read(buffer)) > 0) {
                        out.write(buffer, 0, count);
                        progress += count;
                        // One PROGRESS broadcast goes out per buffer read; a 1 MiB body sends at
                        // least 16, more if read() returns less than a full buffer.
                        broadcast(reply("PROGRESS", intent).putExtra(EXTRA + "PROGRESS_BYTES", progress)
                                .putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                } finally {
                    out.close();
                    in.close();
                }
                // A cancel during the loop leaves an incomplete .part file, which is deleted here;
                // remove() also clears the mark.
                if (cancelled.remove(fromUri)) {
                    partial.delete();
                    broadcast(reply("CANCELLED", intent));
                    return;
                }
                File file = new File(toPath);
                // The old file is deleted first, because renameTo() may fail when the target
                // already exists.
                file.delete();
                if (!partial.renameTo(file)) {
                    throw new IOException("cannot rename " + partial + " to " + file);
                }
                broadcast(reply("DOWNLOADED", intent));
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // Any I/O failure, including a failed rename or a malformed URL (MalformedURLException
            // is an IOException), removes the partial file and broadcasts ERROR with the exception
            // text.
            partial.delete();
            broadcast(error(intent, e.toString()));
        }
    }

    private static Intent reply(String name, Intent request) {
        // putExtras(request) copies every extra of the request, so FROM_URI, TO_PATH and any
        // caller extras come back with each broadcast; the action is PREFIX plus "broadcast." plus
        // the name, such as "PROGRESS".
        return new Intent(PREFIX + "broadcast." + name).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }

    private static Intent error(Intent request, String message) {
        return reply("ERROR", request).putExtra(EXTRA + "ERROR_MESSAGE", message);
    }

    private void broadcast(Intent intent) {
        broadcastManager.sendBroadcast(intent);
    }
}
