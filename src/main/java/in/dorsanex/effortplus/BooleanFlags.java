/*
 * Mutable holder for two independent boolean flags, each false until set, with a getter and setter
 * for each.
 */
package in.dorsanex.effortplus;

public class BooleanFlags {
	private boolean flagOne;
	private boolean flagTwo;

	public void setFlagOne(boolean flagOne) {
		this.flagOne = flagOne;
	}

	public boolean getFlagOne() {
		return flagOne;
	}

	public void setFlagTwo(boolean flagTwo) {
		this.flagTwo = flagTwo;
	}

	public boolean getFlagTwo() {
		return flagTwo;
	}
}
