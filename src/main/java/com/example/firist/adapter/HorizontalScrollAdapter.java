/*
 * Shows a list of MovieItem rows in a RecyclerView, each with a poster, title and subtitle. For
 * the poster, onBindViewHolder loads a network image with Glide when the item has a URL, and
 * otherwise shows the item's local drawable. A tap passes the row position and item to the
 * optional click listener. setDataList swaps the whole list and redraws every row.
 */
package com.example.firist.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.example.firist.R;
import com.example.firist.model.MovieItem;

import java.util.List;

public class HorizontalScrollAdapter extends RecyclerView.Adapter<HorizontalScrollAdapter.ViewHolder> {
    
    private List<MovieItem> mDataList;
    private Context mContext;
    private OnItemClickListener mListener;
    
    public interface OnItemClickListener {
        void onItemClick(int position, MovieItem item);
    }
    
    public HorizontalScrollAdapter(Context context, List<MovieItem> dataList) {
        this.mContext = context;
        this.mDataList = dataList;
    }
    
    /**
     * The listener is read at click time, so it takes effect for rows already bound, and taps do
     * nothing while it is null.
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mListener = listener;
    }
    
    /**
     * 更新数据列表的方法
     * @param newDataList 新的数据列表
     */
    public void setDataList(List<MovieItem> newDataList) {
        // notifyDataSetChanged rebinds every visible row. A null list shows no rows, because
        // getItemCount then returns 0.
        this.mDataList = newDataList;
        // 通知adapter数据已经变化，刷新UI
        notifyDataSetChanged();
    }
    
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_horizontal_scroll, parent, false);
        return new ViewHolder(view);
    }
    
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        MovieItem item = mDataList.get(position);
        
        // 加载图片 - 使用Glide加载网络图片
        if (item.hasImageUrl()) {
            // The placeholder and the error image are both the app icon, so a failed load looks
            // the same as one still loading.
            Glide.with(mContext)
                    .load(item.getImageUrl())
                    .placeholder(R.drawable.app_icon) // 加载中显示的图片
                    .error(R.drawable.app_icon) // 加载失败显示的图片
                    .transition(DrawableTransitionOptions.withCrossFade()) // 添加淡入动画
                    .into(holder.ivPoster);
        } else {
            // Items without a URL fall back to a local drawable resource, after any request still
            // loading into this recycled holder is cleared.
            Glide.with(mContext).clear(holder.ivPoster);
            holder.ivPoster.setImageResource(item.getImageResId());
        }
        
        // 设置文本
        holder.tvTitle.setText(item.getTitle());
        holder.tvSubtitle.setText(item.getSubtitle());
        
        // 设置点击事件
        holder.itemView.setOnClickListener(v -> {
            if (mListener != null) {
                // The position is the one captured when this row was bound, passed along with the
                // item it held at that time.
                mListener.onItemClick(position, item);
            }
        });
    }
    
    @Override
    public int getItemCount() {
        return mDataList != null ? mDataList.size() : 0;
    }
    
    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivPoster;
        TextView tvTitle;
        TextView tvSubtitle;
        
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            // The views are looked up once per holder and reused each time the holder is rebound.
            ivPoster = itemView.findViewById(R.id.ivPoster);
            tvTitle = itemView.findViewById(R.id.tvTitle);
            tvSubtitle = itemView.findViewById(R.id.tvSubtitle);
        }
    }
}
