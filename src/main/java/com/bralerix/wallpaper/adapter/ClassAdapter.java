/*
 * Binds CategoryItem objects to grid rows that show an icon resource and a name, and passes row
 * taps to a ClassItemClickListener. The constructor keeps the caller's list reference, so changes
 * to that list show only after the caller notifies the adapter.
 */
package com.bralerix.wallpaper.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bralerix.wallpaper.R;

import java.util.List;

import bean.CategoryItem;

public class ClassAdapter extends RecyclerView.Adapter<ClassAdapter.ViewHolder> {

    public LayoutInflater inflater;
    /**
     * Every element must be a CategoryItem, because onBindViewHolder casts each one.
     */
    public List items;
    public Context context;
    public ClassAdapter(Context context, List items) {
        inflater = LayoutInflater.from(context);
        this.items = items;
        this.context = context;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.H, parent,false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.imageView.setImageResource(((CategoryItem)items.get(position)).getIconRes());
        holder.titleView.setText(((CategoryItem)items.get(position)).getName());
        // A tap handler is attached only if a listener is already set at bind time; rows bound
        // before that get one only when they are bound again.
        if (listener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read when the row is tapped, not when it was bound, so it
                    // reflects later moves. The view passed on is itemLayout, not the tapped
                    // itemView.
                    int position = holder.getLayoutPosition();
                    listener.onItemClick(holder.itemLayout, position);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;
        public TextView titleView;

        public RelativeLayout itemLayout;
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.m);
            itemLayout = itemView.findViewById(R.id.s);
            titleView = itemView.findViewById(R.id.j0);
        }
    }

    public interface ClassItemClickListener {
        void onItemClick(View view, int position);
    }
    public ClassItemClickListener listener;
    public void setOnItemClickListener(ClassItemClickListener listener) {
        this.listener = listener;
    }
}
