/*
 * Binds a list of PicItem entries to RecyclerView tiles, setting each SimpleDraweeView from the
 * item's URL. Tile taps go to an OnPicClickListener along with the tile's container view and its
 * position. setPics replaces the whole list and redraws every row.
 */
package com.bralerix.wallpaper.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.bralerix.wallpaper.R;

import java.util.List;

import bean.PicItem;

public class PicAdapter extends RecyclerView.Adapter<PicAdapter.ViewHolder> {
    public Context context;
    public OnPicClickListener listener;
    public LayoutInflater inflater;
    public List pics;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout container;
        public SimpleDraweeView image;

        public ViewHolder(View view) {
            super(view);
            this.image = view.findViewById(R.id.m);
            this.container = view.findViewById(R.id.s);
        }
    }

    public interface OnPicClickListener {
        void onItemClick(View view, int position);
    }

    public PicAdapter(Context context, List list) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.pics = list;
    }

    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(this.inflater.inflate(R.layout.N, parent, false));
    }

    public void onBindViewHolder(final ViewHolder holder, final int position) {
        holder.image.setImageURI(((PicItem) this.pics.get(position)).getUrl());
        // The listener is checked at bind time, so it must be set before rows bind; a row bound
        // earlier gets no click handler until it is bound again.
        if (this.listener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // getLayoutPosition is read when the tap happens rather than using the
                    // captured position, so the reported index matches where the row sits now.
                    PicAdapter.this.listener.onItemClick(holder.container, holder.getLayoutPosition());
                }
            });
        }
    }

    public int getItemCount() {
        // pics has no null check here, so it must be non-null whenever the RecyclerView asks for a
        // count.
        return this.pics.size();
    }

    public void setPics(List pics) {
        this.pics = pics;
        notifyDataSetChanged();
    }

    public void setListener(OnPicClickListener listener) {
        this.listener = listener;
    }
}
