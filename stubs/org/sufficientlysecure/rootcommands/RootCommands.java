/*
 * Part of a small working replacement for the RootCommands library, which no registry serves.
 */
package org.sufficientlysecure.rootcommands;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import org.sufficientlysecure.rootcommands.command.SimpleCommand;

public class RootCommands {

	/** True when a root shell starts and its id is uid 0. */
	public static boolean rootAccessGiven() {
		try {
			Shell shell = Shell.startRootShell();
			SimpleCommand id = new SimpleCommand("id");
			shell.add(id).waitForFinish();
			shell.close();
			return id.getOutput().contains("uid=0");
		} catch (IOException | TimeoutException e) {
			return false;
		}
	}
}
