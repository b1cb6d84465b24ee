/*
 * Backs a list view with a list of News, one row per item showing the item's title in the
 * platform's single-line text row. The adapter keeps the caller's list itself, not a copy, so it
 * reads whatever that list holds when asked.
 */
package com.bririlin.bibicargo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bririlin.bibicargo.model.News;

import java.util.ArrayList;

/**
 * Shows each news item's title.
 */
public class NewsAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<News> newsList;

    public NewsAdapter(Context context, ArrayList<News> newsList) {
        this.context = context;
        this.newsList = newsList;
    }

    @Override
    public int getCount() {
        return newsList.size();
    }

    @Override
    public Object getItem(int position) {
        return newsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids run from 0 to getCount() - 1 and do not follow an
        // item when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is, because every row is the same single TextView layout;
        // only its text is set below.
        TextView view = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false));
        view.setText(newsList.get(position).getTitle());
        return view;
    }
}
