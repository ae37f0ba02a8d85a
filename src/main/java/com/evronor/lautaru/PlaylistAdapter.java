package com.evronor.lautaru;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;

public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
    public interface ItemClickListener { void onTrackSelected(int position); }
    public interface ItemContextMenuListener { void onCreateTrackContextMenu(ContextMenu menu, int position); }
    static class ViewHolder extends RecyclerView.ViewHolder { ViewHolder(View v) { super(v); } }
    private Playlist playlist;
    public PlaylistAdapter(Context context, ItemClickListener clickListener, ItemContextMenuListener menuListener, Playlist playlist) { this.playlist = playlist; }
    public AudioItem getItem(int position) { return playlist != null ? playlist.getItem(position) : null; }
    public void setPlaylist(Playlist playlist) { this.playlist = playlist; notifyDataSetChanged(); }
    @Override public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) { return new ViewHolder(new View(parent.getContext())); }
    @Override public void onBindViewHolder(ViewHolder holder, int position) { }
    @Override public int getItemCount() { return playlist != null ? playlist.size() : 0; }
}
