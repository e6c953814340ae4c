/*
 * Vertical layout that adds pull-to-refresh and load-more around the RecyclerView it is inflated
 * with. The header sits above the list at zero height and grows with the finger. The footer below
 * it is shown while loading. Two flags, refreshing and loadingMore, block each other and any new
 * gesture until the owner calls endRefreshing or endLoadingMore. setRefreshViewHolder must be
 * called before a pull can start.
 */
package com.bralerix.wallpaper.widget.refresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import refresh.RefreshViewHolder;

/**
 * Wraps one RecyclerView (declared in XML). Pulling the list down at its top shows the header
 * and, released far enough, refreshes; scrolling to the end shows the footer and loads more.
 */
public class BGARefreshLayout extends LinearLayout {

    private RefreshDelegate delegate;
    private RefreshViewHolder viewHolder;
    private View headerView;
    private View footerView;
    private RecyclerView recyclerView;
    private final int touchSlop;
    private final int refreshHeight;
    private float downY;
    private boolean refreshing;
    private boolean loadingMore;

    public BGARefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Both the release threshold and the height at which the header is held: 60dp, e.g. 180px
        // at density 3.
        refreshHeight = (int) (60 * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Child 0 is the list only because setRefreshViewHolder adds the header later. The XML
        // must therefore have the RecyclerView as its first child.
        recyclerView = (RecyclerView) getChildAt(0);
        // The list takes whatever room the header and footer leave
        LayoutParams lp = (LayoutParams) recyclerView.getLayoutParams();
        lp.height = 0;
        lp.weight = 1;
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                // May fire on every scroll event at the end. beginLoadingMore's guards keep this
                // to one load at a time.
                if (!rv.canScrollVertically(1)) {
                    beginLoadingMore();
                }
            }
        });
    }

    public void setDelegate(RefreshDelegate delegate) {
        this.delegate = delegate;
    }

    public void setRefreshViewHolder(RefreshViewHolder holder) {
        viewHolder = holder;
        headerView = holder.getHeaderView();
        // Inserted at index 0, above the list, with zero height, so it stays hidden until a pull
        // sizes it.
        addView(headerView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
        footerView = holder.getFooterView();
        if (footerView != null) {
            footerView.setVisibility(GONE);
            addView(footerView);
        }
    }

    public void endRefreshing() {
        refreshing = false;
        setHeaderHeight(0);
        if (viewHolder != null) {
            viewHolder.changeToPullDown();
        }
    }

    public void endLoadingMore() {
        loadingMore = false;
        if (footerView != null) {
            footerView.setVisibility(GONE);
        }
    }

    // A pull may start: the list is at its top and nothing is running
    private boolean canPull() {
        // viewHolder is set together with headerView, so a true result also means viewHolder is
        // non-null where onTouchEvent uses it.
        return headerView != null && !refreshing && !loadingMore && !recyclerView.canScrollVertically(-1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && ev.getY() - downY > touchSlop && canPull()) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Measured from the original down point, so the distance already travelled within the slop
        // counts toward the pull.
        int pulled = (int) Math.max(0, ev.getY() - downY);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return true;
            case MotionEvent.ACTION_MOVE:
                if (canPull()) {
                    setHeaderHeight(pulled);
                    // Example at density 3: 150px pulled shows the pull-down state, and 200px
                    // shows the release state.
                    if (pulled >= refreshHeight) {
                        viewHolder.changeToRelease();
                    } else {
                        viewHolder.changeToPullDown();
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (canPull()) {
                    if (pulled >= refreshHeight) {
                        beginRefreshing();
                    } else {
                        // Released short of the threshold, so the header collapses without a
                        // refresh.
                        setHeaderHeight(0);
                    }
                }
                return true;
        }
        return super.onTouchEvent(ev);
    }

    private void beginRefreshing() {
        refreshing = true;
        // The header is held open at the threshold height until endRefreshing collapses it.
        setHeaderHeight(refreshHeight);
        viewHolder.changeToRefreshing();
        if (delegate != null) {
            delegate.onRefresh(this);
        }
    }

    private void beginLoadingMore() {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // A missing or empty adapter never triggers a load, and neither does reaching the end
        // while a refresh or another load is running.
        if (delegate == null || footerView == null || loadingMore || refreshing
                || adapter == null || adapter.getItemCount() == 0) {
            return;
        }
        loadingMore = true;
        footerView.setVisibility(VISIBLE);
        delegate.onLoadMore(this);
    }

    private void setHeaderHeight(int height) {
        if (headerView != null) {
            headerView.getLayoutParams().height = height;
            // Changing the height in place has no effect until a new layout pass runs.
            headerView.requestLayout();
        }
    }

    public interface RefreshDelegate {
        void onRefresh(BGARefreshLayout layout);

        boolean onLoadMore(BGARefreshLayout layout);
    }
}
