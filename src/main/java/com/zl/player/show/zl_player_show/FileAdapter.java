/*
 * Feeds the clip list: each row shows the clip's bare file name and a human-readable size. While
 * check boxes are switched on, each row also has a box whose state is read from and written to the
 * activity's selectedItems, keyed by row position. toggleShowCheckBox flips that mode and redraws
 * every row.
 */
package com.zl.player.show.zl_player_show;

import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.File;
import java.util.List;

/**
 * Rows of the clip list: file name and size, with a check box while isShowCheckBox is on; checked
 * rows are kept by position in the activity's selectedItems.
 */
public class FileAdapter extends BaseAdapter {
    private final PlayerShowActivity activity;
    private final List<FileData> data;
    public boolean isShowCheckBox = false;

    public FileAdapter(PlayerShowActivity activity, List<FileData> data) {
        this.activity = activity;
        this.data = data;
    }

    public void toggleShowCheckBox() {
        isShowCheckBox = !isShowCheckBox;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(activity).inflate(R.layout.item_file, parent, false);
        FileData file = data.get(position);
        ((TextView) view.findViewById(R.id.tv_name)).setText(new File(file.getName()).getName());
        ((TextView) view.findViewById(R.id.tv_size)).setText(Formatter.formatFileSize(activity, file.getSize()));
        CheckBox checkBox = view.findViewById(R.id.cb_select);
        // Detach the old listener first. A recycled view still carries the listener of the row it
        // showed before, and setChecked below would fire it and write that row's position into
        // selectedItems.
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(activity.selectedItems.get(position));
        checkBox.setVisibility(isShowCheckBox ? View.VISIBLE : View.GONE);
        // Selection is stored by position, not by file, so an entry stays with its position if the
        // list's contents shift. Unchecking removes the key rather than storing false.
        checkBox.setOnCheckedChangeListener((button, checked) -> {
            if (checked) {
                activity.selectedItems.put(position, true);
            } else {
                activity.selectedItems.delete(position);
            }
        });
        return view;
    }
}
