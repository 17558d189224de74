/*
 * Supplies the grid cells for a user's skills, splitting a comma-separated string once in the
 * constructor and binding one entry per cell. When isInteger is set, each entry is read as a
 * category id and shown by its name from the application's category map; otherwise the entry text
 * is shown as is. Cells are recycled through a ViewHolder stored in each inflated view's tag.
 */
package com.ixvofen.askteacher.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixvofen.askteacher.CarMasterApplication;
import com.ixvofen.askteacher.R;
import com.ixvofen.askteacher.support.debug.AppLogger;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 *  FocusCategoryGridAdapter 的主要功能 ：
 *  画面擅长问题
 */
public class FocusCategoryGridAdapter extends BaseAdapter {

    private LayoutInflater inflater;

    private String skills;

    private String [] skillArray;

    /**
     * True means entries are category ids to be looked up by name; false means they are already
     * display text.
     */
    private boolean isInteger = true;

    private ImageLoader imageLoader;
    private DisplayImageOptions options;

    private class ViewHolder {
        private TextView text_view;
    }
    public FocusCategoryGridAdapter(Context context, String skills, boolean isInteger) {

        this.skills     = skills;
        this.isInteger  = isInteger;

        inflater = LayoutInflater.from(context);

        // A null or empty string leaves skillArray null, which getCount reports as zero cells, so
        // the grid shows nothing.
        if (skills != null && !TextUtils.isEmpty(skills)) {
            skillArray = skills.split(",");
        }

    }

    @Override
    public int getCount() {
        return skillArray == null ? 0 : skillArray.length;
    }

    @Override
    public Object getItem(int position) {
        return skillArray[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final String skill = skillArray[position];

        ViewHolder viewHolder;

        if (convertView == null) {
            viewHolder = new ViewHolder();

            convertView = inflater.inflate(R.layout.item_skill_grid, null);

            viewHolder.text_view = (TextView) convertView.findViewById(R.id.text_view);

            convertView.setTag(viewHolder);
        } else {

            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Views are recycled, so the label is cleared first; it stays empty when no name is found.
        AppLogger.i("skill : " + skill);
        viewHolder.text_view.setText("");

        // skill 为分类编号时显示对应分类名称
        if (isInteger) {

            try {
                // The skill is a category id; "2" shows the name of category 2. A skill that is not
                // a number, or not a known id, shows nothing.
                String skillName = CarMasterApplication.getInstance().getNest().get(Integer.parseInt(skill)).getName();
                if (!skillName.equals("")) {
                    viewHolder.text_view.setText(skillName);
                }
            } catch (NullPointerException | NumberFormatException e) {
                e.printStackTrace();
            }

        } else {
            // Plain entries show as written. An empty entry, such as the middle one in "a,,b",
            // leaves the cleared cell blank.
            if (!skill.equals("")) {
                viewHolder.text_view.setText(skill);
            }
        }


        return convertView;
    }
}
