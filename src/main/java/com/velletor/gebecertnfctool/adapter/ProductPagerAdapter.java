/*
 * Builds one ViewPager page per ProductImage: an image page loaded through Picasso when the item
 * has an image, otherwise a video page given the item's video URI. Each page is inflated and added
 * to the container in instantiateItem and removed in destroyItem. The view itself serves as the
 * page key, which is why isViewFromObject compares by identity. The list is kept by reference, so
 * changes to it need notifyDataSetChanged before the pager sees them.
 */
package com.velletor.gebecertnfctool.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.devbrackets.android.exomedia.ui.widget.VideoView;
import com.velletor.gebecertnfctool.R;
import com.velletor.gebecertnfctool.model.ProductImage;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ProductPagerAdapter extends PagerAdapter {

    private Context mContext;
    private ArrayList<ProductImage> mProducts;

    public ProductPagerAdapter(Context context, ArrayList<ProductImage> productImages) {
        mContext = context;
        mProducts = productImages;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // position lies in [0, getCount()); an item with a non-null image is shown as an image
        // even if it also has a video.
        ProductImage product = mProducts.get(position);
        boolean isImage = product.getImage() != null;
        View view;
        if (isImage) {
            // Both layouts use the id source, for an ImageView or a VideoView, so the cast below
            // depends on the layout chosen here; inflating with a null root lets addView apply the
            // container's layout params.
            view = LayoutInflater.from(mContext).inflate(R.layout.item_view_pager_image, null, false);
        } else {
            view = LayoutInflater.from(mContext).inflate(R.layout.item_view_pager_video, null, false);
        }

        if (isImage) {
            ImageView imageView = view.findViewById(R.id.source);
            Picasso.get().load(product.getImage()).into(imageView);
        } else {
            // Reached only when getImage is null; the video string is parsed as given.
            VideoView videoView = view.findViewById(R.id.source);
            videoView.setVideoURI(Uri.parse(product.getVideo()));
        }

        container.addView(view);
        return view;
    }

    @Override
    public int getCount() {
        return mProducts.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
        // instantiateItem returns the page view as its key, so a page matches only its own view.
        return view == o;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // Removes the view added in instantiateItem for this position.
        container.removeView((View) object);
    }
}
