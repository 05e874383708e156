/*
 * Checks the tools screen under Robolectric: the cache row sums the caches of the installed
 * packages, the RAM row combines this machine's MemTotal with the memory info the activity manager
 * reports, and the clean, kill, refresh and navigation actions each get a test. Helpers install
 * fake packages and memory figures before the screen opens. Then open() polls until the size
 * dialog has closed and the RAM total is filled in, so every assertion reads finished rows. Root
 * is held, released or taken away through Phone around the taps.
 */
package com.lorrira.androbeats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;
import android.os.Environment;
import android.widget.ListView;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ToolsActivityTest {
	/**
	 * Bytes in a megabyte as the sizes here count them: 1024 * 1024 = 1048576.
	 */
	private static final long MB = 1024 * 1024;

	/**
	 * Runs both before and after each test, so root and file state set by one test never reaches
	 * the next.
	 */
	@Before
	@After
	public void resetPhone() throws IOException {
		Phone.reset();
	}

	/**
	 * Registers an installed package whose size stats report the given internal and external cache
	 * bytes, for the screen's cache sum to find.
	 */
	private static void install(String name, long cacheSize, long externalCacheSize) {
		PackageInfo info = new PackageInfo();
		info.packageName = name;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = name;
		info.applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED;
		PackageStats stats = new PackageStats(name);
		stats.cacheSize = cacheSize;
		stats.externalCacheSize = externalCacheSize;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPackage(info, stats);
	}

	/**
	 * Sets the memory info the activity manager returns: availMem feeds Available RAM and, with
	 * totalMem, Used RAM, while Total RAM comes from MemTotal instead.
	 */
	private static void memory(long available, long total) {
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		info.availMem = available;
		info.totalMem = total;
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
	}

	/** Opens the tools screen and waits until every package was asked its size and the RAM row is filled in. */
	private static ToolsActivity open() throws InterruptedException {
		return opened(Phone.open(9, ToolsActivity.class));
	}

	/**
	 * Both waits are needed: the cache sizes arrive while the progress dialog shows, and the RAM
	 * total stays empty (" Total RAM: \n") until it has been read.
	 */
	private static ToolsActivity opened(ToolsActivity activity) throws InterruptedException {
		waitForSizes(activity);
		Phone.waitFor(() -> !row(activity, 4).startsWith(" Total RAM: \n"));
		return activity;
	}

	private static void waitForSizes(ToolsActivity activity) throws InterruptedException {
		// Polls at most 500 times at 10 ms, about five seconds, calling Phone.idle between sleeps
		// so queued work can close the dialog; the assertion after the loop turns a timeout into a
		// failure.
		for (int i = 0; i < 500 && activity.pd.isShowing(); i++) {
			Thread.sleep(10);
			Phone.idle();
		}
		assertFalse(activity.pd.isShowing());
	}

	/**
	 * Rows by position: 1 cache size, 2 clean, 4 RAM, 5 kill apps; the title holds the shown text.
	 */
	private static String row(ToolsActivity activity, int position) {
		return ((Model) ((ListView) activity.findViewById(R.id.toolsactivityListView1)).getAdapter()
				.getItem(position)).getTitle();
	}

	/** MemTotal of this machine, as the screen shows it. */
	private static String totalRam() throws IOException {
		for (String line : Files.readAllLines(Paths.get("/proc/meminfo"))) {
			if (line.startsWith("MemTotal:")) {
				// Keeps only the digits, so "MemTotal:  16384000 kB" gives 16384000 kB, and
				// 16384000 / 1024 = 16000 MB.
				long megabytes = Long.parseLong(line.replaceAll("\\D", "")) / 1024;
				// Rounds up to hundredths of a GB: 16000 * 100 / 1024 = 1562.5, ceil gives 1563,
				// shown as "15.63 GB".
				return String.format(Locale.US, "%.2f GB", Math.ceil(megabytes * 100 / 1024.0) / 100);
			}
		}
		throw new IOException("no MemTotal");
	}

	@Test
	public void cacheSizeSumsTheCachesOfEveryPackage() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		install("com.example.mail", 3 * MB, MB);
		install("com.example.maps", MB / 2, 0);
		ToolsActivity activity = open();
		// 3 MB + 1 MB + 0.5 MB + 0 = 4.5 MB, shown with two decimals.
		assertEquals("Cache size: 4.50 MB", row(activity, 1));
	}

	@Test
	public void cacheSizeStaysZeroWithoutExternalStorage() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		install("com.example.mail", 3 * MB, MB);
		ToolsActivity activity = open();
		// The mail package still has 4 MB of caches, yet the row shows a bare 0 when external
		// storage is removed.
		assertEquals("Cache size: 0", row(activity, 1));
	}

	@Test
	public void ramRowShowsTotalUsedAndAvailable() throws Exception {
		memory(3072 * MB, 4000000000L);
		// the screen opens while su still waits: the root shell is not on the main thread
		ToolsActivity activity = Phone.open(9, ToolsActivity.class, true);
		Phone.releaseRoot();
		opened(activity);
		// Used RAM is totalMem minus availMem in GB: 4000000000 - 3221225472 = 778774528 bytes, /
		// 1073741824 = 0.725..., shown as 0.73.
		assertEquals(" Total RAM: " + totalRam() + "\n Used RAM: 0.73 GB\n Available RAM: 3072.00 MB", row(activity, 4));
	}

	@Test
	public void ramTotalWithoutRootOrANumberIsAnError() throws Exception {
		Phone.noRoot();
		assertTrue(row(open(), 4).startsWith(" Total RAM: FATAL ERROR!\n"));
		// The reset brings root back, so only the non-numeric MemTotal causes the second error.
		Phone.reset();
		Phone.write("meminfo", "MemTotal:       unknown kB");
		assertTrue(row(open(), 4).startsWith(" Total RAM: FATAL ERROR!\n"));
	}

	@Test
	public void cleanRowCleansQuietly() throws Exception {
		ToolsActivity activity = open();
		Phone.clickRow(activity, R.id.toolsactivityListView1, 2);
		// A tap on the clean row shows no toast and leaves the screen open.
		assertNull(ShadowToast.getLatestToast());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void killAppsKillsThroughRootAndRefreshesTheRam() throws Exception {
		memory(3072 * MB, 4000000000L);
		ToolsActivity activity = open();
		// Changed after the screen opened, so a RAM row showing 1024 MB proves the kill read the
		// memory info again.
		memory(1024 * MB, 4000000000L);
		Phone.holdRoot();
		// the tap returns while su still waits: the kill is not on the main thread
		Phone.clickRow(activity, R.id.toolsactivityListView1, 5);
		Phone.releaseRoot();
		Phone.waitFor(() -> row(activity, 4).endsWith("\n Available RAM: 1024.00 MB"));
		assertTrue(Phone.read("requests").contains("am kill-all"));
		assertEquals("Application Killed Successfully!", ShadowToast.getTextOfLatestToast());
		// 4000000000 - 1073741824 = 2926258176 bytes, 2.725... GB, shown as 2.73; the row text
		// doubles as the failure message.
		assertTrue(row(activity, 4), row(activity, 4).endsWith("\n Used RAM: 2.73 GB\n Available RAM: 1024.00 MB"));
	}

	@Test
	public void killAppsWithoutRootShowsTheError() throws Exception {
		ToolsActivity activity = open();
		// Root is taken away only after opening, so only the kill's own root shell fails.
		Phone.noRoot();
		Phone.clickRow(activity, R.id.toolsactivityListView1, 5);
		// The toast may come after the tap returns, so the test polls for it.
		Phone.waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals("Error on Kill Application. Please try again later.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refreshAsksAgainWithoutAddingToTheOldTotal() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		install("com.example.mail", 200 * 1024, 100 * 1024);
		memory(3072 * MB, 4000000000L);
		ToolsActivity activity = open();
		// 200 KB + 100 KB of caches = 300 KB.
		assertEquals("Cache size: 300.00 KB", row(activity, 1));
		memory(1024 * MB, 4000000000L);
		shadowOf(activity).clickMenuItem(R.id.action_bar_refresh1);
		assertEquals(activity.getString(R.string.refresh_toast), ShadowToast.getTextOfLatestToast());
		waitForSizes(activity);
		// Still 300 KB, not 600: the refresh asks every package again and starts the sum from
		// zero.
		assertEquals("Cache size: 300.00 KB", row(activity, 1));
		Phone.waitFor(() -> row(activity, 4).endsWith("\n Available RAM: 1024.00 MB"));
	}

	@Test
	public void homeAndBackReturnToTheMainScreen() throws Exception {
		ToolsActivity activity = open();
		shadowOf(activity).clickMenuItem(android.R.id.home);
		Intent home = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
		// The flags must be exactly CLEAR_TOP, with no other flag set.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags());
		activity.onBackPressed();
		// Back finishes this screen and also starts the main screen.
		assertTrue(activity.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
