package com.bralerix.wallpaper.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

/**
 * One page per fragment of the list. Only the current page is resumed; the pager still keeps
 * its neighbours (and their views) created.
 */
public class TabFragmentPagerAdapter extends FragmentPagerAdapter {

    public List fragments;

    public TabFragmentPagerAdapter(FragmentManager fm, List fragments) {
        // Only the page in view is resumed. Its neighbours are created but held at STARTED.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.fragments = fragments;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // The list is raw, so every element must be a Fragment or this cast throws.
        return (Fragment) fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
