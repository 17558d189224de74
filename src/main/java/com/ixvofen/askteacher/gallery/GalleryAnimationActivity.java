/*
 * Full-screen image viewer. newIntent packs a URL list, thumbnail rects and a start index into an
 * intent. onCreate reads the URLs and the start index back and pages through them with a
 * ViewPager. GalleryAdapter builds one ImageView per page on demand, loads its URL through
 * Universal Image Loader, and removes the view when the pager drops the page.
 */
package com.ixvofen.askteacher.gallery;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.ixvofen.askteacher.CarMasterApplication;
import com.ixvofen.askteacher.R;
import com.ixvofen.askteacher.libs.AnimationRect;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * 全屏查看图片：左右滑动切换，点一下关闭。
 */
public class GalleryAnimationActivity extends Activity {

    /**
     * Never null after onCreate; the adapter reads it for both the count and each page's URL.
     */
    private ArrayList<String> urls;

    /**
     * @param urls     the images to show
     * @param rects    where each image sat on the screen that opens the gallery
     * @param position the image to start with
     */
    public static Intent newIntent(ArrayList<String> urls, ArrayList<AnimationRect> rects, int position) {
        // The context only supplies the package for the component name; the caller starts the
        // intent from its own activity.
        Intent intent = new Intent(CarMasterApplication.getContext(), GalleryAnimationActivity.class);
        intent.putStringArrayListExtra("urls", urls);
        intent.putParcelableArrayListExtra("rect", rects);
        intent.putExtra("position", position);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, or requestWindowFeature throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_gallery);

        urls = getIntent().getStringArrayListExtra("urls");
        // A missing extra gives an empty list, so getCount returns 0 and the pager shows nothing
        // instead of throwing.
        if (urls == null) {
            urls = new ArrayList<String>();
        }
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new GalleryAdapter());
        // ViewPager keeps the position within the list
        pager.setCurrentItem(getIntent().getIntExtra("position", 0));
    }

    private class GalleryAdapter extends PagerAdapter {

        /**
         * One options object per adapter, shared by every page. Memory and disk caching let a page
         * swiped back into view load without a new download.
         */
        private final DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        @Override
        public int getCount() {
            return urls.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the view itself as the page key, so an identity comparison
            // is enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A fresh view per page. The pager keeps only the pages near the current one and calls
            // destroyItem for the rest.
            ImageView imageView = new ImageView(GalleryAnimationActivity.this);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // The image fills the page, so a tap anywhere on it finishes the activity.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Loads asynchronously; the view is already in the container and fills in when the
            // image arrives.
            ImageLoader.getInstance().displayImage(urls.get(position), imageView, options);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Pairs with instantiateItem. Removing exactly the view it added keeps the container
            // from growing as the user swipes.
            container.removeView((View) object);
        }
    }
}
