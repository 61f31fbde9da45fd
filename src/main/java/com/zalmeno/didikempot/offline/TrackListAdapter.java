/*
 * Binds a Playlist to RecyclerView rows inflated from the layout passed in, and forwards a tap or
 * a context-menu request on a row to the two listeners as a track index. setPlaylist can swap the
 * playlist and redraws every row; with no playlist the list is empty. The current track is asked
 * of the playlist at each bind, so a change of track shows only after a rebind.
 */
package com.zalmeno.didikempot.offline;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each with title and description; the current track's row is
 * activated and its title bold. A tap and a long-press are handed to the screen.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.ViewHolder> {
	
	public interface ItemClickListener {
		void onItemClick(int trackIndex);
	}
	
	public interface ItemContextMenuListener {
		void onItemCreateContextMenu(ContextMenu menu, int trackIndex);
	}
	
	private final LayoutInflater
		inflater;
	
	private final ItemClickListener
		clickListener;
	
	private final ItemContextMenuListener
		contextMenuListener;
	
	private final int
		rowLayout;
	
	private Playlist
		playlist;
	
	public TrackListAdapter(final Context context, final ItemClickListener clickListener,
		final ItemContextMenuListener contextMenuListener, final Playlist playlist,
		@LayoutRes final int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}
	
	public AudioItem getItem(final int position) {
		return (playlist != null) ? playlist.getItem(position) : null;
	}
	
	public void setPlaylist(final Playlist playlist) {
		this.playlist = playlist;
		// Rebinds every row, as the old and new playlists aren't compared.
		notifyDataSetChanged();
	}
	
	@Override
	public int getItemCount() {
		// With no playlist RecyclerView binds nothing, so onBindViewHolder can use playlist
		// without a null check.
		return (playlist != null) ? playlist.size() : 0;
	}
	
	@Override
	public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
		// attachToRoot is false because RecyclerView adds the row itself; the parent only supplies
		// layout params.
		return new ViewHolder(inflater.inflate(rowLayout, parent, false));
	}
	
	@Override
	public void onBindViewHolder(final ViewHolder holder, final int position) {
		final AudioItem item = getItem(position);
		final boolean current = playlist.isCurrentIndex(position);
		// The activated state is set and cleared on every bind, and the typeface reset to NORMAL,
		// because holders are reused for other positions.
		holder.itemView.setActivated(current);
		
		holder.title.setText(item.title);
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		holder.description.setText(item.description);
	}
	
	/**
	 * Inner, not static, so the holder reaches the adapter's listeners.
	 */
	public class ViewHolder extends RecyclerView.ViewHolder
		implements View.OnClickListener, View.OnCreateContextMenuListener {
		
		final TextView
			title, description;
		
		ViewHolder(final View itemView) {
			super(itemView);
			// Row layouts must have row_title and row_description views.
			title = itemView.findViewById(R.id.row_title);
			description = itemView.findViewById(R.id.row_description);
			itemView.setOnClickListener(this);
			itemView.setOnCreateContextMenuListener(this);
		}
		
		@Override
		public void onClick(final View view) {
			// getAdapterPosition gives the row's current position, which can be NO_POSITION (-1)
			// during a data change; the listeners get it as it is.
			if (clickListener != null)
				clickListener.onItemClick(getAdapterPosition());
		}
		
		@Override
		public void onCreateContextMenu(final ContextMenu menu, final View view,
			final ContextMenu.ContextMenuInfo menuInfo) {
			if (contextMenuListener != null)
				contextMenuListener.onItemCreateContextMenu(menu, getAdapterPosition());
		}
	}
}
