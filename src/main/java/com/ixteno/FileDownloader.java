package com.ixteno;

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
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads files for AudioCacheService, one at a time. A start with no action downloads
 * FROM_URI to TO_PATH; CANCEL stops the download of FROM_URI while it waits or between two
 * reads. A download reports DOWNLOADING and PROGRESS, then exactly one of DOWNLOADED, CANCELLED
 * or ERROR, as local broadcasts that carry the extras of its request. Replies whose type the
 * request does not accept are refused with ERROR.
 */
public class FileDownloader extends IntentService {

    static final String ACTION_CANCEL = "com.ixteno.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.ixteno.FileDownloader.broadcast.";
    private static final String EXTRA = "com.ixteno.extra.";

    /**
     * URIs started and not done yet, and those of them asked to cancel. Guarded by this.
     */
    private final Set<String> waiting = new HashSet<>();
    private final Set<String> cancelled = new HashSet<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String key = intent.getStringExtra(EXTRA + "FROM_URI");
        synchronized (this) {
            if (!ACTION_CANCEL.equals(intent.getAction())) {
                // A cancel is recorded only for a URI that is started and not done. A cancel for
                // any other URI does nothing.
                waiting.add(key);
            } else if (waiting.contains(key)) {
                cancelled.add(key);
            }
        }
        // Cancels go through the queue too, so the service stops only after its last start.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // A cancel's work was done in onStartCommand. Here it only advances the queue.
        if (ACTION_CANCEL.equals(request.getAction())) { return; }
        String key = request.getStringExtra(EXTRA + "FROM_URI");
        String path = request.getStringExtra(EXTRA + "TO_PATH");
        String error = null;
        // A download cancelled while waiting skips DOWNLOADING and goes straight to CANCELLED.
        if (!isCancelled(key)) {
            send(result(request, "DOWNLOADING"));
            try {
                error = download(request, key, new File(path));
            } catch (IOException e) {
                error = e.toString();
            }
        }
        String outcome;
        synchronized (this) {
            // A cancel wins over both error and success. Both sets are cleared under one lock, so
            // no cancel can be recorded for this key once it is done.
            outcome = cancelled.remove(key) ? "CANCELLED" : error != null ? "ERROR" : "DOWNLOADED";
            waiting.remove(key);
        }
        // The part file is removed on every outcome. After a successful rename it is already gone.
        new File(path + ".part").delete();
        Intent done = result(request, outcome);
        if (outcome.equals("ERROR")) {
            done.putExtra(EXTRA + "ERROR_MESSAGE", error);
        }
        send(done);
    }

    /**
     * Downloads into a part file that replaces the target once complete. Returns an error
     * message, or null when done or cancelled.
     */
    private String download(Intent request, String key, File file) throws IOException {
        HttpURLConnection connection = (HttpURLConnection)new URL(key).openConnection();
        try {
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Only 2xx codes count as success. For example, 404 / 100 = 4.
            if (code / 100 != 2) {
                return getString(R.string.download_http_error, code, connection.getResponseMessage());
            }
            String type = connection.getContentType();
            // The type is checked before the body is read, so a refused reply writes nothing.
            if (!isAcceptable(type, accept,
                request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES"))) {
                return getString(R.string.download_refused_type, type);
            }
            // getContentLength gives -1 when the length is unknown or above the int range, so
            // TOTAL_BYTES is then 0.
            long total = Math.max(connection.getContentLength(), 0);
            File part = new File(file.getPath() + ".part");
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                long shown = 0;
                // Cancel is checked after every read, so a cancel takes effect within one 8 KiB
                // buffer.
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(key); ) {
                    out.write(buffer, 0, n);
                    done += n;
                    // At most two progress reports a second.
                    long now = System.currentTimeMillis();
                    if (now - shown >= 500) {
                        shown = now;
                        send(result(request, "PROGRESS")
                            .putExtra(EXTRA + "PROGRESS_BYTES", done)
                            .putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            }
            // When cancelled, the rename is skipped and the part file is left for deletion.
            if (!isCancelled(key) && !part.renameTo(file)) {
                return getString(R.string.download_write_error, file.getPath());
            }
            // Also returned after a cancel. The caller tells the two apart through the cancelled
            // set.
            return null;
        } finally {
            connection.disconnect();
        }
    }

    private synchronized boolean isCancelled(String key) {
        return cancelled.contains(key);
    }

    /**
     * True when the content type is not refused and matches the accept header (a missing
     * header accepts any type).
     */
    static boolean isAcceptable(String type, String accept, List<String> refused) {
        String mime = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.ROOT);
        // Refused entries are compared as they are, so they must be lower case and carry no
        // parameters.
        if (refused != null && refused.contains(mime)) { return false; }
        if (accept == null) { return true; }
        for (String range : accept.split(",")) {
            // Parameters such as q are dropped, so a listed range is accepted whatever its weight.
            String r = range.split(";")[0].trim().toLowerCase(Locale.ROOT);
            if (r.equals("*/*") || r.equals(mime)
                || (r.endsWith("/*") && mime.startsWith(r.substring(0, r.length() - 1)))) {
                return true;
            }
        }
        return false;
    }

    private static Intent result(Intent request, String what) {
        // Every request extra travels with the reply, so receivers can match it by FROM_URI.
        return new Intent(BROADCAST + what).putExtras(request);
    }

    private void send(Intent broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
