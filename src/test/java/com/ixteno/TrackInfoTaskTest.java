/*
 * Tests MetadataTask and HtmlLoadTask against a local HTTP server, and TrackInfo.read against
 * hand-built ID3 tags. AsyncTask work is queued on a paused executor, so nothing runs until
 * finish() runs it and then idles the main looper, whose callbacks land in results in order.
 */
package com.ixteno;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    private final PausedExecutorService executor = new PausedExecutorService();
    private final List<Object> results = new ArrayList<>();
    private HttpServer server;
    private String base;
    /**
     * Volatile because the test thread sets it and the server's handler thread reads it.
     */
    private volatile String page;

    /**
     * Records a loaded StreamStats as is, and an error as its text and code joined by a space.
     */
    private final MetadataTask.LoadListener statsListener = new MetadataTask.LoadListener() {
        public void onLoaded(StreamStats stats) {
            results.add(stats);
        }

        public void onError(String text, int code) {
            results.add(text + " " + code);
        }
    };

    @Before
    public void startServer() throws Exception {
        // Without this the tasks would run on AsyncTask's own executor, out of the test's control.
        ShadowPausedAsyncTask.overrideExecutor(executor);
        byte[] track = Files.readAllBytes(Paths.get("src/main/assets/Audio516675/track1.mp3"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /7.html and /track.mp3 are served; the metadata tests pass a /stream URL and change
        // their outcome through page, so the task's request reaches /7.html.
        server.createContext("/7.html", exchange -> send(exchange, page.getBytes(StandardCharsets.ISO_8859_1)));
        server.createContext("/track.mp3", exchange -> send(exchange, track));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * The order matters: background work must finish before idling the main looper can deliver its
     * result.
     */
    private void finish() {
        executor.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void metadataErrorsAreReported() {
        String url = base + "/stream";
        page = "<html><body>Not a status page</body></html>";
        new MetadataTask(statsListener).execute(url);
        finish();
        // Seven comma-separated fields, but "many" is not a number; this page is expected to give
        // code -3 rather than -1.
        page = "12,1,many,100,9,128,Song";
        new MetadataTask(statsListener).execute(url);
        finish();
        // With the server stopped the request cannot connect, which is expected to be reported as
        // -2.
        server.stop(0);
        new MetadataTask(statsListener).execute(url);
        finish();

        assertEquals(url + " -1", results.get(0));
        assertEquals(url + " -3", results.get(1));
        assertTrue(((String) results.get(2)).endsWith(" -2"));
        assertEquals(3, results.size());
    }

    @Test
    public void htmlLoadTaskReadsTheTagsOfAServedFile() {
        new HtmlLoadTask(info -> results.add(info)).execute(base + "/track.mp3");
        finish();

        TrackInfo info = (TrackInfo) results.get(0);
        // These are the tags stored in the track1.mp3 asset served above.
        assertEquals(Arrays.asList("Ixteno", "Audio516675", "2026"), Arrays.asList(info.artist, info.album, info.year));
    }

    @Test
    public void cancelledTasksCallBackNothing() {
        page = "1,1,1,1,1,1,Song";
        MetadataTask stats = new MetadataTask(statsListener);
        stats.execute(base + "/stream");
        HtmlLoadTask tags = new HtmlLoadTask(info -> results.add("tags"));
        tags.execute(base + "/track.mp3");
        // Both are cancelled before finish() runs anything, so neither listener may be called.
        stats.cancel(true);
        tags.cancel(true);
        finish();

        assertTrue(results.isEmpty());
    }

    @Test
    public void tagReaderTakesOtherVersionsEncodingsAndId3v1() throws Exception {
        // v2.4: sync-safe sizes, UTF-16 with BOM, UTF-8 and a recording time.
        ByteArrayOutputStream v24 = new ByteArrayOutputStream();
        // The 220-byte title makes a frame size of 221, over 127, so it needs two sync-safe bytes:
        // 221 >> 7 = 1 and 221 & 0x7f = 93.
        v24.write(frame("TIT2", 0, "Long title ".repeat(20).getBytes(StandardCharsets.ISO_8859_1), 4));
        // Encoding 1 is UTF-16 with a byte-order mark, which Java's UTF_16 encoder writes first.
        v24.write(frame("TPE1", 1, "Ärtist".getBytes(StandardCharsets.UTF_16), 4));
        v24.write(frame("TALB", 3, "Albüm".getBytes(StandardCharsets.UTF_8), 4));
        v24.write(frame("TDRC", 0, "2024-05-01".getBytes(StandardCharsets.ISO_8859_1), 4));
        v24.write(new byte[200]);
        // A length of -1 means the stream length is unknown.
        TrackInfo info = TrackInfo.read(new ByteArrayInputStream(tag(4, v24.toByteArray())), -1);
        assertEquals(Arrays.asList("Ärtist", "Albüm", "2024"), Arrays.asList(info.artist, info.album, info.year));

        // v2.2: three-letter ids, UTF-16BE.
        byte[] v22 = frame("TP1", 2, "Singer".getBytes(StandardCharsets.UTF_16BE), 2);
        info = TrackInfo.read(new ByteArrayInputStream(tag(2, v22)), -1);
        assertEquals("Singer", info.artist);

        // No ID3v2 tag: ID3v1 at the end when the length is known, nothing otherwise.
        byte[] file = new byte[1000];
        byte[] v1 = "TAG".getBytes(StandardCharsets.ISO_8859_1);
        // An ID3v1 tag is the last 128 bytes, so in 1000 bytes it starts at 872; artist sits at
        // +33 after the marker and title, year at +93 after artist and album.
        System.arraycopy(v1, 0, file, 872, 3);
        System.arraycopy("Old Artist".getBytes(StandardCharsets.ISO_8859_1), 0, file, 872 + 33, 10);
        System.arraycopy("1999".getBytes(StandardCharsets.ISO_8859_1), 0, file, 872 + 93, 4);
        info = TrackInfo.read(new ByteArrayInputStream(file), file.length);
        assertEquals(Arrays.asList("Old Artist", "", "1999"), Arrays.asList(info.artist, info.album, info.year));
        assertNull(TrackInfo.read(new ByteArrayInputStream(file), -1));
    }

    private static byte[] frame(String id, int encoding, byte[] text, int version) {
        int size = text.length + 1;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(id.getBytes(StandardCharsets.ISO_8859_1));
        // v2.2 sizes are three plain bytes with only the low one set, so texts up to 254 bytes
        // fit; later versions get a sync-safe size from two low 7-bit bytes, then two flag bytes.
        if (version == 2)
            out.writeBytes(new byte[] { 0, 0, (byte) size });
        else
            out.writeBytes(new byte[] { 0, 0, (byte) (size >> 7), (byte) (size & 0x7f), 0, 0 });
        out.write(encoding);
        out.writeBytes(text);
        return out.toByteArray();
    }

    private static byte[] tag(int version, byte[] frames) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Ten-byte header: marker, major version, zero revision and flags, then a sync-safe size
        // whose two low bytes hold the frames' length, enough below 16384.
        out.writeBytes(new byte[] { 'I', 'D', '3', (byte) version, 0, 0, 0, 0,
                (byte) (frames.length >> 7), (byte) (frames.length & 0x7f) });
        out.writeBytes(frames);
        return out.toByteArray();
    }
}
