package in.dorsanex.effortplus;

/** Lets a screen be asked to redraw its home content. */
public interface RefreshListener {
    void refreshHome();
}
