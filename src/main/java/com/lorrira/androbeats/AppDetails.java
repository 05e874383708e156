package com.lorrira.androbeats;

import android.app.Activity;
import android.content.pm.PackageInfo;

import java.util.ArrayList;

/**
 * Lists the packages installed on the device, for the cache size of the tools screen.
 */
public class AppDetails {
	private final Activity mActivity;

	public AppDetails(Activity activity) {
		mActivity = activity;
	}

	public ArrayList<PackageInfoStruct> getPackages() {
		ArrayList<PackageInfoStruct> res = new ArrayList<PackageInfoStruct>();
		for (PackageInfo info : mActivity.getPackageManager().getInstalledPackages(0)) {
			PackageInfoStruct pkg = new PackageInfoStruct();
			pkg.pname = info.packageName;
			res.add(pkg);
		}
		return res;
	}

	public class PackageInfoStruct {
		public String pname = "";
	}
}
