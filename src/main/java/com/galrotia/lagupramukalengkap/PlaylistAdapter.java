/*
 * Binds each track of a Playlist to a row inflated from a layout the caller chooses, showing its
 * title, description and a state icon. Taps and context-menu requests on a row go to the two
 * listener interfaces, together with the row's current adapter position. The icon comes from two
 * sources: the shared audio cache, looked up by the track's uri, and the playlist's own current
 * index and playback state. setPlaylist swaps the data and redraws every row.
 */
package com.galrotia.lagupramukalengkap;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each with its title, description and its play or cache state.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    /** The track cache the screens share, whose states the rows show. */
    private static final String CACHE_FILE = "audio_cache.dat";

    /**
     * Receives the adapter position of a tapped row, read at the moment of the tap.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Lets the owner fill the context menu of a long-pressed row, given that row's adapter
     * position.
     */
    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu contextMenu, int position);
    }

    /**
     * Looks up the three views of a row once, when the row is created, so that binding does not
     * search the view tree again.
     */
    static final class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final ImageView state;

        TrackHolder(View view) {
            super(view);
            // The layout passed to the constructor must contain all three ids; a missing one
            // leaves its field null, and binding then fails.
            title = (TextView)view.findViewById(R.id.row_title);
            description = (TextView)view.findViewById(R.id.row_description);
            state = (ImageView)view.findViewById(R.id.row_state);
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    /**
     * The layout resource inflated for every row.
     */
    private final int rowLayout;
    /**
     * May be null, and then the list shows no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                           Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Calling this again with the same playlist still rebinds every row, which redraws all the
        // state icons.
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent only supplies
        // the layout params.
        final TrackHolder holder = new TrackHolder(inflater.inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at tap time rather than captured here, because the holder
                // is reused for other positions; it can be RecyclerView.NO_POSITION while the row
                // is being removed.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
                menuListener.onCreateContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        // playlist is not null here: without one, getItemCount returns 0, so no row is ever bound.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // 0 stays when no case below matches, and setImageResource(0) clears the icon.
        int icon = 0;
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
        // Without a cache the track counts as NONE, so only the playlist checks below can set an
        // icon.
        CacheItem.CacheState state = (cache != null) ? cache.getStatus(item.uri) : CacheItem.CacheState.NONE;
        // The cache states take precedence: a track the cache reports as PAUSED shows ic_pause
        // even when the playlist says Playing at this index.
        if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
            icon = R.drawable.ic_play;
        } else if (state == CacheItem.CacheState.PAUSED) {
            icon = R.drawable.ic_pause;
        } else if (playlist.isCurrentIndex(position) && (playlist.playbackState == AudioService.PlaybackState.Playing)) {
            icon = R.drawable.ic_play;
        } else if (playlist.isCurrentIndex(position) && (playlist.playbackState == AudioService.PlaybackState.Paused)) {
            icon = R.drawable.ic_pause;
        } else if ((state == CacheItem.CacheState.DOWNLOADED) || ((cache != null) && cache.isCached(item.uri))) {
            icon = R.drawable.stat_sys_download;
        }
        holder.state.setImageResource(icon);
        // SRC_IN replaces the icon's colours with dark gray and keeps its shape.
        holder.state.setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_IN);
    }
}
