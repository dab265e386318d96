package com.evvalor.tools;

import java.io.File;

public class FileUtils {

	/**
	 * Makes the folders above the given file that do not exist yet.
	 */
	public static void checkDir(String filename) {
		File dir = new File(filename).getParentFile();
		// A bare file name has no parent folder, so nothing is made.
		if( dir != null && !dir.exists() ) dir.mkdirs();
	}
}
