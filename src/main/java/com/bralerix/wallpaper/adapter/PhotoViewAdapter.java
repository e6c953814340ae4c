/*
 * Feeds a ViewPager with one full ImageView page per entry of photos, each entry cast to String
 * and loaded by Glide. Taps and long presses on a page go to the registered PhotoActionListener
 * with that page's index. setPhotos swaps the list, and because getItemPosition reports every page
 * as gone, the pager then rebuilds all pages.
 */
package com.bralerix.wallpaper.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;

import java.util.List;

public class PhotoViewAdapter extends PagerAdapter {
    public List photos;
    public Context context;
    public PhotoActionListener listener;

    public interface PhotoActionListener {
        void onItemLongClick(int position);
        void onItemClick(int position);
    }

    public PhotoViewAdapter(List list, Context context) {
        this.photos = list;
        this.context = context;
    }

    public void setPhotos(List list) {
        this.photos = list;
        this.notifyDataSetChanged();
    }

    /**
     * Returning POSITION_NONE for every page makes ViewPager destroy and re-instantiate all pages
     * on notifyDataSetChanged, so a list passed to setPhotos is redrawn instead of left stale.
     */
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    public int getCount() {
        if (this.photos == null) {
            return 0;
        }
        return this.photos.size();
    }

    public void setListener(PhotoActionListener listener) {
        this.listener = listener;
    }

    public Object instantiateItem(ViewGroup container, int position) {
        ImageView view = new ImageView(this.context);
        container.addView(view);
        Glide.with(this.context).load((String) this.photos.get(position)).into(view);
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PhotoViewAdapter.this.listener.onItemClick(position);
            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                PhotoViewAdapter.this.listener.onItemLongClick(position);
                return true;
            }
        });
        return view;
    }

    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /**
     * instantiateItem returns the ImageView itself as the page key, so an identity comparison is
     * enough here.
     */
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
