/*
 * Shows video thumbnails in a RecyclerView: each String in items is a URI for a SimpleDraweeView,
 * paired with a duration label taken from the fixed durations array at the same index. A tap on a
 * row goes to a VideoClickListener with the row's container view and its current layout position.
 * setListener must run before rows bind, or those rows get no click handler.
 */
package com.bralerix.wallpaper.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.bralerix.wallpaper.R;

import java.util.List;

public class VideoListAdapter extends RecyclerView.Adapter<VideoListAdapter.ViewHolder> {
    public Context context;
    /**
     * Labels are matched to items by index only, so item n shows durations[n]. items must hold no
     * more entries than this array, and reordering items leaves the labels where they were.
     */
    public String[] durations = new String[]{"00:07", "00:09", "00:12", "00:06", "00:07", "00:07", "00:06", "00:07", "00:07", "00:05", "00:07", "00:06", "00:07", "00:07", "00:07", "00:07", "00:07", "00:08", "00:07", "00:07", "00:07", "00:07", "00:07", "00:07", "00:08", "00:08", "00:07", "00:07", "00:07", "00:07", "00:07", "00:03", "00:02", "00:02", "00:02", "00:02", "00:02", "00:02", "00:04", "00:02", "00:03", "00:03", "00:09", "00:07", "00:10", "00:07", "00:06", "00:08", "00:07", "00:06", "00:09", "00:09", "00:10", "00:06", "00:07", "00:07", "00:08", "00:11", "00:11", "00:12", "00:09", "00:11", "00:10", "00:10", "00:07", "00:10", "00:07", "00:07", "00:07", "00:07", "00:07", "00:08", "00:07", "00:13", "00:11", "00:08", "00:06", "00:05", "00:07", "00:05", "00:06", "00:09", "00:07", "00:10", "00:07", "00:06", "00:08", "00:07", "00:06", "00:06", "00:02", "00:06", "00:09", "00:07", "00:10", "00:07", "00:06", "00:08", "00:07", "00:06", "00:09", "00:09", "00:10", "00:06", "00:07", "00:07", "00:08", "00:11", "00:11", "00:12", "00:09", "00:11", "00:10", "00:10", "00:07", "00:10", "00:07", "00:07", "00:07", "00:07", "00:07", "00:08", "00:07", "00:13", "00:11", "00:08", "00:06", "00:05", "00:07", "00:05", "00:06", "00:09", "00:07", "00:10", "00:07", "00:06", "00:08", "00:07", "00:06", "00:06", "00:02", "00:06", "00:09", "00:07", "00:10", "00:07", "00:06", "00:08", "00:07", "00:06"};
    public List items;
    public LayoutInflater inflater;
    public VideoClickListener listener;

    /**
     * Holds the thumbnail, container and duration views of one row, so binding does not repeat the
     * findViewById lookups.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout container;
        public TextView duration;
        public SimpleDraweeView image;

        public ViewHolder(View itemView) {
            super(itemView);
            this.image = itemView.findViewById(R.id.m);
            this.container = itemView.findViewById(R.id.s);
            this.duration = itemView.findViewById(R.id.p0);
        }
    }

    public interface VideoClickListener {
        void onItemClick(View view, int position);
    }

    public VideoListAdapter(Context context, List items) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        this.context = context;
    }

    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new ViewHolder(this.inflater.inflate(R.layout.I, viewGroup, false));
    }

    /**
     * Both the image and the label are set on every bind because holders are recycled across
     * positions; for example, a holder reused for position 3 gets items.get(3) and durations[3].
     */
    public void onBindViewHolder(final ViewHolder viewHolder, final int position) {
        viewHolder.image.setImageURI((String) this.items.get(position));
        viewHolder.duration.setText(this.durations[position]);
        if (this.listener != null) {
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The container view is passed instead of the whole row, and the position is
                    // read at tap time, not at bind time.
                    VideoListAdapter.this.listener.onItemClick(viewHolder.container, viewHolder.getLayoutPosition());
                }
            });
        }
    }

    public int getItemCount() {
        // The count comes from items, not from durations, and items must be non-null.
        return this.items.size();
    }

    public void setListener(VideoClickListener listener) {
        this.listener = listener;
    }
}
