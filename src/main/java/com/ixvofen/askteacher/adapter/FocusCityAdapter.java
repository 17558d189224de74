/*
 * City list with checkboxes, where the ListView itself, in multiple-choice mode, holds which rows
 * are checked and the adapter only mirrors that state. The constructor parses the initial codes
 * into a set. registerDataSetObserver, which runs when ListView.setAdapter registers its observer,
 * marks the matching rows checked once. getView then reads isItemChecked for each row. The
 * ListView passed in has to be the one that receives this adapter.
 */
package com.ixvofen.askteacher.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvofen.askteacher.R;
import com.ixvofen.askteacher.entity.GDCityEntiry;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * FocusCityAdapter 的主要功能 ：
 * 关注城市列表，选中状态保存在 ListView（多选模式）中
 */
public class FocusCityAdapter extends BaseAdapter {

    private List<GDCityEntiry> cityList;
    /**
     * Used both to apply the initial checks and to read each row's state during binding.
     */
    private ListView listView;
    private LayoutInflater inflater;

    /**
     * Codes that start checked; they are applied once the ListView has taken this adapter.
     */
    private Set<String> checkedCodes = new HashSet<String>();
    /**
     * Set on the first registration so that later observer registrations do not re-check rows the
     * user has since unchecked.
     */
    private boolean isInitialCheckApplied = false;

    private class ViewHolder {
        private TextView tv_city_name;
        private CheckBox cb;
    }

    /**
     * checkedCodes is a comma-separated list of city codes, e.g. "020,0755"; null or empty checks
     * nothing.
     */
    public FocusCityAdapter(Context context, List<GDCityEntiry> cityList, String checkedCodes, ListView listView) {
        this.cityList = cityList;
        this.listView = listView;
        this.inflater = LayoutInflater.from(context);
        if (!TextUtils.isEmpty(checkedCodes)) {
            for (String code : checkedCodes.split(",")) {
                // Skips blank entries, as in "020,,0755" or a trailing comma.
                if (code.trim().length() > 0) {
                    this.checkedCodes.add(code.trim());
                }
            }
        }
    }

    /**
     * ListView.setAdapter clears the list's choices before it registers its observer, so the
     * codes passed in are checked here, once.
     */
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        // The observer is registered first, and only then are the initial checks applied through
        // the ListView.
        super.registerDataSetObserver(observer);
        if (!isInitialCheckApplied) {
            isInitialCheckApplied = true;
            for (int i = 0; i < getCount(); i++) {
                // Matching is exact string equality, so "20" does not match "020". With codes
                // {"020"} and list codes ["010","020"], only position 1 is checked.
                if (checkedCodes.contains(cityList.get(i).getCode())) {
                    listView.setItemChecked(i, true);
                }
            }
        }
    }

    @Override
    public int getCount() {
        return cityList == null ? 0 : cityList.size();
    }

    @Override
    public Object getItem(int position) {
        return cityList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // ListView keeps checked state by position, so reordering cityList after setup would move
        // the checks to other cities.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_focus_city, null);
            viewHolder.tv_city_name = (TextView) convertView.findViewById(R.id.tv_city_name);
            viewHolder.cb = (CheckBox) convertView.findViewById(R.id.cb);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The name comes from the item at this position; the checkbox below is refreshed on every
        // bind, so recycled rows are correct.
        viewHolder.tv_city_name.setText(cityList.get(position).getName());
        // 选中状态以 ListView 为准
        viewHolder.cb.setChecked(listView.isItemChecked(position));
        return convertView;
    }
}
