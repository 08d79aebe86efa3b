package net.britenix.util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

/**
 * Reads UTF-8 text line by line.
 */
public abstract class FileLineReader {

	static final Charset UTF8 = Charset.forName("UTF-8");

	/**
	 * Called once per line, blank lines included, without the line terminator.
	 */
	public abstract void doOnReadLine(String line) throws Exception;

	/**
	 * Hands every line of is to doOnReadLine, then closes is. An exception from doOnReadLine stops
	 * the reading and propagates.
	 */
	public void parse(InputStream is) throws Exception {
		BufferedReader r = new BufferedReader(new InputStreamReader(is, UTF8));
		try {
			for (String line = r.readLine(); line != null; line = r.readLine())
				doOnReadLine(line);
		} finally {
			r.close();
		}
	}

	/**
	 * The whole file, its lines joined by "\n" whatever terminators the file used.
	 */
	public static String readContent(String path) throws IOException {
		BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(path), UTF8));
		try {
			StringBuilder sb = new StringBuilder();
			String line = r.readLine();
			while (line != null) {
				sb.append(line);
				line = r.readLine();
				if (line != null)
					sb.append('\n');
			}
			return sb.toString();
		} finally {
			r.close();
		}
	}
}
