/*
 * Backs a list of storage entries, keeping ids and labels in two parallel lists indexed by
 * position, and renders each label as a simple one-line text row.
 */
package com.pa.common_base.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class StorageAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final List<Integer> ids = new ArrayList<>();
    private final List<String> labels = new ArrayList<>();

    public StorageAdapter(Context context) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void add(int id, String label) {
        // A duplicate id is ignored and its first label kept, so both lists stay the same length.
        // Listeners are notified even when nothing was added.
        if (!ids.contains(id)) {
            ids.add(id);
            labels.add(label);
        }

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return ids.size();
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public String getItem(int i) {
        return labels.get(i);
    }

    /**
     * Returns the id stored at position i. For example, after add(5, "A") and add(9, "B"),
     * getItemHandle(1) is 9.
     */
    public int getItemHandle(int i) {
        return ids.get(i);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        TextView textView = (TextView) view;
        if (textView == null) {
            textView = (TextView) inflater.inflate(android.R.layout.simple_list_item_1, viewGroup, false);
        }

        textView.setText(labels.get(i));
        return textView;
    }
}
