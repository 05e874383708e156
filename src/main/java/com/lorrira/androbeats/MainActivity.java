/*
 * Shows the app's start screen: one scrolling list that reports whether root access, a busybox
 * binary and a network connection are present, lists device and build details, and offers three
 * menu entries that open other screens. onCreate first runs initializeCacheSize through a root
 * shell, then themes the window, loads the banner and licence dialog, and builds the list rows in
 * a fixed order. ItemClickListener depends on that order, because it chooses what to do only by
 * row position. Each failed check adds a failed row and also opens its own dialog that cannot be
 * dismissed without a button, so several dialogs can be open at once; their buttons finish the
 * activity, relaunch the app or open a store page.
 */
package com.lorrira.androbeats;

import adrt.ADRTLogCatReader;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EdgeEffect;
import android.widget.ListView;

import com.caldelix.holoaccent.AccentActivity;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.TimeoutException;

import org.sufficientlysecure.rootcommands.RootCommands;
import org.sufficientlysecure.rootcommands.Shell;
import org.sufficientlysecure.rootcommands.Toolbox;
import org.sufficientlysecure.rootcommands.command.SimpleCommand;

public class MainActivity extends AccentActivity implements View.OnClickListener {
	/**
	 * When true, isInternetAvailable reports a connection without asking the system; onCreate sets
	 * it back to false before any check runs.
	 */
	private boolean isDebug = false;

	/**
	 * These Build values are copied once per instance when it is constructed; verName, buildName,
	 * verSdk, devName and devSerial feed the device-info row.
	 */
	public String verName = Build.VERSION.RELEASE;
	public String buildName = Build.VERSION.INCREMENTAL;
	public String verSdk = Build.VERSION.SDK;
	public StringBuilder dev = new StringBuilder();
	public String devName = Build.MODEL;

