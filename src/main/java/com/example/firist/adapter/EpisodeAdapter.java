package com.example.firist.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.example.firist.R;
import com.example.firist.model.Episode;

import java.util.List;

/**
 * Adapter for displaying episode list
 */
public class EpisodeAdapter extends RecyclerView.Adapter<EpisodeAdapter.EpisodeViewHolder> {

    /**
     * Episode data list
     */
    private List<Episode> mEpisodes;
    
    /**
     * Currently selected episode number
     */
    private int mCurrentEpisode;
    
    /**
     * Episode selection listener
     */
    private OnEpisodeClickListener mListener;
    
    /**
     * Constructor
     * @param episodes Episode data list
     * @param currentEpisode Currently selected episode number
     * @param listener Episode selection listener
     */
    public EpisodeAdapter(List<Episode> episodes, int currentEpisode, OnEpisodeClickListener listener) {
        // The list is kept as given. getItemCount treats null as empty, but binding and
        // setCurrentEpisode index into it, so it must be non-null once rows exist.
        mEpisodes = episodes;
        mCurrentEpisode = currentEpisode;
        mListener = listener;
    }

    @NonNull
    @Override
    public EpisodeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_episode, parent, false);
        return new EpisodeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull EpisodeViewHolder holder, int position) {
        Episode episode = mEpisodes.get(position);
        // Selection is matched by episode number, not by position. Every row whose number equals
        // mCurrentEpisode is drawn selected.
        holder.bind(episode, episode.getNumber() == mCurrentEpisode);
    }

    @Override
    public int getItemCount() {
        return mEpisodes != null ? mEpisodes.size() : 0;
    }
    
    /**
     * Set new episode data
     * @param episodes New episode data list
     */
    public void setEpisodes(List<Episode> episodes) {
        mEpisodes = episodes;
        // Rebinds every row. The selection is stored as a number, so it carries over to the new
        // list.
        notifyDataSetChanged();
    }
    
    /**
     * Set currently selected episode
     * @param currentEpisode Currently selected episode number
     */
    public void setCurrentEpisode(int currentEpisode) {
        // -1 means the number was not found in the list, so that row is not refreshed.
        int oldSelectedPosition = -1;
        int newSelectedPosition = -1;
        
        // Find original selected position
        for (int i = 0; i < mEpisodes.size(); i++) {
            // The old row must be found before mCurrentEpisode is overwritten. Otherwise it would
            // never be rebound and would keep its selected style.
            if (mEpisodes.get(i).getNumber() == mCurrentEpisode) {
                oldSelectedPosition = i;
                break;
            }
        }
        
        // Update selected episode
        mCurrentEpisode = currentEpisode;
        
        // Find new selected position
        for (int i = 0; i < mEpisodes.size(); i++) {
            if (mEpisodes.get(i).getNumber() == mCurrentEpisode) {
                newSelectedPosition = i;
                break;
            }
        }
        
        // Refresh old and new selected items
        if (oldSelectedPosition >= 0) {
            // Only the old and new rows are rebound. If both are the same row, it is simply
            // notified twice.
            notifyItemChanged(oldSelectedPosition);
        }
        if (newSelectedPosition >= 0) {
            notifyItemChanged(newSelectedPosition);
        }
    }
    
    /**
     * Get episode data at specified position
     * @param position Position
     * @return Episode data
     */
    public Episode getEpisode(int position) {
        // Returns null for a null list or an out-of-range position instead of throwing.
        if (mEpisodes != null && position >= 0 && position < mEpisodes.size()) {
            return mEpisodes.get(position);
        }
        return null;
    }
    
    /**
     * Get currently selected episode number
     * @return Episode number
     */
    public int getCurrentEpisode() {
        return mCurrentEpisode;
    }
    
    /**
     * Episode click listener interface
     */
    public interface OnEpisodeClickListener {
        void onEpisodeClick(Episode episode);
    }
    
    /**
     * Episode ViewHolder
     */
    class EpisodeViewHolder extends RecyclerView.ViewHolder {
        private TextView tvEpisode;
        
        /**
         * Non-static so the click handler in bind can read the adapter's mListener.
         */
        EpisodeViewHolder(@NonNull View itemView) {
            super(itemView);
            tvEpisode = itemView.findViewById(R.id.tv_episode);
        }
        
        /**
         * Bind episode data
         * @param episode Episode data
         * @param isSelected Whether selected
         */
        void bind(Episode episode, boolean isSelected) {
            tvEpisode.setText(episode.toString());
             
            // Set selected state style
            if (isSelected) {
                // Both branches set the background and the colour because holders are reused. A
                // recycled view would otherwise keep the previous row's style.
                tvEpisode.setBackgroundResource(R.drawable.episode_selected_background);
                tvEpisode.setTextColor(itemView.getContext().getResources().getColor(R.color.accent_green));
            } else {
                tvEpisode.setBackgroundResource(R.drawable.episode_background);
                tvEpisode.setTextColor(itemView.getContext().getResources().getColor(R.color.text_white));
            }
            
            // Show watched episodes in a more subtle way
            if (episode.isWatched()) {
                // The alpha is reset to 1 for unwatched rows for the same recycling reason.
                tvEpisode.setAlpha(0.7f);
            } else {
                tvEpisode.setAlpha(1.0f);
            }
            
            // Set click listener
            itemView.setOnClickListener(v -> {
                // The listener is read at click time, but the episode is the one captured when the
                // row was last bound.
                if (mListener != null) {
                    mListener.onEpisodeClick(episode);
                }
            });
        }
    }
}
