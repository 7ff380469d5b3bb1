package in.dorsanex.effortplus;

/**
 * Called by TipFragment when the user closes the check-out tip.
 */
public interface Refreshable2 {
    public void onTipClosed();
}
