/*
 * Returns Context.getSystemService for the given name; callers cast it.
 */
package common.util.android.system;

import android.content.Context;

public class SystemServices {
    public static Object getService(Context context, String name) {
        return context.getSystemService(name);
    }
}
