/*
 * Binds a Playlist to RecyclerView rows: onCreateViewHolder inflates rowLayoutId into a RowHolder,
 * and onBindViewHolder fills the title, the activated flag and the state icon from the playlist's
 * current index and playerState. Each RowHolder passes taps to selectListener and context-menu
 * creation to menuListener, with its adapter position at that moment. setPlaylist swaps or clears
 * the list and redraws every row. With a null playlist the adapter reports no rows.
 */
package com.ixlerel.dev470543.app678250;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * A player screen's playlist rows, one per track in the screen's row layout. row_title shows the
 * track's title. The current track's row is activated, and its row_state shows whether the list
 * plays or is paused there. A tap selects the track; a long press opens the row's context menu,
 * which the screen fills and handles.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface TrackSelectListener {
        /** index is the row's track, or RecyclerView.NO_POSITION for a row being removed. */
        void onTrackSelected(int index);
    }

    public interface TrackMenuListener {
        void populateTrackMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final TrackSelectListener selectListener;
    private final TrackMenuListener menuListener;
    private final int rowLayoutId;
    /**
     * Not final, because setPlaylist replaces it. Null means no rows: getItemCount and getItem
     * check for it. onBindViewHolder does not, and it is only reached for positions below
     * getItemCount.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, TrackSelectListener selectListener, TrackMenuListener menuListener,
                           Playlist playlist, int rowLayoutId) {
        this.inflater = LayoutInflater.from(context);
        this.selectListener = selectListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound because the whole list may differ; no finer change events are
        // worked out.
        notifyDataSetChanged();
    }

    /** The AudioItem of a row; null for an index the list does not have. */
    public Object getItem(int index) {
        return playlist != null ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        holder.title.setText(playlist.getItem(position).title);
        boolean current = playlist.isCurrentIndex(position);
        // Activation is set on every bind, both true and false, so a recycled row that was current
        // loses its highlight.
        holder.itemView.setActivated(current);
        // Zero makes setImageResource show no drawable, so a recycled row loses an old icon. For
        // example, the current row with playerState Paused gets ic_pause_black_24dp, while any
        // other row, or a state that is neither Playing nor Paused, gets 0.
        int state = 0;
        if (current && playlist.playerState == AudioService.PlaybackState.Playing)
            state = R.drawable.ic_play_arrow_black_24dp;
        else if (current && playlist.playerState == AudioService.PlaybackState.Paused)
            state = R.drawable.ic_pause_black_24dp;
        holder.state.setImageResource(state);
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final ImageView state;

        RowHolder(View row) {
            super(row);
            // The row layout must contain row_title as a TextView and row_state as an ImageView;
            // otherwise these casts or the later setText and setImageResource fail.
            title = (TextView) row.findViewById(R.id.row_title);
            state = (ImageView) row.findViewById(R.id.row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read when the tap happens, not stored at bind time, so it follows
            // moves made since the row was bound.
            selectListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // This class adds no menu items itself; the screen fills the menu for the row's
            // position at the time of the long press.
            menuListener.populateTrackMenu(menu, getAdapterPosition());
        }
    }
}
