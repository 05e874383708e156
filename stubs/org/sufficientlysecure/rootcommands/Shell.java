/*
 * Part of a small working replacement for the RootCommands library, which no registry serves:
 * one root shell process that runs the commands added to it, in order.
 *
 * The su program is the one the system property rootcommands.su names. Unset, or when su does
 * not start or refuses, startRootShell() throws IOException, as on a phone without root.
 */
package org.sufficientlysecure.rootcommands;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.sufficientlysecure.rootcommands.command.SimpleCommand;

public class Shell implements Closeable {
	public static final String SU_PROPERTY = "rootcommands.su";

	private final Process process;
	private final Writer input;
	private final String marker = "--end-of-command-" + System.nanoTime() + "--";
	private final LinkedBlockingQueue<SimpleCommand> pending = new LinkedBlockingQueue<SimpleCommand>();

	private Shell(Process process) {
		this.process = process;
		input = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
		Thread reader = new Thread(new Runnable() {
			public void run() {
				readOutput();
			}
		}, "root shell output");
		reader.setDaemon(true);
		reader.start();
	}

	public static Shell startRootShell() throws IOException {
		String su = System.getProperty(SU_PROPERTY);
		if (su == null || su.isEmpty()) {
			throw new IOException("no su program: " + SU_PROPERTY + " is not set");
		}
		Shell shell = new Shell(new ProcessBuilder(su).redirectError(ProcessBuilder.Redirect.INHERIT).start());
		SimpleCommand probe = new SimpleCommand("true");
		try {
			shell.add(probe).waitForFinish();
		} catch (IOException | TimeoutException e) {
			shell.process.destroy();
			throw new IOException("su did not start a shell", e);
		}
		if (probe.getExitCode() != 0) {
			shell.process.destroy();
			throw new IOException("su refused");
		}
		return shell;
	}

	/** Runs the command's lines in this shell, after the commands added before it. */
	public SimpleCommand add(SimpleCommand command) throws IOException {
		pending.add(command);
		synchronized (input) {
			for (String line : command.getLines()) {
				input.write(line + "\n");
			}
			input.write("echo \"" + marker + "$?\"\n");
			input.flush();
		}
		return command;
	}

	public void close() throws IOException {
		try {
			input.write("exit\n");
			input.close();
			process.waitFor(10, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (IOException e) {
			// the shell has already ended
		} finally {
			process.destroy();
		}
	}

	private void readOutput() {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(),
					StandardCharsets.UTF_8));
			String line;
			while ((line = reader.readLine()) != null) {
				SimpleCommand command = pending.peek();
				if (command == null) {
					continue;
				}
				int end = line.indexOf(marker);
				if (end < 0) {
					command.output(line + "\n");
				} else {
					command.output(line.substring(0, end));
					pending.remove();
					command.finish(Integer.parseInt(line.substring(end + marker.length()).trim()));
				}
			}
		} catch (IOException e) {
			// the shell has ended
		}
		SimpleCommand command;
		while ((command = pending.poll()) != null) {
			command.finish(-1);
		}
	}
}
