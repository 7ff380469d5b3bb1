package in.dorsanex.effortplus;

/**
 * Reloads what the implementer shows; DrawerFragment calls it after each sync.
 */
public interface Refreshable {
	void refresh();
}
