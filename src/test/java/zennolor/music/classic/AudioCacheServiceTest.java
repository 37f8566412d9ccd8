/*
 * Drives a real AudioCacheService through ServiceHost, with a local HttpServer serving three
 * paths. One serves a fixed 50000-byte audio body, one an HTML page named like an mp3, and one a
 * stream that stalls after 10000 bytes until release is counted down. Assertions read the
 * broadcasts the application sent, filtered to the service's prefix, along with the cache's state
 * and files.
 */
package zennolor.music.classic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * AudioCacheService's jobs as the host runs it, its helper services included, against audio
 * served on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final String ACTION = "sampledev.music.classic.AudioCache.action.";
	private static final String BROADCAST = "sampledev.music.classic.AudioCache.broadcast.";
	private static final String EXTRA = "sampledev.music.classic.extra.";

	/**
	 * Filled from Random(7), so every run serves the same bytes and the downloaded file can be
	 * compared byte for byte.
	 */
	private final byte[] audio = new byte[50000];
	private final CountDownLatch release = new CountDownLatch(1);
	private final ServiceHost host = new ServiceHost();
	private HttpServer server;
	private AudioCacheService service;

	@Before
	public void startServerAndService() throws IOException {
		new Random(7).nextBytes(audio);
		// Port 0 lets the system pick a free port, which url() reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/music/air.mp3", exchange -> reply(exchange, "audio/mpeg", audio));
		server.createContext("/music/page.mp3", exchange -> reply(exchange, "text/html; charset=utf-8",
				"<html>not found</html>".getBytes()));
		server.createContext("/music/slow.mp3", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, 0);
			OutputStream body = exchange.getResponseBody();
			body.write(audio, 0, 10000);
			body.flush();
			try {
				// Holds the response open mid-body so the cancel test can act while the download
				// runs; after 20 seconds it sends the rest anyway.
				release.await(20, TimeUnit.SECONDS);
				body.write(audio, 10000, 10000);
			} catch (InterruptedException | IOException e) {
				// the client went away
			}
			exchange.close();
		});
		server.start();
		service = host.service(AudioCacheService.class);
		host.deliver(service, new Intent(ACTION + "START"));
	}

	@After
	public void stopServer() {
		// Frees a slow handler that is still waiting before the server stops, so no handler thread
		// stays blocked.
		release.countDown();
		server.stop(0);
	}

	private static void reply(HttpExchange exchange, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private String url(String name) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/music/" + name;
	}

	private void download(String url) {
		host.deliver(service, new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", url)
				.putExtra(EXTRA + "AUTOPLAY", true));
	}

	private void request(String action, String fileName) {
		host.deliver(service, new Intent(ACTION + action).putExtra(EXTRA + "FILENAME", fileName));
	}

	/**
	 * The service's broadcasts since the given count, by their last name part, with the status of a
	 * STATUS_CHANGE.
	 */
	private List<String> sent(int since) {
		List<String> names = new ArrayList<String>();
		List<Intent> sent = shadowOf(ServiceHost.app()).getBroadcastIntents();
		// Only actions under the service's prefix count, so FileDownloader's own broadcasts are
		// left out; a status change reads like STATUS_CHANGE QUEUED.
		for (Intent intent : sent.subList(since, sent.size()))
			if (intent.getAction().startsWith(BROADCAST))
				names.add(intent.getAction().substring(BROADCAST.length())
						+ (intent.hasExtra(EXTRA + "STATUS") ? " " + intent.getStringExtra(EXTRA + "STATUS") : ""));
		return names;
	}

	private Intent last(String name) {
		List<Intent> sent = shadowOf(ServiceHost.app()).getBroadcastIntents();
		// Searches newest first, so a repeated name yields its latest broadcast.
		for (int i = sent.size() - 1; i >= 0; i--)
			if (sent.get(i).getAction().equals(BROADCAST + name))
				return sent.get(i);
		throw new AssertionError("no " + name);
	}

	private int count() {
		return shadowOf(ServiceHost.app()).getBroadcastIntents().size();
	}

	@Test
	public void startAndBindGiveTheClientTheServiceAndItsCacheStore() {
		assertFalse(shadowOf(service).isStoppedBySelf());
		AudioCacheService client = ((ServiceBinder) service.onBind(new Intent())).getService();
		assertSame(service, client);

		String air = url("air.mp3");
		// The three-argument setProgress creates the entry and sets QUEUED, so contains is true
		// while isCached stays false.
		client.setProgress(air, 40, CacheStatus.QUEUED);
		assertTrue(client.contains(air));
		assertEquals(40, client.getItem(air).progress);
		assertEquals(CacheStatus.QUEUED, client.getStatus(air));
		assertFalse(client.isCached(air));
		assertEquals("air.mp3", client.getLocalName(air));
		assertEquals(client.getCacheDirectory() + "/air.mp3", client.generatePath(air));
		// An unknown URI answers NONE through the empty item, without being added.
		assertEquals(CacheStatus.NONE, client.getStatus(url("other.mp3")));
		assertFalse(client.contains(url("other.mp3")));
	}

	@Test
	public void downloadFetchesTheFileIntoTheCacheAndTellsEachChange() throws IOException {
		List<String> heard = new ArrayList<String>();
		service.setListener((file, status) -> heard.add(status.name()));
		String air = url("air.mp3");
		int before = count();
		download(air);
		assertEquals(List.of("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "DOWNLOADING",
				"STATUS_CHANGE DOWNLOADED", "DOWNLOADED"), sent(before));
		assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), heard);
		assertTrue(last("DOWNLOADED").getBooleanExtra(EXTRA + "AUTOPLAY", false));
		assertTrue(service.isCached(air));
		assertEquals(service.generatePath(air), service.getFilePath(air));
		assertArrayEquals(audio, Files.readAllBytes(new File(service.getFilePath(air)).toPath()));

		before = count();
		download(air);
		// A second request for a cached URI is answered from the cache: READY and
		// ALREADY_IN_CACHE, with no DOWNLOADING.
		assertEquals(List.of("STATUS_CHANGE READY", "ALREADY_IN_CACHE"), sent(before));
	}

	@Test
	public void anHtmlReplyIsRefused() {
		String page = url("page.mp3");
		download(page);
		Intent error = last("ERROR");
		assertEquals(page, error.getStringExtra(EXTRA + "FILE"));
		// The message is the IOException's toString, which carries the full Content-Type with its
		// charset parameter.
		assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
		assertEquals(CacheStatus.ERROR, service.getStatus(page));
		// The type is refused before the target is opened, so no file exists at the generated
		// path.
		assertFalse(new File(service.generatePath(page)).exists());
	}

	@Test
	public void cancelDownloadStopsARunningDownloadAndRemovesItsFile() throws InterruptedException {
		String slow = url("slow.mp3");
		// Called directly, and the FileDownloader start it issues is handed over by hand, so the
		// test decides when the downloader receives the intent.
		service.onStartCommand(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", slow), 0, 2);
		FileDownloader downloader = host.service(FileDownloader.class);
		host.start(downloader, shadowOf(ServiceHost.app()).getNextStartedService());
		File partial = new File(service.generatePath(slow));
		// Polls up to 200 times at 50 ms, about 10 seconds, until the first 10000 bytes reach the
		// partial file.
		for (int i = 0; i < 200 && partial.length() == 0; i++)
			Thread.sleep(50);
		assertTrue(partial.length() > 0);
		// Runs pending main-thread work, so the DOWNLOADING result reaches the service before its
		// status is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(CacheStatus.DOWNLOADING, service.getStatus(slow));

		// The cancel reaches the downloader as another start, handed over next. release then lets
		// the blocked read return, so the copy loop sees the cancel at that chunk and deletes the
		// file.
		service.cancelDownload(slow);
		host.start(downloader, shadowOf(ServiceHost.app()).getNextStartedService());
		release.countDown();
		ServiceHost.awaitWorker(downloader);
		host.settle();
		assertEquals(CacheStatus.CANCELLED, service.getStatus(slow));
		assertFalse(partial.exists());
	}

	@Test
	public void deleteRemovesTheCachedFile() {
		String air = url("air.mp3");
		download(air);
		File file = new File(service.getFilePath(air));
		assertTrue(file.exists());
		host.deliver(service, new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", air));
		assertFalse(file.exists());
		assertEquals(air, last("DELETED").getStringExtra(EXTRA + "FROM_URI"));
		assertFalse(service.isCached(air));
		assertEquals(CacheStatus.READY, service.getStatus(air));
	}

	@Test
	public void savedCacheLoadsBackAndAMissingOneIsAnError() {
		String air = url("air.mp3");
		download(air);
		host.deliver(service, new Intent(ACTION + "SAVE_CACHE"));
		// With no FILENAME extra, the save uses the default file name asserted here.
		assertEquals("sampledev.music.classic_cache.dat", last("SAVED").getStringExtra(EXTRA + "FILENAME"));

		service.setStatus(url("later.mp3"), CacheStatus.QUEUED);
		host.deliver(service, new Intent(ACTION + "LOAD_CACHE"));
		assertEquals("sampledev.music.classic_cache.dat", last("LOADED").getStringExtra(EXTRA + "FILENAME"));
		assertTrue(service.isCached(air));
		assertEquals(service.generatePath(air), service.getFilePath(air));
		// later.mp3 was added after the save, so its absence shows that LOAD_CACHE replaced the
		// whole map.
		assertFalse(service.contains(url("later.mp3")));

		int before = count();
		request("LOAD_CACHE", "missing.dat");
		// A missing file yields a single ERROR and no LOADED.
		assertEquals(List.of("ERROR"), sent(before));
	}

	@Test
	public void loadOrQueueSavesTheLoadedCacheThenLoadsTheOther() {
		// Leaves two.dat holding one, and one.dat holding one and two; then loads one.dat and adds
		// three, so the loaded map holds one, two and three.
		service.setStatus("one", CacheStatus.QUEUED);
		request("SAVE_CACHE", "two.dat");
		service.setStatus("two", CacheStatus.QUEUED);
		request("SAVE_CACHE", "one.dat");
		request("LOAD_CACHE", "one.dat");
		service.setStatus("three", CacheStatus.QUEUED);

		int before = count();
		service.loadOrQueue("two.dat");
		host.settle();
		// loadOrQueue first saves the loaded map back to one.dat, then loads two.dat, which holds
		// one but not two.
		assertEquals(List.of("SAVED", "LOADED"), sent(before));
		assertEquals("two.dat", last("LOADED").getStringExtra(EXTRA + "FILENAME"));
		assertTrue(service.contains("one"));
		assertFalse(service.contains("two"));

		request("LOAD_CACHE", "one.dat");
		// three is present only because that save wrote the loaded map back to one.dat.
		assertTrue(service.contains("three"));
	}

	@Test
	public void destroyingTheServiceSavesTheLoadedCache() {
		request("SAVE_CACHE", "kept.dat");
		request("LOAD_CACHE", "kept.dat");
		service.setStatus("added", CacheStatus.QUEUED);
		// Destroying the service must save the map loaded from kept.dat, added included, for the
		// new instance to load back.
		host.destroy(service);
		host.settle();

		service = host.service(AudioCacheService.class);
		request("LOAD_CACHE", "kept.dat");
		assertEquals(CacheStatus.QUEUED, service.getStatus("added"));
	}
}
