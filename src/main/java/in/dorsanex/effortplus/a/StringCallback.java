/*
 * Callback that hands one string, a parameter named address, to onString.
 */
package in.dorsanex.effortplus.a;

public interface StringCallback {
    void onString(String address);
}
