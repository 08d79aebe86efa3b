package net.britenix.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipInputStream;

public class FileUtil {

	/**
	 * A compressed file is a zip archive named with a ".zip" suffix, e.g. "tree.obj.zip".
	 */
	public static boolean isCompressed(String fileName) {
		return fileName.endsWith(".zip");
	}

	/**
	 * The content of the first entry of the zip archive read from is.
	 */
	public static InputStream getStream(InputStream is) throws IOException {
		ZipInputStream zis = new ZipInputStream(is);
		if (zis.getNextEntry() == null) {
			zis.close();
			throw new IOException("Empty zip archive");
		}
		return zis;
	}

	/**
	 * The content of the first entry of the zip archive at path.
	 */
	public static InputStream getZipStream(String path) throws IOException {
		return getStream(new FileInputStream(path));
	}

	/**
	 * Copies src and everything below it into dst, creating folders and replacing files.
	 */
	public static void copyDirectory(File src, File dst) throws IOException {
		if (src.isDirectory()) {
			if (!dst.isDirectory() && !dst.mkdirs())
				throw new IOException("Unable to create " + dst);
			String[] names = src.list();
			if (names == null)
				throw new IOException("Unable to list " + src);
			for (String name : names)
				copyDirectory(new File(src, name), new File(dst, name));
		} else {
			InputStream in = new FileInputStream(src);
			try {
				OutputStream out = new FileOutputStream(dst);
				try {
					byte[] buf = new byte[8192];
					for (int n = in.read(buf); n != -1; n = in.read(buf))
						out.write(buf, 0, n);
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
		}
	}
}
