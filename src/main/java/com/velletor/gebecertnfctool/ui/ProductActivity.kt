/*
 * Builds a swipeable gallery from two optional extras, one holding image paths and one holding
 * video paths. Each is a JSON-style array string. Brackets, backslashes and double quotes are
 * removed, the rest is split on commas, and each piece is prefixed with Constants.URL and wrapped
 * in its own ProductImage with either image or video set. All images come before all videos in the
 * list given to ProductPagerAdapter, and the dots indicator is bound to the same pager.
 */
package com.velletor.gebecertnfctool.ui

import android.os.Bundle
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.widget.ImageView
import com.velletor.gebecertnfctool.R
import com.velletor.gebecertnfctool.adapter.ProductPagerAdapter
import com.velletor.gebecertnfctool.model.ProductImage
import com.velletor.gebecertnfctool.utils.Constants
import com.tbuonomo.viewpagerdotsindicator.DotsIndicator

class ProductActivity : AppCompatActivity() {
    private val mInstance = this
    private var mImageUrl = ""
    private var mVideoUrl = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_product)

        supportActionBar?.hide()
        actionBar?.hide()

        // A missing extra becomes "", which skips its parsing block. If both are missing, the
        // adapter gets an empty list.
        mImageUrl = intent?.getStringExtra(Constants.IMAGE_URL) ?: ""
        mVideoUrl = intent?.getStringExtra(Constants.VIDEO_URL) ?: ""

        val productImages = ArrayList<ProductImage>()

        if (mImageUrl != "") {
            // Example: `["\/a.jpg","\/b.jpg"]` becomes `/a.jpg,/b.jpg`, which gives two entries,
            // Constants.URL + "/a.jpg" and Constants.URL + "/b.jpg". Removing the backslash undoes
            // the escaped slashes.
            mImageUrl = mImageUrl.replace("[", "")
            mImageUrl = mImageUrl.replace("]", "")
            mImageUrl = mImageUrl.replace("\\", "")
            mImageUrl = mImageUrl.replace("\"", "")
            // The filter drops empty pieces, so "[]" or a trailing comma adds no entries.
            val splitParts = mImageUrl.split(',').filter { it != "" }

            for (part in splitParts) {
                val product = ProductImage()
                product.image = Constants.URL + part
                productImages.add(product)
            }
        }

        // Video entries are added only after every image entry, so their pages follow the images
        // in the pager.
        if (mVideoUrl != "") {
            mVideoUrl = mVideoUrl.replace("[", "")
            mVideoUrl = mVideoUrl.replace("]", "")
            mVideoUrl = mVideoUrl.replace("\\", "")
            mVideoUrl = mVideoUrl.replace("\"", "")
            val splitParts = mVideoUrl.split(',').filter { it != "" }

            for (part in splitParts) {
                val product = ProductImage()
                product.video = Constants.URL + part
                productImages.add(product)
            }
        }

        val adapter = ProductPagerAdapter(this, productImages)

        findViewById<ViewPager>(R.id.mViewPager)?.adapter = adapter
        // The indicator looks up the same pager view, so its dots follow the pager's pages.
        findViewById<DotsIndicator>(R.id.mDotsIndicator)?.setViewPager(findViewById(R.id.mViewPager))

        findViewById<ImageView>(R.id.mProductCloseButton)?.setOnClickListener {
            mInstance.finish()
        }
    }
}
