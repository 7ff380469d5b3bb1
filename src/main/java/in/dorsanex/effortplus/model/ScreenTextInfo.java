/*
 * Plain in-memory holder for an enabled flag and up to six text values, with no JSON or database
 * mapping of its own.
 */
package in.dorsanex.effortplus.model;

public class ScreenTextInfo {
	/**
	 * Defaults to false until setEnabled is called.
	 */
	private boolean enabled;
	/**
	 * Each text field stays null until its setter runs.
	 */
	private String text1;
	private String text2;
	private String text3;
	private String text4;
	private String text5;
	private String text6;

	public String getText1() {
		return text1;
	}

	public void setText1(String text) {
		this.text1 = text;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getText2() {
		return text2;
	}

	public void setText2(String text2) {
		this.text2 = text2;
	}

	public String getText3() {
		return text3;
	}

	public void setText4(String text4) {
		this.text4 = text4;
	}

	public void setText5(String text5) {
		this.text5 = text5;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public String getText5() {
		return this.text5;
	}

	public void setText6(String text6) {
		this.text6 = text6;
	}

	public String getText6() {
		return text6;
	}
}
