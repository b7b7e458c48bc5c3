/*
 * Appends a caught exception to log.txt in the app's files directory, as a timestamp line followed
 * by its full stack trace.
 */
package com.quavinix.trans.main;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileUtils {

	public static void writeLog2File(Exception e) {
		// This needs SysApplication.onCreate to have run already, because getInstance returns null
		// before that.
		File file = new File(SysApplication.getInstance().getFilesDir(), "log.txt");
		// Append mode lets entries pile up across calls; if the log cannot be written, that error
		// is only printed and never rethrown.
		try (PrintWriter pw = new PrintWriter(new FileWriter(file, true))) {
			pw.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date()));
			e.printStackTrace(pw);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
}
