/*
 * Stand-in for ExoMedia's VideoView, which no registry here serves: Android's own VideoView,
 * which starts playing the video that setVideoURI names once it is prepared.
 */
package com.devbrackets.android.exomedia.ui.widget;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;

public class VideoView extends android.widget.VideoView {

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setVideoURI(Uri uri) {
        super.setVideoURI(uri);
        start();
    }
}
