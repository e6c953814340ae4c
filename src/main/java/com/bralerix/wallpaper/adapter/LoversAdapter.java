/*
 * Shows rounded images loaded by Glide from a list of models, in the same row layout L that
 * HeaderAdapter inflates. Unlike the other adapters, it attaches no tap handling and sets no
 * placeholder, so a row stays blank until its image arrives.
 */
package com.bralerix.wallpaper.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bralerix.wallpaper.R;
import com.bralerix.wallpaper.widget.RoundAngleImageView;

import com.bumptech.glide.Glide;

import java.util.List;

public class LoversAdapter extends RecyclerView.Adapter<LoversAdapter.ViewHolder> {

    public LayoutInflater inflater;
    /**
     * Elements go to Glide.load as they are, so each one must be a model Glide accepts, such as a
     * URL string.
     */
    public List items;
    public Context context;
    public LoversAdapter(Context context, List items) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.items = items;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public RoundAngleImageView imageView;
        public TextView titleView;

        public RelativeLayout itemLayout;
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.m);
            itemLayout = itemView.findViewById(R.id.s);
            titleView = itemView.findViewById(R.id.s0);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.L, parent,false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // No cast is made, so Glide chooses how to load each element from its runtime type.
        Glide.with(context).load(items.get(position)).into(holder.imageView);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
