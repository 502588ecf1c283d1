/*
 * Exercises AudioCacheService under Robolectric against a local HTTP server. setUp mounts external
 * storage, starts a server that returns each request's path as the body, creates the service and
 * takes it from its binder. It also records every AudioCache broadcast and every download-progress
 * broadcast into got and last. Commands go in through cmd(), which runs onStartCommand and then
 * idles. The worker services that the cache starts are only queued by Robolectric, so run() takes
 * the next queued intent, calls its onHandleIntent by reflection and idles again. Tests therefore
 * interleave cmd() and run() in the order the platform would deliver them.
 */
package com.mivorio.dev803101.app939356;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	/**
	 * X is the package prefix and E the prefix for extras.
	 */
	static final String X = "com.mivorio.dev803101.app939356.", E = X + "extra.";
	Application app = RuntimeEnvironment.getApplication();
	HttpServer server;
	String base;
	ServiceController<AudioCacheService> sc;
	AudioCacheService s;
	/** Statuses of STATUS_CHANGE and the short names of the other AudioCache broadcasts, in order */
	List<String> got = new ArrayList<>();
	/**
	 * Keeps the most recent intent for each short action name, so its extras can be checked
	 * afterwards.
	 */
	Map<String, Intent> last = new HashMap<>();
	/**
	 * A snapshot of the download notification, taken each time a PROGRESS broadcast arrives.
	 */
	Notification progress;
	BroadcastReceiver receiver;

	@Before
	public void setUp() throws Exception
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Serves its own path as body; .html as text/html, the rest as audio/mpeg
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			ex.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
			// The length is the path's byte count: "/a.mp3" is 6 bytes, which is why the progress
			// maximum checked below is 6.
			ex.sendResponseHeaders(200, path.length());
			ex.getResponseBody().write(path.getBytes());
			ex.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		sc = Robolectric.buildService(AudioCacheService.class).create();
		// The cast assumes onBind returns a ServiceBinder wrapping the service.
		s = ((ServiceBinder<AudioCacheService>)sc.get().onBind(new Intent())).getService();
		IntentFilter f = new IntentFilter(X + "FileDownloader.broadcast.PROGRESS");
		for (String a : "STATUS_CHANGE ALREADY_IN_CACHE DOWNLOADING DOWNLOADED DELETED ERROR SAVED LOADED".split(" "))
		{
			f.addAction(X + "AudioCache.broadcast." + a);
		}
		f.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered after the service's receivers, so it sees the notification that PROGRESS made
		receiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent i)
			{
				// The short name is whatever follows the last dot, for example DOWNLOADED from the
				// AudioCache.broadcast.DOWNLOADED action.
				String a = i.getAction().substring(i.getAction().lastIndexOf('.') + 1);
				// STATUS_CHANGE is recorded by its status value, such as QUEUED or READY; other
				// broadcasts by their short name.
				got.add(i.hasExtra(E + "STATUS") ? i.getStringExtra(E + "STATUS") : a);
				last.put(a, i);
				if (a.equals("PROGRESS"))
				{
					progress = shadowOf((NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification);
				}
			}
		};
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, f);
	}

	@After
	public void tearDown()
	{
		server.stop(0);
		// The LocalBroadcastManager outlives the test
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		// The service is destroyed only after the server and the receiver have been stopped.
		sc.destroy();
	}

	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Intent act(String action)
	{
		return new Intent(X + "AudioCache.action." + action);
	}

	void cmd(Intent intent)
	{
		// Delivers the intent with flags 0 and start id 1.
		sc.withIntent(intent).startCommand(0, 1);
		idle();
	}

	/** Hands the next started service its intent, as Android would, and returns the intent. */
	Intent run() throws Exception
	{
		Intent i = shadowOf(app).getNextStartedService();
		// asSubclass throws if the queued component is not a Service.
		Class<? extends Service> c = Class.forName(i.getComponent().getClassName()).asSubclass(Service.class);
		// getDeclaredMethod finds the method only if that exact class declares onHandleIntent;
		// setAccessible is needed because the method is protected.
		Method m = c.getDeclaredMethod("onHandleIntent", Intent.class);
		m.setAccessible(true);
		// Each intent gets a freshly created service instance, as a separate start would.
		m.invoke(Robolectric.buildService(c, i).create().get(), i);
		idle();
		return i;
	}

	String download(String name) throws Exception
	{
		cmd(act("DOWNLOAD").putExtra(E + "FROM_URI", base + name));
		run();
		return base + name;
	}

	static String read(String path) throws Exception
	{
		return new String(Files.readAllBytes(new File(path).toPath()));
	}

	@Test
	public void downloadThroughFileDownloader() throws Exception
	{
		PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
		String u = base + "a.mp3";
		cmd(act("DOWNLOAD").putExtra(E + "FROM_URI", u).putExtra(E + "AUTOPLAY", true).putExtra(E + "AUTOPLAY_INTENT", play));
		// The queued download has put the service in the foreground.
		assertFalse(shadowOf(s).isForegroundStopped());
		assertEquals(FileDownloader.class.getName(), run().getComponent().getClassName());

		// DOWNLOADING and DOWNLOADED each appear twice: once as a STATUS_CHANGE status and once as
		// their own broadcast.
		assertEquals("[QUEUED, PROGRESS, DOWNLOADING, DOWNLOADING, DOWNLOADED, DOWNLOADED]", got.toString());
		// The maximum equals the 6-byte body "/a.mp3".
		assertEquals(6, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		assertEquals("a.mp3", progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(s.getPath(u), last.get("DOWNLOADED").getStringExtra(E + "TO_PATH"));
		assertEquals("/a.mp3", read(s.getPath(u)));
		assertTrue(s.isCached(u));
		// The AUTOPLAY_INTENT PendingIntent was fired once the download finished.
		assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
		assertTrue(shadowOf(s).isForegroundStopped());
	}

	@Test
	public void deleteAndItsFailure() throws Exception
	{
		// Both files are downloaded first; q is then replaced below by a non-empty folder so that
		// deleting it fails.
		String u = download("a.mp3"), v = download("b.mp3"), p = s.getPath(u), q = s.getPath(v);
		// A folder with a file in it cannot be deleted
		new File(q).delete();
		new File(q, "x").mkdirs();
		got.clear();
		cmd(act("DELETE").putExtra(E + "FROM_URI", u));
		cmd(act("DELETE").putExtra(E + "FROM_URI", v));
		// The deletes finish off the main thread, so this polls for up to about 2 s until three
		// entries have arrived.
		for (int i = 0; i < 200 && got.size() < 3; i++)
		{
			Thread.sleep(10);
			idle();
		}
		assertEquals("[READY, DELETED, ERROR]", got.toString());
		assertFalse(new File(p).exists());
		assertFalse(s.isCached(u));
		assertEquals(p, last.get("DELETED").getStringExtra(E + "TO_PATH"));
		assertEquals(app.getString(R.string.unable_to_delete_file, q), last.get("ERROR").getStringExtra(E + "ERROR_MESSAGE"));
		assertTrue(s.isCached(v));
	}

	@Test
	public void saveOnlyIfChanged() throws Exception
	{
		// run() handles the worker that selectFile queued.
		s.selectFile("saved", false);
		run();
		s.setDownloaded("k", true);
		s.setStatus("k", CacheItem.Status.READY);
		// The entry changed since the file was selected, so ONLY_IF_CHANGED still starts a saver.
		cmd(act("SAVE_CACHE").putExtra(E + "ONLY_IF_CHANGED", true));
		assertEquals(AudioCacheSaver.class.getName(), run().getComponent().getClassName());
		assertEquals("saved", last.get("SAVED").getStringExtra(E + "FILENAME"));
		assertTrue(AudioCacheMap.load(app, "saved").isCached("k"));
		// Nothing changed since
		cmd(act("SAVE_CACHE").putExtra(E + "ONLY_IF_CHANGED", true));
		// The second request finds nothing changed and starts no worker.
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void loadMergesIntoCurrent() throws Exception
	{
		s.selectFile("cache", false);
		// No file named "cache" exists yet, so the loader reports ERROR.
		assertEquals(AudioCacheLoader.class.getName(), run().getComponent().getClassName());
		assertEquals("[ERROR]", got.toString());
		s.setDownloaded("k", true);
		// The saver queued here writes "cache" with k marked as cached.
		s.saveCache("cache");
		run();
		s.setDownloaded("k", false);
		s.setStatus("m", CacheItem.Status.QUEUED);
		// Loading merges the file into the current map: k becomes cached again from the file,
		// while m, held only in memory, keeps its QUEUED status.
		cmd(act("LOAD_CACHE"));
		run();
		assertEquals("cache", last.get("LOADED").getStringExtra(E + "FILENAME"));
		assertTrue(s.isCached("k"));
		assertEquals(CacheItem.Status.QUEUED, s.getItem("m").status);
	}

	@Test
	public void downloadOfAnotherFileRecordedByUpdater() throws Exception
	{
		s.selectFile("first", false);
		run();
		String u = base + "a.mp3";
		cmd(act("DOWNLOAD").putExtra(E + "FROM_URI", u));
		s.selectFile("other", false);
		// These two runs handle the queued download and the switch to "other"; the download has
		// finished for a map that is no longer current.
		run();
		run();
		got.clear();
		// An updater records the finished download into "first" instead of the current map.
		assertEquals(AudioCacheUpdater.class.getName(), run().getComponent().getClassName());
		assertEquals("[DOWNLOADED]", got.toString());
		assertFalse(s.hasItem(u));
		assertTrue(AudioCacheService.getCacheMap("first").isCached(u));
		assertEquals("/a.mp3", read(AudioCacheMap.load(app, "first").getPath(u)));
		assertTrue(shadowOf(s).isForegroundStopped());
	}

	@Test
	public void boundUse() throws Exception
	{
		String u = base + "a.mp3";
		// Bound calls made directly; idling afterwards delivers the STATUS_CHANGE broadcasts they
		// post.
		s.setProgress(u, 5);
		s.setStatus(u, CacheItem.Status.ERROR);
		s.setDownloaded(u, true);
		idle();
		assertTrue(s.hasItem(u) && s.isCached(u));
		assertEquals(5, s.getItem(u).progress);
		assertEquals("ERROR", last.get("STATUS_CHANGE").getStringExtra(E + "STATUS"));
		assertEquals(u, last.get("STATUS_CHANGE").getStringExtra(E + "FILE"));
		s.setDownloaded(u, false);
		// startDownload queues a downloader intent whose TO_PATH is the cache path and marks the
		// item QUEUED.
		assertTrue(s.startDownload(u));
		Intent d = shadowOf(app).getNextStartedService();
		assertEquals(s.getPath(u), d.getStringExtra(E + "TO_PATH"));
		assertEquals(CacheItem.Status.QUEUED, s.getItem(u).status);
	}

	@Test
	public void downloadRules() throws Exception
	{
		String u = base + "a.mp3", w = base + "w.html";
		cmd(act("DOWNLOAD").putExtra(E + "FROM_URI", u));
		// Already pending: not queued again
		cmd(act("DOWNLOAD").putExtra(E + "FROM_URI", u));
		cmd(act("DOWNLOAD").putExtra(E + "FROM_URI", w));
		// The first run handles a.mp3; the repeated request for it queued nothing, so the second
		// run is w.html.
		run();
		assertFalse(shadowOf(s).isForegroundStopped());
		assertEquals(w, run().getStringExtra(E + "FROM_URI"));
		// text/html is refused; the notification ends with the last download
		assertEquals(CacheItem.Status.ERROR, s.getItem(w).status);
		assertFalse(new File(s.getPath(w)).exists());
		assertEquals(w, last.get("ERROR").getStringExtra(E + "FILE"));
		assertEquals("Unacceptable type text/html", last.get("ERROR").getStringExtra(E + "ERROR_MESSAGE"));
		assertTrue(shadowOf(s).isForegroundStopped());

		got.clear();
		// a.mp3 is now cached, so no worker starts: the status goes to READY and ALREADY_IN_CACHE
		// is sent.
		cmd(act("DOWNLOAD").putExtra(E + "FROM_URI", u));
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals("[READY, ALREADY_IN_CACHE]", got.toString());
		// Nothing is queued, so the notification stays off
		assertTrue(shadowOf(s).isForegroundStopped());

		// OVERWRITE starts a new download even though the file is cached.
		cmd(act("DOWNLOAD").putExtra(E + "FROM_URI", u).putExtra(E + "OVERWRITE", true));
		assertEquals(u, run().getStringExtra(E + "FROM_URI"));
		assertEquals("DOWNLOADED", got.get(got.size() - 1));
	}

	@Test
	public void cacheFileRules() throws Exception
	{
		s.selectFile("cur", false);
		run();
		String u = download("a.mp3"), p = s.getPath(u);
		// The last download saved the current file
		assertEquals("cur", run().getStringExtra(E + "FILENAME"));
		File q = new File(p + ".old");
		q.createNewFile();
		AudioCacheMap old = new AudioCacheMap(null);
		// The "old" map points u at a different file (p.old) and also holds k, which is absent
		// from the current map.
		old.setPath(u, q.getPath());
		old.setDownloaded(u, true);
		old.setStatus("k", CacheItem.Status.READY);
		AudioCacheService.registerMap("old", old);
		got.clear();
		// A saver result for a name this service is not saving is ignored
		app.startService(new Intent(app, AudioCacheSaver.class).putExtra(E + "FILENAME", "old"));
		run();
		assertEquals("[]", got.toString());

		// Merge-and-delete: the loaded map takes in the current one and becomes current
		app.startService(new Intent(app, AudioCacheLoader.class).putExtra(E + "FILENAME", "old").putExtra(E + "MERGE_AND_DELETE", true));
		run();
		// The current copy at p is deleted, because the loaded map keeps u at q; then LOADED is
		// sent.
		assertEquals("[DELETED, LOADED]", got.toString());
		assertFalse(new File(p).exists());
		assertEquals(q.getPath(), s.getPath(u));
		assertTrue(s.hasItem("k"));
		// The map now registered as "cur" carries the merged entries, including u at q.
		assertEquals(q.getPath(), AudioCacheService.getCacheMap("cur").getPath(u));
		assertNull(AudioCacheService.getCacheMap("old"));
		// "old" is unregistered and flagged as not found, and its file is deleted off the main
		// thread, so the loop below polls for up to about 2 s.
		assertTrue(AudioCacheService.isNotFound(app, "old"));
		for (int i = 0; i < 200 && app.getFileStreamPath("old").exists(); i++)
		{
			Thread.sleep(10);
			idle();
		}
		assertFalse(app.getFileStreamPath("old").exists());
	}
}
