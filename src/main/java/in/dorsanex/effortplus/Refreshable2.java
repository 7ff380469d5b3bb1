package in.dorsanex.effortplus;

/**
 * Single-method callback; what refresh reloads is up to each implementer.
 */
public interface Refreshable2 {
    public void refresh();
}
