/*
 * Stand-in for the AppMsg library, which no registry here serves: a message bar that shows its
 * text on the style's colour over the activity, at the given gravity, for the style's duration.
 * Messages made one after another are shown one after another.
 */
package com.devspark.appmsg;

import android.app.Activity;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Map;
import java.util.WeakHashMap;

public class AppMsg {
    /** When each activity's bar is free again. */
    private static final Map<Activity, Long> sFreeAt = new WeakHashMap<>();

    private final Activity mActivity;
    private final TextView mView;
    private final Style mStyle;
    private int mGravity = Gravity.TOP;

    public static class Style {
        private final int mDuration;
        private final int mBackground;

        public Style(int duration, int backgroundColorRes) {
            mDuration = duration;
            mBackground = backgroundColorRes;
        }
    }

    private AppMsg(Activity activity, CharSequence text, Style style) {
        mActivity = activity;
        mStyle = style;
        mView = new TextView(activity);
        mView.setText(text);
        mView.setTextColor(Color.WHITE);
        mView.setPadding(32, 24, 32, 24);
        mView.setBackgroundColor(activity.getResources().getColor(style.mBackground));
    }

    public static AppMsg makeText(Activity activity, CharSequence text, Style style) {
        return new AppMsg(activity, text, style);
    }

    public AppMsg setLayoutGravity(int gravity) {
        mGravity = gravity;
        return this;
    }

    public void show() {
        final ViewGroup root = mActivity.findViewById(android.R.id.content);
        long now = SystemClock.uptimeMillis();
        long delay = Math.max(0, sFreeAt.getOrDefault(mActivity, now) - now);
        sFreeAt.put(mActivity, now + delay + mStyle.mDuration);
        root.postDelayed(() -> root.addView(mView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, mGravity)), delay);
        root.postDelayed(() -> root.removeView(mView), delay + mStyle.mDuration);
    }
}
