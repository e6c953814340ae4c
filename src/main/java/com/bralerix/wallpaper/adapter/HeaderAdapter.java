/*
 * Shows rounded images that Glide loads from a list of URL strings, with a placeholder until each
 * arrives, and passes row taps to an OnItemClickListener. setUrls swaps in a new list and redraws
 * every row.
 */
package com.bralerix.wallpaper.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bralerix.wallpaper.R;
import com.bralerix.wallpaper.widget.RoundAngleImageView;

import java.util.List;

import com.bumptech.glide.Glide;

public class HeaderAdapter extends RecyclerView.Adapter<HeaderAdapter.ViewHolder> {

    public LayoutInflater inflater;
    public List urls;
    public Context context;
    public HeaderAdapter(Context context, List urls) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.urls = urls;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.L, parent,false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Glide replaces any earlier request on the same view, so a recycled row shows the
        // placeholder and then its own image, not the previous one.
        Glide.with(context).load((String) urls.get(position)).placeholder(R.mipmap.J).into(holder.imageView);
        // A tap handler is attached only if a listener is already set when the row is bound.
        if (listener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read at tap time, so it matches the current list; itemLayout
                    // is the view passed on.
                    int position = holder.getLayoutPosition();
                    listener.onItemClick(holder.itemLayout, position);
                }
            });
        }
    }

    /**
     * Replaces the reference rather than the contents; notifyDataSetChanged then rebinds every row
     * from the new list.
     */
    public void setUrls(List urls) {
        this.urls = urls;
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return urls.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public RoundAngleImageView imageView;

        public RelativeLayout itemLayout;
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.m);
            itemLayout = itemView.findViewById(R.id.s);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
    public OnItemClickListener listener;

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }
}
