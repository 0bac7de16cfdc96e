/*
 * Adapts a Playlist to RecyclerView rows. Rows are inflated once from playlist_item through an
 * inflater taken from the constructor's context, then rebound on each scroll or refresh. Each
 * ViewHolder registers itself as its row's click and context-menu listener. It forwards the row's
 * current adapter position to the two listener objects the adapter was built with. setPlaylist
 * swaps the data and redraws every row, and a null playlist simply shows no rows.
 */
package com.dortario.burungnuri;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track of the playlist, showing its title (or its file name). The playlist's current
 * track is highlighted. A tap and a long press are passed on to the two listeners.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
    /**
     * Receives the adapter position read at tap time, which can be RecyclerView.NO_POSITION (-1)
     * if the row is no longer bound to a position.
     */
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Called while the framework builds the context menu for a long-pressed row, so the
     * implementer adds entries to menu for that position.
     */
    public interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    // Translucent grey, visible on light and dark backgrounds.
    private static final int HIGHLIGHT_COLOR = 0x40808080;

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener menuListener;
    /**
     * Package-visible and nullable; assigning it directly skips the notifyDataSetChanged that
     * setPlaylist performs, so visible rows keep showing the old data.
     */
    Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener,
                           OnItemContextMenuListener menuListener, Playlist playlist) {
        inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A full refresh is needed because the new playlist may differ in size, order and current
        // track, all of which change every row.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Treating null as zero rows keeps RecyclerView from calling onBindViewHolder, which
        // assumes a non-null playlist.
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent is passed so the layout's XML size rules apply, but attachToRoot is false
        // because RecyclerView attaches the row itself.
        return new ViewHolder(inflater.inflate(R.layout.playlist_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.itemAt(position);
        String text = "";
        if (item != null) {
            // An empty title counts as missing, so title "" shows fileName instead; a null item
            // leaves the text empty, which also clears text recycled from another track.
            text = ((item.title != null) && (item.title.length() > 0)) ? item.title : item.fileName;
        }
        holder.name.setText(text);

        // Both the activated state and the background are set on every bind, because a recycled
        // row that once held the current track would otherwise keep its highlight; background 0 is
        // fully transparent.
        boolean current = (position == playlist.currentIndex());
        holder.itemView.setActivated(current);
        holder.itemView.setBackgroundColor(current ? HIGHLIGHT_COLOR : 0);
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView name;

        ViewHolder(View view) {
            super(view);
            name = (TextView) view.findViewById(R.id.track_name);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is looked up when tapped rather than stored at bind time, so it stays
            // right after rows move without a rebind.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
