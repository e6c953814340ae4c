/*
 * Shows a fixed grid of fifteen wallpaper categories, three per row, each with a name and a mipmap
 * icon. Tapping one opens WallActivity with the category name as its title and the category's list
 * position as its type. The order of the add calls therefore decides which type each category
 * sends.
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
import com.bralerix.wallpaper.activity.WallActivity;
import com.bralerix.wallpaper.adapter.ClassAdapter;
import com.bralerix.wallpaper.base.BaseFragment;

import java.util.ArrayList;
import java.util.List;

import bean.CategoryItem;

public class ClassFragment extends BaseFragment{

    public RecyclerView categoryList;
    public ClassAdapter classAdapter;
    /**
     * This list is the adapter's data, and the click handler indexes into it.
     */
    public List<CategoryItem> categories;

    public final void initViews(View view){

        // A new list is built on each view creation, so the categories never pile up across
        // recreated views.
        categories = new ArrayList<>();
        categoryList = (RecyclerView)view.findViewById(R.id.b0);
        // Order matters: this entry at index 0 sends type 0, and inserting or moving any entry
        // shifts the type of every entry after it.
        categories.add(new CategoryItem("风景", R.mipmap.c));
        categories.add(new CategoryItem("美女", R.mipmap.B));
        categories.add(new CategoryItem("男星", R.mipmap.C));
        categories.add(new CategoryItem("卡通", R.mipmap.A));
        categories.add(new CategoryItem("建筑", R.mipmap.z));
        categories.add(new CategoryItem("创意文字", R.mipmap.G));
        categories.add(new CategoryItem("体育", R.mipmap.F));
        categories.add(new CategoryItem("萌宠", R.mipmap.b));
        categories.add(new CategoryItem("汽车", R.mipmap.E));
        categories.add(new CategoryItem("花儿", R.mipmap.d));
        categories.add(new CategoryItem("节日", R.mipmap.y));
        categories.add(new CategoryItem("系统", R.mipmap.H));
        categories.add(new CategoryItem("爱情", R.mipmap.a));
        categories.add(new CategoryItem("炫酷", R.mipmap.D));
        categories.add(new CategoryItem("游戏", R.mipmap.I));

        // Three columns, so the fifteen entries fill five complete rows.
        GridLayoutManager layoutManager = new GridLayoutManager(context, 3);
        categoryList.setLayoutManager(layoutManager);
        classAdapter = new ClassAdapter(context, categories);
        classAdapter.setOnItemClickListener(new ClassAdapter.ClassItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                Intent intent = new Intent(getActivity(), WallActivity.class);
                // position is used directly as an index here, so the adapter must show categories
                // in the same order, unfiltered.
                intent.putExtra("title", categories.get(position).getName());
                intent.putExtra("type",position);
                startActivity(intent);
            }
        });
        categoryList.setAdapter(classAdapter);
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.B, container, false);
        //屏幕适配
        adjustTitleBar(v, R.id.N0, 0);

        initViews(v);
        return v;
    }

}
