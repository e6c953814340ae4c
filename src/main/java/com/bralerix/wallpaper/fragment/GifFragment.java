/*
 * Builds the GIF page in the same way as the still-emoji page: 143 URLs from the getHost host,
 * shown four per row, each tap opening EmojiActivity with type 1 and the tapped URL.
 */
package com.bralerix.wallpaper.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bralerix.wallpaper.R;
import com.bralerix.wallpaper.WallPagerApplication;
import com.bralerix.wallpaper.activity.EmojiActivity;
import com.bralerix.wallpaper.adapter.GifAdapter;
import com.bralerix.wallpaper.base.BaseFragment;
import com.bralerix.wallpaper.util.SpaceItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class GifFragment extends BaseFragment{

    public List gifPaths;
    public GifAdapter gifAdapter;
    public RecyclerView gifList;

    public final void initView(View v) {

        // Uses the same view id, W, as the still-image page, found inside this fragment's own
        // layout, E.
        gifList = (RecyclerView)v.findViewById(R.id.W) ;
        GridLayoutManager layoutManager = new GridLayoutManager(context, 4);
        gifList.setLayoutManager(layoutManager);
        gifList.addItemDecoration(new SpaceItemDecoration(10));

        gifPaths = new ArrayList();

        // i runs from 1 to 143 because the bound is exclusive. List position matches grid
        // position.
        for (int i = 1; i < 144; i++){
            String gifPath = WallPagerApplication.getHost(context) + "/wp-content/uploads/2025/01/emoji_g-_"+i+"_.gif";
            gifPaths.add(gifPath);
        }


        gifAdapter = new GifAdapter(context, gifPaths);
        gifAdapter.setOnItemClickListener(new GifAdapter.GifItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                Intent intent=new Intent(context, EmojiActivity.class);
                intent.putExtra("type",1);
                // The cast is needed because gifPaths is a raw List.
                intent.putExtra("path",(String)gifPaths.get(position));
                startActivity(intent);
            }
        });
        gifList.setAdapter(gifAdapter);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.E, container, false);
        initView(v);

        return v;
    }



}
