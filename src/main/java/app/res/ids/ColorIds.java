/*
 * Holds four int constants set once in a static initializer, each one greater than the previous.
 */
package app.res.ids;

public abstract class ColorIds {
    public static final int first;
    public static final int second;
    public static final int third;
    public static final int fourth;

    static {
        first = 2131427359;
        second = 2131427360;
        third = 2131427361;
        fourth = 2131427362;
    }
}
