/*
 * Holds a single int constant, iconId, set once in a static initializer.
 */
package app.res.icons;

public abstract class IconIds {
    public static final int iconId;

    static {
        iconId = 2131231077;
    }
}
