// Stand-in for the push service's task: a finished task with its result or its failure.
package q3;

public class j_2 {
    private final Object result;
    private final Exception exception;

    private j_2(Object result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public static j_2 completed(Object result) {
        return new j_2(result, null);
    }

    /** Adds a completion listener; the task is finished, so it hears at once. */
    public j_2 c(e_2 listener) {
        listener.a(this);
        return this;
    }

    /** Whether it succeeded. */
    public boolean n() {
        return exception == null;
    }

    /** The failure. */
    public Exception i() {
        return exception;
    }

    /** The result. */
    public Object j() {
        return result;
    }
}
