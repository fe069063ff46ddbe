/*
 * Robolectric tests of AudioCacheService together with the helper services it starts
 * (FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater), plus AudioCacheMap on
 * its own. A local HttpServer on a free port serves four paths: a normal song, a slow song, an
 * HTML page and a 404. The service is driven through start commands on its controller. Robolectric
 * only records startService calls, so run() builds each started helper by hand in the order the
 * test needs. Results come back as local broadcasts gathered in heard, and await() idles the main
 * looper until a wanted action shows up. tearDown frees slow replies, stops the server and every
 * service, and clears the maps registered for the three index files.
 */
package com.ixteno;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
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
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * This prefix is shared by every extra the service reads and writes.
     */
    private static final String X = "com.ixteno.extra.";
    private static final String CACHE = "com.ixteno.AudioCache.broadcast.";
    /**
     * These 20000 bytes are filled with 7 in setUp. They are the body source for every reply, so a
     * 100-byte reply sends only the first 100 of them.
     */
    private static final byte[] SONG = new byte[20000];

    private final Application app = RuntimeEnvironment.getApplication();
    private LocalBroadcastManager broadcasts;
    private final List<Intent> heard = new ArrayList<>();
    /**
     * The listener records every broadcast in arrival order. On each PROGRESS it also snapshots
     * the download notification, so progress holds the notification as it stood at the latest
     * progress report.
     */
    private final BroadcastReceiver listener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            heard.add(intent);
            if (intent.getAction().endsWith("PROGRESS")) {
                progress = shadowOf((NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE))
                    .getNotification(R.id.audio_download_notification);
            }
        }
    };
    /**
     * Every helper controller built by run() is kept here so tearDown can destroy it.
     */
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();
    /**
     * This is counted down once in tearDown, and every slow reply waiting on it stops writing.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private Notification progress;
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        Arrays.fill(SONG, (byte)7);
        // Port 0 lets the system pick a free port, and url() reads the real port back from the
        // server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets a slow reply run alongside other requests instead of blocking them.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/song.mp3", x -> reply(x, 200, "audio/mpeg", SONG.length, false));
        server.createContext("/slow.mp3", x -> reply(x, 200, "audio/mpeg", SONG.length, true));
        server.createContext("/page.mp3", x -> reply(x, 200, "text/html", 100, false));
        server.createContext("/gone.mp3", x -> reply(x, 404, "text/plain", 100, false));
        server.start();
        AppHost.dropEarlierReceivers();
        broadcasts = LocalBroadcastManager.getInstance(app);
        // The service is created but not started. Each test sends its own commands through the
        // controller.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"DOWNLOADED", "DOWNLOADING", "ERROR", "DELETED", "SAVED", "LOADED", "ALREADY_IN_CACHE"}) {
            filter.addAction(CACHE + a);
        }
        // An intent matches a filter only if the filter holds every category the intent carries,
        // so DEFAULT is added in case the broadcasts include it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addAction("com.ixteno.FileDownloader.broadcast.PROGRESS");
        filter.addAction("com.ixteno.FileDownloader.broadcast.CANCELLED");
        filter.addAction("com.ixteno.FileDownloader.broadcast.DOWNLOADED");
        broadcasts.registerReceiver(listener, filter);
    }

    @After
    public void tearDown() {
        // Counting down first ends the slow writers' loops before the server is stopped.
        release.countDown();
        server.stop(0);
        broadcasts.unregisterReceiver(listener);
        controller.destroy();
        for (ServiceController<? extends Service> s : services) {
            s.destroy();
        }
        // registerMap is a static call, so clearing these names keeps maps from one test out of
        // the next.
        for (String name : new String[] {"a.dat", "b.dat", "old.dat"}) {
            AudioCacheService.registerMap(name, null);
        }
    }

    /** Sends length bytes of the given type; a slow reply trickles them until the test ends. */
    private void reply(HttpExchange x, int code, String type, int length, boolean slow) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, length);
        OutputStream out = x.getResponseBody();
        // A normal reply writes all length bytes in one write. A slow reply writes 1000 bytes
        // first and then 100 at a time, pausing 20 ms between writes. For 20000 bytes that is 191
        // writes and about 3.8 s, unless release fires first. After each write, n is recomputed as
        // min(100, remaining), so the last chunk never goes past length.
        for (int sent = 0, n = slow ? 1000 : length; sent < length; sent += n, n = Math.min(100, length - sent)) {
            out.write(SONG, sent, n);
            out.flush();
            try {
                // await returns false after its 20 ms timeout while release is still 1. Once
                // release is counted down it returns true and the reply stops short of its
                // declared length.
                if (slow && release.await(20, TimeUnit.MILLISECONDS)) { break; }
            } catch (InterruptedException e) {
                break;
            }
        }
        x.close();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Builds and starts the next started service of the given class, skipping others. */
    private ServiceController<? extends Service> run(Class<? extends Service> type) {
        Intent intent;
        // Intents for other service classes are taken off the queue and dropped. The assert fails
        // once the queue is empty without a match.
        do {
            intent = shadowOf(app).getNextStartedService();
            assertNotNull(type.getSimpleName() + " not started", intent);
        } while (!intent.getComponent().getClassName().equals(type.getName()));
        // Each command goes to a freshly created instance built with the intent, using flags 0 and
        // start id 1.
        ServiceController<? extends Service> s = Robolectric.buildService(type, intent).create().startCommand(0, 1);
        services.add(s);
        return s;
    }

    /** Runs the main looper until the action is heard, and returns it. */
    private Intent await(String action) {
        // There is a 10-second limit. Each pass idles the main looper so posted callbacks and
        // broadcasts run, then sleeps 10 ms so the server and worker threads can make progress.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent i : heard) {
                if (i.getAction().equals(action)) {
                    // The first matching intent in arrival order is removed, so a later await for
                    // the same action waits for a new broadcast. Returning right after the removal
                    // keeps the for-each from failing on the changed list.
                    heard.remove(i);
                    return i;
                }
            }
            if (System.currentTimeMillis() > end) {
                fail("no " + action + " in " + heard);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private void start(String action, String extra, String value) {
        controller.withIntent(new Intent("com.ixteno.AudioCache.action." + action).putExtra(X + extra, value))
            .startCommand(0, 1);
    }

    /** Replaces the service with a new one that has no map of the file in memory. */
    private void restart(String fileName) {
        // Destroying the old instance and clearing the registered map forces the new service to
        // get its items from the file through a loader.
        controller.destroy();
        AudioCacheService.registerMap(fileName, null);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    private String download(String url) {
        start("DOWNLOAD", "FROM_URI", url);
        run(FileDownloader.class);
        return await(CACHE + "DOWNLOADED").getStringExtra(X + "TO_PATH");
    }

    @Test
    public void downloadPutsTheFileInTheCacheFolderAndPlaysIt() throws IOException {
        String url = url("/song.mp3");
        Intent play = new Intent(app, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // AUTOPLAY plus a PendingIntent for MainActivity asks the service to open that activity
        // once the file is ready.
        controller.withIntent(new Intent("com.ixteno.AudioCache.action.DOWNLOAD")
            .putExtra(X + "FROM_URI", url)
            .putExtra(X + "AUTOPLAY", true)
            .putExtra(X + "AUTOPLAY_INTENT", PendingIntent.getActivity(app, 0, play, PendingIntent.FLAG_IMMUTABLE)))
            .startCommand(0, 1);
        // The item is already QUEUED when the start command returns, before the downloader has
        // run.
        assertEquals(CacheItem.CacheState.QUEUED, service.getCacheItem(url).state);
        run(FileDownloader.class);

        await(CACHE + "DOWNLOADING");
        String path = await(CACHE + "DOWNLOADED").getStringExtra(X + "TO_PATH");
        // The snapshot taken during the download shows a maximum equal to the body size and the
        // target file's name as its text.
        assertEquals(SONG.length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(new File(path).getName(), progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        File file = new File(path);
        assertEquals(new File(app.getCacheDir(), "audio"), file.getParentFile());
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        CacheItem item = service.getCacheItem(url);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.persistent);
        assertEquals(path, service.getFilePath(item.fileName));
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(shadowOf(service).isForegroundStopped());

        // Asked for again, the file comes from the cache and the service stays out of the foreground.
        start("DOWNLOAD", "FROM_URI", url);
        assertEquals(path, await(CACHE + "ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelStopsARunningDownload() {
        String url = url("/slow.mp3");
        start("DOWNLOAD", "FROM_URI", url);
        // The slow path keeps the download running long enough for a cancel to arrive while the
        // downloader is still working.
        ServiceController<? extends Service> downloader = run(FileDownloader.class);
        await("com.ixteno.FileDownloader.broadcast.PROGRESS");

        service.cancelDownload(url);
        // The intent queued by cancelDownload goes to the running downloader as its second
        // command, with start id 2.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        await("com.ixteno.FileDownloader.broadcast.CANCELLED");

        assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(url).state);
        assertFalse(service.isCached(url));
        assertFalse(new File(service.getFilePath(url)).exists());
        // Neither the final file nor its .part companion may be left behind.
        assertFalse(new File(service.getFilePath(url) + ".part").exists());
    }

    @Test
    public void htmlAndFailedRepliesEndInError() {
        // The two failure cases are an HTML content type and a 404 status. The error message must
        // name "text/html" and "404" respectively, and FILE carries the URL.
        for (String path : new String[] {"/page.mp3", "/gone.mp3"}) {
            String url = url(path);
            start("DOWNLOAD", "FROM_URI", url);
            run(FileDownloader.class);
            Intent error = await(CACHE + "ERROR");
            String message = error.getStringExtra(X + "ERROR_MESSAGE");
            assertTrue(message, message.contains(path.equals("/page.mp3") ? "text/html" : "404"));
            assertEquals(url, error.getStringExtra(X + "FILE"));
            assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(url).state);
            assertFalse(new File(service.getFilePath(url)).exists());
        }
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        String url = url("/song.mp3");
        String path = download(url);

        start("DELETE", "FROM_URI", url);
        assertEquals(path, await(CACHE + "DELETED").getStringExtra(X + "TO_PATH"));

        assertFalse(new File(path).exists());
        assertFalse(service.isCached(url));
        // After a delete, the item goes back to READY rather than being removed.
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(url).state);
    }

    @Test
    public void savedIndexLoadsIntoANewService() throws InterruptedException {
        // The first load of a.dat is awaited to its ERROR broadcast, so it is over before any
        // items are set.
        service.setCurrentFile("a.dat");
        run(AudioCacheLoader.class);
        await(CACHE + "ERROR");
        service.setItemDownloaded("k", true);
        service.setItemProgressState("k", 42, CacheItem.CacheState.PAUSED);

        // An empty FILENAME makes the saver use the current file, and the SAVED broadcast confirms
        // that this is a.dat.
        start("SAVE_CACHE", "FILENAME", "");
        run(AudioCacheSaver.class);
        // The short sleep lets the saver start before "late" is changed, so the change lands
        // during the save.
        Thread.sleep(5);
        // Changed while the save is under way: a save of changes only takes it too.
        service.setItemState("late", CacheItem.CacheState.STOPPED);
        assertEquals("a.dat", await(CACHE + "SAVED").getStringExtra(X + "FILENAME"));
        assertTrue(app.getFileStreamPath("a.dat").exists());
        // A save limited to changes must still write "late", which later survives the restart.
        controller.withIntent(new Intent("com.ixteno.AudioCache.action.SAVE_CACHE").putExtra(X + "ONLY_IF_CHANGED", true))
            .startCommand(0, 1);
        run(AudioCacheSaver.class);
        await(CACHE + "SAVED");

        // The new service starts with no map in memory and has to read back k's flag, its progress
        // of 42, its PAUSED state, and "late".
        restart("a.dat");
        service.setCurrentFile("a.dat");
        run(AudioCacheLoader.class);
        await(CACHE + "LOADED");
        CacheItem item = service.getCacheItem("k");
        assertTrue(item.persistent);
        assertEquals(42, item.progress);
        assertEquals(CacheItem.CacheState.PAUSED, item.state);
        assertTrue(service.containsItem("late"));

        // An empty FILENAME on load also falls back to the current file.
        start("LOAD_CACHE", "FILENAME", "");
        run(AudioCacheLoader.class);
        assertEquals("a.dat", await(CACHE + "LOADED").getStringExtra(X + "FILENAME"));
    }

    @Test
    public void mergeAndDeleteTakesInAnOldIndex() {
        // These steps give old.dat one saved item, "old", and then drop every in-memory copy of
        // it.
        service.setCurrentFile("old.dat");
        run(AudioCacheLoader.class);
        service.setItemState("old", CacheItem.CacheState.STOPPED);
        start("SAVE_CACHE", "FILENAME", "");
        run(AudioCacheSaver.class);
        await(CACHE + "SAVED");
        restart("old.dat");

        service.setCurrentFile("b.dat");
        run(AudioCacheLoader.class);
        service.setItemState("new", CacheItem.CacheState.STOPPED);
        // mergeAndDelete starts a loader. After its LOADED, both items are in b.dat's map and
        // old.dat's map is unregistered.
        service.mergeAndDelete("old.dat");
        run(AudioCacheLoader.class);
        await(CACHE + "LOADED");

        assertTrue(service.containsItem("old"));
        assertTrue(service.containsItem("new"));
        assertEquals(null, AudioCacheService.getCacheMap("old.dat"));
        // The file may be deleted after LOADED, so the looper is idled for up to 10 s until it is
        // gone.
        long end = System.currentTimeMillis() + 10000;
        while (app.getFileStreamPath("old.dat").exists() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(app.getFileStreamPath("old.dat").exists());
    }

    @Test
    public void downloadForAnEarlierFileIsRecordedInThatFile() throws Exception {
        service.setCurrentFile("a.dat");
        run(AudioCacheLoader.class);
        String url = url("/song.mp3");
        start("DOWNLOAD", "FROM_URI", url);
        // The current file changes after the download was queued for a.dat and before the
        // downloader runs.
        service.setCurrentFile("b.dat");
        run(FileDownloader.class);
        await("com.ixteno.FileDownloader.broadcast.DOWNLOADED");
        // The current file does not hold the item, so the updater records it in a.dat.
        run(AudioCacheUpdater.class);
        String path = await(CACHE + "DOWNLOADED").getStringExtra(X + "TO_PATH");

        assertTrue(new File(path).exists());
        assertFalse(service.containsItem(url));
        // Reading a.dat straight from disk shows the updater saved the finished download there.
        AudioCacheMap saved = AudioCacheMap.read(app, "a.dat");
        assertTrue(saved.isCached(url));
        assertEquals(path, saved.getFilePath(url));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void fullMapDropsTheLeastRecentlyUsedItemWithItsFile() throws IOException {
        List<String> deleted = new ArrayList<>();
        List<String> changed = new ArrayList<>();
        // This map holds at most 2 items. Its delete listener records the key followed by whether
        // the delete succeeded.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + success));
        map.stateListener = (key, state) -> changed.add(key + state);
        File file = new File(app.getCacheDir(), "a.mp3");
        assertTrue(file.createNewFile());
        map.setFilePath("a", file.getPath());
        map.setState("b", CacheItem.CacheState.READY);
        // Reading a makes it the most recently used, so adding c evicts b. The change list then
        // runs aNONE (a created by its path), bREADY, bNONE (b evicted) and cREADY. Setting c to
        // READY a second time adds nothing.
        map.getItem("a");
        map.setState("c", CacheItem.CacheState.READY);
        map.setState("c", CacheItem.CacheState.READY);

        assertTrue(map.contains("a"));
        assertFalse(map.contains("b"));
        assertEquals(Arrays.asList("aNONE", "bREADY", "bNONE", "cREADY"), changed);
        // Now a is the least recently used and is evicted along with its file. b, which had no
        // file, never reached the delete listener.
        map.setState("d", CacheItem.CacheState.READY);
        assertEquals(Arrays.asList("atrue"), deleted);
        assertFalse(file.exists());
    }
}
