/*
 * Binds a Playlist's tracks into RecyclerView rows and builds each row's long-press menu. Binding
 * reads the playlist's current index and player state for the marker, and the download cache map
 * "audio_cache.dat" for the status line. A row holder sends taps to the item listener. On a long
 * press it lets the screen add its entries first, then appends the adapter's playback and cache
 * entries. Every entry carries the command as its group id and the adapter position as its item
 * id, so one selection handler can tell both apart. setPlaylist swaps the data and redraws every
 * row.
 */
package com.dev.app.abdelbasset.hamouda;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist's tracks: title, description, a marker on the current track and the download
 * state. A long press opens the track's context menu: the screen's entries, then the playback and
 * cache entries the screens handle in onContextItemSelected (group id = command, item id = row).
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
	public interface PlaylistItemListener {
		void onItemClick(int position);
	}

	public interface ContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	// context menu group ids
	static final int DOWNLOAD_AND_PLAY = 11, DOWNLOAD = 12, CANCEL_DOWNLOAD = 13, PLAY = 14,
			RESUME = 15, PAUSE = 16, STOP = 17, RESTART = 18, DELETE_DOWNLOAD = 19;

	private final Context context;
	private final PlaylistItemListener itemListener;
	private final ContextMenuListener menuListener;
	private final int rowLayout;
	/**
	 * Not final, because setPlaylist replaces it. It may be null, and then the adapter shows no
	 * rows and getItem returns null.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, PlaylistItemListener itemListener,
			ContextMenuListener menuListener, Playlist playlist, int rowLayout) {
		this.context = context;
		this.itemListener = itemListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	/**
	 * Redraws every row, because the new playlist may differ in size and order and no finer change
	 * notices are sent.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/** The track at position, null out of range. */
	public AudioItem getItem(int position) {
		// Checking isValidIndex first keeps a stale adapter position, such as
		// RecyclerView.NO_POSITION (-1) for a row being removed, from reaching playlist.getItem.
		return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		// Only the current track shows the marker: a pause icon while the player is Paused, a play
		// icon in every other state. INVISIBLE keeps the marker's space, so titles line up across
		// rows.
		if (playlist.isCurrentIndex(position)) {
			holder.marker.setImageResource(playlist.playerState == AudioService.PlayerState.Paused
					? R.drawable.ic_pause_black_24dp : R.drawable.ic_play_arrow_black_24dp);
			holder.marker.setVisibility(View.VISIBLE);
		} else {
			holder.marker.setVisibility(View.INVISIBLE);
		}
		CacheItem cache = cacheItem(item);
		// 0 means no status. cached is tested first, so a cached entry shows "available offline"
		// whatever its state field holds.
		int state = 0;
		if (cache != null && cache.cached) {
			state = R.string.status_available_offline;
		} else if (cache != null && cache.state == CacheItem.CacheState.DOWNLOADING) {
			state = R.string.status_downloading;
		} else if (cache != null && cache.state == CacheItem.CacheState.QUEUED) {
			state = R.string.status_queued;
		}
		holder.cacheState.setText(state != 0 ? context.getString(state) : "");
		// GONE also removes the status line's space, so rows without a cache entry stay compact.
		holder.cacheState.setVisibility(state != 0 ? View.VISIBLE : View.GONE);
	}

	/** The track's entry in the shared download cache, null when it has none. */
	private static CacheItem cacheItem(AudioItem item) {
		// The map is looked up on every bind and every menu build rather than kept, so rows follow
		// its current entries. A null map counts as no entry.
		AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
		return map != null && map.hasItem(item.uri) ? map.getItem(item.uri) : null;
	}

	private void addPlaybackEntries(ContextMenu menu, int position, AudioItem item, CacheItem cache) {
		// A track that is not the current one counts as Stopped, whatever the player is doing with
		// another track.
		AudioService.PlayerState state = playlist.isCurrentIndex(position)
				? playlist.playerState : AudioService.PlayerState.Stopped;
		boolean live = item.type.isLiveStream();
		// a stored playback position (not for live streams) lets a stopped track resume
		boolean started = state != AudioService.PlayerState.Stopped
				|| !live && cache != null && cache.progress > 0;
		// For example, a stopped file track whose cache progress is 5000 gets Resume and Restart,
		// and with progress 0 gets only Play. A live item is started only while it is current and
		// not stopped.
		switch (state) {
			case Playing:
			case Preparing:
				add(menu, PAUSE, position, R.string.audio_context_menu_pause);
				add(menu, STOP, position, R.string.audio_context_menu_stop);
				break;
			case Paused:
				add(menu, RESUME, position, R.string.audio_context_menu_resume);
				add(menu, STOP, position, R.string.audio_context_menu_stop);
				break;
			default:
				add(menu, started ? RESUME : PLAY, position,
						started ? R.string.audio_context_menu_resume : R.string.audio_context_menu_play);
		}
		// Restart needs something to restart from and is never offered for live items.
		if (started && !live) {
			add(menu, RESTART, position, R.string.audio_context_menu_restart);
		}
	}

	private static void addCacheEntries(ContextMenu menu, int position, CacheItem cache) {
		// Exactly one branch applies. A downloaded copy can be deleted, and a queued or running
		// download can be cancelled. No entry, or any other state, offers both download entries.
		if (cache != null && cache.cached) {
			add(menu, DELETE_DOWNLOAD, position, R.string.audio_context_menu_delete_download);
		} else if (cache != null && (cache.state == CacheItem.CacheState.QUEUED
				|| cache.state == CacheItem.CacheState.DOWNLOADING)) {
			add(menu, CANCEL_DOWNLOAD, position, R.string.audio_context_menu_cancel_download);
		} else {
			add(menu, DOWNLOAD_AND_PLAY, position, R.string.audio_context_menu_download_and_play);
			add(menu, DOWNLOAD, position, R.string.audio_context_menu_download);
		}
	}

	private static void add(ContextMenu menu, int command, int position, int titleRes) {
		// Order 0 keeps entries in the order they are added, and the position as item id lets one
		// handler serve every row.
		menu.add(command, position, 0, titleRes);
	}

	class RowHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title, description, cacheState;
		final ImageView marker;

		RowHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
			cacheState = (TextView) row.findViewById(R.id.row_cache_state);
			marker = (ImageView) row.findViewById(R.id.row_marker);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// getAdapterPosition can be NO_POSITION while the row is being removed, and the
			// listener receives it unchanged.
			itemListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
			int position = getAdapterPosition();
			AudioItem item = getItem(position);
			// A row whose position is no longer valid gets no menu at all, not even the screen's
			// entries.
			if (item == null) {
				return;
			}
			menuListener.onCreateItemContextMenu(menu, position);
			CacheItem cache = cacheItem(item);
			addPlaybackEntries(menu, position, item, cache);
			// Playback entries go on every item, but cache entries only on cacheable items that
			// are not live streams.
			if (item.isCacheable() && !item.type.isLiveStream()) {
				addCacheEntries(menu, position, cache);
			}
		}
	}
}
