/*
 * Checks the tweaks screen under Robolectric through two rows: row 1 turns the on-screen
 * navigation bar off or on through the qemu.hw.mainkeys property and offers a reboot, and row 2
 * enables more users through fw.max_users. Each test first sets the device state (permanent menu
 * key, property files through Phone, root or none), opens a fresh screen, taps a row and answers
 * the dialogs it raises. Results are read back from the property files, the recorded requests, the
 * latest toast and the row's end icon, ic_ok or ic_cancel.
 */
package com.lorrira.androbeats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewConfiguration;

@RunWith(RobolectricTestRunner.class)
public class TweaksActivityTest {

	/**
	 * Runs before and after every test, so properties and root state set by one test never reach
	 * the next.
	 */
	@Before
	@After
	public void resetPhone() throws IOException {
		Phone.reset();
	}

	private static TweaksActivity open() {
		return Phone.open(7, TweaksActivity.class);
	}

	/**
	 * The row's Model carries the end icon that the tests check.
	 */
	private static Model row(TweaksActivity activity, int position) {
		return (Model) ((ListView) activity.findViewById(R.id.tweakactivityListView1)).getAdapter().getItem(position);
	}

	@Test
	public void navBarRowShowsWhetherTheDeviceHasAnOnScreenBar() {
		// Without a permanent menu key the device has an on-screen bar, which the row marks with
		// ic_ok.
		ShadowViewConfiguration.setHasPermanentMenuKey(false);
		assertEquals(R.drawable.ic_ok, row(open(), 1).getEndIcon());
		ShadowViewConfiguration.setHasPermanentMenuKey(true);
		assertEquals(R.drawable.ic_cancel, row(open(), 1).getEndIcon());
	}

