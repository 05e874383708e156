/*
 * Part of a small working replacement for the RootCommands library, which no registry serves:
 * common root tasks, each run as a command in the given shell. Each returns whether the command
 * succeeded.
 */
package org.sufficientlysecure.rootcommands;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import org.sufficientlysecure.rootcommands.command.SimpleCommand;

public class Toolbox {
	private final Shell shell;

	public Toolbox(Shell shell) {
		this.shell = shell;
	}

	private boolean run(String line) throws IOException, TimeoutException {
		SimpleCommand command = new SimpleCommand(line);
		shell.add(command).waitForFinish();
		return command.getExitCode() == 0;
	}

	public boolean remount(String path, String mode) throws IOException, TimeoutException {
		return run("mount -o remount," + mode + " " + path);
	}

	public boolean fileExists(String path) throws IOException, TimeoutException {
		return run("test -e " + path);
	}

	public boolean setFilePermissions(String path, String mode) throws IOException, TimeoutException {
		return run("chmod " + mode + " " + path);
	}

	/** Reboots the phone. The one action the app asks for is a plain reboot. */
	public boolean reboot(int action) throws IOException, TimeoutException {
		return run("reboot");
	}
}