	public String devSerial = Build.SERIAL;
	public String ver = Build.VERSION.RELEASE;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {

		ADRTLogCatReader.onContext(this, "com.aide.ui");
		final String device_info = getResources().getString(R.string.dev_info);
		final String android_ver = getResources().getString(R.string.andr_ver);
		final String build_n = getResources().getString(R.string.build_n);
		final String ver_sdk = getResources().getString(R.string.ver_sdk);
		final String manuf = getResources().getString(R.string.manuf);
		final String dev_name = getResources().getString(R.string.dev_name);
		final String serial = getResources().getString(R.string.serial);
		final String kern_ver = getResources().getString(R.string.kern_ver);
		final String system_requirements = getResources().getString(
				R.string.sys_req);
		final String root_access = getResources().getString(R.string.root_acc);
		final String busybox = getResources().getString(R.string.busybox);
		final String internet_connection = getResources().getString(
				R.string.internet_conn);
		final String menu = getResources().getString(R.string.menu);
		final String tweaks = getResources().getString(R.string.tweaks);
		final String batt_manager = getResources().getString(
				R.string.batt_manager);
		final String tools = getResources().getString(R.string.tools);

		isDebug = false;
		// Runs before super.onCreate and waits for each root shell command to finish on the
		// calling thread, so the screen appears only after the commands complete.
		initializeCacheSize();

		super.onCreate(savedInstanceState);

		Window w = getWindow();
		// Translucent bars let the layout draw behind the status and navigation bars; the tint
		// manager below then paints those areas with the primary theme colour.
		w.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		w.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		setContentView(R.layout.main);
		SystemBarTintManager mTintManager = new SystemBarTintManager(this);

		mTintManager.setStatusBarTintEnabled(true);
		mTintManager.setNavigationBarTintEnabled(true);
		mTintManager.setTintColor(getResources().getColor(
				R.color.apptheme_primary));
		try {

			// get the view configuration for this device
			ViewConfiguration config = ViewConfiguration.get(this);

			// Clearing sHasPermanentMenuKey makes devices with a hardware menu key report none, so
			// the overflow menu shows in the action bar.
			Field menuKeyField = ViewConfiguration.class.getDeclaredField(
					"sHasPermanentMenuKey");

			// we can get null if none is found
			if (menuKeyField != null) {

				// allow to read the field
				menuKeyField.setAccessible(true);

				// set to not be present
				menuKeyField.setBoolean(config, false);
			}
		} catch (Exception ex) {
			// we can't do anything here, it's never a good idea to crash
			// apps just for a bit of hidden functionality
		}
		// add banner to app
		AdView mAdView = findViewById(R.id.adView);
		// A plain request with no extra targeting options; the banner view comes from the layout
		// just set above.
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
		// add eula dialog
		MaterialDialog dialog = new MaterialDialog(this);
		dialog.initialize(
				getResources().getColor(R.color.apptheme_primary),
				getResources().getString(R.string.eula),
				getResources().getString(R.string.app_name),
				dialog.getVersionName(),
				ViewGroup.LayoutParams.MATCH_PARENT,
				500);
		dialog.show(getApplicationContext(), true, false);

		ArrayList<Model> rows = new ArrayList<Model>();

		rows.add(new Model(system_requirements)); // item for heading 1st

		// A failed root check also opens a dialog that cannot be cancelled, so the user must pick
		// Exit (finish) or Restart App (relaunch).
		if (RootCommands.rootAccessGiven()) {
			rows.add(new Model(R.drawable.rootyes, root_access,
					R.drawable.ic_ok));
		} else {
			rows.add(new Model(R.drawable.root_no, root_access,
					R.drawable.ic_cancel));
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Root Permission Problem");
			builder.setMessage(R.string.root_error);
			builder.setIcon(R.drawable.ic_cancel);
			builder.setNegativeButton("Exit", new ExitOnClickListener());
			builder.setPositiveButton("Restart App",
					new RestartAppOnClickListener());
			builder.setCancelable(false);
			builder.create().show();

		}

		// Only this one path is checked; a busybox binary installed anywhere else counts as
		// missing.
		if (new File("/system/xbin/busybox").exists()) {
			rows.add(new Model(R.drawable.xzz, busybox, R.drawable.ic_ok));
		} else {
			rows.add(new Model(R.drawable.xzz, busybox, R.drawable.ic_cancel));
			AlertDialog.Builder builder = new AlertDialog.Builder(
					this);
			builder.setTitle("Oops");
			builder
					.setMessage("Busybox is not found or not available.\n Do you would to install Busybox?");
			builder.setPositiveButton("Yes",
					new InstallBusyboxListener());
			builder.setNegativeButton("No",
					new BusyboxDeclinedListener());
			builder.setCancelable(false);
			builder.create().show();

		}

		// The row only records the current state; checkInternetConnection below opens the matching
		// dialog when there is no connection.
		if (isInternetAvailable()) {
			rows.add(new Model(R.drawable.ic_internet, internet_connection,
					R.drawable.ic_ok));
		} else {
			rows.add(new Model(R.drawable.ic_internet, internet_connection,
					R.drawable.ic_cancel));
		}
		checkInternetConnection();
		rows.add(new Model(device_info)); // item for heading 2nd

		// Builds one multi-line text block in which each label and value pair sits on its own
		// line, separated by a blank line, with a leading space.
		rows.add(new Model(R.drawable.info_icon_device, new StringBuffer()
				.append(" ").append(android_ver).append(" ").append(verName)
				.append("\n\n ").append(build_n).append(" ").append(buildName)
				.append("\n\n ").append(ver_sdk).append(" ").append(verSdk)
				.append("\n\n ").append(manuf).append(" ").append(devManufacturer())
				.append("\n\n ").append(dev_name).append(" ").append(devName)
				.append("\n\n ").append(serial).append(" ").append(devSerial)
				.append("\n\n ").append(kern_ver).append(" ")
				.append(System.getProperty("os.version")
						.toString()).toString()));
		rows.add(new Model(menu)); // item for headign 3rd

		rows.add(new Model(R.drawable.ic_system_tweak, tweaks,
				R.drawable.next_arrow));
		rows.add(new Model(R.drawable.battery_tweak, batt_manager,
				R.drawable.next_arrow));
		rows.add(new Model(R.drawable.ic_tool, tools, R.drawable.next_arrow));

		// we pass the object array to the adapter and set the adapter to list.
		MyAdapter adapter = new MyAdapter(this, rows);
		// set adapter on list
		ListView list = findViewById(R.id.listview11);
		// Row order fixes the positions used by ItemClickListener: 0 heading, 1 root, 2 busybox, 3
		// internet, 4 heading, 5 device info, 6 heading, 7 tweaks, 8 battery, 9 tools.
		list.setAdapter(adapter);
		list.setClickable(true);
		list.setOnItemClickListener(new ItemClickListener());

		Log.e("AndroBeats", "BootAppActivityMain");

		// The edge-glow fields are declared on ListView's superclass, so the lookup goes one level
		// up. Replacing both glows with NoEdgeEffect stops the overscroll glow at the top and
		// bottom; any reflection failure is ignored and the default glow stays.
		try {
			Class<?> clazz = list.getClass().getSuperclass();
			Field field = clazz.getDeclaredField("mEdgeGlowTop");
			field.setAccessible(true);
			field.set(list, new NoEdgeEffect(this));

			field = clazz.getDeclaredField("mEdgeGlowBottom");
			field.setAccessible(true);
			field.set(list, new NoEdgeEffect(this));
		} catch (Exception e) {
		}

	}

