/*
 * Adapts a Playlist to a RecyclerView. setPlaylist swaps the list and redraws every row.
 * onCreateViewHolder wires the tap and context-menu handlers once for each holder, and they look
 * up the row's position only when the event fires. onBindViewHolder fills in a row each time a
 * position is shown.
 */
package com.zaldedex.Classic.Country.Music;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Lists the tracks of a playlist, one row of the station's row layout each (a title and a
 * description), with the playlist's current track in bold. Taps and context menus go to the
 * screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
	public interface ItemClickListener
	{
		void onItemClick(int position);
	}

	public interface ContextMenuListener
	{
		void onCreateContextMenu(ContextMenu menu, int position);
	}

	private final Context context;
	private final ItemClickListener itemClickListener;
	private final ContextMenuListener contextMenuListener;
	private final int rowLayoutId;
	/**
	 * This may be null, in which case getItemCount gives 0 and no row is ever bound.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
			ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutId)
	{
		this.context = context;
		this.itemClickListener = itemClickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayoutId = rowLayoutId;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		// Every row is redrawn, because the tracks and the bold current track can both change.
		notifyDataSetChanged();
	}

	/**
	 * The track at a position, or null when there is none.
	 */
	public Object getItem(int position)
	{
		// Gives null when no playlist is set, or for a position such as -1 or size().
		return (playlist != null && playlist.isValidIndex(position)) ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount()
	{
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		final RowHolder holder = new RowHolder(LayoutInflater.from(context).inflate(rowLayoutId, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v)
			{
				// The position is read at tap time, so a recycled holder reports the row it shows
				// now. It can be RecyclerView.NO_POSITION (-1) while the list is changing.
				itemClickListener.onItemClick(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
			{
				contextMenuListener.onCreateContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position)
	{
		AudioItem item = playlist.getItem(position);
		// A track with an empty title shows its URI instead.
		holder.title.setText(item.title.length() > 0 ? item.title : item.uri);
		holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
		holder.description.setText(item.description);
		// GONE hides an empty description and leaves no gap in the row.
		holder.description.setVisibility(item.description.length() > 0 ? View.VISIBLE : View.GONE);
	}

	static class RowHolder extends RecyclerView.ViewHolder
	{
		final TextView title;
		final TextView description;

		RowHolder(View row)
		{
			super(row);
			// The row layout must contain row_title and row_description, or these are null and
			// binding fails.
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
		}
	}
}
