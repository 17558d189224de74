/*
 * Multi-select list of question categories whose checked state lives in one static map keyed by
 * category id. The map is shared by every instance and exposed through getIsSelected, so code
 * outside can flip entries and then refresh the list. The constructor rebuilds the map from a
 * comma-separated id string. getView reads the map for each checkbox, and getCheckedString and
 * getCheckedNameString walk typeList in order and join the entries that are checked. Because the
 * map is static, a newer adapter's categories replace those of an older one that is still on
 * screen.
 */
package com.ixvofen.askteacher.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ixvofen.askteacher.R;
import com.ixvofen.askteacher.entity.QuestionType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * FocusCategoryListAdapter 的主要功能 ：
 * 问题分类多选列表，选中状态按分类编号保存在静态 Map 中
 */
public class FocusCategoryListAdapter extends BaseAdapter {

    /**
     * Keys are category ids and true means checked; an id missing from the map counts as unchecked
     * (see isChecked).
     */
    private static Map<Integer, Boolean> isSelected = new HashMap<Integer, Boolean>();

    private List<QuestionType> typeList;
    private LayoutInflater inflater;

    public static class ViewHolder {
        public TextView tv_name;
        public CheckBox cb;
    }

    /**
     * checkedIds is a comma-separated list of category ids, e.g. "1,3"; each new adapter resets
     * the shared selection to it.
     */
    public FocusCategoryListAdapter(Context context, List<QuestionType> typeList, String checkedIds) {
        this.typeList = typeList;
        this.inflater = LayoutInflater.from(context);

        Set<String> checked = new HashSet<String>();
        if (!TextUtils.isEmpty(checkedIds)) {
            // Trimming lets "1, 3" match as well as "1,3". Ids that are not in typeList are
            // dropped, because only typeList ids are put into the map.
            for (String id : checkedIds.split(",")) {
                checked.add(id.trim());
            }
        }
        // Clearing first removes ids left over from an earlier list, so the map holds only the
        // current categories.
        isSelected.clear();
        if (typeList != null) {
            for (QuestionType type : typeList) {
                // Ids are compared as strings, so "01" would not match id 1. For example, "1,3"
                // with ids 1, 2 and 3 gives {1:true, 2:false, 3:true}.
                isSelected.put(type.getId(), checked.contains(String.valueOf(type.getId())));
            }
        }
    }

    /**
     * Returns the live map, not a copy; writes through it change what getView and the getChecked
     * methods see after the next refresh.
     */
    public static Map<Integer, Boolean> getIsSelected() {
        return isSelected;
    }

    /**
     * Ids of the checked categories in list order, comma-joined ("" when none).
     */
    public String getCheckedString() {
        StringBuilder sb = new StringBuilder();
        // With the map {1:true, 2:false, 3:true} this loop yields "1,3", ordered by typeList and
        // not by the order of the input string.
        for (QuestionType type : typeList) {
            if (isChecked(type)) {
                // A comma goes in only before the second and later ids, so the result has no
                // leading or trailing comma.
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(type.getId());
            }
        }
        return sb.toString();
    }

    /**
     * Names of the checked categories in list order, comma-joined ("" when none).
     */
    public String getCheckedNameString() {
        StringBuilder sb = new StringBuilder();
        // The same walk as getCheckedString, so ids and names come out in matching order; {1,3}
        // gives the names of categories 1 and 3, joined by commas.
        for (QuestionType type : typeList) {
            if (isChecked(type)) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(type.getName());
            }
        }
        return sb.toString();
    }

    private boolean isChecked(QuestionType type) {
        // get returns null for an id that was never put in, which can happen after a later adapter
        // has rebuilt the map; null is treated as unchecked.
        Boolean checked = isSelected.get(type.getId());
        return checked != null && checked;
    }

    @Override
    public int getCount() {
        return typeList == null ? 0 : typeList.size();
    }

    @Override
    public Object getItem(int position) {
        return typeList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_focus_category, null);
            viewHolder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
            viewHolder.cb = (CheckBox) convertView.findViewById(R.id.cb);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        QuestionType type = typeList.get(position);
        viewHolder.tv_name.setText(type.getName());
        // The checkbox is set on every bind, so a recycled row never keeps the previous row's
        // check.
        viewHolder.cb.setChecked(isChecked(type));
        return convertView;
    }
}
