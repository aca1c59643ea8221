/*
 * Pages through image URLs held in a JSONArray for a ViewPager, one page per entry.
 * instantiateItem inflates a page, loads the entry's URL with Glide and adds the page to the
 * container. It returns the page view itself as the key that isViewFromObject compares and
 * destroyItem removes.
 */
package com.zennevio.android.Adapters;

import android.content.Context;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.zennevio.android.R;

import org.json.JSONArray;

public class SlidingImageAdapter extends PagerAdapter {


    private JSONArray IMAGES;
    private LayoutInflater inflater;
    private Context context;

    public SlidingImageAdapter(Context context, JSONArray IMAGES) {
        this.context = context;
        this.IMAGES = IMAGES;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return IMAGES.length();
    }

    @Override
    public Object instantiateItem(ViewGroup view, int position) {
        View imageLayout = inflater.inflate(R.layout.slidingimages_layout, view, false);

        try {
            ImageView imageView = (ImageView) imageLayout
                    .findViewById(R.id.image);
            // An empty entry leaves the image view blank; if reading the entry throws, the page is
            // still returned but is never added to the container.
            if (!TextUtils.isEmpty(IMAGES.getString(position)))
                Glide.with(context).load(IMAGES.getString(position)).into(imageView);

            view.addView(imageLayout, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return imageLayout;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view.equals(object);
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    @Override
    public Parcelable saveState() {
        // Together with the empty restoreState, returning null keeps no adapter state, so pages
        // are rebuilt from the array.
        return null;
    }

}
