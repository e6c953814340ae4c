/*
 * Fills grid rows from layout J, the same layout EmojiAdapter uses, with images from a list of URL
 * strings loaded by Fresco SimpleDraweeViews, and passes row taps to an OnItemClickListener. The
 * caller's list reference is kept, and tap positions index it.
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

import com.facebook.drawee.view.SimpleDraweeView;
import com.bralerix.wallpaper.R;

import java.util.List;

public class MovisAdapter extends RecyclerView.Adapter<MovisAdapter.ViewHolder> {

    public LayoutInflater inflater;
    public List urls;
    public Context context;
    public MovisAdapter(Context context, List urls) {
        this.context = context;
        this.urls = urls;
        inflater = LayoutInflater.from(context);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.J, parent,false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // A non-String element makes this cast throw.
        holder.imageView.setImageURI((String) urls.get(position));
        // The click handler is set only when a listener is present at bind time, so the listener
        // must be registered before rows are bound.
        if (listener != null){
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The current layout position is read on each tap; the listener gets it along
                    // with itemLayout rather than the tapped view.
                    int position = holder.getLayoutPosition();
                    listener.onItemClick(holder.itemLayout, position);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return urls.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public SimpleDraweeView imageView;
        public TextView titleView;
        public RelativeLayout itemLayout;
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.m);
            itemLayout = itemView.findViewById(R.id.s);
            titleView = itemView.findViewById(R.id.s0);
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
