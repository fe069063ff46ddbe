package com.ixteno;

import android.content.Context;
import android.content.res.Resources;
import android.util.AtomicFile;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * An ordered list of tracks with a current track, a play order, shuffle and repeat modes, and the
 * identity and details of the list. The current index and the item indices are positions in the
 * list as shown; the play order is a permutation of them, shuffled in SHUFFLE mode, and the list
 * is played in list order in SEQUENTIAL mode.
 */
public class Playlist {
    /**
     * Constants are saved by name in the playlist file: renaming or removing one makes a saved
     * list fail to load.
     */
    enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    enum CreationMode {
        AUTOMATIC
    }

    /** Why the list moves on: the user asked for the next track, or a track came to its end. */
    enum AdvanceReason {
        MANUAL, COMPLETED
    }

    /**
     * Shared by every list's shuffle; not final so that resetShuffle can replace it.
     */
    private static Random random = new Random();
    /** The last list built under each id: an expansion of that list keeps its header. */
    private static final Map<String, Playlist> built = Collections.synchronizedMap(new HashMap<String, Playlist>());

    // The header: every String and enum field below is kept in the playlist file under its name.
    /** Identity of the list, the same for the list as built, loaded and expanded. */
    String id;
    String name;
    /** Asset folder of the list's asset tracks. */
    String folder;
    /** Class name of the screen that owns the list. */
    String playlistId;
    CreationMode creationMode = CreationMode.AUTOMATIC;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    // Details of the list that the playlist managers keep through an expansion.
    String creationDate, templateUrl, expansionDate, sourceUrl;
    String basePath, creator, mediaType, artwork;
    String info, annotation, image;
    String description, author, link, copyright;
    String version, category, directory;

    /**
     * order always has items.size() entries: add grows both together.
     */
    private final List<AudioItem> items = new ArrayList<>();
    private int[] order = new int[0];
    /**
     * -1 means no current track.
     */
    private int currentIndex = -1;

