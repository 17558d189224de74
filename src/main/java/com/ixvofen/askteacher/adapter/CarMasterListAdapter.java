/*
 * Binds a list of UserEntity items to an AdapterView so that each row shows a round avatar and a
 * nickname. The constructor builds one set of image options, and every row reuses it. getView
 * inflates item_car_master only when no view is offered for recycling, keeps the two child views
 * in a ViewHolder stored as the view's tag, and then fills them from the item at that position.
 * Avatars load asynchronously from a server path built from the user's avatar id. Rows with no
 * avatar id get the default drawable straight away.
 */
package com.ixvofen.askteacher.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixvofen.askteacher.R;
import com.ixvofen.askteacher.entity.UserEntity;
import com.ixvofen.askteacher.libs.view.CircleImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.util.List;

/**
 * 首页底部横向列表的车师傅：头像和昵称
 */
public class CarMasterListAdapter extends BaseAdapter {

    /**
     * The caller's list is stored as given, not copied, so changes the caller makes to it show up
     * after the next refresh.
     */
    private List<UserEntity> carMasterList;
    private LayoutInflater inflater;
    private ImageLoader imageLoader;
    private DisplayImageOptions options;

    private class ViewHolder {
        private CircleImageView avatar;
        private TextView nickname;
    }

    public CarMasterListAdapter(Context context, List<UserEntity> carMasterList) {
        this.carMasterList = carMasterList;
        this.inflater = LayoutInflater.from(context);
        this.imageLoader = ImageLoader.getInstance();
        // The avatar drawable is shown while loading, for an empty URI and on failure, so a row
        // never stays blank. Bitmaps are cached both in memory and on disk.
        this.options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.avatar)
                .showImageForEmptyUri(R.drawable.avatar)
                .showImageOnFail(R.drawable.avatar)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new SimpleBitmapDisplayer())
                .build();
    }

    @Override
    public int getCount() {
        // A null list yields zero rows, so the view shows nothing instead of throwing.
        return carMasterList == null ? 0 : carMasterList.size();
    }

    @Override
    public Object getItem(int position) {
        return carMasterList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is just the position; items carry no stable id here.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder viewHolder;
        if (view == null) {
            viewHolder = new ViewHolder();
            // Passing the parent with attachToRoot false keeps the layout params of
            // item_car_master, and leaves adding the row to the AdapterView.
            view = inflater.inflate(R.layout.item_car_master, parent, false);
            viewHolder.avatar = (CircleImageView) view.findViewById(R.id.avatar);
            viewHolder.nickname = (TextView) view.findViewById(R.id.nickname);
            // The holder is stored as the tag so that a recycled view skips findViewById on later
            // binds.
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        // Every field is set on every bind, because a recycled view still holds the previous row's
        // nickname and image.
        UserEntity carMaster = carMasterList.get(position);
        viewHolder.nickname.setText(carMaster.getNickname());
        if (!TextUtils.isEmpty(carMaster.getAvatar())) {
            // The avatar id goes between the fixed image path and a trailing size segment of 100.
            imageLoader.displayImage("http://askedu.api.askteacher.example/media/show_image/"
                    + carMaster.getAvatar() + "/100", viewHolder.avatar, options);
        } else {
            // A recycled view may still have a pending load for another user's avatar. Cancelling
            // it keeps that image from landing after the default is set.
            imageLoader.cancelDisplayTask(viewHolder.avatar);
            viewHolder.avatar.setImageResource(R.drawable.avatar);
        }
        return view;
    }
}
