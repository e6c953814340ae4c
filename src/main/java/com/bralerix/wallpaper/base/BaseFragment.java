/*
 * Base fragment that stores its host activity as both activity and context in onCreate, and that
 * sizes a title bar to the status bar height.
 */
package com.bralerix.wallpaper.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ui.StatusBarUtil;

public class BaseFragment extends Fragment {
    public Activity activity;
    public Context context;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = getActivity();
        this.activity = getActivity();
    }

    /**
     * This depends on activity and context from onCreate, so it must be called from onCreateView
     * or later. tvResId is looked up inside containerView.
     */
    public void adjustTitleBar(View containerView, int tvResId, int paddingResId) {
        StatusBarUtil.setStatusBar(this.activity, paddingResId);
        TextView titleBar = containerView.findViewById(tvResId);
        ViewGroup.LayoutParams lp = titleBar.getLayoutParams();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = StatusBarUtil.getStatusBarHeight(this.context);
        titleBar.setLayoutParams(lp);
    }
}
