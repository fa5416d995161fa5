/*
 * Opens ProductActivity with one image path and one video path, each passed as JSON array text in
 * the intent extras, and checks the pager, the dot row and the close button. The image page comes
 * first, and Picasso loads it from ServerStandIn. The video page plays the path joined onto
 * Constants.URL.
 */
package com.velletor.gebecertnfctool.ui;

import static com.velletor.gebecertnfctool.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.devbrackets.android.exomedia.ui.widget.VideoView;
import com.squareup.picasso.PicassoProvider;
import com.velletor.gebecertnfctool.R;
import com.velletor.gebecertnfctool.TestSupport;
import com.velletor.gebecertnfctool.utils.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;

import standin.ServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class ProductActivityTest {
    private ServerStandIn mServer;

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.startServer();
        // The host creates the providers of the manifest; Robolectric leaves that to the test.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.velletor.gebecertnfctool.com.squareup.picasso");
    }

    @After
    public void stopServer() {
        mServer.stop();
    }

    @Test
    public void showsAPageForEachImageAndVideoWithItsDot() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductActivity.class)
                .putExtra(Constants.IMAGE_URL, "[\"/media/product.png\"]")
                .putExtra(Constants.VIDEO_URL, "[\"/media/product.mp4\"]");
        ProductActivity product = Robolectric.buildActivity(ProductActivity.class, intent).setup().get();

        ViewPager pager = product.findViewById(R.id.mViewPager);
        // One page per path, so one image and one video give two pages.
        assertEquals(2, pager.getAdapter().getCount());
        ImageView image = (ImageView) pager.getChildAt(0);
        // Picasso loads off the main thread, so the drawable appears only after waitFor has run
        // the looper for a while.
        waitFor(() -> image.getDrawable() != null);
        ShadowVideoView video = shadowOf((VideoView) pager.getChildAt(1));
        assertEquals(Constants.URL + "/media/product.mp4", video.getVideoURIString());
        // START means the screen has already started playback, not just set the source.
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

        ViewGroup dots = product.findViewById(R.id.mDotsIndicator);
        // There is one dot per page, and the selected dot follows the pager, starting on the first
        // page.
        assertEquals(2, dots.getChildCount());
        assertTrue(dots.getChildAt(0).isSelected());
        pager.setCurrentItem(1);
        assertFalse(dots.getChildAt(0).isSelected());
        assertTrue(dots.getChildAt(1).isSelected());

        product.findViewById(R.id.mProductCloseButton).performClick();
        assertTrue(product.isFinishing());
    }
}
