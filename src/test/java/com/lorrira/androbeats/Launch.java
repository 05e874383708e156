/*
 * Starts the main screen with native graphics, then prints the title of each list row and the text
 * of each dialog that was shown. It also saves PNG screenshots of the main window and of the
 * latest dialog. It asserts nothing.
 */
package com.lorrira.androbeats;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: does the host's part of starting the app. It starts MainActivity, prints its rows
 * and the dialogs that opened, and saves screenshots under target/. It asserts nothing.
 * Run it with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	@Test
	public void start() throws IOException {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Runs the work posted during startup, so the rows and dialogs exist before they are
		// printed.
		shadowOf(activity.getMainLooper()).idle();
		ListAdapter rows = ((ListView) activity.findViewById(R.id.listview11)).getAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			System.out.println("row " + i + ": " + ((Model) rows.getItem(i)).getTitle());
		}
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// An alert with a non-empty message prints its title and message; any other dialog,
			// including custom-layout ones, prints the text found in its view tree.
			if (dialog instanceof AlertDialog && shadowOf((AlertDialog) dialog).getMessage().length() > 0) {
				System.out.println("dialog: " + shadowOf((AlertDialog) dialog).getTitle() + ": "
						+ shadowOf((AlertDialog) dialog).getMessage());
			} else {
				System.out.println("dialog: " + texts(dialog.getWindow().getDecorView()));
			}
		}
		save(activity.getWindow().getDecorView(), "target/main.png");
		save(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "target/dialog.png");
	}

	/**
	 * Walks the tree depth first and joins the text of every TextView, each followed by " | ". A
	 * TextView subclass such as a Button ends the walk on its branch; any other leaf adds "".
	 */
	private static String texts(View view) {
		if (view instanceof TextView) {
			return ((TextView) view).getText() + " | ";
		}
		StringBuilder all = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				all.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return all.toString();
	}

	private static void save(View view, String path) throws IOException {
		// The bitmap uses the view's current laid-out size; PNG is lossless, so the quality value
		// 100 has no effect.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		// try-with-resources closes the file even if compress throws.
		try (FileOutputStream out = new FileOutputStream(path)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + path);
	}
}
