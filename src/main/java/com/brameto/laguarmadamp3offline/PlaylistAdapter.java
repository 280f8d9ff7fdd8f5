/*
 * Binds the shared playlist field to rows. Each bind reads the row's item, whether it is the
 * current index and the player state from that playlist, and setPlaylist swaps it and redraws all
 * rows. Row listeners are attached once per holder and look up the row's position only when the
 * event fires, so a holder reused for another track reports that track.
 */
package com.brameto.laguarmadamp3offline;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each with its title (its address when it has none). The
 * current track is bold, with a play or pause mark while the player is on it. A tap reports the
 * row to the TrackClickListener; a long press opens the context menu that the TrackMenuListener
 * builds for the row.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {
    /**
     * The position can be RecyclerView.NO_POSITION (-1) when a row is tapped while the list's data
     * is changing, because the adapter passes getAdapterPosition on as it is.
     */
    public interface TrackClickListener {
        void onTrackClicked(int position);
    }

    public interface TrackMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    static class TrackViewHolder extends RecyclerView.ViewHolder {
        TrackViewHolder(TextView view) {
            super(view);
        }
    }

    private final Context context;
    private final TrackClickListener clickListener;
    private final TrackMenuListener menuListener;
    /**
     * May be null, in which case getItemCount gives 0 and no row is bound. Assigning it directly,
     * rather than through setPlaylist, does not redraw the rows.
     */
    Playlist playlist;

    public PlaylistAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener, Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The list cannot tell which rows differ, so every row is rebound; without this the old
        // tracks stay on screen.
        notifyDataSetChanged();
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The root of playlist_row must be a TextView, because both this cast and onBindViewHolder
        // rely on it.
        final TrackViewHolder holder = new TrackViewHolder(
                (TextView) LayoutInflater.from(context).inflate(R.layout.playlist_row, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, not when the holder is created, because one
                // holder serves many positions as rows are recycled.
                clickListener.onTrackClicked(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        TextView view = (TextView) holder.itemView;
        // position lies in 0 to size minus 1, the range that getItemCount gives.
        AudioItem item = playlist.getItem(position);
        // A null or empty title falls back to the uri, so title "" with uri "x.mp3" shows "x.mp3".
        view.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        boolean current = playlist.isCurrentIndex(position);
        view.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        // Starting at null clears the mark that a reused row may still carry when this track is
        // not current or the player is stopped.
        Drawable mark = null;
        if (current && playlist.playerState != AudioService.State.Stopped) {
            // Tinted like the text, as the player controls tint theirs.
            mark = ContextCompat.getDrawable(context, playlist.playerState == AudioService.State.Paused
                    ? R.drawable.ic_pause_black_24dp : R.drawable.ic_play_arrow_black_24dp).mutate();
            // mutate gives this drawable its own state, so the tint does not spread to other users
            // of the same icon.
            mark.setColorFilter(view.getCurrentTextColor(), PorterDuff.Mode.SRC_IN);
        }
        view.setCompoundDrawablesWithIntrinsicBounds(mark, null, null, null);
    }

    @Override
    public int getItemCount() {
        // A null playlist counts as empty.
        return playlist != null ? playlist.size() : 0;
    }
}
