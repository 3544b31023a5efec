/*
 * Static file helpers. They copy one file to another path, delete a file or a whole directory
 * tree, pump one stream into another, render a byte count as readable text with the Hungarian unit
 * "Bájt", and take a file name's extension. copyfile and copyStream share the same 1 KB
 * read-and-write loop. Neither closes anything it did not open itself.
 */
package org.renralor.android.pizzaplacc.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;

public class FileTools {
	/**
	 * Errors are only logged; both streams are closed also when the copy throws partway.
	 */
	public static void copyfile(final String srFile, final String dtFile)  {
		try{
			final File f1 = new File(srFile);
			final File f2 = new File(dtFile);
			try (final InputStream in = new FileInputStream(f1);
					final OutputStream out = new FileOutputStream(f2)) {
				final byte[] buf = new byte[1024];
				int len;
				// read returns -1 at end of stream, which ends the loop. Each pass writes only the
				// len bytes actually read.
				while ((len = in.read(buf)) > 0){
					out.write(buf, 0, len);
				}
			}
			// Printed only after both streams closed without an exception.
			System.out.println("File copied.");
		}
		catch(final FileNotFoundException ex){
			ex.printStackTrace();
		}
		catch(final IOException e){
			e.printStackTrace();
		}
	}

	public static void deleteDirectory(final File path) {
		// Children are removed first because File.delete removes a directory only when it is
		// empty. Plain files skip straight to the delete.
		if (path.isDirectory() == true) {
			for (final File f : path.listFiles()) {
				deleteDirectory(f);
			}
		}
		path.delete();
	}

	public static void copyStream(final InputStream in, final OutputStream out) throws IOException {
		final byte[] buffer = new byte[1024];
		int read;
		while((read = in.read(buffer)) > 0){
			out.write(buffer, 0, read);
		}
	}

	public static String sizeToString(final long bytes) {
		final DecimalFormat df = new DecimalFormat("#.##");
		// Thresholds are powers of 1024. "#.##" keeps at most two decimals and drops trailing
		// zeros, so 1536 gives "1.5 KB" and 2048 gives "2 KB".
		if (bytes < 1024) {
			return bytes + " Bájt";
		}
		if (bytes < 1048576) {
			return df.format(bytes / 1024F) + " KB";
		}
		if (bytes < 1073741824) {
			return df.format(bytes / 1048576F) + " MB";
		}
		return df.format(bytes / 1073741824F) + " GB";
	}

	public static String getExtension(final File f) {
		String ext = "";
		final String s = f.getName();
		final int i = s.lastIndexOf('.');

		// Uses the last dot and requires i > 0. "a.tar.gz" gives "gz", ".profile" gives "", and
		// "name." gives "".
		if (i > 0) {
			ext = s.substring(i + 1);
		}
		return ext;
	}

}
