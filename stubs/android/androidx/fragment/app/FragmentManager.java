// Stand-in for androidx.fragment: keeps the fragments added to the activity's containers.
package androidx.fragment.app;

import android.app.Activity;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class FragmentManager {
    final Activity activity;
    final List<Fragment> added = new ArrayList<>();

    FragmentManager(Activity activity) {
        this.activity = activity;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(this);
    }

    void add(int containerId, Fragment fragment) {
        ViewGroup container = activity.findViewById(containerId);
        fragment.containerId = containerId;
        // Unlike androidx, no other lifecycle callbacks run. A null view, which androidx allows,
        // makes addView throw here.
        fragment.view = fragment.onCreateView(activity.getLayoutInflater(), container, null);
        container.addView(fragment.view);
        added.add(fragment);
        fragment.onViewCreated(fragment.view, null);
    }

    void remove(Fragment fragment) {
        if (!added.remove(fragment)) {
            return;
        }
        ViewGroup container = activity.findViewById(fragment.containerId);
        container.removeView(fragment.view);
        fragment.onDestroyView();
        fragment.view = null;
    }

    void replace(int containerId, Fragment fragment) {
        for (Fragment old : new ArrayList<>(added)) {
            if (old.containerId == containerId) {
                remove(old);
            }
        }
        add(containerId, fragment);
    }
}
