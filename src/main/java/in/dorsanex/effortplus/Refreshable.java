package in.dorsanex.effortplus;

/**
 * Single-method contract; each implementer defines what refresh2 does.
 */
public interface Refreshable {
	void refresh2();
}
