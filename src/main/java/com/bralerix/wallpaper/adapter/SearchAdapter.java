/*
 * Turns a list of keyword strings into clickable chips. Each row view is a TextView styled
 * entirely in code, so no layout file is needed, and the holder just casts it back. Clicks report
 * the row's position to an optional listener, and the caller looks the keyword up in its own list.
 */
package com.bralerix.wallpaper.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Keyword chips: a rounded grey TextView per keyword, built in code.
 */
public class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.ViewHolder> {

    /**
     * Held by reference, not copied, so after changing the list the caller must notify the
     * adapter.
     */
    public List<String> keywords;
    public Context context;
    public SearchAdapter(Context context, List<String> keywords) {
        this.context = context;
        this.keywords = keywords;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // dp sizes become pixels here: at density 2, the 12dp/4dp padding is 24px/8px and the 14dp
        // corner radius is 28px.
        float density = context.getResources().getDisplayMetrics().density;
        TextView textView = new TextView(context);
        textView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        textView.setGravity(Gravity.CENTER);
        textView.setPadding((int) (12 * density), (int) (4 * density), (int) (12 * density), (int) (4 * density));
        textView.setTextSize(14);
        textView.setTextColor(Color.parseColor("#333333"));
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.parseColor("#EEEEEE"));
        background.setCornerRadius(14 * density);
        textView.setBackground(background);
        return new ViewHolder(textView);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.textView.setText(keywords.get(position));
        // The listener is read at bind time, so a listener set after rows are bound reaches them
        // only once they rebind.
        if (listener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // getLayoutPosition is read at click time, so the index matches where the row
                    // sits now rather than where it was first bound.
                    listener.onKeywordClick(holder.getLayoutPosition());
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return keywords.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView textView;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            textView = (TextView) itemView;
        }
    }

    public interface OnKeywordClickListener {
        void onKeywordClick(int position);
    }
    public OnKeywordClickListener listener;

    public void setListener(OnKeywordClickListener listener) {
        this.listener = listener;
    }
}
