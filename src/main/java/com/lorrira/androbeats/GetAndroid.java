/*
 * Maps the device's OS release string to a codename label by exact string comparison, returning
 * Unknown for any release not listed. Each ternary keeps the earlier result unless its literal
 * equals the release; the literals are distinct, so at most one matches and their order does not
 * matter.
 */
package com.lorrira.androbeats;

import android.os.Build;

public class GetAndroid {
	/**
	 * Read once, when the object is built.
	 */
	private String ver = Build.VERSION.RELEASE;

	public String verCodenames() {
		String verCodenames = "Unknown";
		/* Ice Cream Sandwich */
		verCodenames = "4.0".equals(ver) ? "Ice Cream Sandwich 4.0" : verCodenames;
		/* Jelly Bean */
		verCodenames = "4.1".equals(ver) ? "Jelly Bean 4.1" : verCodenames;
		verCodenames = "4.2".equals(ver) ? "Jelly Bean 4.2" : verCodenames;
		verCodenames = "4.3".equals(ver) ? "Jelly Bean 4.3" : verCodenames;
		/* KitKat */
		verCodenames = "4.4".equals(ver) ? "KitKat 4.4" : verCodenames;
		// Only exact strings match: 4.4.1 or 4.2.2 stays Unknown.
		verCodenames = "4.4.2".equals(ver) ? "KitKat 4.4.2" : verCodenames;
		verCodenames = "4.4.3".equals(ver) ? "KitKat 4.4.3" : verCodenames;
		verCodenames = "4.4.4".equals(ver) ? "KitKat 4.4.4" : verCodenames;
		/* Lollipop */
		verCodenames = "5.0".equals(ver) ? "Lollipop 5.0" : verCodenames;
		verCodenames = "5.0.1".equals(ver) ? "Lollipop 5.0.1" : verCodenames;
		verCodenames = "5.0.2".equals(ver) ? "Lollipop 5.0.2" : verCodenames;
		verCodenames = "5.1".equals(ver) ? "Lollipop 5.1" : verCodenames;
		verCodenames = "5.1.0".equals(ver) ? "Lollipop 5.1.0" : verCodenames;
		verCodenames = "5.1.1".equals(ver) ? "Lollipop 5.1.1" : verCodenames;
		verCodenames = "5.1.2".equals(ver) ? "Lollipop 5.1.2" : verCodenames;
		return verCodenames;
	}

	// Placeholder that returns a fixed string
	public String WYSIWYG() {
		return "test";
	}
}
