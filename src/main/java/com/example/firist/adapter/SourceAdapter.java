package com.example.firist.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.example.firist.R;
import com.example.firist.model.Source;

import java.util.List;

/**
 * Adapter for displaying source list
 */
public class SourceAdapter extends RecyclerView.Adapter<SourceAdapter.SourceViewHolder> {

    /**
     * Source data list
     */
    private List<Source> mSources;
    
    /**
     * Currently selected source ID
     */
    private int mCurrentSource;
    
    /**
     * Source selection listener
     */
    private OnSourceClickListener mListener;
    
    /**
     * Constructor
     * @param sources Source data list
     * @param currentSource Currently selected source ID
     * @param listener Source selection listener
     */
    public SourceAdapter(List<Source> sources, int currentSource, OnSourceClickListener listener) {
        // The list is kept as given. getItemCount treats null as empty, but binding and
        // setCurrentSource index into it, so it must be non-null once rows exist.
        mSources = sources;
        mCurrentSource = currentSource;
        mListener = listener;
    }

    @NonNull
    @Override
    public SourceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_source, parent, false);
        return new SourceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SourceViewHolder holder, int position) {
        Source source = mSources.get(position);
        // Selection is matched by source ID, not by position. Every row with that ID is drawn
        // selected.
        holder.bind(source, source.getId() == mCurrentSource);
    }

    @Override
    public int getItemCount() {
        return mSources != null ? mSources.size() : 0;
    }
    
    /**
     * Set new source data
     * @param sources New source data list
     */
    public void setSources(List<Source> sources) {
        mSources = sources;
        // Rebinds every row. The selection is stored as an ID, so it carries over to the new list.
        notifyDataSetChanged();
    }
    
    /**
     * Set currently selected source
     * @param currentSource Currently selected source ID
     */
    public void setCurrentSource(int currentSource) {
        // -1 means the ID was not found in the list, so that row is not refreshed.
        int oldSelectedPosition = -1;
        int newSelectedPosition = -1;
        
        // Find original selected position
        for (int i = 0; i < mSources.size(); i++) {
            // The old row must be found before mCurrentSource is overwritten. Otherwise it would
            // never be rebound and would keep its selected style.
            if (mSources.get(i).getId() == mCurrentSource) {
                oldSelectedPosition = i;
                break;
            }
        }
        
        // Update selected source
        mCurrentSource = currentSource;
        
        // Find new selected position
        for (int i = 0; i < mSources.size(); i++) {
            if (mSources.get(i).getId() == mCurrentSource) {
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
     * Get source data at specified position
     * @param position Position
     * @return Source data
     */
    public Source getSource(int position) {
        // Returns null for a null list or an out-of-range position instead of throwing.
        if (mSources != null && position >= 0 && position < mSources.size()) {
            return mSources.get(position);
        }
        return null;
    }
    
    /**
     * Get currently selected source ID
     * @return Source ID
     */
    public int getCurrentSource() {
        return mCurrentSource;
    }
    
    /**
     * Source click listener interface
     */
    public interface OnSourceClickListener {
        void onSourceClick(Source source);
    }
    
    /**
     * Source ViewHolder
     */
    class SourceViewHolder extends RecyclerView.ViewHolder {
        private TextView tvSource;
        
        /**
         * Non-static so the click handler in bind can read the adapter's mListener.
         */
        SourceViewHolder(@NonNull View itemView) {
            super(itemView);
            tvSource = itemView.findViewById(R.id.tv_source);
        }
        
        /**
         * Bind source data
         * @param source Source data
         * @param isSelected Whether selected
         */
        void bind(Source source, boolean isSelected) {
            tvSource.setText(source.getName());
            
            // Set selected state style
            if (isSelected) {
                // Both branches set the background and the colour because holders are reused. A
                // recycled view would otherwise keep the previous row's style.
                tvSource.setBackgroundResource(R.drawable.source_selected_background);
                tvSource.setTextColor(itemView.getContext().getResources().getColor(R.color.accent_green));
            } else {
                tvSource.setBackgroundResource(R.drawable.source_background);
                tvSource.setTextColor(itemView.getContext().getResources().getColor(R.color.text_white));
            }
            
            // Set click listener
            itemView.setOnClickListener(v -> {
                if (mListener != null) {
                    // The listener is read at click time, but the source is the one captured when
                    // the row was last bound.
                    mListener.onSourceClick(source);
                }
            });
        }
    }
}
