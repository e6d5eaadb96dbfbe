package com.NorreVio;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.ViewGroup;
import android.widget.TextView;

// SKELETON: to be written (issue 3)
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
    public interface ItemClickListener { void onItemClick(int position); }
    public interface ItemContextMenuListener { void onCreateTrackContextMenu(ContextMenu menu, int position); }

    private final Context context;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ItemContextMenuListener menuListener, Playlist playlist) {
        this.context = context;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) { this.playlist = playlist; notifyDataSetChanged(); }
    public AudioItem getItem(int position) { return playlist != null ? playlist.getItem(position) : null; }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) { return new ViewHolder(new TextView(context)); }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) { ((TextView) holder.itemView).setText(getItem(position).title); }

    @Override
    public int getItemCount() { return playlist != null ? playlist.size() : 0; }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(TextView view) { super(view); }
    }
}
