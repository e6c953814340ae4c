/*
 * Hosts two emoji pages, a still-image grid and a GIF grid, in a ViewPager and keeps a SwitchView
 * in step with it. Flipping the switch moves the pager to page 1 when checked and page 0
 * otherwise. Swiping the pager sets the switch to match. initFragments must run before
 * initViewPager, because the adapter is built from the fragments list.
 */
package com.bralerix.wallpaper.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.bralerix.wallpaper.R;
import com.bralerix.wallpaper.adapter.TabFragmentPagerAdapter;
import com.bralerix.wallpaper.base.BaseFragment;
import com.bralerix.wallpaper.widget.SwitchView;

import java.util.ArrayList;
import java.util.List;

public class EmojiFragment extends BaseFragment {

    public ViewPager viewPager;
    /**
     * A raw list holding page 0 (FightFragment) and page 1 (GifFragment) in that order. The switch
     * and the page listener both rely on these positions.
     */
    public List fragments;
    public TabFragmentPagerAdapter pagerAdapter;
    public FightFragment fightFragment;
    public GifFragment gifFragment;
    public SwitchView switchView;

    public final void initFragments() {
        fragments = new ArrayList<>();
        fightFragment = new FightFragment();
        gifFragment = new GifFragment();
        fragments.add(fightFragment);
        fragments.add(gifFragment);
    }

    public final void initViewPager(View v) {
        viewPager= (ViewPager)v.findViewById(R.id.X0);
        viewPager.setOnPageChangeListener(new MyPagerChangeListener());
        // The pages are this fragment's children, so they go with its view.
        pagerAdapter=new TabFragmentPagerAdapter(getChildFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);
        // Starts on the still-image page, which is the one the switch's unchecked state selects.
        viewPager.setCurrentItem(0);

        switchView = (SwitchView)v.findViewById(R.id.h0) ;
        switchView.setOnClickCheckedListener(new SwitchView.OnClickCheckedListener() {
            @Override
            public void onClickChecked(boolean checked) {
                if (checked){
                    viewPager.setCurrentItem(1);
                }else {
                    viewPager.setCurrentItem(0);
                }
            }
        });
    }

    /**
     * Only onPageSelected does any work: it mirrors the page onto the switch. With two pages, only
     * positions 0 and 1 arrive.
     */
    public class MyPagerChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            if (position == 0) {
                switchView.setChecked(false);
            }else if (position == 1) {
                switchView.setChecked(true);
            }

        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.C, container, false);
        //屏幕适配
        adjustTitleBar(v, R.id.N0, 0);
        // Builds the page list first, because initViewPager hands it to the adapter.
        initFragments();
        initViewPager(v);
        return v;
    }

}
