/*
 * Stand-in for the MaterialDesign library's progress dialog, which no registry serves. It hands
 * on to the platform's progress dialog: the title is shown with a spinner.
 */
package com.gc.materialdesign.widgets;

import android.content.Context;

public class ProgressDialog extends android.app.ProgressDialog {

	public ProgressDialog(Context context, String title) {
		super(context);
		setTitle(title);
		setIndeterminate(true);
	}
}
