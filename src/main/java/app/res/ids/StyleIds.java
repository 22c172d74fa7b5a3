/*
 * Holds two int constants set in a static initializer, the second one greater.
 */
package app.res.ids;

public abstract class StyleIds {
    public static final int first;
    public static final int second;

    static {
        first = 2131755383;
        second = 2131755384;
    }
}
