package org.cyletix.util.file;

import java.io.File;

/**
 * File helpers.
 */
public class LocalFileFunc {

	/**
	 * Deletes the file, or the folder with everything in it.
	 */
	public static void delAll(File file) {
		// listFiles returns null for a plain file or an unreadable folder, which is then deleted
		// directly.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delAll(child);
			}
		}
		file.delete();
	}
}
