/*
 * Renders a list of VipItem entries in a RecyclerView as rows, each with an icon resource and a
 * title. There is no click handling, and a null list counts as empty.
 */
package com.bralerix.wallpaper.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bralerix.wallpaper.R$id;
import com.bralerix.wallpaper.R$layout;

import java.util.List;

import model.VipItem;

public class VipHorAdapter extends RecyclerView.Adapter<VipHorAdapter.VipViewHolder> {
    public Context context;
    public List items;

    /**
     * This is a non-static inner class, so each holder keeps a reference to its adapter.
     */
    public class VipViewHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public TextView title;

        public VipViewHolder(View view) {
            super(view);
            this.icon = (ImageView) view.findViewById(R$id.q);
            this.title = (TextView) view.findViewById(R$id.y0);
        }
    }

    public VipHorAdapter(Context context, List list) {
        this.context = context;
        this.items = list;
    }

    public VipViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new VipViewHolder(LayoutInflater.from(this.context).inflate(R$layout.R, null, false));
    }

    public void onBindViewHolder(VipViewHolder vipViewHolder, int i) {
        // Every entry must be a VipItem, and getIcon is used as a drawable resource id.
        VipItem vipItem = (VipItem) this.items.get(i);
        vipViewHolder.title.setText(vipItem.getTitle());
        vipViewHolder.icon.setImageResource(vipItem.getIcon());
    }

    public int getItemCount() {
        return this.items == null ? 0 : this.items.size();
    }
}
