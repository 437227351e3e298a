/*
 * Binds a Playlist to RecyclerView rows using a caller-supplied row layout. A row's position
 * equals the item's index in the list, so the click and context-menu callbacks hand the screen a
 * position it can pass back to getItem or to the playlist. Swapping the list with setPlaylist
 * rebinds every row.
 */
package com.MivaRia;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a screen's track list: one row per playlist item, at the item's index, with its
 * title and description. A tap calls the screen's ItemClickListener and a long press lets its
 * ContextMenuListener fill the context menu.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {

	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ContextMenuListener menuListener;
	/**
	 * The layout must contain TextViews with ids android.R.id.text1 and text2, which ViewHolder
	 * looks up.
	 */
	private final int rowLayoutResId;
	private Playlist playlist;

	public AudioListAdapter(Context context, ItemClickListener clickListener,
			ContextMenuListener menuListener, Playlist playlist, int rowLayoutResId) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayoutResId = rowLayoutResId;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// A full refresh, since the new list may differ in size and order.
		notifyDataSetChanged();
	}

	/** The item at position, or null. */
	public AudioItem getItem(int position) {
		return (playlist != null ? playlist.getItem(position) : null);
	}

	@Override
	public int getItemCount() {
		// With no playlist the list is empty, so onBindViewHolder is never asked for a row then.
		return (playlist != null ? playlist.size() : 0);
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Listeners are attached once per holder rather than on each bind; they read the position
		// when the event happens, because a recycled holder may show another row by then.
		final ViewHolder holder = new ViewHolder(inflater.inflate(rowLayoutResId, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the adapter is
				// updating; the value is passed on unchecked.
				clickListener.onItemClick(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo) {
				menuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		// A missing or empty description is hidden with GONE, so the row shrinks to its title.
		holder.description.setVisibility(item.description != null && item.description.length() > 0
				? View.VISIBLE : View.GONE);
	}

	public static class ViewHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView description;

		public ViewHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(android.R.id.text1);
			description = (TextView) row.findViewById(android.R.id.text2);
		}
	}
}
