/*
 * RecyclerView adapter over a Playlist that the screen can swap with setPlaylist. Rows are bound
 * from the playlist on each onBindViewHolder. The activated flag follows the playlist's current
 * index, so a row's highlight changes only when the row is rebound. The ViewHolder handles clicks
 * and long presses and forwards them, with the adapter position, to the listeners given at
 * construction.
 */
package com.velvevex.sidhumoosewala;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per playlist track, inflated from the screen's row layout (TextViews title_text and
 * description_text). The current track's row is activated. A click reports the row's position; a
 * long press opens a context menu that the screen fills for that position.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    private Playlist playlist;

    public AudioListAdapter(Context context, OnItemClickListener clickListener, OnItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, since the new list may differ in both size and content.
        this.notifyDataSetChanged();
    }

    /**
     * The AudioItem at the position, or null without a playlist or for an invalid position.
     */
    public AudioItem getItem(int position) {
        return (this.playlist != null) ? this.playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // No playlist means zero rows, which also keeps onBindViewHolder from running with a null
        // playlist.
        return (this.playlist != null) ? this.playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; passing parent lets the
        // layout's own layout params apply.
        return new ViewHolder(this.inflater.inflate(this.rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = this.playlist.getItem(position);
        // A null item yields empty text instead of leaving a recycled row's old title.
        holder.titleText.setText((item != null) ? item.title : "");
        holder.descriptionText.setText((item != null) ? item.description : "");
        // Activation is set on every bind, so a recycled row never keeps the highlight of its
        // previous position.
        holder.itemView.setActivated(this.playlist.isCurrentIndex(position));
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleText;
        final TextView descriptionText;

        ViewHolder(View itemView) {
            super(itemView);
            this.titleText = (TextView) itemView.findViewById(R.id.title_text);
            this.descriptionText = (TextView) itemView.findViewById(R.id.description_text);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (AudioListAdapter.this.clickListener != null) {
                // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the list is
                // changing; the listener receives it unchanged.
                AudioListAdapter.this.clickListener.onItemClick(this.getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            if (AudioListAdapter.this.contextMenuListener != null) {
                AudioListAdapter.this.contextMenuListener.onCreateItemContextMenu(menu, this.getAdapterPosition());
            }
        }
    }
}
