// Stand-in for androidx.fragment: a fragment whose view is made, attached and destroyed by the
// fragment manager.
package androidx.fragment.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Fragment {
    int containerId;
    View view;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
    }

    /** The fragment's view; throws when it has none. */
    public final View requireView() {
        if (view == null) {
            throw new IllegalStateException("Fragment " + this + " has no view.");
        }
        return view;
    }

    /** Called when the fragment's view is removed. */
    public void onDestroyView() {
    }
}
