/*
 * Shows a one-time license dialog for each app version name, storing acceptance as a boolean in
 * the default shared preferences under the prefix plus the version name. Accepting stores the flag
 * through PositiveListener; declining finishes the host activity through NegativeListener without
 * storing it, so show displays the dialog again next time.
 */
package com.lorrira.androbeats;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

public class Eula {
	private String EULA_PREFIX = "eula_";
	private Activity mActivity;

	public Eula(Activity context) {
		mActivity = context;
	}

	private PackageInfo getPackageInfo() {
		PackageInfo pi = null;
		try {
			pi = mActivity.getPackageManager().getPackageInfo(
					mActivity.getPackageName(), PackageManager.GET_ACTIVITIES);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return pi;
	}

	public void show(Context context, boolean accept) {
		String accept_btn = context.getResources().getString(R.string.accept);
		String decline_btn = context.getResources().getString(R.string.decline);
		PackageInfo versionInfo = getPackageInfo();
		// For version name 1.2 the key is eula_1.2, so any new version name starts unaccepted.
		final String eulaKey = EULA_PREFIX + versionInfo.versionName;
		final SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(mActivity);
		// A missing key reads as false, so the first launch shows the dialog.
		boolean hasBeenShown = sp.getBoolean(eulaKey, false);
		if (hasBeenShown == false) {
			String title = mActivity.getString(R.string.app_name) + " v"
					+ versionInfo.versionName;
			String message = "" + mActivity.getString(R.string.updates) + "\n"
					+ "\n" + mActivity.getString(R.string.eula);

			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
					.setTitle(title).setMessage(message)
					.setPositiveButton(accept_btn, new PositiveListener(sp, eulaKey));

			builder.setNegativeButton(decline_btn, new NegativeListener());
			// The back key and outside taps can't dismiss it, so one of the two buttons must be
			// chosen.
			builder.setCancelable(false);
			builder.create().show();
		}
	}

	class PositiveListener implements DialogInterface.OnClickListener {

		private final SharedPreferences sp;

		private final String eulaKey;

		public void onClick(DialogInterface dialog, int which) {
			final SharedPreferences.Editor edit = sp.edit();
			edit.putBoolean(eulaKey, true);
			// commit writes synchronously, before the dialog closes.
			edit.commit();
			dialog.dismiss();
		}

		PositiveListener(SharedPreferences sharedpreferences, String eulaKey) {
			sp = sharedpreferences;
			this.eulaKey = eulaKey;
		}
	}

	class NegativeListener implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int which) {

			mActivity.finish();
		}
	}
}
