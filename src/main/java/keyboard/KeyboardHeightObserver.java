package keyboard;

/**
 * Hears the keyboard height in pixels; 0 means the keyboard is hidden.
 */
public interface KeyboardHeightObserver {
    void onKeyboardHeightChanged(int height, int orientation);
}
