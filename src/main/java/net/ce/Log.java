package net.ce;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.logging.Level;

/**
 * Static log of the engine and the client. Lines go to the standard output until setLogFile or
 * setLogWriter picks another writer. Both threads (render and network) log through it.
 */
public class Log {

	public interface LogWriter {
		void write(String msg, Exception e, Level lvl);

		void write(String msg, Level lvl);
	}

	/**
	 * Writes "LEVEL msg" lines, followed by the stack trace when there is an exception.
	 */
	private static class StreamWriter implements LogWriter {
		private final PrintStream out;

		StreamWriter(PrintStream out) {
			this.out = out;
		}

		public void write(String msg, Exception e, Level lvl) {
			synchronized (out) {
				write(msg, lvl);
				if (e != null)
					e.printStackTrace(out);
			}
		}

		public void write(String msg, Level lvl) {
			out.println(lvl + " " + msg);
		}
	}

	private static volatile LogWriter writer = new StreamWriter(System.out);
	private static long timer;

	public static void setLogWriter(LogWriter w) {
		writer = w;
	}

	/**
	 * Appends from now on to the given file.
	 */
	public static void setLogFile(String fileName) throws IOException {
		writer = new StreamWriter(new PrintStream(new FileOutputStream(fileName, true), true));
	}

	public static void log(String msg, Exception e, Level lvl) {
		writer.write(msg, e, lvl);
	}

	public static void log(String msg, Level lvl) {
		writer.write(msg, lvl);
	}

	public static void startTimer() {
		timer = System.currentTimeMillis();
	}

	/**
	 * Logs the time since the last startTimer or time call, then starts the next lap.
	 */
	public static void time(String label) {
		long now = System.currentTimeMillis();
		log(label + " : " + (now - timer) + " ms", Level.INFO);
		timer = now;
	}
}
