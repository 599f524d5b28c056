/*
 * Toggles one bit in a hidden integer field of the activity's window attributes, found by
 * reflection, then pushes the attributes back to the window. Any reflection failure ends the call
 * silently.
 */
package com.android.view;

import android.app.Activity;
import android.view.WindowManager;

import java.lang.reflect.Field;

/**
 * Dark or light status-bar icons on Meizu Flyme, which marks them with its own window flag
 * (MEIZU_FLAG_DARK_STATUS_BAR_ICON in the window attributes' meizuFlags). On other systems the
 * fields are missing and nothing changes.
 */
public class MeizuStatusbarColorUtils {

    public static void setStatusBarDarkIcon(Activity activity, boolean dark) {
        try {
            WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
            // The mask is read from a static field, so its value is whatever the system defines.
            int bit = WindowManager.LayoutParams.class.getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON").getInt(null);
            Field flags = WindowManager.LayoutParams.class.getDeclaredField("meizuFlags");
            flags.setAccessible(true);
            int value = flags.getInt(lp);
            // Only that one bit changes; the other bits of the field are kept as read.
            flags.setInt(lp, dark ? value | bit : value & ~bit);
            // Handing lp back to the window makes it apply the changed flags.
            activity.getWindow().setAttributes(lp);
        } catch (Exception e) {
            // not Flyme
        }
    }
}
