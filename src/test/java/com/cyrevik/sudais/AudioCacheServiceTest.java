/*
 * Runs AudioCacheService end to end under Robolectric against a local HTTP server that answers
 * each path with that path's text, so a cached file can be checked byte for byte against its URL.
 * A fresh Host per test delivers start intents, creates the services they start, waits for
 * AsyncTasks and records the AudioCache broadcasts the assertions read.
 */
package com.cyrevik.sudais;

import static com.cyrevik.sudais.CacheItem.ItemStatus.DOWNLOADED;
import static com.cyrevik.sudais.CacheItem.ItemStatus.DOWNLOADING;
import static com.cyrevik.sudais.CacheItem.ItemStatus.ERROR;
import static com.cyrevik.sudais.CacheItem.ItemStatus.QUEUED;
import static com.cyrevik.sudais.CacheItem.ItemStatus.READY;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	private static final String FROM_URI = Host.EXTRA + "FROM_URI";
	private static final String TO_PATH = Host.EXTRA + "TO_PATH";
	private static final String FILENAME = Host.EXTRA + "FILENAME";

	private HttpServer server;
	private Host host;

	/**
	 * Serves each path's own text as audio/mpeg, or as text/html for a .html path; 406 unless the
	 * request accepts audio/*.
	 */
	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, which url reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body = path.getBytes("UTF-8");
			boolean accepted = "audio/*".equals(exchange.getRequestHeaders().getFirst("Accept"));

			// The charset parameter makes the refusal test depend on FileDownloader stripping
			// parameters before its check.
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
			exchange.sendResponseHeaders(accepted ? 200 : 406, body.length);

			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		host = new Host();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private static Intent download(String url) {
		return Host.action("DOWNLOAD").putExtra(FROM_URI, url);
	}

	private static Intent setItem(String url, String status) {
		return Host.action("SET_ITEM").putExtra(FROM_URI, url).putExtra(Host.EXTRA + "STATUS", status);
	}

	/**
	 * Keeps, in order, the STATUS_CHANGE broadcasts whose FILE extra is this URL.
	 */
	private List<String> statusesOf(String url) {
		List<String> statuses = new ArrayList<>();

		for (Intent b : host.all("STATUS_CHANGE")) {
			if (url.equals(b.getStringExtra(Host.EXTRA + "FILE"))) {
				statuses.add(b.getStringExtra(Host.EXTRA + "STATUS"));
			}
		}

		return statuses;
	}

	private void disconnect() {
		shadowOf(host.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
	}

	private AudioCacheMap read(String filename) {
		AudioCacheMap map = new AudioCacheMap(null);

		assertTrue(map.load(host.app, filename));

		return map;
	}

	@Test
	public void startsAndSavesAChangedMapWhenDestroyed() throws Exception {
		String a = url("/a.mp3");

		assertEquals(Service.START_NOT_STICKY, host.send(Host.action("START")));
		assertNotNull(host.app.getSystemService(NotificationManager.class).getNotificationChannel("audio_cache"));

		host.service.selectCache("destroyed.json", false);
		host.send(setItem(a, "QUEUED"));
		// Destroying the service must get the changed map written; run lets any service that this
		// starts finish before the file is read back.
		host.controller.destroy();
		host.run();

		assertEquals(QUEUED, read("destroyed.json").getItem(a).status);
	}

	@Test
	public void downloadsEachUrlIntoANewFile() throws Exception {
		String a = url("/one/track.mp3");
		String b = url("/two/track.mp3");
		PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);

		// AUTOPLAY with a PendingIntent: the app-level "play" broadcast checked below shows that
		// it was sent.
		host.send(download(a).putExtra(Host.EXTRA + "AUTOPLAY", true).putExtra(Host.EXTRA + "AUTOPLAY_INTENT", play));
		host.send(download(b));

		// Both URLs end in track.mp3, so equal bytes and different paths show that the second
		// download did not overwrite the first.
		for (String u : new String[] { a, b }) {
			assertEquals(DOWNLOADED, host.service.getItem(u).status);
			// The server echoes the path, so a's file is expected to hold the bytes of
			// "/one/track.mp3".
			assertArrayEquals(new URL(u).getPath().getBytes("UTF-8"),
					Files.readAllBytes(new File(host.service.getCachedPath(u)).toPath()));
		}

		assertNotEquals(host.service.getCachedPath(a), host.service.getCachedPath(b));
		assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statusesOf(a));
		// Each send runs to completion, so the last DOWNLOADED belongs to b.
		assertEquals(b, host.last("DOWNLOADED").getStringExtra(FROM_URI));
		assertEquals("play", shadowOf(host.app).getBroadcastIntents().get(0).getAction());

		host.send(download(a));

		// A URL that is already cached is answered with ALREADY_IN_CACHE carrying its existing
		// path.
		assertEquals(host.service.getCachedPath(a), host.last("ALREADY_IN_CACHE").getStringExtra(TO_PATH));
		assertTrue(shadowOf(host.service).isForegroundStopped());
	}

	@Test
	public void refusedPageAndNoConnectionFailTheDownload() throws Exception {
		String page = url("/page.html");

		// The page is served with 200 but as text/html, so the ERROR comes from the refused
		// content type, and no file remains.
		host.send(download(page));

		assertEquals(ERROR, host.service.getItem(page).status);
		assertNotNull(host.last("ERROR"));
		assertFalse(new File(host.service.getCachedPath(page)).exists());

		disconnect();

		// Offline, download returns false and the service leaves the foreground.
		assertFalse(host.service.download(url("/b.mp3"), false, false, null));
		assertTrue(shadowOf(host.service).isForegroundStopped());
	}

	@Test
	public void deleteRemovesTheFileAndResetsTheItem() throws Exception {
		String a = url("/deleted.mp3");

		host.send(download(a));

		String path = host.service.getCachedPath(a);

		host.send(Host.action("DELETE").putExtra(FROM_URI, a));

		assertEquals(path, host.last("DELETED").getStringExtra(TO_PATH));
		assertFalse(new File(path).exists());
		assertFalse(host.service.isCached(a));
		// Deletion resets the item to READY as well as clearing its cached flag.
		assertEquals(READY, host.service.getItem(a).status);

		// The file is already gone: the item is reset with no broadcast.
		host.service.setItemPinned(a, true);
		assertTrue(host.service.deleteItem(a));
		host.run();
		assertFalse(host.service.isCached(a));
		assertEquals(1, host.all("DELETED").size());

		// A directory that is not empty cannot be deleted.
		assertTrue(new File(path, "inside").mkdirs());
		host.service.setItemPinned(a, true);
		assertTrue(host.service.deleteItem(a));
		host.run();
		assertEquals(host.app.getString(R.string.unable_to_delete_file, path),
				host.last("ERROR").getStringExtra(Host.EXTRA + "ERROR_MESSAGE"));

		// deleteItem returns false for a URL the map has never seen and, once offline, even for a
		// known one.
		assertFalse(host.service.deleteItem(url("/unknown.mp3")));
		disconnect();
		assertFalse(host.service.deleteItem(a));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void boundCallsReachTheMap() throws Exception {
		// onBind returns a ServiceBinder whose service is the AudioCacheService itself, used here
		// only through CacheOperations.
		CacheOperations ops = ((ServiceBinder<CacheOperations>) host.service.onBind(new Intent())).getService();
		String a = url("/bound.mp3");

		ops.setItemStatus(a, QUEUED);
		ops.setItemProgress(a, 40);
		host.run();

		// Only the status change is broadcast; setting the progress sends no STATUS_CHANGE.
		assertEquals(Arrays.asList("QUEUED"), statusesOf(a));
		assertEquals(40, ops.getItem(a).progress);
		assertTrue(ops.hasItem(a));

		// Pinned without a file on disk: cached, and a download still fetches it.
		ops.setItemPinned(a, true);
		assertTrue(ops.isCached(a));
		assertTrue(ops.downloadItem(a));
		host.run();

		String path = ops.getCachedPath(a);

		assertTrue(new File(path).exists());

		// Unpinning clears the cached flag, deletes the file and answers DELETED with its path
		// once run finishes the deletion.
		ops.setItemPinned(a, false);
		host.run();

		assertFalse(ops.isCached(a));
		assertFalse(new File(path).exists());
		assertEquals(path, host.last("DELETED").getStringExtra(TO_PATH));
	}

	@Test
	public void setItemSetsTheNamedStatus() throws Exception {
		String a = url("/set.mp3");

		host.send(setItem(a, "DOWNLOADING"));

		assertEquals(DOWNLOADING, host.service.getItem(a).status);
		assertEquals(Arrays.asList("DOWNLOADING"), statusesOf(a));
	}

	@Test
	public void savedFileLoadsBackWithTheItemsGatheredMeanwhile() throws Exception {
		String a = url("/saved.mp3");
		String b = url("/gathered.mp3");

		host.send(setItem(a, "DOWNLOADED"));
		host.send(Host.action("SAVE_CACHE").putExtra(FILENAME, "saved.json"));

		assertEquals("saved.json", host.last("SAVED").getStringExtra(FILENAME));

		// As in a new process, where no map is registered for the file yet.
		AudioCacheService.registerCache("saved.json", null);
		host.service.selectCache("saved.json", false);
		// Set before run, while the load may still be pending; the assertions below require both
		// the loaded items and this one to survive.
		host.service.setItemStatus(b, QUEUED);
		host.run();

		assertEquals("saved.json", host.last("LOADED").getStringExtra(FILENAME));
		assertEquals(DOWNLOADED, host.service.getItem(a).status);
		assertEquals(QUEUED, host.service.getItem(b).status);
		assertNull(host.last("ERROR"));

		// A missing file reaches clients as an AudioCache ERROR broadcast.
		host.send(Host.action("LOAD_CACHE").putExtra(FILENAME, "missing.json"));

		assertNotNull(host.last("ERROR"));
	}

	@Test
	public void mergeAndDeleteFoldsAnOldFileIntoTheCurrentMap() throws Exception {
		String a = url("/old.mp3");
		String b = url("/current.mp3");
		// old.json is written straight from a separate map holding a as DOWNLOADED.
		AudioCacheMap old = new AudioCacheMap(null);
		Intent merge = new Intent(host.app, AudioCacheLoader.class).putExtra(FILENAME, "old.json")
				.putExtra(Host.EXTRA + "MERGE_AND_DELETE", true);

		old.setStatus(a, DOWNLOADED);
		assertTrue(old.save(host.app, "old.json"));
		host.send(setItem(b, "QUEUED"));
		// Robolectric only records startService; run has Host create the loader and wait until it
		// stops.
		host.app.startService(merge);
		host.run();

		assertEquals("old.json", host.last("LOADED").getStringExtra(FILENAME));
		assertEquals(DOWNLOADED, host.service.getItem(a).status);
		assertEquals(QUEUED, host.service.getItem(b).status);
		// After the merge the source file is gone and flagged, so the loader treats it as not
		// found from then on.
		assertFalse(host.app.getFileStreamPath("old.json").exists());
		assertTrue(AudioCacheService.wasNotFound(host.app, "old.json"));

		// A flagged source is not read again, even when a file of that name is back.
		assertTrue(old.save(host.app, "old.json"));
		host.app.startService(merge);
		host.run();

		// The flagged source gets FILE_NOT_FOUND from AudioCacheLoader without being read, so no
		// second LOADED arrives.
		assertEquals(1, host.all("LOADED").size());

		host.app.startService(new Intent(merge).putExtra(FILENAME, "gone.json"));
		host.run();

		assertTrue(AudioCacheService.wasNotFound(host.app, "gone.json"));
	}

	@Test
	public void downloadEndingAfterASwitchIsRecordedInItsOwnFile() throws Exception {
		String a = url("/switched.mp3");

		host.service.selectCache("first.json", false);
		host.run();
		host.service.download(a, false, false, null);
		// The switch happens before run, so the download finishes while second.json is current.
		host.service.selectCache("second.json", false);
		host.run();

		AudioCacheMap first = read("first.json");

		assertEquals(a, host.last("DOWNLOADED").getStringExtra(FROM_URI));
		assertTrue(first.isCached(a));
		assertTrue(new File(first.getPath(a)).exists());
		// The finished download is recorded in first.json only; the current map has no entry for
		// a.
		assertFalse(host.service.hasItem(a));
	}

}
