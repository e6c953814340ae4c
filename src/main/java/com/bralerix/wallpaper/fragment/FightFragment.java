/*
 * Builds a four-column grid of still emoji images whose URLs come from the host returned by
 * WallPagerApplication.getHost plus five numbered file series. Tapping a cell opens EmojiActivity
 * with type 0 and that cell's URL.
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
import com.bralerix.wallpaper.adapter.EmojiAdapter;
import com.bralerix.wallpaper.base.BaseFragment;
import com.bralerix.wallpaper.util.SpaceItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class FightFragment extends BaseFragment{

    /**
     * A raw list of URL strings in insertion order. Grid position equals list position, so the
     * click handler can index it directly.
     */
    public List emojiPaths;
    public EmojiAdapter emojiAdapter;
    public RecyclerView emojiList;

    public final void initView(View v) {

        emojiList = (RecyclerView)v.findViewById(R.id.W) ;
        GridLayoutManager layoutManager = new GridLayoutManager(context, 4);
        emojiList.setLayoutManager(layoutManager);
        // Adds spacing between cells with a value of 10, in whatever unit SpaceItemDecoration
        // uses.
        emojiList.addItemDecoration(new SpaceItemDecoration(10));

        emojiPaths = new ArrayList();

        // Upper bounds are exclusive, so this loop adds files 1 to 80. The five loops add 80, 181,
        // 81, 92 and 237 entries, 671 in all, and each series follows the last in the grid.
        for (int i= 1; i < 81; i++){
            // Each URL is the host, a fixed path, and i inserted between the series prefix and the
            // extension.
            String emojiPath = WallPagerApplication.getHost(context) + "/wp-content/uploads/2025/01/emoji_d-_"+i+"_.jpeg";
            emojiPaths.add(emojiPath);
        }

        // This series and the last one end in .jpg while the others use .jpeg, so the extension
        // must match each series separately.
        for (int i= 1; i < 182; i++){
            String emojiPath = WallPagerApplication.getHost(context) + "/wp-content/uploads/2025/01/emoji_gx-_"+i+"_.jpg";
            emojiPaths.add(emojiPath);
        }

        for (int i= 1; i < 82; i++){
            String emojiPath = WallPagerApplication.getHost(context) + "/wp-content/uploads/2025/01/emoji_l-_"+i+"_.jpeg";
            emojiPaths.add(emojiPath);
        }

        for (int i= 1; i < 93; i++){
            String emojiPath = WallPagerApplication.getHost(context) + "/wp-content/uploads/2025/01/emoji_z-_"+i+"_.jpeg";
            emojiPaths.add(emojiPath);
        }

        for (int i= 1; i < 238; i++){
            String emojiPath = WallPagerApplication.getHost(context) + "/wp-content/uploads/2025/01/emoji_xn-_"+i+"_.jpg";
            emojiPaths.add(emojiPath);
        }

        emojiAdapter = new EmojiAdapter(context, emojiPaths);
        emojiAdapter.setOnItemClickListener(new EmojiAdapter.EmojiItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                Intent intent=new Intent(context, EmojiActivity.class);
                // Type 0 here and type 1 in the GIF grid let EmojiActivity tell the two sources
                // apart.
                intent.putExtra("type",0);
                intent.putExtra("path",(String)emojiPaths.get(position));
                startActivity(intent);
            }
        });
        emojiList.setAdapter(emojiAdapter);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.D, container, false);

        initView(v);

        return v;
    }



}