	@Test
	public void disablingTheBarSetsMainkeysAndRebootsNow() throws IOException {
		ShadowViewConfiguration.setHasPermanentMenuKey(false);
		TweaksActivity activity = open();
		Phone.clickRow(activity, R.id.tweakactivityListView1, 1);
		AlertDialog ask = Phone.latest();
		assertEquals(activity.getString(R.string.dis_nav_bar), Phone.message(ask));
		// Negative closes the question and leaves the property unset, so it reads back as "".
		Phone.click(ask, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(ask.isShowing());
		assertEquals("", Phone.read("props/qemu.hw.mainkeys"));

		Phone.clickRow(activity, R.id.tweakactivityListView1, 1);
		// Positive writes mainkeys=1, then a second dialog asks about rebooting.
		Phone.click(Phone.latest(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("1", Phone.read("props/qemu.hw.mainkeys"));
		AlertDialog done = Phone.latest();
		assertEquals(activity.getString(R.string.del_nav_bar_ok), Phone.message(done));
		Phone.click(done, DialogInterface.BUTTON_POSITIVE);
		// Yes on the second dialog sends a reboot request.
		assertTrue(Phone.read("requests").contains("reboot"));
	}

	@Test
	public void enablingTheBarClearsMainkeysAndRebootsLater() throws IOException {
		ShadowViewConfiguration.setHasPermanentMenuKey(true);
		TweaksActivity activity = open();
		Phone.clickRow(activity, R.id.tweakactivityListView1, 1);
		assertEquals(activity.getString(R.string.en_nav_bar), Phone.message(Phone.latest()));
		Phone.click(Phone.latest(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("0", Phone.read("props/qemu.hw.mainkeys"));
		AlertDialog done = Phone.latest();
		assertEquals(activity.getString(R.string.add_nav_bar_ok), Phone.message(done));
		// Declining closes the dialog and sends no reboot.
		Phone.click(done, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(done.isShowing());
		assertFalse(Phone.read("requests").contains("reboot"));
	}

	@Test
	public void navBarWithoutRootOnlyWarnsAndARebootWithoutRootFails() {
		ShadowViewConfiguration.setHasPermanentMenuKey(false);
		TweaksActivity activity = open();
		// Root is removed only after opening, so the row's state was still read with root.
		Phone.noRoot();
		Phone.clickRow(activity, R.id.tweakactivityListView1, 1);
		Phone.click(Phone.latest(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(activity.getString(R.string.err_del_nav_bar), ShadowToast.getTextOfLatestToast());
		// Without root the property write fails: a toast warns and the reboot question never
		// appears.
		assertNull(Phone.dialogSaying(activity.getString(R.string.del_nav_bar_ok)));

		// Setting the property that Shell reads su from gives root back for the second case.
		System.setProperty("rootcommands.su", Phone.SU);
		Phone.clickRow(activity, R.id.tweakactivityListView1, 1);
		Phone.click(Phone.latest(), DialogInterface.BUTTON_POSITIVE);
		// Root goes away between the confirm and the reboot, so the write succeeds and only the
		// reboot fails.
		Phone.noRoot();
		Phone.click(Phone.dialogSaying(activity.getString(R.string.del_nav_bar_ok)), DialogInterface.BUTTON_POSITIVE);
		assertEquals(activity.getString(R.string.err_reb), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void multiUserRowIsOkOnlyAboveOneUser() throws IOException {
		// Unset, 1 and 0 all give ic_cancel; only 4, more than one user, gives ic_ok.
		assertEquals(R.drawable.ic_cancel, row(open(), 2).getEndIcon());
		Phone.write("props/fw.max_users", "1");
		assertEquals(R.drawable.ic_cancel, row(open(), 2).getEndIcon());
		Phone.write("props/fw.max_users", "0");
		assertEquals(R.drawable.ic_cancel, row(open(), 2).getEndIcon());
		Phone.write("props/fw.max_users", "4");
		assertEquals(R.drawable.ic_ok, row(open(), 2).getEndIcon());
	}

	@Test
	public void enablingMultiUserWritesTheTypedNumberAndMarksTheRow() throws IOException {
		TweaksActivity activity = open();
		Phone.clickRow(activity, R.id.tweakactivityListView1, 2);
		AlertDialog ask = Phone.latest();
		assertEquals(activity.getString(R.string.multi_usr_title), shadowOf(ask).getTitle());
		((EditText) ask.findViewById(R.id.edtxtddEditText1)).setText(" 3 ");
		// The typed value is trimmed before it is written: " 3 " becomes "3".
		Phone.click(ask, DialogInterface.BUTTON_POSITIVE);
		assertEquals("3", Phone.read("props/fw.max_users"));
		assertEquals(activity.getString(R.string.multi_usr_succ_en), ShadowToast.getTextOfLatestToast());
		// The row on the same screen turns ok without reopening.
		assertEquals(R.drawable.ic_ok, row(activity, 2).getEndIcon());
	}

	@Test
	public void multiUserThatDoesNotReadBackIsAnError() {
		// A property that can't be written: setprop fails and getprop reads nothing back.
		new File(Phone.DEVICE, "props/fw.max_users").mkdirs();
		TweaksActivity activity = open();
		Phone.clickRow(activity, R.id.tweakactivityListView1, 2);
		((EditText) Phone.latest().findViewById(R.id.edtxtddEditText1)).setText("3");
		Phone.click(Phone.latest(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(activity.getString(R.string.multi_usr_err_en), ShadowToast.getTextOfLatestToast());
		// When the value does not read back, the error toast shows and the row stays ic_cancel.
		assertEquals(R.drawable.ic_cancel, row(activity, 2).getEndIcon());
	}

	@Test
	public void multiUserWithoutANumberOrRootShowsTheError() {
		TweaksActivity activity = open();
		Phone.clickRow(activity, R.id.tweakactivityListView1, 2);
		// Confirming with the field left empty gives mu_err.
		Phone.click(Phone.latest(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(activity.getString(R.string.mu_err), ShadowToast.getTextOfLatestToast());
		// Clears the toast, so the next assertion cannot pass on the first error.
		ShadowToast.reset();
		Phone.noRoot();
		Phone.clickRow(activity, R.id.tweakactivityListView1, 2);
		((EditText) Phone.latest().findViewById(R.id.edtxtddEditText1)).setText("3");
		Phone.click(Phone.latest(), DialogInterface.BUTTON_POSITIVE);
		// With a number but without root, the same mu_err appears.
		assertEquals(activity.getString(R.string.mu_err), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void multiUserAlreadyEnabledAsksNothing() throws IOException {
		Phone.write("props/fw.max_users", "4");
		TweaksActivity activity = open();
		// Taken before the tap and possibly null; assertSame proves that the tap opened no new
		// dialog.
		AlertDialog before = Phone.latest();
		Phone.clickRow(activity, R.id.tweakactivityListView1, 2);
		assertSame(before, Phone.latest());
	}
}
