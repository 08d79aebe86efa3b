package net.britenix.util;

/**
 * Collects lines in memory; getAppendBuffer gives them as UTF-8 bytes, one "\n" after each, which
 * FileLineReader.parse reads back as the same lines.
 */
public class FileLineWriter {

	private StringBuilder lines = new StringBuilder();

	public void writeLine(String line) {
		lines.append(line).append('\n');
	}

	public byte[] getAppendBuffer() {
		return lines.toString().getBytes(FileLineReader.UTF8);
	}

	/**
	 * Drops the lines collected so far.
	 */
	public void close() {
		lines.setLength(0);
	}
}
