/*
 * Copies one file's bytes into another through a 4 KiB buffer, creating or truncating the target.
 */
package com.dallador.zlepseme_cesko.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public final class UtilFile {
	
	private UtilFile() {
	}
	
	public static void copyFile(File fromFile, File toFile) throws IOException {
		FileInputStream inputStream = null;
		FileOutputStream outputStream = null;
		
		try {
			inputStream = new FileInputStream(fromFile);
			outputStream = new FileOutputStream(toFile);
			
			byte[] buffer = new byte[4 * 1024];
			int length;
			// read returns -1 at end of file, which ends the loop; a read of 0 bytes writes
			// nothing.
			while((length = inputStream.read(buffer)) >= 0) {
			    outputStream.write(buffer, 0, length);
			}
		} finally {
			// Streams are closed on success and failure alike, while open, read and write errors
			// still reach the caller.
			if(inputStream != null) {
				inputStream.close();
			}
			
			if(outputStream != null) {
				outputStream.close();
			}
		}
	}
}
