package in.dorsanex.effortplus;

/**
 * Implemented by the activity hosting LeavesFragment, which calls clear2 from onCreateView.
 */
public interface LeavesListener {

    void clear2();

}
