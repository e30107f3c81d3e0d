/*
 * Runs AudioCacheService end to end under Robolectric. A loopback HTTP server supplies the audio,
 * a local broadcast receiver records every AudioCache broadcast, and runStartedServices hands each
 * intent the service starts to FileDownloader, AudioCacheSaver, AudioCacheLoader or
 * AudioCacheUpdater on the test thread, in order. AsyncTasks run inline, so background work
 * finishes before the next step. Tests check the recorded broadcast names from sent(), the cache
 * state the service reports and the files left on disk.
 */
package com.welvivan.litllebig;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final String EXTRA = "com.welvivan.litllebig.extra.";
	private static final String ACTION = "com.welvivan.litllebig.AudioCache.action.";
	/**
	 * Only the length matters: 100,000 bytes, sent in two halves of 50,000 so progress can be seen
	 * part way.
	 */
	private static final byte[] SOUND = new byte[100_000];

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> received = new ArrayList<>();
	/**
	 * Holds a slow response after its first half; tearDown counts it down so a test that never
	 * releases it doesn't leave a handler thread waiting.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private HttpServer server;
	private String accepted;
	private AudioCacheService service;
	/**
	 * Kept as one instance so every downloader intent, including a cancel, reaches the same
	 * object.
	 */
	private FileDownloader downloader;

	@Before
	public void setUp() throws IOException {
		// Runs every AsyncTask on the calling thread, so work the service starts completes before
		// the call returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Port 0 lets the system pick a free port; url() reads it back from the server's address.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Paths without a context, such as /missing.ogg, get the server's 404 reply, which the
		// failure test expects as "ERROR 404 Not Found".
		server.createContext("/bell.ogg", exchange -> respond(exchange, "audio/ogg", false));
		server.createContext("/slow.ogg", exchange -> respond(exchange, "audio/ogg", true));
		server.createContext("/page.html", exchange -> respond(exchange, "text/html; charset=utf-8", false));
		server.start();
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "CANCELLED", "ERROR", "SAVED", "LOADED", "DELETED", "STATUS_CHANGE"}) {
			filter.addAction("com.welvivan.litllebig.AudioCache.broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
		service = Robolectric.buildService(AudioCacheService.class).create().get();
		downloader = Robolectric.buildService(FileDownloader.class).create().get();
	}

	@After
	public void tearDown() {
		// Releasing the latch before stopping lets a handler still blocked in respond finish.
		release.countDown();
		server.stop(0);
	}

	/** Serves SOUND; a slow answer stops half way until the test releases it. */
	private void respond(HttpExchange exchange, String type, boolean slow) throws IOException {
		accepted = exchange.getRequestHeaders().getFirst("Accept");
		exchange.getResponseHeaders().set("Content-Type", type);
		// Declares the full 100,000-byte length up front, so the client knows the total while only
		// half has arrived; the cancel test reads it as the notification's progress maximum.
		exchange.sendResponseHeaders(200, SOUND.length);
		try (OutputStream out = exchange.getResponseBody()) {
			// Sends bytes 0 to 49,999 and flushes so the client receives them at once, before a
			// slow answer waits.
			out.write(SOUND, 0, SOUND.length / 2);
			out.flush();
			if (slow) {
				release.await();
			}
			// Writes the second half, bytes 50,000 to 99,999.
			out.write(SOUND, SOUND.length / 2, SOUND.length / 2);
		} catch (InterruptedException e) {
			// Wraps the interrupt as IOException because the handler may only throw IOException.
			throw new IOException(e);
		}
	}

	private String url(String path) {
		return "http://localhost:" + server.getAddress().getPort() + path;
	}

	/** The AudioCache broadcasts so far: the last part of each name, with its status or error text. */
	private List<String> sent() {
		// Idling the main looper first delivers any local broadcasts still queued.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> names = new ArrayList<>();
		for (Intent intent : received) {
			// Keeps the text after the last dot, e.g.
			// "com.welvivan.litllebig.AudioCache.broadcast.DOWNLOADED" gives "DOWNLOADED".
			String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
			String message = intent.getStringExtra(EXTRA + "ERROR_MESSAGE");
			// STATUS_CHANGE shows its STATUS extra; ERROR shows ERROR_MESSAGE, or FILE when there
			// is no message; other names show no detail, so a 404 becomes "ERROR 404 Not Found".
			String detail = name.equals("STATUS_CHANGE") ? intent.getStringExtra(EXTRA + "STATUS")
					: name.equals("ERROR") ? (message != null ? message : intent.getStringExtra(EXTRA + "FILE")) : null;
			names.add(detail == null ? name : name + " " + detail);
		}
		return names;
	}

	/** Runs each service that was started, in turn, as Android would on their worker threads. */
	private void runStartedServices() {
		shadowOf(Looper.getMainLooper()).idle();
		Intent next;
		// A handled intent may start more services, so the loop keeps taking started intents until
		// none are left; intents for any other component are taken off the queue and ignored.
		while ((next = shadowOf(app).getNextStartedService()) != null) {
			String name = next.getComponent().getClassName();
			if (name.equals(FileDownloader.class.getName())) {
				// The shared downloader keeps state between intents, while saver, loader and
				// updater get a fresh instance for each intent.
				downloader.onHandleIntent(next);
			} else if (name.equals(AudioCacheSaver.class.getName())) {
				Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(next);
			} else if (name.equals(AudioCacheLoader.class.getName())) {
				Robolectric.buildService(AudioCacheLoader.class).create().get().onHandleIntent(next);
			} else if (name.equals(AudioCacheUpdater.class.getName())) {
				Robolectric.buildService(AudioCacheUpdater.class).create().get().onHandleIntent(next);
			}
			// Idles after each intent so its broadcasts are delivered before the next one runs.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private void download(String uri) {
		// Drives the service directly with flags 0 and start id 1 instead of going through
		// startService.
		service.onStartCommand(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri), 0, 1);
	}

	/**
	 * Downloads once, then asks again for the same uri to check the second request is answered
	 * from the cache.
	 */
	@Test
	public void downloadCachesTheFileOnce() throws IOException {
		String uri = url("/bell.ogg");
		// An immutable broadcast PendingIntent the service should fire after the download; the
		// test later finds its "autoplay" action as the first broadcast the app sent.
		PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
		service.onStartCommand(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri)
				.putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay), 0, 1);
		runStartedServices();

		assertEquals("audio/*", accepted);
		// containsAll ignores order and any other broadcasts, so only these four must appear
		// somewhere.
		assertTrue(sent().containsAll(List.of("STATUS_CHANGE QUEUED", "DOWNLOADING", "STATUS_CHANGE DOWNLOADED", "DOWNLOADED")));
		assertTrue(service.isCached(uri));
		// The cached file must hold exactly the served bytes, both halves.
		assertArrayEquals(SOUND, Files.readAllBytes(new File(service.getFilePath(uri)).toPath()));
		assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());
		// The service must have left the foreground once the download finished.
		assertTrue(shadowOf(service).isForegroundStopped());

		download(uri);
		// sent() and received have one entry per intent, so received.size() - 1 indexes the newest
		// broadcast.
		assertEquals("ALREADY_IN_CACHE", sent().get(received.size() - 1));
		// The cached uri is answered with ALREADY_IN_CACHE and starts no downloader.
		assertEquals(null, shadowOf(app).getNextStartedService());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void failedDownloadsAreErrors() {
		// Both requests are queued before either runs, so one runStartedServices call handles them
		// in order.
		download(url("/missing.ogg"));
		download(url("/page.html"));
		runStartedServices();
		List<String> sent = sent();
		assertTrue(sent.contains("ERROR 404 Not Found"));
		assertTrue(sent.contains("ERROR Not an audio file: text/html; charset=utf-8"));
		// Content of the wrong type marks the item ERROR and leaves no ".part" file behind.
		assertEquals(CacheItem.State.ERROR, service.getItem(url("/page.html")).state);
		assertFalse(new File(service.getFilePath(url("/page.html")) + ".part").exists());
	}

	@Test
	public void cancelStopsARunningDownload() throws Exception {
		String uri = url("/slow.ogg");
		download(uri);
		Intent request = shadowOf(app).getNextStartedService();
		// The download runs on its own thread because the slow handler blocks it half way, and the
		// test thread must watch its progress and cancel it meanwhile.
		Thread worker = new Thread(() -> downloader.onHandleIntent(request));
		worker.start();
		// waits until the first half has come and its progress shows
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification progress = null;
		// Polls about ten seconds at most (1000 times 10 ms) until the download notification
		// reports at least 50,000 bytes.
		for (int i = 0; i < 1000 && (progress == null || progress.extras.getInt(Notification.EXTRA_PROGRESS) < SOUND.length / 2); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
			progress = shadowOf(notifications).getNotification(R.id.audio_download_notification);
		}
		assertEquals(SOUND.length / 2, progress.extras.getInt(Notification.EXTRA_PROGRESS));
		assertEquals(SOUND.length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		// A ".part" file next to the target path holds the bytes received so far.
		File partial = new File(service.getFilePath(uri) + ".part");
		assertTrue(partial.exists());
		service.cancelDownload(uri);
		// Hands the intent that cancelDownload started straight to onStartCommand, with start id
		// 2, while the worker is still inside onHandleIntent for the first request.
		downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
		// The second half is released only after the cancel, so the worker sees the cancel before
		// it could finish; join waits up to ten seconds.
		release.countDown();
		worker.join(10_000);

		assertFalse(partial.exists());
		assertTrue(sent().contains("STATUS_CHANGE CANCELLED"));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void savedIndexLoadsBack() {
		// Switching to an index file that doesn't exist yet queues a load, which ends in an ERROR
		// broadcast whose detail is empty, shown by sent() as "ERROR ".
		service.setCurrentFile("saved.idx");
		runStartedServices();
		assertEquals("ERROR ", sent().get(received.size() - 1));
		service.setState("song", CacheItem.State.READY);
		service.setFlag("song", true);
		// Saves under an explicit FILENAME; the saver's SAVED broadcast must be the last one.
		service.onStartCommand(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved.idx"), 0, 1);
		runStartedServices();
		assertEquals("SAVED", sent().get(received.size() - 1));

		AudioCacheService.registerCache("saved.idx", null);
		// A second service instance that reads the same file shows the entry survived on disk, not
		// only in memory.
		AudioCacheService other = Robolectric.buildService(AudioCacheService.class).create().get();
		other.setCurrentFile("saved.idx");
		runStartedServices();
		assertEquals("LOADED", sent().get(received.size() - 1));
		assertTrue(other.isCached("song"));
		assertEquals(CacheItem.State.READY, other.getItem("song").state);
	}

	@Test
	public void aChangeMadeWhileSavingIsSavedLater() throws Exception {
		service.setCurrentFile("busy.idx");
		runStartedServices();
		service.setState("first", CacheItem.State.READY);
		service.onStartCommand(new Intent(ACTION + "SAVE_CACHE"), 0, 1);
		// Runs the saver by hand instead of through runStartedServices, so the next change comes
		// after this save.
		Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(shadowOf(app).getNextStartedService());
		Thread.sleep(5);
		service.setState("late", CacheItem.State.READY);
		assertEquals("SAVED", sent().get(received.size() - 1));
		// With ONLY_IF_CHANGED the save must still happen, because "late" was set after the last
		// save; the file is then read back directly to check it.
		service.onStartCommand(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 1);
		runStartedServices();
		assertTrue(AudioCacheMap.load(app, "busy.idx", 10).hasItem("late"));
	}

	@Test
	public void mergeAndDeleteTakesInAnotherIndex() throws IOException {
		// Writes the other index as JSON by hand: one READY, cached entry keyed "old song".
		try (OutputStream out = app.openFileOutput("old.idx", Context.MODE_PRIVATE)) {
			out.write("[{\"key\":\"old song\",\"state\":\"READY\",\"cached\":true,\"progress\":0}]".getBytes());
		}
		AudioCacheService.registerCache("old.idx", null);
		service.setCurrentFile("new.idx");
		service.mergeAndDelete("old.idx");
		runStartedServices();
		assertEquals("LOADED", sent().get(received.size() - 1));
		assertTrue(service.isCached("old song"));
		// Merging deletes the old file, so a second merge of the same name starts no service.
		assertFalse(app.getFileStreamPath("old.idx").exists());
		service.mergeAndDelete("old.idx");
		assertEquals(null, shadowOf(app).getNextStartedService());
	}

	@Test
	public void downloadForAnotherFileIsRecordedThere() throws IOException {
		String uri = url("/bell.ogg");
		service.setCurrentFile("first.idx");
		download(uri);
		// The current file changes after the download is queued but before it runs; the result
		// must still go into first.idx and not into second.idx.
		service.setCurrentFile("second.idx");
		runStartedServices();
		assertTrue(sent().contains("DOWNLOADED"));
		assertTrue(AudioCacheMap.load(app, "first.idx", 10).isCached(uri));
		assertFalse(service.isCached(uri));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void deleteRemovesTheCachedFile() throws IOException {
		String uri = url("/bell.ogg");
		download(uri);
		runStartedServices();
		assertTrue(service.deleteCachedFile(uri));
		assertEquals("DELETED", sent().get(received.size() - 1));
		assertFalse(new File(service.getFilePath(uri)).exists());
		assertFalse(service.isCached(uri));

		// A directory with a file inside sits at the cache path of key "folder", so it can't be
		// deleted as a plain file.
		File undeletable = new File(service.getFilePath("folder"));
		new File(undeletable, "inside").mkdirs();
		service.setFlag("folder", true);
		assertTrue(service.deleteCachedFile("folder"));
		// deleteCachedFile still returns true, and the failure arrives as an ERROR broadcast
		// naming the path.
		assertEquals("ERROR Unable to delete " + undeletable.getPath(), sent().get(received.size() - 1));
	}

	@Test
	public void theOldestEntryPastTheCapacityGoes() throws IOException {
		// An empty file for key0 lets its removal from disk be seen.
		File oldest = new File(service.getFilePath("key0"));
		oldest.getParentFile().mkdirs();
		oldest.createNewFile();
		// Adds keys 0 through the capacity, one more than it allows, so only key0, the oldest, is
		// evicted together with its file and a DELETED broadcast.
		for (int i = 0; i <= AudioCacheService.getCapacity(); i++) {
			service.setState("key" + i, CacheItem.State.READY);
		}
		assertFalse(service.hasItem("key0"));
		assertTrue(service.hasItem("key1"));
		assertFalse(oldest.exists());
		assertEquals("DELETED", sent().get(received.size() - 1));
	}
}
