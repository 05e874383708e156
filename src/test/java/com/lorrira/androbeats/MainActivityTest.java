/*
 * Robolectric tests of the main screen. They check the startup checks for root, Busybox and
 * internet, each shown as a list row with an ok or cancel icon and, on failure, a dialog that
 * finishes or restarts the screen. They also cover the EULA and changelog dialogs, the device row,
 * the menu link to About, navigation from the rows and the startup clean-up. Phone.reset before
 * and after each test gives every start a rooted phone with nothing set.
 */
package com.lorrira.androbeats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Before
	@After
	public void resetPhone() throws IOException {
		Phone.reset();
	}

	private static MainActivity start() {
		// setup() runs create, start and resume, so the startup checks and their dialogs exist
		// before the test looks.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private static Model row(Activity activity, int position) {
		return (Model) ((ListView) activity.findViewById(R.id.listview11)).getAdapter().getItem(position);
	}

	/** The shown dialog holding the view, or null. */
	private static Dialog dialogWith(int viewId) {
		// getShownDialogs also keeps dialogs that were dismissed later, hence the isShowing check;
		// the first match in shown order wins.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing() && dialog.findViewById(viewId) != null) {
				return dialog;
			}
		}
		return null;
	}

	private static String nextStarted(Activity activity) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// Gives the class name for an explicit intent, the data URI for an implicit one such as a
		// store link, and null when nothing was started. Each call consumes one started intent.
		return intent == null ? null : intent.getComponent() == null ? intent.getDataString()
				: intent.getComponent().getClassName();
	}

	@Test
	public void startListsTheTenRowsWithRootMarkedOk() {
		MainActivity activity = start();
		ListAdapter rows = ((ListView) activity.findViewById(R.id.listview11)).getAdapter();
		String[] titles = { "System requirements", "Root access", "Busybox", "Internet connection",
				"Device information", null, "Menu", "Tweaks", "Battery manager", "Tools" };
		assertEquals(10, rows.getCount());
		for (int i = 0; i < titles.length; i++) {
			if (titles[i] != null) {
				assertEquals(titles[i], ((Model) rows.getItem(i)).getTitle());
			}
		}
		// With nothing set, root and the internet connection are both reported ok.
		assertEquals(R.drawable.ic_ok, row(activity, 1).getEndIcon());
		assertEquals(R.drawable.ic_ok, row(activity, 3).getEndIcon());
		assertNull(Phone.dialogSaying(activity.getString(R.string.root_error)));
	}

	@Test
	public void withoutRootTheRowIsCancelAndTheDialogExitsOrRestarts() {
		Phone.noRoot();
		MainActivity activity = start();
		assertEquals(R.drawable.ic_cancel, row(activity, 1).getEndIcon());
		AlertDialog dialog = Phone.dialogSaying(activity.getString(R.string.root_error));
		assertEquals("Root Permission Problem", shadowOf(dialog).getTitle());
		assertFalse(shadowOf(dialog).isCancelable());
		Phone.click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
		assertEquals(MainActivity.class.getName(), nextStarted(activity));

		// Second round: su now points at /bin/false, which exits with failure, so root still
		// fails. This time the negative button finishes without starting anything.
		System.setProperty("rootcommands.su", "/bin/false");
		activity = start();
		assertEquals(R.drawable.ic_cancel, row(activity, 1).getEndIcon());
		Phone.click(Phone.dialogSaying(activity.getString(R.string.root_error)), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());
		assertNull(nextStarted(activity));
	}

	@Test
	public void missingBusyboxOffersTheStoreThenFinishes() {
		// No Busybox file exists by default, so row 2 shows cancel. The positive button opens the
		// market URI and finishes the screen.
		MainActivity activity = start();
		assertEquals(R.drawable.ic_cancel, row(activity, 2).getEndIcon());
		AlertDialog dialog = Phone.dialogSaying("Busybox is not found");
		assertEquals("Oops", shadowOf(dialog).getTitle());
		Phone.click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals("market://details?id=stericson.busybox", nextStarted(activity));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void busyboxStoreFallsBackToTheWebWhenNoAppTakesMarket() {
		String web = "https://play.google.com/store/apps/details?id=stericson.busybox";
		// With checkActivities on, starting an intent that no activity resolves fails. The market
		// link therefore fails here, and the screen falls back to the web address, which the
		// registered browser handles.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new android.content.pm.ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
		MainActivity activity = start();
		Phone.click(Phone.dialogSaying("Busybox is not found"), DialogInterface.BUTTON_POSITIVE);
		assertEquals(web, nextStarted(activity));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void declinedBusyboxShowsAnErrorWhoseCloseFinishes() {
		MainActivity activity = start();
		// Declining does not finish at once; it opens a non-cancelable Error dialog whose neutral
		// button finishes the screen.
		Phone.click(Phone.dialogSaying("Busybox is not found"), DialogInterface.BUTTON_NEGATIVE);
		assertFalse(activity.isFinishing());
		AlertDialog error = Phone.dialogSaying("need Busybox");
		assertEquals("Error", shadowOf(error).getTitle());
		assertFalse(shadowOf(error).isCancelable());
		Phone.click(error, DialogInterface.BUTTON_NEUTRAL);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void installedBusyboxIsMarkedOkAndAsksNothing() throws IOException {
		// A busybox file at /system/xbin is enough to mark the row ok and skip the dialog.
		Phone.machineFile("/system/xbin/busybox");
		MainActivity activity = start();
		assertEquals(R.drawable.ic_ok, row(activity, 2).getEndIcon());
		assertNull(Phone.dialogSaying("Busybox is not found"));
	}

	@Test
	public void offlineIsMarkedCancelAndTheDialogExitsOrRestarts() {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network counts as offline.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		MainActivity activity = start();
		assertEquals(R.drawable.ic_cancel, row(activity, 3).getEndIcon());
		AlertDialog dialog = Phone.dialogSaying("Internet connection is unavailable");
		assertFalse(shadowOf(dialog).isCancelable());
		Phone.click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
		assertEquals(MainActivity.class.getName(), nextStarted(activity));

		activity = start();
		Phone.click(Phone.dialogSaying("Internet connection is unavailable"), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());
		assertNull(nextStarted(activity));
	}

	@Test
	public void deviceRowListsTheBuild() {
		ShadowBuild.setVersionRelease("4.4.2");
		ShadowBuild.setVersionIncremental("KOT49H");
		// The manufacturer is set in lower case but expected with a capital first letter. The row
		// ends with the JVM's os.version as the kernel, with no trailing newline.
		ShadowBuild.setManufacturer("samsung");
		ShadowBuild.setModel("GT-I9300");
		String device = row(start(), 5).getTitle();
		assertTrue(device, device.contains("Android version: 4.4.2\n"));
		assertTrue(device, device.contains("Build: KOT49H\n"));
		assertTrue(device, device.contains("Manufacturer: Samsung\n"));
		assertTrue(device, device.contains("Model: GT-I9300\n"));
		assertTrue(device, device.contains("Serial: " + android.os.Build.SERIAL + "\n"));
		assertTrue(device, device.endsWith("Kernel version: " + System.getProperty("os.version")));
	}

	@Test
	public void acceptedEulaIsStoredAndNotShownAgain() {
		MainActivity activity = start();
		// The EULA is a custom-layout dialog found by its accept button. Accepting dismisses it
		// and stores "eula_1.0", a key that includes the version shown in the dialog.
		Dialog eula = dialogWith(R.id.layouteuladialogButtonAccept);
		assertFalse(shadowOf(eula).isCancelable());
		assertEquals("AndroBeats", ((TextView) eula.findViewById(R.id.layouteuladialogAppName)).getText().toString());
		assertEquals("Version 1.0", ((TextView) eula.findViewById(R.id.layouteuladialogAppVersion)).getText().toString());
		assertEquals(activity.getString(R.string.eula),
				((TextView) eula.findViewById(R.id.layouteuladialogTextViewContent)).getText().toString());
		eula.findViewById(R.id.layouteuladialogButtonAccept).performClick();
		assertFalse(eula.isShowing());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("eula_1.0", false));

		// Forgets earlier dialogs, so the lookup after the second start sees only dialogs that
		// start shows.
		ShadowDialog.reset();
		start();
		assertNull(dialogWith(R.id.layouteuladialogButtonAccept));
	}

	@Test
	public void declinedEulaFinishesAndStoresNothing() {
		MainActivity activity = start();
		// Declining finishes the screen and writes no key at all.
		dialogWith(R.id.layouteuladialogButtonDecline).findViewById(R.id.layouteuladialogButtonDecline).performClick();
		assertTrue(activity.isFinishing());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).contains("eula_1.0"));
	}

	@Test
	public void changelogIsFetchedThroughRootAndItsCloseRemovesIt() throws Exception {
		MainActivity activity = start();
		// Root is held only after start, so the startup shells are not affected and only the
		// changelog fetch waits.
		Phone.holdRoot();
		dialogWith(R.id.layouteuladialogButtonChangelog).findViewById(R.id.layouteuladialogButtonChangelog).performClick();
		// the tap returns while su still waits: the fetch is not on the main thread
		assertNull(dialogWith(R.id.dialogWebView1));
		Phone.releaseRoot();
		Phone.waitFor(() -> dialogWith(R.id.dialogWebView1) != null);
		Dialog changelog = dialogWith(R.id.dialogWebView1);
		File page = new File(activity.getFilesDir(), "changelog-en.html");
		assertTrue(page.exists());
		assertFalse(Files.getPosixFilePermissions(page.toPath()).contains(PosixFilePermission.OTHERS_WRITE));
		assertTrue(Phone.read("requests").contains("wget https://"));
		assertFalse(Phone.read("requests").contains("wget http:"));
		assertEquals("file://" + page, shadowOf((WebView) changelog.findViewById(R.id.dialogWebView1)).getLastLoadedUrl());
		assertEquals("Changelog", ((TextView) changelog.findViewById(R.id.dialogTextView1)).getText().toString());
		assertFalse(shadowOf(changelog).isCancelable());
		changelog.findViewById(R.id.dialogButton1).performClick();
		assertFalse(page.exists());
		assertFalse(changelog.isShowing());
	}

	@Test
	public void changelogWithoutRootShowsTheErrorThatOkCloses() throws Exception {
		MainActivity activity = start();
		// The current latest dialog is kept so that a newer one can be detected. The error reuses
		// the EULA layout, with the changelog button hidden and the buttons relabelled OK and
		// Cancel.
		Dialog before = ShadowDialog.getLatestDialog();
		Phone.noRoot();
		dialogWith(R.id.layouteuladialogButtonChangelog).findViewById(R.id.layouteuladialogButtonChangelog).performClick();
		Phone.waitFor(() -> ShadowDialog.getLatestDialog() != before);
		assertNull(dialogWith(R.id.dialogWebView1));
		Dialog error = ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.err_changelog),
				((TextView) error.findViewById(R.id.layouteuladialogTextViewContent)).getText().toString());
		assertEquals(View.INVISIBLE, error.findViewById(R.id.layouteuladialogButtonChangelog).getVisibility());
		assertEquals("OK", ((TextView) error.findViewById(R.id.layouteuladialogButtonAccept)).getText().toString());
		assertEquals("Cancel", ((TextView) error.findViewById(R.id.layouteuladialogButtonDecline)).getText().toString());
		error.findViewById(R.id.layouteuladialogButtonAccept).performClick();
		assertFalse(error.isShowing());
	}

	@Test
	public void menuInfoOpensAboutWhichListsItsGroupsInTheAppFont() {
		MainActivity activity = start();
		// The activity fills this menu itself; selecting menu_info starts AboutActivity.
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onOptionsItemSelected(menu.findItem(R.id.menu_info));
		Intent about = shadowOf(activity).getNextStartedActivity();
		assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());

		// About is built from the intent that the main screen started.
		AboutActivity screen = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.aboutlayoutListView1);
		String[] titles = { "About the app", " Version 1.0", "Developer", " Made by the AndroBeats developers.",
				"Other", " AndroBeats needs a rooted device with Busybox installed." };
		assertEquals(titles.length, list.getAdapter().getCount());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], ((Model) list.getAdapter().getItem(i)).getTitle());
			// Even positions are group headers; the items under them start with a space.
			assertEquals(i % 2 == 0, ((Model) list.getAdapter().getItem(i)).isGroupHeader());
		}
		TextView header = (TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.header1);
		assertEquals("Developer", header.getText().toString());
		// The header view is built with a typeface other than the default, so the app font is
		// applied.
		assertNotEquals(Typeface.DEFAULT, header.getTypeface());
	}

	@Test
	public void rowsSevenToNineOpenTheirScreens() {
		MainActivity activity = start();
		// Tweaks keeps the main screen open, while rows 8 and 9 finish it; that is why row 9 is
		// tried on a fresh start.
		Phone.clickRow(activity, R.id.listview11, 7);
		assertEquals(TweaksActivity.class.getName(), nextStarted(activity));
		assertFalse(activity.isFinishing());
		Phone.clickRow(activity, R.id.listview11, 8);
		assertEquals(BatteryManager1.class.getName(), nextStarted(activity));
		assertTrue(activity.isFinishing());

		activity = start();
		Phone.clickRow(activity, R.id.listview11, 9);
		assertEquals(ToolsActivity.class.getName(), nextStarted(activity));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void rowsZeroToSixDoNothing() {
		MainActivity activity = start();
		// Rows 0 to 6 start nothing and leave the screen open.
		for (int position = 0; position <= 6; position++) {
			Phone.clickRow(activity, R.id.listview11, position);
		}
		assertNull(nextStarted(activity));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void startRemountsDataAndRemovesAnOldCacheSizeMarker() throws IOException {
		Phone.machineFile("/data/local/tmp/cSize.txt");
		start();
		assertFalse(new File("/data/local/tmp/cSize.txt").exists());
		// Startup deletes the old cSize.txt marker and records a remount of /data as read-write in
		// the requests file.
		assertTrue(Phone.read("requests"), Phone.read("requests").contains("mount -o remount,rw /data"));
	}
}
