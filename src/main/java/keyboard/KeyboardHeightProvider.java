package keyboard;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * Measures the keyboard height below SDK 30: an invisible popup window as tall as the activity
 * resizes with the keyboard, and the part of the screen it no longer covers is the keyboard.
 */
public class KeyboardHeightProvider extends PopupWindow implements ViewTreeObserver.OnGlobalLayoutListener {
    private final Activity activity;
    private final View popupView;
    private KeyboardHeightObserver listener;

    public KeyboardHeightProvider(Activity activity) {
        super(activity);
        this.activity = activity;
        popupView = new View(activity);
        setContentView(popupView);
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        setWidth(0);
        setHeight(WindowManager.LayoutParams.MATCH_PARENT);
        setBackgroundDrawable(new ColorDrawable(0));
        popupView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    /**
     * Shows the popup over the activity's window; call once the activity's views are attached.
     */
    public void start() {
        View parent = activity.findViewById(android.R.id.content);
        if (!isShowing() && parent.getWindowToken() != null) {
            showAtLocation(parent, Gravity.NO_GRAVITY, 0, 0);
        }
    }

    public void close() {
        listener = null;
        dismiss();
    }

    public void setListener(KeyboardHeightObserver listener) {
        this.listener = listener;
    }

    @Override
    public void onGlobalLayout() {
        Point screenSize = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(screenSize);
        Rect visible = new Rect();
        popupView.getWindowVisibleDisplayFrame(visible);
        int keyboardHeight = Math.max(0, screenSize.y - visible.bottom);
        if (listener != null) {
            listener.onKeyboardHeightChanged(keyboardHeight, activity.getResources().getConfiguration().orientation);
        }
    }
}
