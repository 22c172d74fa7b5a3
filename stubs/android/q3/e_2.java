// Stand-in for the push service's task-completion listener.
package q3;

public interface e_2 {
    void a(j_2 task);
}