	public String devManufacturer() {
		// Capitalises only the first character, so "acme" becomes "Acme". It needs a non-empty
		// manufacturer string for substring(0, 1).
		String manuf = android.os.Build.MANUFACTURER;
		String first = manuf.substring(0, 1).toUpperCase();
		return first + manuf.substring(1);

	}

	public String devBoard() {
		String product = "";
		try {
			// Runs getprop with stderr merged into stdout. Only the last line read is kept, and
			// the method returns "" when there is no output or an IOException occurs.
			Process process = new ProcessBuilder(
					new String[] { "/system/bin/getprop", "ro.product.board" })
					.redirectErrorStream(true).start();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					process.getInputStream()));
			String line;
			while ((line = reader.readLine()) != null) {
				product = line;
			}

			process.destroy();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return product;
	}

	/**
	 * Same pattern as devBoard(): last output line, stderr merged, "" on failure.
	 */
	public String devSecwvk() {
		String product = "";
		try {
			Process process = new ProcessBuilder(new String[] {
					"/system/bin/getprop", "ro.secwvk" })
					.redirectErrorStream(true).start();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					process.getInputStream()));
			String line;
			while ((line = reader.readLine()) != null) {
				product = line;
			}

			process.destroy();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return product;

	}

	public String verCodenames() {
		StringBuilder builder = new StringBuilder();
		// Gives "19" on systems older than KitKat and an empty string on KitKat and later.
		if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			builder.append(19);
		}
		return builder.toString();
	}

	public String getSdkCodenumber() {

		String codename = "";

		// Scans every public VERSION_CODES constant and keeps the name of the last one whose value
		// equals SDK_INT, so the result depends on the order getFields returns. It returns "" when
		// no constant matches.
		Field[] fieldsList = Build.VERSION_CODES.class.getFields();

		for (Field field : fieldsList) {
			String fieldName = field.getName();
			int fieldValue = -1;

			try {
				// The fields are static, so the object argument is ignored. A field that is not an
				// int throws, which is caught; its value stays -1 and can never match SDK_INT.
				fieldValue = field.getInt(new Object());
			} catch (IllegalArgumentException e) {

				e.printStackTrace();
			} catch (IllegalAccessException e) {

				e.printStackTrace();
			} catch (NullPointerException e) {

				e.printStackTrace();
			}

			if (fieldValue == android.os.Build.VERSION.SDK_INT) {

				codename = fieldName;

			}

		}
		return codename;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu paramMenu) {
		getMenuInflater().inflate(R.menu.menu, paramMenu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem paramMenuItem) {
		// Only menu_info has an action, which opens AboutActivity; the method returns false for
		// every item.
		switch (paramMenuItem.getItemId()) {
		default:
			break;
		case R.id.menu_info:
			startActivity(new Intent(this, AboutActivity.class));

		}
		return false;
	}

	public void initializeCacheSize() {
		try {

			// Opens a root shell and makes /data writable, which the check and the move below
			// need.
			Shell ashell = Shell.startRootShell();
			Toolbox tb = new Toolbox(ashell);
			tb.remount("/data", "rw");
			// Each launch toggles the file's state: when cSize.txt exists it is deleted in a fresh
			// root shell; otherwise freeMem.sh runs from the app's files directory and its
			// cSize.txt output is moved here. Only IOException and TimeoutException are caught and
			// printed.
			if (tb.fileExists("/data/local/tmp/cSize.txt")) {
				ashell.close();
				ashell = Shell.startRootShell();
				ashell.add(new SimpleCommand("rm -R /data/local/tmp/cSize.txt"))
						.waitForFinish();
				ashell.close();

			} else {

				SimpleCommand command = new SimpleCommand("sh "
						+ getFilesDir()
						+ "/freeMem.sh");
				SimpleCommand command2 = new SimpleCommand("mv "
						+ getFilesDir()
						+ "/cSize.txt /data/local/tmp/cSize.txt");
				ashell.add(command).waitForFinish();
				ashell.add(command2).waitForFinish();
				ashell.close();

			}

		} catch (IOException io) {
			io.printStackTrace();
		} catch (TimeoutException e) {
			e.printStackTrace();
		}

	}

	class ExitOnClickListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Ends only this activity.
			finish();
		}
	}

	class RestartAppListener implements
			android.content.DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Gets the package's launch intent, finishes this activity and starts the intent,
			// which relaunches the app's entry screen.
			Context context = getBaseContext();
			final Intent intent = context.getPackageManager()
					.getLaunchIntentForPackage(context.getPackageName());
			finish();
			startActivity(intent);
		}
	}



	class ExitUnusedListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			finish();
		}
	}

	class RestartUnusedListener implements
			android.content.DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Same relaunch steps as RestartAppOnClickListener.
			Context context = getBaseContext();
			final Intent intent = context.getPackageManager()
					.getLaunchIntentForPackage(context.getPackageName());
			finish();
			startActivity(intent);
		}
	}

	class RestartAppOnClickListener implements
			android.content.DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			Context context = getBaseContext();
			final Intent intent = context.getPackageManager()
					.getLaunchIntentForPackage(context.getPackageName());
			finish();
			startActivity(intent);
		}
	}

	class InstallBusyboxListener implements
			android.content.DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			try {
				// Tries the store app's market: scheme first; when no activity can handle it,
				// opens the store's web page instead. The activity finishes in both cases.
				startActivity(new Intent(Intent.ACTION_VIEW,

						Uri.parse("market://details?id=stericson.busybox")));

			} catch (ActivityNotFoundException ex) {
				startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("https://play.google.com/store/apps/details?id=stericson.busybox")));
			}
			finish();
		}
	}

	// if user declined busybox installation..
	class BusyboxDeclinedListener implements
			android.content.DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Declining opens a second dialog that cannot be cancelled and whose only button
			// finishes the activity, so the screen cannot stay open without busybox.
			AlertDialog.Builder builder = new AlertDialog.Builder(
					MainActivity.this);
			builder.setTitle("Error");
			builder
					.setMessage("AndroBeats need Busybox for work! Please install it!");
			builder.setNeutralButton("Close",
					new CloseErrorListener());
			builder.setCancelable(false);
			builder.create().show();

		}

		class CloseErrorListener implements DialogInterface.OnClickListener {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		}
	}

	// item click listener method of list
	class ItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			// Positions 0 to 6 are headings, status rows and the device-info row; clicking them
			// only turns off clicks on that row view. Position 7 keeps this activity on the back
			// stack, while 8 and 9 finish it before starting the next screen.
			switch (position) {

			case 0:

				view.setClickable(false);
				view.setOnClickListener(null);
				break;

			case 1:

				view.setClickable(false);
				view.setOnClickListener(null);
				break;

			case 2:

				view.setClickable(false);
				view.setOnClickListener(null);
				break;

			case 3:

				view.setClickable(false);
				view.setOnClickListener(null);
				break;

			case 4:

				view.setClickable(false);
				view.setOnClickListener(null);
				break;
			case 5:

				view.setClickable(false);
				view.setOnClickListener(null);
				break;

			case 6:

				view.setClickable(false);
				view.setOnClickListener(null);
				break;
			case 7:

				Intent intent = new Intent(MainActivity.this,
						TweaksActivity.class);
				startActivity(intent);
				break;

			case 8:

				finish();
				Intent intent1 = new Intent(MainActivity.this,
						BatteryManager1.class);
				startActivity(intent1);
				break;

			case 9:

				finish();
				Intent intent2 = new Intent(MainActivity.this,
						ToolsActivity.class);

				startActivity(intent2);
				break;



			}

		}

	}

	@Override
	public void onClick(View v) {

	}

	public void checkInternetConnection() {

		// Shows a dialog that cannot be cancelled, with Exit (finish) and Restart (relaunch),
		// whenever isInternetAvailable reports no connection.
		if (!isInternetAvailable()) {
			if (!isInternetAvailable()) {

				AlertDialog.Builder builder = new AlertDialog.Builder(
						this);
				builder.setTitle("Oops");
				builder
						.setMessage("Internet connection is unavailable. Please connect your device to internet to use AndroBeats with all funcions!");
				builder.setNegativeButton("Exit",
						new ExitInternetListener());
				builder.setPositiveButton("Restart AndroBeats",
						new RestartInternetListener());
				builder.setCancelable(false);
				builder.create().show();
			}
		}

	}

	private boolean isInternetAvailable() {
		if (isDebug)
			return true;
		final ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo networkInfo = connectivityManager
				.getActiveNetworkInfo();
		// getActiveNetworkInfo is null when no network is active, which counts as offline. A
		// network that is still connecting counts as available.
		return networkInfo != null && networkInfo.isConnectedOrConnecting();
	}

	class ExitInternetListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			finish();
		}

		class ExitInternetConfirmListener implements
				DialogInterface.OnClickListener {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		}
	}

	/**
	 * An EdgeEffect that never draws; draw skips super and returns false, which also tells the
	 * list that no further glow frames are needed.
	 */
	class NoEdgeEffect extends EdgeEffect {

		public NoEdgeEffect(Context context) {
			super(context);
		}

		/**
		 * @return false so nothing is drawn.
		 */
		@Override
		public boolean draw(Canvas canvas) {
			return false;
		}
	}

	class RestartInternetListener implements
			android.content.DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Relaunches the app through its launch intent, the same way as the root dialog's
			// Restart App button.
			Context context = getBaseContext();
			final Intent intent = context.getPackageManager()
					.getLaunchIntentForPackage(context.getPackageName());
			finish();
			startActivity(intent);
		}

	}

	@Override
	public int getOverrideAccentColor() {
		// A six-digit "#RRGGBB" string parses to a fully opaque ARGB int; AccentActivity uses it
		// in place of its default accent colour.
		return Color.parseColor("#03A9F4");
	}

}
