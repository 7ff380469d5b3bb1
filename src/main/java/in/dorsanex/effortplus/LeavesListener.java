package in.dorsanex.effortplus;

/**
 * Implemented by the activity hosting LeavesFragment, which calls initLeavesLoader from onCreateView.
 */
public interface LeavesListener {

    void initLeavesLoader();

}
