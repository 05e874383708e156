/*
 * Robolectric tests of the battery manager screen, which is reached by tapping row 8 of the main
 * list. Each test first posts a sticky battery broadcast, then opens the screen and works its list
 * rows. Row 1 is a readout that a worker thread fills in, row 3 starts calibration, and row 4
 * turns the burst engine on or off. The burst engine state is kept in the "burstEngine"
 * preference, and the writeback times are written to files in the device folder. Phone.noRoot
 * takes root away by clearing the su property, so the tests can check every path where root fails.
 */
package com.lorrira.androbeats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BatteryManagerTest {
	/**
	 * Absolute path of the battery stats file; Phone.machineFile creates it on this machine, and
	 * the calibration tests check whether it was removed.
	 */
	private static final String STATS = "/data/system/batterystats.bin";

	/**
	 * Runs both before and after each test, so every test starts with an empty device folder, a
	 * rooted su and no leftover machine files, and leaves none of them behind.
	 */
	@Before
	@After
	public void resetPhone() throws IOException {
		Phone.reset();
	}

	/** The phone's battery state, as the sticky broadcast that the phone sends. */
	private static void battery(Integer level, int voltage, int health) {
		Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED);
		// With a null level, both the level and the scale extras are left out; the readout test
		// expects the screen to show 50% in that case.
		if (level != null) {
			// A scale of 100 makes the level equal to the percentage shown, so 45 is read back as
			// "45%".
			intent.putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100);
		}
		intent.putExtra(BatteryManager.EXTRA_VOLTAGE, voltage).putExtra(BatteryManager.EXTRA_HEALTH, health);
		// The broadcast is sticky, so a screen that registers for battery changes later still
		// receives this last state.
		RuntimeEnvironment.getApplication().sendStickyBroadcast(intent);
	}

	private static BatteryManager1 open() {
		// Row 8 of the main list leads to BatteryManager1; this opens it without holding root.
		return Phone.open(8, BatteryManager1.class);
	}

	private static Model row(BatteryManager1 activity, int position) {
		// Items are Model objects from the screen's list adapter; the tests use position 1 as the
		// readout, 3 for calibration and 4 for the burst engine.
		return (Model) ((ListView) activity.findViewById(R.id.batterymangeractivityListView1)).getAdapter().getItem(position);
	}

	/** The battery readout, once its worker thread has filled it in. */
	private static String readout(BatteryManager1 activity) throws InterruptedException {
		// The title stays empty until the worker posts it; waitFor keeps idling the main looper
		// until the title is filled, and fails after 20 s.
		Phone.waitFor(() -> !row(activity, 1).getTitle().isEmpty());
		return row(activity, 1).getTitle();
	}

	private static SharedPreferences preferences() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	@Test
	public void batteryRowShowsLevelVoltageTechnologyAndHealth() throws Exception {
		// The technology file in the device folder is the only source for "Li-ion" in the expected
		// readout.
		Phone.write("power_supply/battery/technology", "Li-ion");
		battery(45, 4100, BatteryManager.BATTERY_HEALTH_GOOD);
		// the screen opens while su still waits: the root shell is not on the main thread
		BatteryManager1 activity = Phone.open(8, BatteryManager1.class, true);
		// Creates the "released" file that the held su waits for; only after this can the
		// readout's worker finish.
		Phone.releaseRoot();
		// Each readout line starts with a space, voltage is shown in mV, and BATTERY_HEALTH_GOOD
		// is shown as "Good".
		assertEquals(" Level: 45%\n Voltage: 4100mV\n Technology: Li-ion\n Health: Good", readout(activity));
	}

	@Test
	public void missingLevelUnlistedHealthAndNoRootShowTheirDefaults() throws Exception {
		// With no level, a health value the screen does not list, no technology file and no root,
		// every field falls back to its default: 50%, Unknown and Unknown.
		battery(null, 3900, BatteryManager.BATTERY_HEALTH_COLD);
		Phone.noRoot();
		assertEquals(" Level: 50%\n Voltage: 3900mV\n Technology: Unknown\n Health: Unknown", readout(open()));
	}

	@Test
	public void calibrationBelowFullChargeAsksToCharge() {
		// 99% is one short of a full charge, so the screen only shows a toast asking the user to
		// charge; no stats file exists here.
		battery(99, 4100, BatteryManager.BATTERY_HEALTH_GOOD);
		BatteryManager1 activity = open();
		Phone.clickRow(activity, R.id.batterymangeractivityListView1, 3);
		assertEquals(activity.getString(R.string.batt_calib_perc), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void calibrationWithoutBatteryStatsHasNothingToDo() {
		// At full charge but with no stats file, the toast says there is nothing to calibrate.
		battery(100, 4100, BatteryManager.BATTERY_HEALTH_GOOD);
		BatteryManager1 activity = open();
		Phone.clickRow(activity, R.id.batterymangeractivityListView1, 3);
		assertEquals(activity.getString(R.string.calib_exist), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void calibrationRemovesTheBatteryStatsAndRebootsOnRequest() throws IOException {
		// Creates an empty file and any missing parent folders; reset() later removes the topmost
		// folder it had to create.
		Phone.machineFile(STATS);
		battery(100, 4100, BatteryManager.BATTERY_HEALTH_GOOD);
		BatteryManager1 activity = open();
		Phone.clickRow(activity, R.id.batterymangeractivityListView1, 3);
		// The first dialog asks for confirmation. Its positive button deletes the stats file and
		// opens a success dialog, and that dialog's positive button records a reboot in the
		// "requests" file.
		AlertDialog confirm = Phone.latest();
		assertEquals(activity.getString(R.string.conf_calib_title), shadowOf(confirm).getTitle());
		Phone.click(confirm, DialogInterface.BUTTON_POSITIVE);
		assertFalse(new File(STATS).exists());
		AlertDialog done = Phone.latest();
		assertEquals(activity.getString(R.string.batt_calib_success), Phone.message(done));
		Phone.click(done, DialogInterface.BUTTON_POSITIVE);
		assertTrue(Phone.read("requests").contains("reboot"));
	}

	@Test
	public void calibrationWithoutRootShowsTheError() throws IOException {
		Phone.machineFile(STATS);
		battery(100, 4100, BatteryManager.BATTERY_HEALTH_GOOD);
		BatteryManager1 activity = open();
		Phone.clickRow(activity, R.id.batterymangeractivityListView1, 3);
		// Root is taken away after the confirm dialog is shown but before it is accepted; the
		// result is an error toast, the stats file stays and no success dialog appears.
		Phone.noRoot();
		Phone.click(Phone.latest(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(activity.getString(R.string.err_calib), ShadowToast.getTextOfLatestToast());
		assertTrue(new File(STATS).exists());
		assertNull(Phone.dialogSaying(activity.getString(R.string.batt_calib_success)));
	}

	@Test
	public void enablingTheBurstEngineWritesTheDeviceWritebackTimes() throws IOException {
		battery(80, 4100, BatteryManager.BATTERY_HEALTH_GOOD);
		BatteryManager1 activity = open();
		// The row starts with the cancel icon because the preference has not been set.
		assertEquals(R.drawable.ic_cancel, row(activity, 4).getEndIcon());
		Phone.clickRow(activity, R.id.batterymangeractivityListView1, 4);
		AlertDialog ask = Phone.latest();
		assertEquals(activity.getString(R.string.burst_enable_dialog), Phone.message(ask));
		Phone.click(ask, DialogInterface.BUTTON_POSITIVE);
		assertTrue(preferences().getBoolean("burstEngine", false));
		// Enabling writes 500 to the dirty expire time and 1000 to the writeback time, both in
		// centiseconds.
		assertEquals("500", Phone.read("vm/dirty_expire_centisecs"));
		assertEquals("1000", Phone.read("vm/dirty_writeback_centisecs"));
		AlertDialog done = Phone.latest();
		assertEquals(activity.getString(R.string.burst_enabled), Phone.message(done));
		Phone.click(done, DialogInterface.BUTTON_POSITIVE);
		assertTrue(Phone.read("requests").contains("reboot"));
		// the row and a second tap follow the new state
		assertEquals(R.drawable.ic_ok, row(activity, 4).getEndIcon());
		Phone.clickRow(activity, R.id.batterymangeractivityListView1, 4);
		assertEquals(activity.getString(R.string.burst_enabled_disable_dialog), Phone.message(Phone.latest()));
	}

	@Test
	public void enablingTheBurstEngineWithoutRootIsTakenBack() {
		battery(80, 4100, BatteryManager.BATTERY_HEALTH_GOOD);
		BatteryManager1 activity = open();
		// Without root, the preference is already true when the error dialog appears; only the
		// error's neutral button sets it back to false and restores the cancel icon.
		Phone.noRoot();
		Phone.clickRow(activity, R.id.batterymangeractivityListView1, 4);
		Phone.click(Phone.latest(), DialogInterface.BUTTON_POSITIVE);
		AlertDialog error = Phone.dialogSaying(activity.getString(R.string.error_enable_burst_engine));
		assertNull(Phone.dialogSaying(activity.getString(R.string.burst_enabled)));
		assertTrue(preferences().getBoolean("burstEngine", false));
		Phone.click(error, DialogInterface.BUTTON_NEUTRAL);
		assertFalse(preferences().getBoolean("burstEngine", true));
		assertEquals(R.drawable.ic_cancel, row(activity, 4).getEndIcon());
	}

	@Test
	public void disablingTheBurstEngineRestoresTheWritebackTimes() throws IOException {
		// commit() writes synchronously, so the screen reads the enabled state when it is created.
		preferences().edit().putBoolean("burstEngine", true).commit();
		battery(80, 4100, BatteryManager.BATTERY_HEALTH_GOOD);
		BatteryManager1 activity = open();
		assertEquals(R.drawable.ic_ok, row(activity, 4).getEndIcon());
		Phone.clickRow(activity, R.id.batterymangeractivityListView1, 4);
		AlertDialog ask = Phone.latest();
		assertEquals(activity.getString(R.string.burst_enabled_disable_dialog), Phone.message(ask));
		// The preference is flipped to false while the dialog is open; after the negative button
		// it reads true again, so cancelling writes back the enabled state.
		preferences().edit().putBoolean("burstEngine", false).commit();
		Phone.click(ask, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(preferences().getBoolean("burstEngine", false));

		// This second attempt is accepted: the preference becomes false and the times go back to
		// 200 and 500.
		Phone.clickRow(activity, R.id.batterymangeractivityListView1, 4);
		Phone.click(Phone.latest(), DialogInterface.BUTTON_POSITIVE);
		assertFalse(preferences().getBoolean("burstEngine", true));
		assertEquals("200", Phone.read("vm/dirty_expire_centisecs"));
		assertEquals("500", Phone.read("vm/dirty_writeback_centisecs"));
		assertEquals(activity.getString(R.string.burst_disable), Phone.message(Phone.latest()));
		assertEquals(R.drawable.ic_cancel, row(activity, 4).getEndIcon());
	}

	@Test
	public void disablingTheBurstEngineWithoutRootShowsOnlyTheError() throws IOException {
		preferences().edit().putBoolean("burstEngine", true).commit();
		battery(80, 4100, BatteryManager.BATTERY_HEALTH_GOOD);
		BatteryManager1 activity = open();
		// When disabling fails, only the error dialog is shown; its neutral button keeps the
		// preference true and the ok icon.
		Phone.noRoot();
		Phone.clickRow(activity, R.id.batterymangeractivityListView1, 4);
		Phone.click(Phone.latest(), DialogInterface.BUTTON_POSITIVE);
		AlertDialog error = Phone.dialogSaying(activity.getString(R.string.error_disable_burst_engine));
		assertNull(Phone.dialogSaying(activity.getString(R.string.burst_disable)));
		Phone.click(error, DialogInterface.BUTTON_NEUTRAL);
		assertTrue(preferences().getBoolean("burstEngine", false));
		assertEquals(R.drawable.ic_ok, row(activity, 4).getEndIcon());
	}

	@Test
	public void homeAndBackReturnToTheMainScreen() {
		battery(80, 4100, BatteryManager.BATTERY_HEALTH_GOOD);
		BatteryManager1 activity = open();
		// The home menu item and the back key both start MainActivity with exactly
		// FLAG_ACTIVITY_CLEAR_TOP and no other flag.
		shadowOf(activity).clickMenuItem(android.R.id.home);
		Intent home = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags());
		activity.onBackPressed();
		Intent back = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, back.getFlags());
	}
}
