// Stand-in for the device-name helper: the maker and model from Build.
package w5;

import android.os.Build;

public abstract class a_2 {
    public static String b() {
        if (Build.MODEL.startsWith(Build.MANUFACTURER)) {
            return Build.MODEL;
        }
        return Build.MANUFACTURER + " " + Build.MODEL;
    }
}
