package lex.smoothjazzmusic.biz;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each with the track's title; the playlist's current track is
 * in bold. A tap on a row reports its position to the click listener; a long press opens the row's
 * context menu, which the context menu listener fills in.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.ViewHolder> {

    /** Told which row was tapped. */
    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    /** Fills in the context menu of a long-pressed row. */
    public interface OnContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    /**
     * Assigning this field directly skips notifyDataSetChanged. setPlaylist also redraws the rows.
     */
    public Playlist playlist;
    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnContextMenuListener contextMenuListener;

    public TrackListAdapter(Context context, OnTrackClickListener clickListener,
                            OnContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    /** Shows another playlist (or none) and redraws the rows. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // With no playlist there are no rows, so onBindViewHolder is never asked for one.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself.
        final ViewHolder holder = new ViewHolder(inflater.inflate(R.layout.audio_track_row, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read when the tap happens rather than kept from binding, so it
                // stays right after rows move. NO_POSITION means the row is being removed or laid
                // out anew, and the tap is ignored.
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && clickListener != null) {
                    clickListener.onTrackClick(position);
                }
            }
        });
        // Setting a context menu listener also makes the row long-clickable, which is what opens
        // the menu.
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && contextMenuListener != null) {
                    contextMenuListener.onCreateTrackContextMenu(menu, position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // A missing item shows an empty title rather than failing.
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        holder.title.setText(item != null ? item.title : "");
        boolean current = playlist != null && position == playlist.getCurrentIndex();
        // Both styles start from the typeface read when the row was created, so a row turning from
        // bold back to normal gets the layout's face again.
        holder.title.setTypeface(holder.typeface, current ? Typeface.BOLD : Typeface.NORMAL);
        // Selected state lets the row background mark the current track as well.
        holder.itemView.setSelected(current);
    }

    /** One row: the track's title, and the typeface the row layout gives it. */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final Typeface typeface;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.track_row_title);
            // Read once, before any binding has bolded the title.
            typeface = title.getTypeface();
        }
    }
}
