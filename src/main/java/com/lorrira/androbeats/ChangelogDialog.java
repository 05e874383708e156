/*
 * Fetches a changelog page for the device language and shows it in a modal dialog. show() runs a
 * root shell that downloads the page into the app's files directory and sets its mode. It then
 * posts building the dialog to the UI thread. The dialog's button deletes the file through another
 * root shell and then dismisses the dialog. Every step uses the activity most recently passed to
 * show(Activity).
 */
package com.lorrira.androbeats;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.TimeoutException;

import org.sufficientlysecure.rootcommands.Shell;
import org.sufficientlysecure.rootcommands.Toolbox;
import org.sufficientlysecure.rootcommands.command.SimpleCommand;

public class ChangelogDialog {

	private Activity mActivity;

	/**
	 * Inner and not static, so mActivity is read from the enclosing object at click time.
	 */
	class CloseClickListener implements View.OnClickListener {

		private final AlertDialog dialog;

		@Override
		public void onClick(View v) {
			try (Shell shell = Shell.startRootShell()) {
				// This path must match the one show() downloads to and loads; for language "de" it
				// is changelog-de.html in the files directory.
				shell.add(new SimpleCommand("rm -R " + mActivity.getFilesDir() + "/changelog-"
						+ Locale.getDefault().getLanguage() + ".html")).waitForFinish();
			} catch (IOException | TimeoutException e) {
				e.printStackTrace();
			}
			dialog.dismiss();
		}

		CloseClickListener(AlertDialog dialog) {
			this.dialog = dialog;
		}
	}

	public ChangelogDialog(Activity context) {
		mActivity = context;
	}

	protected Activity getContext() {
		return mActivity;
	}

	public void show(Activity activity) {
		mActivity = activity;
		show(0);
	}

	/**
	 * The download waits on a root shell and the network, so it runs on the caller's thread, which
	 * is not the main thread; the dialog is then built on the UI thread.
	 */
	protected void show(int labelId) {

		// A failed shell or a timeout is only printed, and the dialog is still shown even if no
		// file was downloaded.
		try (Shell shell = Shell.startRootShell()) {
			Toolbox tb = new Toolbox(shell);
			shell.add(new SimpleCommand(
					"cd " + mActivity.getFilesDir(),
					"wget https://downloads.example/changelogs/changelog-"
							+ Locale.getDefault().getLanguage() + ".html"))
					.waitForFinish();
			// Mode 644 lets the WebView below read a file created from the root shell.
			tb.setFilePermissions(mActivity.getFilesDir() + "/changelog-" + Locale.getDefault().getLanguage()
					+ ".html", "644");
		} catch (IOException | TimeoutException e) {
			e.printStackTrace();
		}
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				final String pname = mActivity.getPackageName();
				try {
					mActivity.getPackageManager().getResourcesForApplication(pname);
				} catch (final Exception e) {
					return;
				}

				final LayoutInflater li = LayoutInflater.from(mActivity);
				final View view = li.inflate(R.layout.changelog_layout, null);

				WebView wv = view.findViewById(R.id.dialogWebView1);

				wv.loadUrl("file://" + mActivity.getFilesDir() + "/changelog-"
						+ Locale.getDefault().getLanguage() + ".html");

				TextView label = view.findViewById(R.id.dialogTextView1);
				Button button = view.findViewById(R.id.dialogButton1);

				label.setText(mActivity.getResources().getString(R.string.title_changelog));
				button.setText(mActivity.getResources().getString(R.string.changelog_close));

				AlertDialog.Builder adb = new AlertDialog.Builder(mActivity);
				adb.setView(view);
				AlertDialog dlg = adb.create();
				// Back presses and outside taps don't close it, so closing goes through the button
				// and its file removal.
				dlg.setCancelable(false);

				button.setOnClickListener(new CloseClickListener(dlg));

				dlg.show();

				// Set after show(), because showing the dialog applies its window size; 400 is in
				// pixels.
				dlg.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, 400);
			}
		});

	}

}
