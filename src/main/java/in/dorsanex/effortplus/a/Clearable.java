package in.dorsanex.effortplus.a;

/**
 * Lets CustomerListAdapter2 have its host recount the day-plan progress after a checkout.
 */
public interface Clearable {
    void refreshProgress();
}
