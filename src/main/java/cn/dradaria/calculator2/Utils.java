/*
 * Static helpers: one locks an activity to portrait when a boolean resource asks for it, the other
 * writes info-level log lines.
 */
package cn.dradaria.calculator2;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.util.Log;

public class Utils {

    /**
     * set activity orientation only port
     */
    public static void setOnlyPortOrientation(Activity activity){
        boolean onlyPort = activity.getResources().getBoolean(R.bool.screen_orientation_only_portrait);
        if (onlyPort){
            // Sets the orientation only when it differs, so an activity already in portrait gets
            // no extra call.
            if (activity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
    }

    public static void LOG(String tag,String log){
        Log.i(tag,log);
    }
}
