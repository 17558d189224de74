/*
 * Renders the messages of one answer conversation as chat bubbles. Each message gets a right-hand
 * or left-hand row layout, and each sender's avatar comes from a user map keyed by user id. The
 * message text decides the body: a "<media" tag becomes a scaled image from the media service, an
 * "<img" tag becomes an image loaded from the URL it contains, and anything else is shown as plain
 * text. getItemViewType and getViewTypeCount keep recycled views matched to their layout. Tapping
 * an image opens GalleryAnimationActivity with that image's URL and its bounds on screen.
 */
package com.ixvofen.askteacher.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvofen.askteacher.CarMasterApplication;
import com.ixvofen.askteacher.R;
import com.ixvofen.askteacher.entity.ChatEntity;
import com.ixvofen.askteacher.entity.UserEntity;
import com.ixvofen.askteacher.gallery.GalleryAnimationActivity;
import com.ixvofen.askteacher.libs.AnimationRect;
import com.ixvofen.askteacher.libs.view.CircleImageView;
import com.ixvofen.askteacher.support.debug.AppLogger;
import com.ixvofen.askteacher.utils.StringUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * ReplyChatListAdapter 的主要功能 ：
 * 回答详细聊天适配器
 */
public class ReplyChatListAdapter extends BaseAdapter {

    /**
     * Rows of this type inflate item_chat_right.
     */
    private final static int TYPE_FROM = 0;

    /**
     * Rows of this type inflate item_chat_left.
     */
    private final static int TYPE_TO = 1;

    private Context context;
    private LayoutInflater inflater;
    private List<ChatEntity> chatList;
    private ImageLoader imageLoader;
    private DisplayImageOptions options;

    /**
     * Maps user id to sender. getView looks up each message's user_id here, and the presence of
     * key 0 switches getItemViewType to its other rule.
     */
    private Map<Integer, UserEntity> userMap;

    private class ViewHolder {

        private CircleImageView avatar;

        private TextView content;

        private ImageView img;

        private CircularProgressBar cpb;

    }

    public ReplyChatListAdapter(Context context, List<ChatEntity> chatList, Map<Integer, UserEntity> userMap) {

        this.context = context;
        this.userMap = userMap;
        this.chatList = chatList;
        this.inflater = LayoutInflater.from(context);

        initImageLoader();
    }

