/*
 * Part of a small working replacement for the RootCommands library, which no registry serves:
 * a command whose lines run in order in a root shell, collecting what they print.
 */
package org.sufficientlysecure.rootcommands.command;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class SimpleCommand {
	private static final long TIMEOUT_SECONDS = 30;

	private final String[] lines;
	private final StringBuilder output = new StringBuilder();
	private final CountDownLatch finished = new CountDownLatch(1);
	private int exitCode = -1;

	public SimpleCommand(String... lines) {
		this.lines = lines;
	}

	public String[] getLines() {
		return lines;
	}

	public synchronized String getOutput() {
		return output.toString();
	}

	public synchronized int getExitCode() {
		return exitCode;
	}

	public synchronized void output(String text) {
		output.append(text);
	}

	/** Called by the shell once the command has ended; exitCode is -1 when the shell ended first. */
	public synchronized void finish(int exitCode) {
		this.exitCode = exitCode;
		finished.countDown();
	}

	/** Waits until the command's output has ended. */
	public void waitForFinish() throws TimeoutException {
		try {
			if (!finished.await(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
				throw new TimeoutException("no end of output after " + TIMEOUT_SECONDS + " s");
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new TimeoutException("interrupted");
		}
	}
}
