/*
 * Static helpers that show bottom-anchored AppMsg messages for 3000 ms, with the primary dark
 * background for normal messages and the red error background for errors, and that convert dp to
 * pixels.
 */
package com.velletor.gebecertnfctool.utils;

import android.content.res.Resources;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Gravity;

import com.devspark.appmsg.AppMsg;
import com.velletor.gebecertnfctool.R;

public class AppHelper {
    public static void showToast(AppCompatActivity activity, int msg_id) {
        // Resolves the string resource and delegates to the String overload.
        AppHelper.showToast(activity, activity.getString(msg_id));
    }

    public static void showToast(AppCompatActivity activity, String msg) {
        AppMsg.makeText(activity, msg, new AppMsg.Style(3000, R.color.colorPrimaryDark)).setLayoutGravity(Gravity.BOTTOM).show();
    }

    public static void showErrorToast(AppCompatActivity activity, int msg_id) {
        AppHelper.showErrorToast(activity, activity.getString(msg_id));
    }

    public static void showErrorToast(AppCompatActivity activity, String msg) {
        AppMsg.makeText(activity, msg, new AppMsg.Style(3000, R.color.colorRedError)).setLayoutGravity(Gravity.BOTTOM).show();

    }

    /**
     * Scales by the screen's density, e.g. 16 dp gives 32 px at density 2.0; a null dp throws when
     * unboxed.
     */
    public static Float dpToPx(Resources resources, Float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
    }

}
