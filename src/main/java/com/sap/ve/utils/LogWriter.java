/*
 * Each LogWriter holds only a level and a tag, while the context, and so the log file, is shared
 * by all of them through setContext. Until setContext runs, or while external storage is
 * unavailable, messages reach logcat only. File lines take the form "time level: tag: message".
 */
package com.sap.ve.utils;

import android.content.Context;
import android.util.Log;

import com.sap.ve.FileConstants;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

// Appends timestamped lines to the log file that FileConstants names, and to logcat
public class LogWriter implements FileConstants {

	private static Context context;

	private final String level;
	private final String tag;

	private LogWriter(String level, String tag) {
		this.level = level;
		this.tag = tag;
	}

	public static void setContext(Context appContext) {
		context = appContext;
	}

	public static LogWriter getLogWriter(String level, String tag) {
		return new LogWriter(level, tag);
	}

	public static void deleteLogFile() {
		File file = getLogFile();
		if (file != null) {
			file.delete();
		}
	}

	public void logError(String message) {
		// String.valueOf turns a null message into the text "null" instead of throwing.
		Log.e(tag, String.valueOf(message));
		write(String.valueOf(message));
	}

	public void logError(Throwable throwable) {
		StringWriter trace = new StringWriter();
		// The trace, causes included, goes into one string, so logcat and the file get the same
		// text.
		throwable.printStackTrace(new PrintWriter(trace));
		Log.e(tag, trace.toString());
		write(trace.toString());
	}

	private static File getLogFile() {
		if (context == null || context.getExternalFilesDir(null) == null) {
			return null;
		}
		return new File(context.getExternalFilesDir(null) + LOG_FILE_FOLDER, LOG_FILE_NAME);
	}

	private void write(String message) {
		File file = getLogFile();
		if (file == null) {
			return;
		}
		// mkdirs makes the folder on first use; if it cannot, FileWriter below throws and the
		// catch logs that.
		file.getParentFile().mkdirs();
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
		try {
			// The class lock serializes appends from every instance and thread, so lines do not
			// interleave. Each line opens its own append-mode writer, so no handle stays open
			// between calls.
			synchronized (LogWriter.class) {
				FileWriter writer = new FileWriter(file, true);
				writer.write(time + " " + level + ": " + tag + ": " + message + "\n");
				writer.close();
			}
		} catch (Exception e) {
			// A failure is reported only to logcat, so callers never get an exception from
			// logging.
			Log.e(tag, "Could not write the log file", e);
		}
	}
}
