package in.dorsanex.effortplus.a;

/**
 * Same clear2 signature as ApiClientCallbacks, without its extended interfaces.
 */
public interface Clearable {
    void clear2();
}
