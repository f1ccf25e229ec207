package com.mellazo.qsas.s3rawy;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per playlist item, in the screen's row layout (R.id.row_title and
 * R.id.row_description), with the current track in bold. A click goes to the ItemClickListener;
 * a long press opens the row's context menu: the screen's items from the OnTrackMenuListener,
 * then the track menu, whose group says the action and whose item id is the track position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface OnTrackMenuListener {
        void onCreateTrackMenu(ContextMenu menu, int position);
    }

    // Track menu groups, handled by the screens' onContextItemSelected.
    static final int MENU_DOWNLOAD_AND_PLAY = 11;
    static final int MENU_DOWNLOAD = 12;
    static final int MENU_CANCEL_DOWNLOAD = 13;
    static final int MENU_PLAY = 14;
    static final int MENU_STREAM = 15;
    static final int MENU_PAUSE = 16;
    static final int MENU_STOP = 17;
    static final int MENU_RESTART = 18;
    static final int MENU_DELETE_DOWNLOAD = 19;

    /** The cache file every screen sets on the cache service. */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    private final Context context;
    private final ItemClickListener clickListener;
    private final OnTrackMenuListener menuListener;
    private final int rowLayoutResId;
    private Playlist playlist;

    /**
     * The playlist may be null, which shows no rows.
     */
    public PlaylistAdapter(Context context, ItemClickListener clickListener, OnTrackMenuListener menuListener, Playlist playlist, int rowLayoutResId) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Null for a position with no item.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(LayoutInflater.from(context).inflate(rowLayoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        holder.itemView.setActivated(current);
        holder.titleView.setText(item != null ? item.title : null);
        holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        String description = item != null ? item.description : null;
        holder.descriptionView.setText(description);
        holder.descriptionView.setVisibility(TextUtils.isEmpty(description) ? View.GONE : View.VISIBLE);
    }

    /**
     * The item's entry in the screens' download cache, keyed by its uri; an empty one when the
     * cache is not loaded or does not know it.
     */
    private CacheItem getCacheItem(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
        return cache != null ? cache.lookup(item.uri) : CacheItem.empty();
    }

    /**
     * Adds the track menu of the item at the position, by its cache state and, for the current
     * track, the player state. Only downloadable items get the download entries.
     */
    private void addTrackMenu(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        CacheItem cacheItem = getCacheItem(item);
        CacheItem.CacheState state = cacheItem.state;
        AudioService.PlaybackState playerState = playlist.isCurrentIndex(position) ? playlist.playerState : AudioService.PlaybackState.Stopped;
        boolean playing = state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING
                || playerState == AudioService.PlaybackState.Playing || playerState == AudioService.PlaybackState.Preparing;
        boolean paused = !playing && (state == CacheItem.CacheState.PAUSED || playerState == AudioService.PlaybackState.Paused);
        boolean live = item.type != null && item.type.isLiveStream();
        boolean downloadable = item.isDownloadable();
        boolean downloading = downloadable && (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING);
        boolean downloaded = downloadable && (cacheItem.pinned || state == CacheItem.CacheState.DOWNLOADED);

        if (downloading) {
            menu.add(MENU_CANCEL_DOWNLOAD, position, 0, R.string.track_menu_cancel_download);
        } else if (downloadable && !downloaded) {
            // Download and play is left out while the track is already playing or paused.
            if (!playing && !paused) {
                menu.add(MENU_DOWNLOAD_AND_PLAY, position, 0, R.string.track_menu_download_and_play);
            }
            menu.add(MENU_DOWNLOAD, position, 0, R.string.track_menu_download);
        }

        if (playing) {
            menu.add(MENU_PAUSE, position, 0, R.string.track_menu_pause);
        } else if (live || (downloadable && !downloaded && !paused)) {
            menu.add(MENU_STREAM, position, 0, R.string.track_menu_stream);
        } else {
            menu.add(MENU_PLAY, position, 0, R.string.track_menu_play);
        }

        if (playing || paused) {
            menu.add(MENU_STOP, position, 0, R.string.track_menu_stop);
            if (!live) {
                menu.add(MENU_RESTART, position, 0, R.string.track_menu_restart);
            }
        }

        if (downloaded) {
            menu.add(MENU_DELETE_DOWNLOAD, position, 0, R.string.track_menu_delete_download);
        }
    }

    class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleView;
        final TextView descriptionView;

        TrackViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.row_title);
            descriptionView = (TextView) itemView.findViewById(R.id.row_description);
            itemView.setOnClickListener(this);
            // The items go into the menu the framework passes, so a choice reaches the
            // activity's onContextItemSelected.
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // NO_POSITION (-1) while the row is being rebound; the screens ignore negatives.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            menuListener.onCreateTrackMenu(menu, position);
            addTrackMenu(menu, position);
        }
    }
}
