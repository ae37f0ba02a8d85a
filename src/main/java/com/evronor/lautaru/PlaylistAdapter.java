/*
 * Binds a Playlist to RecyclerView rows inflated from playlist_row, filling each row's title,
 * description and, on the current index only, a player-state label. Taps and context-menu requests
 * are forwarded to the two listeners with the row's adapter position. The playlist can be null and
 * is swapped through setPlaylist, which redraws every row; item lookups, counts and binding all
 * read that one field.
 */
package com.evronor.lautaru;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's items, a row each with its title and description; the current row also shows
 * the player's state. A tap selects the track and a long press opens the row's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    /** Told which row was tapped. */
    public interface ItemClickListener {
        void onTrackSelected(int position);
    }

    /** Fills the context menu of a row. */
    public interface ItemContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    /**
     * Set once from the constructor's context and reused for every row inflation.
     */
    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener menuListener;
    /**
     * The one data source for getItem, getItemCount and onBindViewHolder; null means an empty
     * list.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
                           ItemContextMenuListener menuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    public AudioItem getItem(int position) {
        // With no playlist there is no item, so callers get null rather than an exception from the
        // adapter.
        return playlist != null ? playlist.getItem(position) : null;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list is redrawn because the new playlist may differ in every row and in its
        // size.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null playlist shows as zero rows, so no bind is asked for.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself; the parent is
        // still passed so the row's layout params are read against it.
        return new ViewHolder(inflater.inflate(R.layout.playlist_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // A null item gives blank text instead of leaving a recycled row's old title in place.
        holder.title.setText(item != null ? item.title : "");
        holder.description.setText(item != null ? item.description : "");
        // Holders are reused, so both branches must set the visibility; otherwise a row that was
        // once current would keep showing its state.
        if (playlist.isCurrentIndex(position)) {
            holder.state.setText(getStateText(playlist.playerState));
            holder.state.setVisibility(View.VISIBLE);
        } else {
            holder.state.setVisibility(View.GONE);
        }
    }

    private static int getStateText(AudioService.AudioState state) {
        // Preparing is shown as playing, so the label does not flicker while a track loads; any
        // other state reads as stopped.
        switch (state) {
            case Preparing:
            case Playing:
                return R.string.state_playing;
            case Paused:
                return R.string.state_paused;
            default:
                return R.string.state_stopped;
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView state;

        ViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.row_title);
            description = (TextView) view.findViewById(R.id.row_description);
            state = (TextView) view.findViewById(R.id.row_state);
            // One holder handles both gestures on its whole row view, so the listeners are set
            // once per inflated row, not per bind.
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read when tapped, not kept from the bind, so it follows rows
            // inserted or moved since then.
            clickListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // The listener gets the menu to fill and the row's current position; the menu info is
            // not passed on.
            menuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