    private void initImageLoader() {
        imageLoader = ImageLoader.getInstance();

        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.avatar)
                .showImageForEmptyUri(R.drawable.avatar)
                .showImageOnFail(R.drawable.avatar)
                .resetViewBeforeLoading(false)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new SimpleBitmapDisplayer())
                .build();
    }

    @Override
    public int getItemViewType(int position) {

        // Falls back to TYPE_FROM when the chat list or the user map is null or empty.
        int type = TYPE_FROM;

        if (chatList != null && chatList.size() > 0 && userMap != null && userMap.size() > 0) {

            // 如果是 我回答的  我的Id
            if (userMap.containsKey(0)) {
                int currentAccountId = CarMasterApplication.getAccount().getId();
                // With key 0 present, messages from user id 0 use TYPE_TO and all other messages
                // use TYPE_FROM.
                type = chatList.get(position).getUser_id() == 0 ? TYPE_TO : TYPE_FROM;
            } else {
                // Otherwise the sender of the first message sets the side. For example, if
                // messages 0 and 2 come from user 12 and message 1 from user 30, rows 0 and 2 are
                // TYPE_FROM (right) and row 1 is TYPE_TO (left).
                int answerId = chatList.get(0).getUser_id();
                type = chatList.get(position).getUser_id() == answerId ? TYPE_FROM : TYPE_TO;
            }

        }

        return type;
    }

    @Override
    public int getViewTypeCount() {
        // Two layouts, one per type, so the list only hands back a convertView of the same type as
        // the row.
        return 2;
    }

    @Override
    public int getCount() {
        return chatList.size();
    }

    @Override
    public Object getItem(int position) {
        return chatList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final ChatEntity chatItem = chatList.get(position);
        // Can be null when the sender is not in the map; the avatar step below catches that case.
        final UserEntity user = userMap.get(chatItem.getUser_id());

        ViewHolder viewHolder;

        if (convertView == null) {

            viewHolder = new ViewHolder();

            // The layout is chosen only on first inflation; a recycled view already has the right
            // layout because views are recycled per type.
            if (getItemViewType(position) == TYPE_FROM) {
                convertView = inflater.inflate(R.layout.item_chat_right, null);
            } else {
                convertView = inflater.inflate(R.layout.item_chat_left, null);
            }

            viewHolder.avatar       = (CircleImageView) convertView.findViewById(R.id.avatar);
            viewHolder.content      = (TextView) convertView.findViewById(R.id.content);
            viewHolder.img          = (ImageView) convertView.findViewById(R.id.iv_photo);
            viewHolder.cpb          = (CircularProgressBar) convertView.findViewById(R.id.cpb);
            convertView.setTag(viewHolder);

        } else {

            viewHolder = (ViewHolder) convertView.getTag();

        }

        String avatar = "";
        // If the sender is missing, the NullPointerException is caught and the URL is built
        // without the user's avatar id; options then fall back to the default avatar.
        try {
            avatar = user.getAvatar();
        } catch ( NullPointerException e) {
            e.printStackTrace();
        }

        // display avatar
        imageLoader.displayImage("http://service.example/media/show_image/" + avatar + "/300", viewHolder.avatar, options);

        String content = chatItem.getContent();

        if (content.startsWith("<media")) {

            viewHolder.img.setVisibility(View.VISIBLE);
            viewHolder.content.setVisibility(View.GONE);

            // Element 1 after splitting on double quotes is the text between the first pair of
            // quotes in the fragment StringUtils returns.
            String mediaId = StringUtils.getMediaId(content).split("\"")[1];

            try {

                int imgHeight = Integer.parseInt(StringUtils.getMediaHeight(content).split("\"")[1]);
                int imgWidth = Integer.parseInt(StringUtils.getMediaWidth(content).split("\"")[1]);

                // Shrinks width and height together by 1.2 until the width is at most 390. For
                // 600x300: 500x250, then 416x208, then 346x173.
                while (imgWidth > 390) {
                    imgHeight = (int)(imgHeight / 1.2);
                    imgWidth /= 1.2;
                }
                // The size is set before the bitmap arrives so the bubble reserves its space. If
                // the height or width is not a number, the view keeps its previous size.
                RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) viewHolder.img.getLayoutParams();
                param.width = imgWidth;
                param.height = imgHeight;
                viewHolder.img.setLayoutParams(param);

            } catch (NumberFormatException e) {
                e.printStackTrace();
            }


            // The bubble uses the "/500" suffix, while the gallery opened on tap uses the bare
            // media URL.
            imageLoader.displayImage("http://service.example/media/show_image/" + mediaId + "/500", viewHolder.img, options);

            viewHolder.cpb.setVisibility(View.GONE);

        } else if (content.startsWith("<img")) {

            viewHolder.img.setVisibility(View.VISIBLE);
            viewHolder.content.setVisibility(View.GONE);

            // Only the literal "<img>" text is removed; whatever remains is used as the image URL.
            String imageSource = content.replace("<img>", "");

            imageLoader.displayImage(imageSource, viewHolder.img, options);

            // show loading
            viewHolder.cpb.setVisibility(View.VISIBLE);

        } else {

            // Both the image and the spinner are hidden because a recycled row may have shown an
            // image before.
            viewHolder.img.setVisibility(View.GONE);
            viewHolder.cpb.setVisibility(View.GONE);

            viewHolder.content.setVisibility(View.VISIBLE);
            viewHolder.content.setText(chatItem.getContent());
        }

        // A final copy is needed because the anonymous click listener reads it.
        final ViewHolder holder = viewHolder;
        // 点击图片事件
        viewHolder.img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ArrayList<AnimationRect> animationRectArrayList = new ArrayList<AnimationRect>();
                // The bounds built from the image view go to the gallery together with its URL,
                // one entry in each list.
                AnimationRect rect = AnimationRect.buildFromImageView(holder.img);
                animationRectArrayList.add(rect);

                ArrayList<String> urlList = new ArrayList<String>();

                AppLogger.i("聊天页的图片：" + chatItem.getContent());

                // An "<img>" message holds the image URL itself; a "<media>" one the id of an upload.
                String imgUrl = chatItem.getContent().replace("<img>", "");
                // A "<media" message is sent to the gallery as the media show_image path plus its
                // id, with no size suffix.
                if (!chatItem.getContent().startsWith("<img")) {
                    String mediaId = StringUtils.getMediaId(chatItem.getContent()).split("\"")[1];
                    imgUrl = "http://service.example/media/show_image/" + mediaId;
                }
                urlList.add(imgUrl);

                Intent intent = GalleryAnimationActivity.newIntent(urlList, animationRectArrayList, 1);
                // The adapter's context may not be an activity, and starting an activity from any
                // other context requires FLAG_ACTIVITY_NEW_TASK.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });


        return convertView;
    }
}
