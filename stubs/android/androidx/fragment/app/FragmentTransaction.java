// Stand-in for androidx.fragment: records add, replace and remove, and runs them on commit.
package androidx.fragment.app;

import java.util.ArrayList;
import java.util.List;

public class FragmentTransaction {
    private final FragmentManager manager;
    private final List<Runnable> operations = new ArrayList<>();

    FragmentTransaction(FragmentManager manager) {
        this.manager = manager;
    }

    /** Adds a fragment to a container. */
    public FragmentTransaction add(int containerId, Fragment fragment) {
        operations.add(() -> manager.add(containerId, fragment));
        return this;
    }

    /** Replaces the fragments of a container. */
    public FragmentTransaction replace(int containerId, Fragment fragment) {
        operations.add(() -> manager.replace(containerId, fragment));
        return this;
    }

    /** Removes a fragment. */
    public FragmentTransaction remove(Fragment fragment) {
        operations.add(() -> manager.remove(fragment));
        return this;
    }

    /** Commits: runs the operations in order. */
    public int commit() {
        for (Runnable operation : operations) {
            operation.run();
        }
        return 0;
    }
}
