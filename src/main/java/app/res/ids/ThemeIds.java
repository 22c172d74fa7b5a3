/*
 * Holds a single int constant, themeId, assigned once in a static initializer.
 */
package app.res.ids;

public abstract class ThemeIds {
    public static final int themeId;

    static {
        themeId = 2131165288;
    }
}
