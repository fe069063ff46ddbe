/*
 * Binds each track of the held playlist to a row holding a title, a description and a cache-state
 * label, and rebinds every row whenever the playlist is swapped. Taps and context-menu requests on
 * a row go to the two listeners given at construction, with the row's adapter position read at the
 * moment of the event. Each bind looks up the track's url in the shared audio cache map, so the
 * state label reflects the cache as it is at bind time.
 */
package com.ixteno;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Locale;

/**
 * Shows a playlist's tracks, the current one in bold, each with its state in the audio cache. A
 * tap on a row plays it; a long press opens the row's context menu.
 */
class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.Row> {
    /** The cache index that the audio screens share. */
    private static final String CACHE_FILE = "audio_cache.dat";

    interface ItemClickListener {
        void onItemClick(int index);
    }

    interface ContextMenuListener {
        /** Fills the context menu of the row at index. */
        void onCreateContextMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    /**
     * May be null, in which case getItemCount reports 0, so onBindViewHolder is not called and can
     * read the playlist without a null check.
     */
    private Playlist playlist;

    PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
            Playlist playlist, int rowLayout) {
        inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // With no per-item change information, every row is redrawn, which also moves the bold
        // title to the new current track.
        notifyDataSetChanged();
    }

    /** The item at index, or null. */
    AudioItem getItem(int index) {
        return playlist != null ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public Row onCreateViewHolder(ViewGroup parent, int viewType) {
        final Row row = new Row(inflater.inflate(rowLayout, parent, false));
        row.itemView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The position is read at click time rather than bind time, so a row that moved
                // reports its present index; during removal RecyclerView can give NO_POSITION
                // (-1).
                clickListener.onItemClick(row.getAdapterPosition());
            }
        });
        row.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
                menuListener.onCreateContextMenu(menu, row.getAdapterPosition());
            }
        });
        return row;
    }

    @Override
    public void onBindViewHolder(Row row, int index) {
        AudioItem item = playlist.getItem(index);
        row.title.setText(item.title);
        row.title.setTypeface(null, playlist.isCurrentIndex(index) ? Typeface.BOLD : Typeface.NORMAL);
        row.description.setText(item.description);
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);
        // With no cache map loaded, every track is treated as not cached.
        CacheItem.CacheState state = cache != null ? cache.getState(item.url) : CacheItem.CacheState.NONE;
        // NONE and READY show a blank label and any other state shows its enum name in lower case;
        // Locale.ROOT keeps this independent of the device language, such as Turkish rules for the
        // letter I.
        row.state.setText(state == CacheItem.CacheState.NONE || state == CacheItem.CacheState.READY
                ? "" : state.name().toLowerCase(Locale.ROOT));
    }

    static class Row extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final TextView state;

        /**
         * The three text views are looked up once per inflated row and reused on every rebind.
         */
        Row(View view) {
            super(view);
            title = view.findViewById(R.id.title);
            description = view.findViewById(R.id.description);
            state = view.findViewById(R.id.state);
        }
    }
}
