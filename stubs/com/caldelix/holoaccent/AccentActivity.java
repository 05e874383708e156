/*
 * Stand-in for the HoloAccent theming library's activity, which no registry serves. Subclasses
 * may override the accent colour; 0 means the theme's own accent, and this stand-in applies none.
 */
package com.caldelix.holoaccent;

import android.app.Activity;

public class AccentActivity extends Activity {

	public int getOverrideAccentColor() {
		return 0;
	}
}
