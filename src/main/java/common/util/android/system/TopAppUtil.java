/*
 * Returns the package of the top activity of the most recent task, or null when there is no task.
 */
package common.util.android.system;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class TopAppUtil {
    public static String getTopPackage(Context context) {
        ActivityManager am = (ActivityManager) SystemServices.getService(context, Context.ACTIVITY_SERVICE);
        // From Lollipop on, getRunningTasks may return only the caller's own tasks.
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        return tasks.isEmpty() ? null : tasks.get(0).topActivity.getPackageName();
    }
}
