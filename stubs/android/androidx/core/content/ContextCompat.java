// Stand-in for androidx.core: hands on to the platform.
package androidx.core.content;

import android.content.Context;

public abstract class ContextCompat {
    /** A colour resource's value. */
    public static int getColor(Context context, int id) {
        return context.getColor(id);
    }
}
