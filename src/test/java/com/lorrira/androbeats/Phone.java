package com.lorrira.androbeats;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The phone the tests run on: the su stand-in's device folder, whether su gives root, the files
 * the tests put on this machine, and the user's taps.
 */
final class Phone {
	static final String SU = System.getProperty("rootcommands.su");
	static final File DEVICE = new File(System.getenv("ANDROID_DEVICE"));
	private static final List<File> made = new ArrayList<File>();

	/** A rooted phone with nothing set yet. */
	static void reset() throws IOException {
		for (File file : made) {
			delete(file);
		}
		made.clear();
		delete(DEVICE);
		DEVICE.mkdirs();
		System.setProperty("rootcommands.su", SU);
	}

	static void noRoot() {
		System.clearProperty("rootcommands.su");
	}

	/** Root shells that start from now on wait until releaseRoot(), as su does while it asks the user. */
	static void holdRoot() {
		File held = new File(DEVICE, "held-su");
		try {
			Files.write(held.toPath(), ("#!/bin/bash\nwhile [ ! -e \"$ANDROID_DEVICE/released\" ]; do sleep 0.05; done\nexec "
					+ SU + "\n").getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		held.setExecutable(true);
		System.setProperty("rootcommands.su", held.getPath());
	}

	static void releaseRoot() throws IOException {
		new File(DEVICE, "released").createNewFile();
	}

	/** Runs the main thread's work until the condition holds; fails after 20 s. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 2000; i++) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("still waiting after 20 s");
	}

	/** A file of the device folder, "" when there is none. */
	static String read(String path) throws IOException {
		File file = new File(DEVICE, path);
		return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim() : "";
	}

	static void write(String path, String text) throws IOException {
		File file = new File(DEVICE, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), (text + "\n").getBytes(StandardCharsets.UTF_8));
	}

	/** Puts an empty file on this machine; reset() removes it and the folders it needed. */
	static void machineFile(String path) throws IOException {
		File top = new File(path);
		while (!top.getParentFile().exists()) {
			top = top.getParentFile();
		}
		new File(path).getParentFile().mkdirs();
		new File(path).createNewFile();
		made.add(top);
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void clickRow(Activity activity, int listId, int position) {
		ListView list = (ListView) activity.findViewById(listId);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		idle();
	}

	static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		idle();
	}

	static AlertDialog latest() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	/** The shown dialog whose message holds the text, or null. */
	static AlertDialog dialogSaying(String text) {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof AlertDialog && dialog.isShowing() && message((AlertDialog) dialog).contains(text)) {
				return (AlertDialog) dialog;
			}
		}
		return null;
	}

	/** Starts MainActivity and opens the screen that its row leads to. */
	static <T extends Activity> T open(int row, Class<T> screen) {
		return open(row, screen, false);
	}

	/** As open(row, screen), with the screen's root shells held until releaseRoot() when held. */
	static <T extends Activity> T open(int row, Class<T> screen, boolean held) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		clickRow(main, R.id.listview11, row);
		Intent intent = shadowOf(main).getNextStartedActivity();
		if (held) {
			holdRoot();
		}
		return Robolectric.buildActivity(screen, intent).setup().get();
	}
}
