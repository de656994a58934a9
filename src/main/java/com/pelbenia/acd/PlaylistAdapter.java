package com.pelbenia.acd;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, one row each, with the title and description of the track. The
 * current track's row shows the player's state. A click on a row and the row's context menu are
 * handed to the screen with the row's position, which is the track's index in the playlist.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

  /** Told the position of the row that was clicked */
  public interface OnItemClickListener {
    void onItemClick(int position);
  }

  /** Fills the context menu of the row at the position */
  public interface TrackContextMenuListener {
    void onCreateTrackContextMenu(ContextMenu menu, int position);
  }

  private final LayoutInflater inflater;
  private final OnItemClickListener clickListener;
  private final TrackContextMenuListener menuListener;
  private final int rowLayoutRes;
  private Playlist playlist;

  public PlaylistAdapter(Context context, OnItemClickListener clickListener,
      TrackContextMenuListener menuListener, Playlist playlist, int rowLayoutRes) {
    this.inflater = LayoutInflater.from(context);
    this.clickListener = clickListener;
    this.menuListener = menuListener;
    this.playlist = playlist;
    this.rowLayoutRes = rowLayoutRes;
  }

  /** Shows the rows of another playlist, or none for null */
  public void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
    notifyDataSetChanged();
  }

  /** @return the track at the position, or null when there is none */
  public AudioItem getItem(int position) {
    return playlist == null ? null : playlist.getItem(position);
  }

  @Override
  public int getItemCount() {
    return playlist == null ? 0 : playlist.size();
  }

  @Override
  public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
  }

  @Override
  public void onBindViewHolder(RowHolder holder, int position) {
    AudioItem item = playlist.getItem(position);
    holder.title.setText(item.title);
    holder.description.setText(item.description);
    int state = 0;
    if (playlist.isCurrentIndex(position)) {
      switch (playlist.playerState) {
        case Preparing: state = R.drawable.ic_row_preparing; break;
        case Playing: state = R.drawable.ic_row_playing; break;
        case Paused: state = R.drawable.ic_row_paused; break;
        default: break;
      }
    }
    holder.playState.setImageResource(state);
  }

  /** The views of one row; it hands clicks and the context menu on with the row's position. */
  class RowHolder extends RecyclerView.ViewHolder
      implements View.OnClickListener, View.OnCreateContextMenuListener {
    final TextView title;
    final TextView description;
    final ImageView playState;

    RowHolder(View row) {
      super(row);
      title = (TextView) row.findViewById(R.id.title);
      description = (TextView) row.findViewById(R.id.description);
      playState = (ImageView) row.findViewById(R.id.play_state);
      row.setOnClickListener(this);
      row.setOnCreateContextMenuListener(this);
    }

    @Override
    public void onClick(View v) {
      int position = getAdapterPosition();
      if (position != RecyclerView.NO_POSITION) {
        clickListener.onItemClick(position);
      }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
      menuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
    }
  }
}
