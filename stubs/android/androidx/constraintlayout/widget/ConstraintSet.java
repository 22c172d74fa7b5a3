// Stand-in for androidx.constraintlayout: a set of constraints taken from a layout and put back
// on its children.
package androidx.constraintlayout.widget;

import java.util.HashMap;
import java.util.Map;

public class ConstraintSet {
    public static final int TOP = 3;
    public static final int BOTTOM = 4;

    private final Map<Integer, Map<Integer, int[]>> constraints = new HashMap<>();

    /** Takes the layout's constraints for every child. */
    public void clone(ConstraintLayout layout) {
        constraints.clear();
        for (int i = 0; i < layout.getChildCount(); i++) {
            int id = layout.getChildAt(i).getId();
            constraints.put(id, new HashMap<>(layout.constraints.getOrDefault(id, Map.of())));
        }
    }

    /** Clears one side of a view's constraints. */
    public void clear(int viewId, int side) {
        constraints.computeIfAbsent(viewId, id -> new HashMap<>()).remove(side);
    }

    /** Ties a side of one view to a side of another. */
    public void connect(int startId, int startSide, int endId, int endSide) {
        constraints.computeIfAbsent(startId, id -> new HashMap<>()).put(startSide, new int[] {endId, endSide});
    }

    /** Puts the set's constraints on the layout's children. */
    public void applyTo(ConstraintLayout layout) {
        for (Map.Entry<Integer, Map<Integer, int[]>> entry : constraints.entrySet()) {
            layout.constraints.put(entry.getKey(), new HashMap<>(entry.getValue()));
        }
        layout.requestLayout();
    }
}