    /** Whether the resource list has an entry that must be expanded (a feed). */
    static boolean isExpandable(Context context, int trackTypesArray, int trackFilesArray) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesArray);
        String[] files = resources.getStringArray(trackFilesArray);

        // Entries past the shorter array are ignored; a feed with an empty file name does not
        // count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.parse(types[i]) == AudioItem.Type.FEED && !files[i].isEmpty())
                return true;
        }

        return false;
    }

    /** Starts the shared shuffle sequence afresh, before a list is handed over. */
    static void resetShuffle() {
        random = new Random();
    }

    int size() {
        return items.size();
    }

    /** Whether other is the same list, as built, loaded or expanded. */
    boolean isSamePlaylist(Playlist other) {
        // Lists without an id never match, not even each other.
        return other != null && id != null && id.equals(other.id);
    }

    /** Whether other is this very object. */
    boolean sameAs(Object other) {
        return this == other;
    }

    boolean hasSameOrder(Playlist other) {
        return other != null && Arrays.equals(order, other.order);
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        currentIndex = index;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String urlAt(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    /** Index of the same track, or -1. */
    int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item))
                return i;
        }

        return -1;
    }

    int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).url.equals(url))
                return i;
        }

        return -1;
    }

    /** Puts the play order in a new random sequence that starts with the current track. */
    void shuffle() {
        // Example: 4 tracks, current 2: the others [0, 1, 3] shuffle to, say, [3, 0, 1], and the
        // order becomes [2, 3, 0, 1].
        List<Integer> shuffled = new ArrayList<>();

        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex)
                shuffled.add(i);
        }

        Collections.shuffle(shuffled, random);

        // With no valid current track every index is already in shuffled, so its size still equals
        // order's.
        if (isValidIndex(currentIndex))
            shuffled.add(0, currentIndex);

        for (int i = 0; i < order.length; i++)
            order[i] = shuffled.get(i);
    }

    /**
     * Moves to the next track in play order. At the end of a track, ONE_TRACK repeats it; past the
     * last track, ALL_TRACKS starts over and otherwise the list stays where it is.
     *
     * @return whether there is a track to play
     */
    boolean next(AdvanceReason reason) {
        if (items.isEmpty())
            return false;

        // Only a completed track repeats under ONE_TRACK; a MANUAL advance moves on.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
            return true;

        // With no current track positionOf gives -1, so play starts at the first position.
        int position = positionOf(currentIndex) + 1;

        if (position >= order.length) {
            // Past the end with repeat OFF or ONE_TRACK the current index is left unchanged.
            if (repeatMode != RepeatMode.ALL_TRACKS)
                return false;

            position = 0;
        }

        // In SEQUENTIAL mode a position is the index itself.
        currentIndex = shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
        return true;
    }

    /** Moves to the track before the current one in play order; ALL_TRACKS goes round. */
    boolean previous() {
        if (items.isEmpty())
            return false;

        // With no current track this is -2, which goes to the last track whatever the repeat mode;
        // -1, from the first track, wraps only under ALL_TRACKS.
        int position = positionOf(currentIndex) - 1;

        if (position == -1 && repeatMode != RepeatMode.ALL_TRACKS)
            return false;

        if (position < 0)
            position = order.length - 1;

        currentIndex = shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
        return true;
    }

    private int positionOf(int index) {
        if (shuffleMode != ShuffleMode.SHUFFLE)
            return isValidIndex(index) ? index : -1;

        for (int i = 0; i < order.length; i++) {
            if (order[i] == index)
                return i;
        }

        return -1;
    }

    private void add(AudioItem item) {
        items.add(item);
        // A new track goes to the end of the play order, even in SHUFFLE mode, until shuffle runs
        // again.
        order = Arrays.copyOf(order, items.size());
        order[items.size() - 1] = items.size() - 1;
    }

    /** Copies the header (every String and enum field) of another list. */
    private void copyHeader(Playlist from) {
        try {
            // Only Playlist's own fields: statics and the lists are skipped by type, and subclass
            // fields such as cacheKey never take part. A new String or enum field joins the
            // header, the file and every copy.
            for (Field field : Playlist.class.getDeclaredFields()) {
                if (field.getType() == String.class || field.getType().isEnum())
                    field.set(this, field.get(from));
            }
        }
        catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Builds a list from a screen's resource arrays, or from the same arrays with their feed entries
     * expanded into the feeds' episodes. Expanding reads the web and can be cancelled from another
     * thread.
     */
    static class PlaylistExpander extends Playlist {
        /** The list's key: its identity, whose folder part is the asset folder of its tracks. */
        String cacheKey;
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
        private volatile HttpURLConnection connection;

        PlaylistExpander(Context context) {
        }

        /** An expander for the list built last under this id, whose header it takes. */
        PlaylistExpander(String id, String name) {
            // Header copied first so that the id and name given here override the copied ones.
            Playlist list = built.get(id);

            if (list != null)
                super.copyHeader(list);

            this.id = id;
            this.name = name;
        }

        PlaylistExpander withResources(Context context, int filesArray, int titlesArray, int descriptionsArray,
                int trackTypesArray) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesArray);
            String[] titles = resources.getStringArray(titlesArray);
            String[] descriptions = resources.getStringArray(descriptionsArray);
            String[] types = resources.getStringArray(trackTypesArray);

            // titles, descriptions and types must have at least as many entries as files.
            for (int i = 0; i < files.length; i++)
                super.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.parse(types[i])));

            return this;
        }

        /** Adds the entries, each feed replaced by its episodes. A feed that can't be read fails it. */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = PlaylistLoader.LoaderState.RUNNING;

            try {
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem.Type type = AudioItem.Type.parse(trackTypes[i]);

                    if (type == AudioItem.Type.FEED)
                        readFeed(files[i]);
                    else
                        super.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                }

                if (!isCancelled())
                    state = PlaylistLoader.LoaderState.DONE;
            }
            catch (IOException | XmlPullParserException e) {
                // cancel() disconnects the open connection, which makes the read throw; this check
                // keeps that a cancel rather than a failure.
                if (!isCancelled())
                    state = PlaylistLoader.LoaderState.FAILED;
            }

            return this;
        }

        /** Adds a podcast feed's episodes: each item with an audio enclosure. */
        private void readFeed(String url) throws IOException, XmlPullParserException {
            // Held in a volatile field so that cancel() on another thread can disconnect it
            // mid-read.
            connection = (HttpURLConnection) new URL(url).openConnection();

            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, null);
                String channel = null, title = null, description = null, enclosure = null;

                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled();
                        event = parser.next()) {
                    String tag = parser.getName();

                    // A new item clears the previous item's fields, and the channel's description
                    // with them.
                    if (event == XmlPullParser.START_TAG && "item".equals(tag)) {
                        title = description = enclosure = null;
                    }
                    else if (event == XmlPullParser.START_TAG && "enclosure".equals(tag)) {
                        enclosure = parser.getAttributeValue(null, "url");
                    }
                    else if (event == XmlPullParser.START_TAG && ("title".equals(tag) || "description".equals(tag))) {
                        String text = parser.nextText();

                        // The first title in the feed, before any item, is the channel's; it
                        // becomes each episode's album.
                        if (!"title".equals(tag))
                            description = text;
                        else if (channel == null)
                            channel = text;
                        else
                            title = text;
                    }
                    else if (event == XmlPullParser.END_TAG && "item".equals(tag) && enclosure != null) {
                        // Reached only for items with an enclosure url; others add no track.
                        AudioItem item = new AudioItem(enclosure, title, description, AudioItem.Type.REMOTE);
                        item.album = channel;
                        super.add(item);
                    }
                }
            }
            finally {
                connection.disconnect();
            }
        }

        /** The list, or null when the expansion failed or was cancelled. */
        Playlist build() {
            // An expander that was never expanded is still PENDING and builds from its resource
            // entries.
            if (state == PlaylistLoader.LoaderState.FAILED || isCancelled())
                return null;

            Playlist playlist = new Playlist();
            playlist.copyHeader(this);

            if (cacheKey != null)
                playlist.id = cacheKey;

            // Example: an id of "podcasts/news" gives the folder "podcasts".
            if (playlist.id != null && playlist.id.contains("/"))
                playlist.folder = playlist.id.substring(0, playlist.id.lastIndexOf('/'));

            // Registered before the tracks go in; the map holds this same object, so it ends with
            // all of them, and the next PlaylistExpander(id, name) takes its header.
            built.put(playlist.id, playlist);

            for (AudioItem item : super.items)
                playlist.add(item);

            // Shuffled after every track is added, because add is what grows order; currentIndex
            // is still -1 here, so the whole order is random.
            if (shuffleMode == ShuffleMode.SHUFFLE)
                playlist.shuffle();

            return playlist;
        }

        void cancel() {
            // Set before disconnecting, so the read failure that follows is seen as a cancel.
            state = PlaylistLoader.LoaderState.CANCELLED;
            // Read once into a local: readFeed may replace the field at any time.
            HttpURLConnection open = connection;

            if (open != null)
                open.disconnect();
        }

        boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }
    }

    /**
     * Writes a list to a file in the app's files, with the time it was written, and reads it back.
     */
    static class PlaylistLoader {
        enum LoaderState {
            PENDING, RUNNING, DONE, FAILED, CANCELLED
        }

        volatile LoaderState state = LoaderState.PENDING;
        /** When the file read was written, in ms since the epoch. */
        long timestamp;
        private Playlist playlist;
        private JSONObject data;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; FileNotFoundException when there is none. */
        void load(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;

            try {
                // A missing file throws FileNotFoundException, which the catch below rethrows as
                // it is after marking FAILED.
                String text = new String(new AtomicFile(context.getFileStreamPath(filename)).readFully(),
                        StandardCharsets.UTF_8);

                // A cancel made during the read leaves data unset and returns without error.
                if (state == LoaderState.CANCELLED)
                    return;

                data = new JSONObject(text);
                timestamp = data.getLong("timestamp");
                state = LoaderState.DONE;
            }
            catch (IOException | JSONException e) {
                if (state != LoaderState.CANCELLED)
                    state = LoaderState.FAILED;

                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        /** The list read by load. */
        Playlist buildPlaylist(Context context) throws IOException {
            // Needs a load that got past parsing first: data is null until then.
            try {
                Playlist playlist = new Playlist();
                JSONObject header = data.getJSONObject("header");

                for (Field field : Playlist.class.getDeclaredFields()) {
                    // Keys absent from the file, such as a header field that was null when saved,
                    // keep the new list's defaults.
                    if (!header.has(field.getName()))
                        continue;

                    // A name the enum type lacks makes valueOf throw IllegalArgumentException,
                    // rethrown as IOException.
                    if (field.getType() == String.class)
                        field.set(playlist, header.getString(field.getName()));
                    else if (field.getType().isEnum())
                        field.set(playlist, Enum.valueOf(field.getType().asSubclass(Enum.class), header.getString(field.getName())));
                }

                JSONArray items = data.getJSONArray("items");

                for (int i = 0; i < items.length(); i++) {
                    JSONObject entry = items.getJSONObject(i);
                    // optString with a null fallback keeps absent keys null; save leaves null
                    // values out, since JSONObject.put with null removes the key.
                    AudioItem item = new AudioItem(entry.getString("url"), entry.optString("title", null),
                            entry.optString("description", null), AudioItem.Type.valueOf(entry.getString("type")));
                    item.artist = entry.optString("artist", null);
                    item.album = entry.optString("album", null);
                    item.year = entry.optString("year", null);
                    playlist.add(item);
                }

                JSONArray order = data.getJSONArray("order");

                // Extra saved entries are ignored; missing ones keep the list order add gave.
                for (int i = 0; i < order.length() && i < playlist.order.length; i++)
                    playlist.order[i] = order.getInt(i);

                playlist.currentIndex = data.getInt("current");
                return playlist;
            }
            catch (JSONException | IllegalAccessException | IllegalArgumentException e) {
                throw new IOException(e);
            }
        }

        /** Writes the list with the time now. */
        void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            AtomicFile file = new AtomicFile(context.getFileStreamPath(filename));
            FileOutputStream out = file.startWrite();

            try {
                JSONObject header = new JSONObject();

                for (Field field : Playlist.class.getDeclaredFields()) {
                    // Only a loader made with a list can save; without one this throws, and the
                    // write is discarded.
                    Object value = field.get(playlist);

                    // Null values are left out, so they load back as the field defaults: a null
                    // shuffleMode returns as SEQUENTIAL.
                    if (value != null && (field.getType() == String.class || field.getType().isEnum()))
                        header.put(field.getName(), value.toString());
                }

                JSONArray items = new JSONArray();

                for (AudioItem item : playlist.items) {
                    items.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year).put("type", item.type.name()));
                }

                JSONArray order = new JSONArray();

                for (int index : playlist.order)
                    order.put(index);

                JSONObject data = new JSONObject().put("timestamp", System.currentTimeMillis())
                        .put("header", header).put("items", items).put("order", order)
                        .put("current", playlist.currentIndex);
                out.write(data.toString().getBytes(StandardCharsets.UTF_8));
                file.finishWrite(out);
                state = LoaderState.DONE;
            }
            catch (JSONException | IllegalAccessException | RuntimeException e) {
                // failWrite discards the partial write and keeps the previous file.
                file.failWrite(out);
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        boolean isPending() {
            return state == LoaderState.PENDING;
        }

        boolean isRunning() {
            return state == LoaderState.RUNNING;
        }
    }
}
