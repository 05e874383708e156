/*
 * Shows the about screen. It resolves the title and text strings, makes the status and navigation
 * bars translucent and tints them with the theme's primary color, then loads a banner ad. Finally
 * it fills a non-clickable list with a title row and an icon row for each of three sections.
 */
package com.lorrira.androbeats;

import adrt.ADRTLogCatReader;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.util.ArrayList;

public class AboutActivity extends Activity {

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		 ADRTLogCatReader.onContext(this, "com.aide.ui");
		// Titles
		String aboutTitle = getResources().getString(R.string.about_app);
		String devTitle = getResources().getString(R.string.about_dev);
		String verTitle = " " + getResources().getString(R.string.about_ver);
		String othTitle = getResources().getString(R.string.about_other);
		// Description Information
		String devDesc = " "
				+ getResources().getString(R.string.about_dev_info);
		String othDesc = " "
				+ getResources().getString(R.string.about_other_info);

		super.onCreate(savedInstanceState);
		Window window = getWindow();
        // Both bar flags are set before the tint manager is created, because it draws its colored
        // views behind translucent bars.
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

        setContentView(R.layout.about_layout);
        SystemBarTintManager tintManager = new SystemBarTintManager(AboutActivity.this);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setNavigationBarTintEnabled(true);
        tintManager.setTintColor(getResources().getColor(R.color.apptheme_primary));

		getActionBar().setHomeButtonEnabled(true);

		AdView mAdView = findViewById(R.id.adView2);
		
		AdRequest adRequest = new AdRequest.Builder()
				.build();
		
		mAdView.loadAd(adRequest);
		

		// Rows are added in display order: a one-argument Model holding a section title, then a
		// three-argument Model holding a drawable, that section's text and a transparent drawable.
		ArrayList<Model> list = new ArrayList<Model>();

		list.add(new Model(aboutTitle));
		list.add(new Model(R.drawable.ic_launcher, verTitle,
				R.drawable.transparent));

		list.add(new Model(devTitle));
		list.add(new Model(R.drawable.ic_launcher, devDesc,
				R.drawable.transparent));

		list.add(new Model(othTitle));
		list.add(new Model(R.drawable.android_icon, othDesc,
				R.drawable.transparent));

		MyAdapter adapter = new MyAdapter(this, list);
		ListView listView1 = findViewById(R.id.aboutlayoutListView1);
		listView1.setAdapter(adapter);
		listView1.setClickable(false);

	}
}
