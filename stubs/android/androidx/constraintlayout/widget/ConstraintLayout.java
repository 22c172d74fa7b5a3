// Stand-in for androidx.constraintlayout: a plain frame that keeps the constraints put on its
// children; there is no solver, so they do not move the children.
package androidx.constraintlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;

public class ConstraintLayout extends FrameLayout {
    /** Child view id to its constraints: side to the view id and side it is tied to. */
    final Map<Integer, Map<Integer, int[]>> constraints = new HashMap<>();

    public ConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
