package com.ixteno;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream's statistics from the Shoutcast status page of its server,
 * scheme://host:port/7.html, whose body is CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,
 * MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE. A failure is reported through onError.
 */
final class MetadataTask extends InfoTask<String> {

    /**
     * Receives the result on the main thread.
     */
    interface LoadListener {
        void onLoaded(StreamStats stats);

        /**
         * code -1: not a status page, -3: malformed numbers (text is the stream URL for both);
         * -2: network failure (text is the error message).
         */
        void onError(String text, int code);
    }

    private final LoadListener listener;
    private String errorText;
    private int errorCode;

    MetadataTask(LoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(String... urls) {
        String streamUrl = urls[0];
        String body;

        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(streamUrl), "/7.html").openConnection();
            // Shoutcast servers answer a client that is not a browser with the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");

            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    return fail(streamUrl, -1);

                // The page is short; a stream served in its place is cut at 8 KiB.
                InputStream in = connection.getInputStream();
                byte[] buffer = new byte[8192];
                int length = 0;

                // Ends at end of stream, where read returns -1, or when the buffer is full.
                for (int n; length < buffer.length && (n = in.read(buffer, length, buffer.length - length)) > 0; )
                    length += n;

                // ISO-8859-1 maps every byte to one char, so a cut or binary body still decodes.
                body = new String(buffer, 0, length, StandardCharsets.ISO_8859_1);
            }
            finally {
                connection.disconnect();
            }
        }
        catch (IOException e) {
            return fail(e.getMessage(), -2);
        }

        // The values stand in the page's body element, or make up the whole page.
        int start = body.toLowerCase().indexOf("<body>");
        int end = body.toLowerCase().indexOf("</body>");

        // start + 6 skips the six characters of "<body>".
        if (start >= 0 && end > start)
            body = body.substring(start + 6, end);

        // The limit of 7 keeps commas of the song title in values[6]: "5,1,9,50,7,128,A, B" gives
        // "A, B".
        String[] values = body.trim().split(",", 7);

        // Fewer than six commas: not a status page.
        if (values.length < 7)
            return fail(streamUrl, -1);

        try {
            StreamStats stats = new StreamStats(values[6]);
            stats.currentListeners = Integer.parseInt(values[0].trim());
            stats.serverStatus = Integer.parseInt(values[1].trim());
            stats.peakListeners = Integer.parseInt(values[2].trim());
            stats.maxListeners = Integer.parseInt(values[3].trim());
            stats.uniqueListeners = Integer.parseInt(values[4].trim());
            stats.bitrate = Integer.parseInt(values[5].trim());
            return stats;
        }
        catch (NumberFormatException e) {
            return fail(streamUrl, -3);
        }
    }

    /**
     * Kept for onPostExecute, where AsyncTask makes them visible; the null return is what selects
     * onError there.
     */
    private Object fail(String text, int code) {
        errorText = text;
        errorCode = code;
        return null;
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result == null)
            listener.onError(errorText, errorCode);
        else
            listener.onLoaded((StreamStats) result);
    }
}
