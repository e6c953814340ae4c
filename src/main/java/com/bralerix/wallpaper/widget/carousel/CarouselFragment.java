/*
 * Fragment that builds its own view in code: a FrameLayout clipped to a rounded outline, holding a
 * ViewPager. setData may arrive before or after the view exists. showData is called from both
 * places and does nothing until the pager and a non-empty list are both present. Clicks report the
 * raw pager position.
 */
package com.bralerix.wallpaper.widget.carousel;

import android.graphics.Bitmap;
import android.graphics.Outline;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * A looping banner pager. images holds the last banner first and the first banner last, so
 * pages 1..n-2 are the real banners; settling on page 0 or n-1 jumps to its twin.
 */
public class CarouselFragment extends Fragment {

    public ViewPager viewPager;
    /**
     * In dp; the outline multiplies it by the density each time it is computed.
     */
    public float cornerRadius;
    public Object[] titles;
    public int placeholder;
    public List<Object> images = new ArrayList<>();
    public OnCarouselClickListener listener;
    public int scrollState;
    public Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout layout = new FrameLayout(inflater.getContext());
        // Rounded corners: clip the whole carousel to a rounded outline
        layout.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                float density = view.getResources().getDisplayMetrics().density;
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), cornerRadius * density);
            }
        });
        layout.setClipToOutline(true);
        viewPager = new ViewPager(inflater.getContext());
        // Reset here so that a scroll state left over from a destroyed view cannot block fixLoop.
        scrollState = ViewPager.SCROLL_STATE_IDLE;
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // A jump without animation never settles, so check once it is done
                handler.post(() -> fixLoop());
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                scrollState = state;
                fixLoop();
            }
        });
        layout.addView(viewPager, new FrameLayout.LayoutParams(-1, -1));
        showData();
        return layout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops any pending fixLoop. The null pager then makes later fixLoop or showData calls
        // return early.
        handler.removeCallbacksAndMessages(null);
        viewPager = null;
    }

    // Moves from an edge copy to the real banner it repeats
    private void fixLoop() {
        int last = images.size() - 1;
        // Size two or less means no edge copies, so there is nothing to jump. Example with banners
        // A,B,C: images is [C,A,B,C,A] and last is 4. Settling on 0 jumps to 3 (the real C), and
        // settling on 4 jumps to 1 (the real A). The jump is unanimated, so the swap goes unseen.
        if (viewPager == null || scrollState != ViewPager.SCROLL_STATE_IDLE || last < 2) {
            return;
        }
        if (viewPager.getCurrentItem() == 0) {
            viewPager.setCurrentItem(last - 1, false);
        } else if (viewPager.getCurrentItem() == last) {
            viewPager.setCurrentItem(1, false);
        }
    }

    private void showData() {
        if (viewPager == null || images.isEmpty()) {
            return;
        }
        viewPager.setAdapter(new BannerAdapter());
        // Starts on page 1, the first real banner, when edge copies can exist; with one or two
        // items it stays on 0.
        viewPager.setCurrentItem(images.size() > 2 ? 1 : 0, false);
    }

    public void setCornerRadius(float radius) {
        cornerRadius = radius;
        if (getView() != null) {
            // The outline is cached, so it must be recomputed for the new radius to show.
            getView().invalidateOutline();
        }
    }

    public void setData(Object[] titles, int placeholder, List<Object> images) {
        this.titles = titles;
        this.placeholder = placeholder;
        // The list is kept as given. A fresh adapter is set each time, so the pager rebuilds all
        // its pages.
        this.images = images;
        showData();
    }

    public void setOnCarouselClickListener(OnCarouselClickListener listener) {
        this.listener = listener;
    }

    public interface OnCarouselClickListener {
        void onCarouselClick(int position);
    }

    private class BannerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // instantiateItem returns the ImageView itself as the page key, so identity is the
            // match.
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            ImageView imageView = new ImageView(container.getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Object image = images.get(position);
            if (image instanceof Bitmap) {
                imageView.setImageBitmap((Bitmap) image);
            } else {
                // Any item that is not a Bitmap shows the placeholder resource instead.
                imageView.setImageResource(placeholder);
            }
            imageView.setOnClickListener(v -> {
                if (listener != null) {
                    // position is the pager index, so the first real banner reports 1 and the edge
                    // copies report 0 or size-1. The listener is read at click time.
                    listener.onCarouselClick(position);
                }
            });
            container.addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }
    }
}
