/*
 * Wraps android.util.Log so that d and e also append each message to a text file on external
 * storage, with debug and error lines kept in separate directories, while i, v and w only go to
 * Log. Both file paths go through dumpTxtLog, which builds the directory and a file named by the
 * current date.
 */
package com.CysaRen.cysaren;

import android.os.Environment;
import android.text.format.Time;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class CysaRenLog {
	public final static String TAG = "CysaRen";

	/**
	 * DEBUG gates the Log calls and DUMP_TXT separately gates the file dumps of d and e, so either
	 * can be switched off alone.
	 */
	private final static boolean DEBUG = true;
	private final static boolean DUMP_TXT = true;

	private final static String LOG_DIR = "/log";
	private final static String DEBUG_LOG_DIR = LOG_DIR + "/debug";
	private final static String ERROR_LOG_DIR = LOG_DIR + "/error";

	public static void d(String Tag, String st) {
		if (DEBUG) {
			Log.d(Tag, st);
		}
		if (DUMP_TXT) {
			debugLogDumpTxt(Tag, st);
		}
	}

	public static void e(String Tag, String st) {
		if (DEBUG) {
			Log.e(Tag, st);
		}
		if (DUMP_TXT) {
			errorLogDumpTxt(Tag, st);
		}
	}

	public static void i(String Tag, String st) {
		if (DEBUG) {
			Log.i(Tag, st);
		}
	}

	public static void v(String Tag, String st) {
		if (DEBUG) {
			Log.v(Tag, st);
		}
	}

	public static void w(String Tag, String st) {
		if (DEBUG) {
			Log.w(Tag, st);
		}
	}

	/**
	 * Appends one line to <external storage>/CysaRen<path>/<date>.txt, so each local day gets its
	 * own file. I/O errors are printed and not passed on to the caller.
	 */
	private static void dumpTxtLog(String path, String Tag, String log) {
		File logDir = new File(Environment.getExternalStorageDirectory()
				+ "/CysaRen" + path);
		// Creates the directory, with parents, when it is missing or when a file sits at that
		// path.
		if (!logDir.exists() || logDir.isFile()) {
			logDir.mkdirs();
		}
		Time time = new Time();
		time.setToNow();
		String logFileName = logDir + "/" + time.format("%F") + ".txt";

		try {
			FileOutputStream logfile = new FileOutputStream(logFileName, true);
			// Each line is date-time, the tag in brackets, a tab, then the message, e.g. for tag
			// CysaRen: <date>-<time>[CysaRen]<tab><message>.
			String logtext = time.format("%F-%T") + "[" + Tag + "]" + "\t"
					+ log + "\n";
			logfile.write(logtext.getBytes());
			logfile.flush();
			logfile.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	private static void debugLogDumpTxt(String Tag, String log) {
		dumpTxtLog(DEBUG_LOG_DIR, Tag, log);
	}

	private static void errorLogDumpTxt(String Tag, String log) {
		dumpTxtLog(ERROR_LOG_DIR, Tag, log);
	}
}
